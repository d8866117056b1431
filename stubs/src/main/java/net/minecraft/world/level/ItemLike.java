// Stand-in for the game's net.minecraft.world.level.ItemLike (anything a stack can be made of).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
