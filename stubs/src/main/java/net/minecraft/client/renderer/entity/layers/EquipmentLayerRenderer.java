// Stand-in for Minecraft's EquipmentLayerRenderer: equipment assets and the trim texture lookup
// (field names `equipmentAssets` and `trimTextureLookup` are read by an accessor).
package net.minecraft.client.renderer.entity.layers;

import java.util.function.Function;

import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.equipment.trim.ArmorTrim;

public class EquipmentLayerRenderer {
    private final EquipmentAssetManager equipmentAssets;
    private final Function<TrimTextureKey, PalettedTextureManager.Handle> trimTextureLookup;

    public EquipmentLayerRenderer(EquipmentAssetManager equipmentAssets) {
        this.equipmentAssets = equipmentAssets;
        // Each lookup builds a new handle, whereas the game memoizes this lookup per key.
        this.trimTextureLookup = key -> new PalettedTextureManager.Handle(key.textureLocation());
    }

    /** Which trim texture a trimmed armour layer uses. */
    record TrimTextureKey(ArmorTrim trim, EquipmentClientInfo.LayerType layerType, EquipmentClientInfo equipment) {
        /** The pattern's texture for the layer, in the material's palette: trims/entity/<layer>/<pattern>_<material>. */
        Identifier textureLocation() {
            Identifier pattern = trim.pattern().value().assetId();
            return pattern.withPath("textures/trims/entity/" + layerType.getSerializedName() + "/" + pattern.getPath()
                    + "_" + trim.material().value().assetName() + ".png");
        }
    }
}
