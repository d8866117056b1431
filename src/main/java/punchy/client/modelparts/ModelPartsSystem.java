package punchy.client.modelparts;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.bedrockitems.BedrockItemDefinition;
import punchy.client.bedrockitems.BedrockItemGeoModel;

/**
 * Items drawn as a plain animated ModelPart tree, from the definitions of
 * {@code assets/<ns>/model_parts/} (the Bedrock item definition format; only items, geometry,
 * texture, display and particle effects apply). The game draws the tree's box-UV cubes; there is
 * no per-face UV, emission, texture animation or bone physics here. The hand renderer tries it
 * after the Bedrock item system and before the vanilla item.
 */
public final class ModelPartsSystem {

    private static final ModelPartsSystem INSTANCE = new ModelPartsSystem();
    private static final float MODEL_UNIT = 1.0F / 16.0F;

    /**
     * Empty until the first reload; afterwards it is only ever replaced whole.
     */
    private Map<Identifier, BedrockItemDefinition> byItem = Map.of();

    private ModelPartsSystem() {
    }

    public static ModelPartsSystem get() {
        return INSTANCE;
    }

    /** Re-reads the definitions; called from the Bedrock item system's reload. */
    public void reload(ResourceManager manager) {
        Map<Identifier, BedrockItemDefinition> definitions = new HashMap<>();
        for (BedrockItemDefinition definition : BedrockItemDefinition.loadAll(manager, "model_parts")) {
            for (Identifier item : definition.getItems()) {
                // An item listed by several definitions keeps the one read last.
                definitions.put(item, definition);
            }
        }
        // Swapped in only after it is complete, so a lookup sees either the old map or the new
        // one.
        byItem = definitions;
    }

    /**
     * Draws the stack's model-parts model posed by the arm's item animation, with the
     * definition's display transform (pixels, degrees X then Y then Z, scale; mirrored for the
     * left arm like the whole model), and emits its particles at its root. False, with nothing
     * drawn, when the stack has no definition.
     */
    public boolean tryRenderItem(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                 SubmitNodeCollector buffer, int combinedLight, float partialTicks, boolean applyDisplay) {
        // An item without a definition draws nothing here, and the caller falls through to the
        // vanilla item.
        BedrockItemDefinition definition = byItem.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (definition == null) {
            return false;
        }
        BedrockItemGeoModel geo = definition.getGeoModel(null);
        // The pose is reset before this arm's animation is applied, so nothing carries over from
        // an earlier draw.
        geo.resetPose();
        BedrockItemAnimationManager.applyToParts(arm, geo.getParts(), partialTicks);

        poseStack.pushPose();
        boolean left = arm == HumanoidArm.LEFT;
        BedrockItemDefinition.DisplayTransform display = definition.getDisplayTransform(arm);
        if (applyDisplay && display != null) {
            // For the left arm, the X offset and the Y and Z rotations flip. A transX of 2 pixels
            // becomes -0.125 blocks.
            float side = left ? -1.0F : 1.0F;
            poseStack.translate(side * display.transX * MODEL_UNIT, display.transY * MODEL_UNIT, display.transZ * MODEL_UNIT);
            poseStack.mulPose(Axis.XP.rotationDegrees(display.rotX));
            poseStack.mulPose(Axis.YP.rotationDegrees(side * display.rotY));
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * display.rotZ));
            // Scale comes last, so the offset and the rotations are not scaled.
            poseStack.scale(display.scaleX, display.scaleY, display.scaleZ);
        }
        // This mirror follows the display transform, so display values are given in unmirrored
        // space and flipped by side above.
        if (left) {
            poseStack.scale(-1.0F, 1.0F, 1.0F);
        }
        ModelPart root = geo.getRoot();
        buffer.submitModelPart(root, poseStack, RenderTypes.entityTranslucent(definition.getTextureId()), combinedLight,
                OverlayTexture.NO_OVERLAY, (UvMapping) null);

        // Taken after the mirror, so particles start at the model root as it is drawn; the copy
        // outlives the popPose.
        Matrix4f particleRoot = new Matrix4f(poseStack.last().pose());
        Minecraft minecraft = Minecraft.getInstance();
        ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
        ModelPartsParticleSystem.emitDefinitionForItemRender(minecraft, arm, particleRoot, definition.getDefinitionParticleEffects());
        // Drawn inside the pushed pose; renderForArm clears the pose itself, because particle
        // positions are already in render space.
        ModelPartsParticleSystem.renderForArm(minecraft, arm, buffer, poseStack, combinedLight);
        poseStack.popPose();
        return true;
    }
}
