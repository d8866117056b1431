// Stand-in for Minecraft's EquipmentAssetManager: the game's equipment asset files, as a plain rule:
// one humanoid layer named after the asset; leather, as in the game, is a dyeable layer (undyed
// colour 0xFFA06540) plus an undyed overlay.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentAssetManager {

    public EquipmentClientInfo get(ResourceKey<EquipmentAsset> key) {
        Identifier id = key.identifier();
        List<EquipmentClientInfo.Layer> humanoid = id.getPath().equals("leather")
                ? List.of(new EquipmentClientInfo.Layer(id, Optional.of(new EquipmentClientInfo.Dyeable(Optional.of(0xFFA06540))), false),
                        new EquipmentClientInfo.Layer(id.withPath("leather_overlay"), Optional.empty(), false))
                : List.of(new EquipmentClientInfo.Layer(id, Optional.empty(), false));
        return new EquipmentClientInfo(Map.of(EquipmentClientInfo.LayerType.HUMANOID, humanoid));
    }
}
