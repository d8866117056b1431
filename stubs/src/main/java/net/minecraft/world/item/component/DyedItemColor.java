// Stand-in for the game's net.minecraft.world.item.component.DyedItemColor.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb) {
    /** The dye colour made opaque, or the default when the stack is not dyed. */
    public static int getOrDefault(ItemStack stack, int defaultColor) {
        DyedItemColor dyed = stack.get(DataComponents.DYED_COLOR);
        return dyed != null ? 0xFF000000 | dyed.rgb() : defaultColor;
    }
}
