// Stand-in for the game's net.minecraft.world.entity.ItemOwner (whoever holds an item being drawn).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public interface ItemOwner {
    Level level();
}
