// Stand-in for Minecraft's EntityModelSet: bakes part trees for the layers in ModelLayers, with the
// game's pivots and boxes (player, armour, boat, chest, minecart, book); one texture size per layer.
package net.minecraft.client.model.geom;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

/**
 * The game's set bakes any registered layer from loaded definitions, but this one hard-codes only
 * the player, armour, oak boat, chest, minecart and book meshes; any other layer throws.
 */
public class EntityModelSet {

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.PLAYER) || layer.equals(ModelLayers.PLAYER_SLIM)) {
            return player(layer.equals(ModelLayers.PLAYER_SLIM));
        }
        if (layer.equals(ModelLayers.PLAYER_ARMOR.chest()) || layer.equals(ModelLayers.PLAYER_ARMOR.head())) {
            return humanoid(1.0F, 64, 32);
        }
        if (layer.equals(ModelLayers.PLAYER_ARMOR.legs()) || layer.equals(ModelLayers.PLAYER_ARMOR.feet())) {
            return humanoid(0.5F, 64, 32);
        }
        if (layer.equals(ModelLayers.OAK_BOAT)) {
            Map<String, ModelPart> parts = new LinkedHashMap<>();
            parts.put("bottom", part(PartPose.offsetAndRotation(0.0F, 3.0F, 1.0F, (float) (Math.PI / 2), 0.0F, 0.0F),
                    cube(0, 0, -14.0F, -9.0F, -3.0F, 28, 16, 3, 0.0F, false, 128, 64)));
            parts.put("back", part(PartPose.offsetAndRotation(-15.0F, 4.0F, 4.0F, 0.0F, (float) (Math.PI * 1.5), 0.0F),
                    cube(0, 19, -13.0F, -7.0F, -1.0F, 18, 6, 2, 0.0F, false, 128, 64)));
            parts.put("front", part(PartPose.offsetAndRotation(15.0F, 4.0F, 0.0F, 0.0F, (float) (Math.PI / 2), 0.0F),
                    cube(0, 27, -8.0F, -7.0F, -1.0F, 16, 6, 2, 0.0F, false, 128, 64)));
            parts.put("right", part(PartPose.offsetAndRotation(0.0F, 4.0F, -9.0F, 0.0F, (float) Math.PI, 0.0F),
                    cube(0, 35, -14.0F, -7.0F, -1.0F, 28, 6, 2, 0.0F, false, 128, 64)));
            parts.put("left", part(PartPose.offset(0.0F, 4.0F, 9.0F),
                    cube(0, 43, -14.0F, -7.0F, -1.0F, 28, 6, 2, 0.0F, false, 128, 64)));
            parts.put("left_paddle", part(PartPose.offsetAndRotation(3.0F, -5.0F, 9.0F, 0.0F, 0.0F, (float) (Math.PI / 16)),
                    cube(62, 0, -1.0F, 0.0F, -5.0F, 2, 2, 18, 0.0F, false, 128, 64)));
            parts.put("right_paddle", part(PartPose.offsetAndRotation(3.0F, -5.0F, -9.0F, 0.0F, (float) Math.PI, (float) (Math.PI / 16)),
                    cube(62, 20, -1.0F, 0.0F, -5.0F, 2, 2, 18, 0.0F, false, 128, 64)));
            return root(parts);
        }
        if (layer.equals(ModelLayers.CHEST)) {
            Map<String, ModelPart> parts = new LinkedHashMap<>();
            parts.put("bottom", part(PartPose.ZERO, cube(0, 19, 1.0F, 0.0F, 1.0F, 14, 10, 14, 0.0F, false, 64, 64)));
            parts.put("lid", part(PartPose.offset(0.0F, 9.0F, 1.0F), cube(0, 0, 1.0F, 0.0F, 0.0F, 14, 5, 14, 0.0F, false, 64, 64)));
            parts.put("lock", part(PartPose.offset(0.0F, 8.0F, 0.0F), cube(0, 0, 7.0F, -2.0F, 14.0F, 2, 4, 1, 0.0F, false, 64, 64)));
            return root(parts);
        }
        if (layer.equals(ModelLayers.MINECART)) {
            Map<String, ModelPart> parts = new LinkedHashMap<>();
            parts.put("bottom", part(PartPose.offsetAndRotation(0.0F, 4.0F, 0.0F, (float) (Math.PI / 2), 0.0F, 0.0F),
                    cube(0, 10, -10.0F, -8.0F, -1.0F, 20, 16, 2, 0.0F, false, 64, 32)));
            parts.put("front", cartSide(PartPose.offsetAndRotation(-9.0F, 4.0F, 0.0F, 0.0F, (float) (Math.PI * 1.5), 0.0F)));
            parts.put("back", cartSide(PartPose.offsetAndRotation(9.0F, 4.0F, 0.0F, 0.0F, (float) (Math.PI / 2), 0.0F)));
            parts.put("left", cartSide(PartPose.offsetAndRotation(0.0F, 4.0F, -7.0F, 0.0F, (float) Math.PI, 0.0F)));
            parts.put("right", cartSide(PartPose.offset(0.0F, 4.0F, 7.0F)));
            return root(parts);
        }
        if (layer.equals(ModelLayers.BOOK)) {
            Map<String, ModelPart> parts = new LinkedHashMap<>();
            parts.put("left_lid", part(PartPose.offset(0.0F, 0.0F, -1.0F), cube(0, 0, -6.0F, -5.0F, -0.005F, 6, 10, 0.005F, 0.0F, false, 64, 32)));
            parts.put("right_lid", part(PartPose.offset(0.0F, 0.0F, 1.0F), cube(16, 0, 0.0F, -5.0F, -0.005F, 6, 10, 0.005F, 0.0F, false, 64, 32)));
            parts.put("left_pages", part(PartPose.ZERO, cube(0, 10, 0.0F, -4.0F, -0.99F, 5, 8, 1, 0.0F, false, 64, 32)));
            parts.put("right_pages", part(PartPose.ZERO, cube(12, 10, 0.0F, -4.0F, -0.01F, 5, 8, 1, 0.0F, false, 64, 32)));
            return root(parts);
        }
        throw new IllegalArgumentException("No model for layer " + layer);
    }

    /** The game's player mesh: the outer layers (hat, jacket, sleeves, pants) are children of their limb. */
    private static ModelPart player(boolean slim) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(PartPose.ZERO, cube(0, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.0F, false, 64, 64),
                "hat", cube(32, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, 0.5F, false, 64, 64)));
        parts.put("body", part(PartPose.ZERO, cube(16, 16, -4.0F, 0.0F, -2.0F, 8, 12, 4, 0.0F, false, 64, 64),
                "jacket", cube(16, 32, -4.0F, 0.0F, -2.0F, 8, 12, 4, 0.25F, false, 64, 64)));
        int armWidth = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2.0F;
        parts.put("right_arm", part(PartPose.offset(-5.0F, armY, 0.0F),
                cube(40, 16, 1.0F - armWidth, -2.0F, -2.0F, armWidth, 12, 4, 0.0F, false, 64, 64),
                "right_sleeve", cube(40, 32, 1.0F - armWidth, -2.0F, -2.0F, armWidth, 12, 4, 0.25F, false, 64, 64)));
        parts.put("left_arm", part(PartPose.offset(5.0F, armY, 0.0F),
                cube(32, 48, -1.0F, -2.0F, -2.0F, armWidth, 12, 4, 0.0F, false, 64, 64),
                "left_sleeve", cube(48, 48, -1.0F, -2.0F, -2.0F, armWidth, 12, 4, 0.25F, false, 64, 64)));
        parts.put("right_leg", part(PartPose.offset(-1.9F, 12.0F, 0.0F),
                cube(0, 16, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.0F, false, 64, 64),
                "right_pants", cube(0, 32, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.25F, false, 64, 64)));
        parts.put("left_leg", part(PartPose.offset(1.9F, 12.0F, 0.0F),
                cube(16, 48, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.0F, false, 64, 64),
                "left_pants", cube(0, 48, -2.0F, 0.0F, -2.0F, 4, 12, 4, 0.25F, false, 64, 64)));
        return root(parts);
    }

    /** The game's humanoid mesh grown by `grow` pixels (armour); the left limbs mirror the right ones. */
    private static ModelPart humanoid(float grow, int texWidth, int texHeight) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(PartPose.ZERO, cube(0, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, grow, false, texWidth, texHeight),
                "hat", cube(32, 0, -4.0F, -8.0F, -4.0F, 8, 8, 8, grow + 0.5F, false, texWidth, texHeight)));
        parts.put("body", part(PartPose.ZERO, cube(16, 16, -4.0F, 0.0F, -2.0F, 8, 12, 4, grow, false, texWidth, texHeight)));
        parts.put("right_arm", part(PartPose.offset(-5.0F, 2.0F, 0.0F),
                cube(40, 16, -3.0F, -2.0F, -2.0F, 4, 12, 4, grow, false, texWidth, texHeight)));
        parts.put("left_arm", part(PartPose.offset(5.0F, 2.0F, 0.0F),
                cube(40, 16, -1.0F, -2.0F, -2.0F, 4, 12, 4, grow, true, texWidth, texHeight)));
        parts.put("right_leg", part(PartPose.offset(-1.9F, 12.0F, 0.0F),
                cube(0, 16, -2.0F, 0.0F, -2.0F, 4, 12, 4, grow, false, texWidth, texHeight)));
        parts.put("left_leg", part(PartPose.offset(1.9F, 12.0F, 0.0F),
                cube(0, 16, -2.0F, 0.0F, -2.0F, 4, 12, 4, grow, true, texWidth, texHeight)));
        return root(parts);
    }

    private static ModelPart cartSide(PartPose pose) {
        return part(pose, cube(0, 0, -8.0F, -9.0F, -1.0F, 16, 8, 2, 0.0F, false, 64, 32));
    }

    /**
     * The UV, mirror and texture-size arguments go to the stub Cube, which ignores them, so only
     * the box bounds and growth matter. The game's cube uses them to map the texture onto each
     * face.
     */
    private static ModelPart.Cube cube(int u, int v, float x, float y, float z, float w, float h, float d, float grow,
                                       boolean mirror, int texWidth, int texHeight) {
        return new ModelPart.Cube(u, v, x, y, z, w, h, d, grow, grow, grow, mirror, texWidth, texHeight,
                EnumSet.allOf(Direction.class));
    }

    private static ModelPart part(PartPose pose, ModelPart.Cube cube) {
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        part.setInitialPose(pose);
        part.resetPose();
        return part;
    }

    /** A part with one overlay child at the same pivot as in the game's mesh. */
    private static ModelPart part(PartPose pose, ModelPart.Cube cube, String childName, ModelPart.Cube childCube) {
        ModelPart part = new ModelPart(List.of(cube), Map.of(childName, part(PartPose.ZERO, childCube)));
        part.setInitialPose(pose);
        part.resetPose();
        return part;
    }

    private static ModelPart root(Map<String, ModelPart> parts) {
        return new ModelPart(List.of(), parts);
    }
}
