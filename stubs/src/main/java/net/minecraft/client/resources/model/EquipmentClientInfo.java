// Stand-in for Minecraft's EquipmentClientInfo: the texture layers of one equipment asset, per layer type.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public record EquipmentClientInfo(Map<LayerType, List<Layer>> layers) {

    public List<Layer> getLayers(LayerType type) {
        return layers.getOrDefault(type, List.of());
    }

    public enum LayerType {
        HUMANOID("humanoid"),
        HUMANOID_BABY("humanoid_baby");

        private final String serializedName;

        LayerType(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }
    }

    public record Layer(Identifier textureId, Optional<Dyeable> dyeable, boolean usePlayerTexture) {
        /** textures/entity/equipment/<layer type>/<texture>.png */
        public Identifier getTextureLocation(LayerType type) {
            return textureId.withPath("textures/entity/equipment/" + type.getSerializedName() + "/" + textureId.getPath() + ".png");
        }
    }

    /** A dye-tinted layer; with no colour when undyed it is skipped unless dyed. */
    public record Dyeable(Optional<Integer> colorWhenUndyed) {
    }
}
