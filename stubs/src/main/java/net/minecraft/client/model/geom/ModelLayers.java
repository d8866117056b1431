// Stand-in for Minecraft's ModelLayers: the layer names the mod and the stand-in renderers bake.
package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

/**
 * Only these few layers exist here, and EntityModelSet bakes exactly these; the game defines many
 * more.
 */
public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(
            layer("player", "helmet"), layer("player", "chestplate"), layer("player", "leggings"), layer("player", "boots"));
    public static final ModelLayerLocation OAK_BOAT = main("boat/oak");
    public static final ModelLayerLocation CHEST = main("chest");
    public static final ModelLayerLocation MINECART = main("minecart");
    public static final ModelLayerLocation BOOK = main("book");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String model) {
        return layer(model, "main");
    }

    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), layer);
    }
}
