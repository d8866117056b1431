// Stand-in for the game's net.minecraft.world.item.equipment.trim.TrimPattern (decal: drawn over the armour, not tinted).
package net.minecraft.world.item.equipment.trim;

import net.minecraft.resources.Identifier;

public record TrimPattern(Identifier assetId, boolean decal) {}
