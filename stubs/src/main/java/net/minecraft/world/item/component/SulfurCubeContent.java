// Stand-in for the game's net.minecraft.world.item.component.SulfurCubeContent (the block a sulfur cube absorbed).
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStackTemplate;

public record SulfurCubeContent(ItemStackTemplate absorbedBlockItemStack) {}
