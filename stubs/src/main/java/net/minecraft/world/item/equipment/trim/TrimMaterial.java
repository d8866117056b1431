// Stand-in for the game's net.minecraft.world.item.equipment.trim.TrimMaterial (its asset name picks the palette).
package net.minecraft.world.item.equipment.trim;

public record TrimMaterial(String assetName) {}
