// Stand-in for the game's net.minecraft.world.item.equipment.Equippable (slot and equipment asset of wearables).
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Optional<ResourceKey<EquipmentAsset>> assetId) {}
