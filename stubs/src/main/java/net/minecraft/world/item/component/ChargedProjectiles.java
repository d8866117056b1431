// Stand-in for the game's net.minecraft.world.item.component.ChargedProjectiles (a crossbow's loaded ammo).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
