// Stand-in for the game's net.minecraft.world.item.CrossbowItem.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** Charged when the stack holds loaded projectiles. */
    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.isEmpty();
    }
}
