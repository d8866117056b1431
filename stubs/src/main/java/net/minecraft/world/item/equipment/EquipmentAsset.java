// Stand-in for the game's net.minecraft.world.item.equipment.EquipmentAsset (marker type of equipment asset keys).
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {}
