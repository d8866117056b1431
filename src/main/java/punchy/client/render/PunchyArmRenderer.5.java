package punchy.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.access.TransformablePart;
import punchy.client.state.MudStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.config.PunchyConfig;

public class PunchyArmRenderer {
    private static final Identifier FREEZE_ARM_STAGE_1 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_1.png");
    private static final Identifier FREEZE_ARM_STAGE_2 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_2.png");
    private static final Identifier FREEZE_ARM_STAGE_3 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_freeze_tip_3.png");

    private static final Identifier MUD_ARM_STAGE_1 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_1.png");
    private static final Identifier MUD_ARM_STAGE_2 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_2.png");
    private static final Identifier MUD_ARM_STAGE_3 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_mud_tip_3.png");
    private static final Identifier SWEAT_ARM_STAGE_1 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_1.png");
    private static final Identifier SWEAT_ARM_STAGE_2 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_2.png");
    private static final Identifier SWEAT_ARM_STAGE_3 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_3.png");
    private static final Identifier SWEAT_ARM_STAGE_4 =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_sweat_tip_4.png");
    private static final Identifier BURN_ARM_HAND_OVERLAY =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay.png");
    private static final Identifier BURN_ARM_HAND_OVERLAY_LEGACY =
            Identifier.fromNamespaceAndPath("punchy", "textures/misc/arm_burn_hand_overlay_legacy.png");
    private static final Map<Identifier, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();

    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {}
    }

    static Matrix4f getLocalMatrix(ModelPart part) {
        if (part == null) return null;
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        return new Matrix4f()
                .translate(part.x, part.y, part.z)
                .rotateZ(part.zRot)
                .rotateY(part.yRot)
                .rotateX(part.xRot)
                .scale(part.xScale, part.yScale, part.zScale);
    }

    private static Matrix4f getArmBaseMatrix(ModelPart arm) {
        if (arm instanceof TransformablePart transformable && transformable.punchy$hasDirectPoseBase()) {
            return new Matrix4f()
                    .translate(
                            transformable.punchy$getDirectPoseBaseX(),
                            transformable.punchy$getDirectPoseBaseY(),
                            transformable.punchy$getDirectPoseBaseZ())
                    .rotateZ(transformable.punchy$getDirectPoseBaseZRot())
                    .rotateY(transformable.punchy$getDirectPoseBaseYRot())
                    .rotateX(transformable.punchy$getDirectPoseBaseXRot())
                    .scale(
                            transformable.punchy$getDirectPoseBaseXScale(),
                            transformable.punchy$getDirectPoseBaseYScale(),
                            transformable.punchy$getDirectPoseBaseZScale());
        }

        return new Matrix4f()
                .translate(arm.x, arm.y, arm.z)
                .rotateZ(arm.zRot)
                .rotateY(arm.yRot)
                .rotateX(arm.xRot)
                .scale(arm.xScale, arm.yScale, arm.zScale);
    }

    private static Vector3f getAnimatedTranslation(ModelPart part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }

        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null) {
            if (transformable.punchy$hasDirectPoseBase()) {
                return new Vector3f(
                        part.x - transformable.punchy$getDirectPoseBaseX(),
                        part.y - transformable.punchy$getDirectPoseBaseY(),
                        part.z - transformable.punchy$getDirectPoseBaseZ());
            }
            return new Vector3f();
        }

        Matrix4f base = new Matrix4f()
                .translate(part.x, part.y, part.z)
                .rotateZ(part.zRot)
                .rotateY(part.yRot)
                .rotateX(part.xRot)
                .scale(part.xScale, part.yScale, part.zScale);

        // base is the part's own rest pose; if a scale field is zero the inverse is not finite and
        // the returned translation will be NaN.
        Matrix4f baseInv = new Matrix4f(base).invert();
        Matrix4f anim = baseInv.mul(explicit, new Matrix4f());
        return anim.getTranslation(new Vector3f());
    }

    private static Vector3f getAnimatedGripTranslation(ModelPart part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }

        // A blended grip transform wins over every other source, and its translation is used as
        // is, with no base removed.
        Matrix4f blended = transformable.punchy$getBlendedGripTransform();
        if (blended != null) {
            return blended.getTranslation(new Vector3f());
        }

        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null && transformable.punchy$hasDirectPoseBase()) {
            Vector3f directDelta = new Vector3f(
                    part.x - transformable.punchy$getDirectPoseBaseX(),
                    part.y - transformable.punchy$getDirectPoseBaseY(),
                    part.z - transformable.punchy$getDirectPoseBaseZ());
            // Model-space delta remapped into item space (Y and Z swapped, all axes negated)
            return new Vector3f(-directDelta.x, -directDelta.z, -directDelta.y);
        }

        // With an explicit transform this falls through to the base-relative delta; with neither
        // an explicit transform nor a direct pose base the result is zero.
        return getAnimatedTranslation(part);
    }

    private static void applyGripLocalTransform(PoseStack poseStack, ModelPart geoGrip, Vector3f pivotOffset) {
        if (geoGrip == null) {
            return;
        }

        if (geoGrip instanceof TransformablePart blendedPart && blendedPart.punchy$getBlendedGripTransform() != null) {
            Matrix4f blended = blendedPart.punchy$getBlendedGripTransform();
            Quaternionf rotation = blended.getUnnormalizedRotation(new Quaternionf());
            float rotationLength = rotation.lengthSquared();

            // A near-zero or non-finite quaternion from a degenerate matrix would give NaN after
            // normalize, so it falls back to no rotation.
            if (!Float.isFinite(rotationLength) || rotationLength <= 1.0e-6F) {
                rotation.identity();
            } else {
                rotation.normalize();
            }

            float pivotX = pivotOffset != null ? pivotOffset.x : 0.0f;
            float pivotY = pivotOffset != null ? pivotOffset.y : 0.0f;
            float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0f;

            // Translate, rotate, translate back: the rotation turns about the pivot, not the
            // origin. The three steps must stay in this order.
            poseStack.translate(pivotX, pivotY, pivotZ);
            poseStack.mulPose(new Matrix4f().rotation(rotation));
            poseStack.translate(-pivotX, -pivotY, -pivotZ);
            return;
        }

        if (geoGrip instanceof TransformablePart transformable
                && transformable.punchy$getExplicitTransform() == null
                && transformable.punchy$hasDirectPoseBase()) {
            // Only the rotation relative to the direct pose base is applied, so an unposed grip
            // adds no rotation.
            float deltaX = geoGrip.xRot - transformable.punchy$getDirectPoseBaseXRot();
            float deltaY = geoGrip.yRot - transformable.punchy$getDirectPoseBaseYRot();
            float deltaZ = geoGrip.zRot - transformable.punchy$getDirectPoseBaseZRot();

            float pivotX = pivotOffset != null ? pivotOffset.x : 0.0f;
            float pivotY = pivotOffset != null ? pivotOffset.y : 0.0f;
            float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0f;

            if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
                poseStack.translate(pivotX, pivotY, pivotZ);
            }

            // The Blockbench rotation is conjugated by this alignment (A^-1 * R * A), which
            // re-expresses it in item axes without changing its angle.
            Quaternionf itemAlignment = new Quaternionf()
                    .rotateX(-(float) Math.PI / 2.0f)
                    .rotateY((float) Math.PI);
            Quaternionf blockbenchRotation = new Quaternionf()
                    .rotationZYX(deltaZ, deltaY, deltaX);
            Quaternionf itemRotation = new Quaternionf(itemAlignment)
                    .invert()
                    .mul(blockbenchRotation)
                    .mul(itemAlignment);
            poseStack.mulPose(new Matrix4f().rotation(itemRotation));

            if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
                poseStack.translate(-pivotX, -pivotY, -pivotZ);
            }
            return;
        }

        Matrix4f gripLocal = getLocalMatrix(geoGrip);
        if (gripLocal == null) {
            return;
        }

        Quaternionf rot = new Quaternionf();
        gripLocal.getUnnormalizedRotation(rot);
        // The fallback path undoes the grip's own local rotation rather than applying it; only
        // rotation is taken, translation and scale are dropped.
        rot.invert();

        float pivotX = pivotOffset != null ? pivotOffset.x : 0.0f;
        float pivotY = pivotOffset != null ? pivotOffset.y : 0.0f;
        float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0f;

        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
            poseStack.translate(pivotX, pivotY, pivotZ);
        }
        poseStack.mulPose(new Matrix4f().rotation(rot));
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
            poseStack.translate(-pivotX, -pivotY, -pivotZ);
        }
    }

    private static void applyGripTranslation(PoseStack poseStack, Vector3f gripPos) {
        if (gripPos == null) return;
        poseStack.translate(gripPos.x, gripPos.y, gripPos.z);
    }

    private static void applyItemPreTransform(PoseStack poseStack, Vector3f pivot, ToolTuning.Profile tuning, boolean legacyOrder) {
        if (tuning == null) return;
        float rotX = tuning.rotX;
        float rotY = tuning.rotY;
        float rotZ = tuning.rotZ;
        float pivotX = pivot != null ? pivot.x : 0.0f;
        float pivotY = pivot != null ? pivot.y : 0.0f;
        float pivotZ = pivot != null ? pivot.z : 0.0f;
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
            poseStack.translate(pivotX, pivotY, pivotZ);
        }
        // Rotation order changes the result for combined angles; the legacy order Z, X, Y is kept
        // so older tuning values still line up.
        if (legacyOrder) {
            poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(rotZ)));
            poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(rotX)));
            poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(rotY)));
        } else {
            poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(rotX)));
            poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(rotY)));
            poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(rotZ)));
        }
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
            poseStack.translate(-pivotX, -pivotY, -pivotZ);
        }
    }

    private static void applyItemTranslation(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;
        // The base X offset is mirrored per arm, 0.04 for left and -0.04 for right.
        float itemBaseX = isLeft ? 0.04f : -0.04f;
        float itemBaseZ = -0.02f;
        poseStack.translate(
                tuning.offX + itemBaseX,
                tuning.offY + 0.14f + -0.17f,
                tuning.offZ + itemBaseZ);
    }

    private static Vector3f getGeoItemScale(ModelPart geoGrip, ModelPart geoItem) {
        // The grip is preferred; the item part is used only when there is no grip, and identity
        // scale when there is neither.
        ModelPart source = geoGrip != null ? geoGrip : geoItem;
        if (source == null) return new Vector3f(1.0f, 1.0f, 1.0f);
        if (source instanceof TransformablePart transformable && transformable.punchy$getBlendedGripTransform() != null) {
            return getScaleFromMatrix(transformable.punchy$getBlendedGripTransform());
        }
        Matrix4f local = getLocalMatrix(source);
        if (local == null) return new Vector3f(1.0f, 1.0f, 1.0f);
        return getScaleFromMatrix(local);
    }

    private static void applyGeoItemScale(PoseStack poseStack, ModelPart geoGrip, ModelPart geoItem) {
        Vector3f scale = getGeoItemScale(geoGrip, geoItem);
        poseStack.scale(scale.x, scale.y, scale.z);
    }

    /**
     * The length of each basis column is that axis's scale, e.g. a column (0, 2, 0) gives 2.
     * Rotation does not affect it, but a mirrored axis still comes out positive.
     */
    private static Vector3f getScaleFromMatrix(Matrix4f matrix) {
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        return new Vector3f(x.length(), y.length(), z.length());
    }

    private static float getFreezeProgress(AbstractClientPlayer player, float partialTicks) {
        if (player == null) return 0.0f;
        int ticksFrozen = player.getTicksFrozen();
        // Returning early on zero also avoids showing any freeze on the first unfrozen frame.
        if (ticksFrozen <= 0) return 0.0f;
        int required = player.getTicksRequiredToFreeze();
        if (required <= 0) return 0.0f;
        float progress = (ticksFrozen + partialTicks) / required;
        return Mth.clamp(progress, 0.0f, 1.0f);
    }

    private static float smoothStep(float edge0, float edge1, float x) {
        // Dividing by edge1 - edge0 needs edge0 != edge1; equal edges give a NaN or infinite t.
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static void renderFreezeOverlay(
            ModelPart armPart,
            boolean isLeft,
            boolean slim,
            PoseStack poseStack,
            SubmitNodeCollector buffer,
            int combinedLight,
            AbstractClientPlayer player,
            float partialTicks
    ) {
        // The progress from getFreezeProgress is replaced below whenever a player is given; it is
        // only used as is when player is null.
        if (!PunchyConfig.enableFreezeArmOverlay()) return;
        float progress = getFreezeProgress(player, partialTicks);
        if (player != null) {
            // No overlay for the first 24 ticks of freezing. After that, progress starts from
            // zero. Example: with required 140 and 94 frozen ticks, (94 - 24) / 140 = 0.5, which
            // picks stage 2.
            float delayTicks = 24.0f;
            if (player.getTicksFrozen() + partialTicks < delayTicks) {
                return;
            }
            int required = player.getTicksRequiredToFreeze();
            if (required > 0) {
                float delayed = ((player.getTicksFrozen() + partialTicks) - delayTicks) / required;
                progress = Mth.clamp(delayed, 0.0f, 1.0f);
            }
        }
        if (progress <= 0.0f) return;
        float a1;
        float a2;
        float a3;
        // The stages are hard steps with no cross-fade; each alpha is 0 or 1 and only selects one
        // texture.
        if (progress < 0.33f) {
            a1 = 1.0f; a2 = 0.0f; a3 = 0.0f;
        } else if (progress < 0.66f) {
            a1 = 0.0f; a2 = 1.0f; a3 = 0.0f;
        } else {
            a1 = 0.0f; a2 = 0.0f; a3 = 1.0f;
        }
        Identifier tex = a3 > 0.0f ? FREEZE_ARM_STAGE_3 : a2 > 0.0f ? FREEZE_ARM_STAGE_2 : FREEZE_ARM_STAGE_1;
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    private static void renderMudOverlay(
            ModelPart armPart,
            boolean isLeft,
            boolean slim,
            PoseStack poseStack,
            SubmitNodeCollector buffer,
            int combinedLight
    ) {
        if (!PunchyConfig.enableMud()) return;
        int stage = MudStateMachine.getStageForArm(isLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        if (stage <= 0) return;
        // Any stage of 3 or above uses the stage 3 texture.
        Identifier tex = stage == 1 ? MUD_ARM_STAGE_1 : stage == 2 ? MUD_ARM_STAGE_2 : MUD_ARM_STAGE_3;
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    private static void renderSweatOverlay(
            ModelPart armPart,
            boolean isLeft,
            boolean slim,
            PoseStack poseStack,
            SubmitNodeCollector buffer,
            int combinedLight
    ) {
        if (!PunchyConfig.enableSweat()) return;
        int stage = SweatStateMachine.getStage();
        if (stage <= 0) return;
        Identifier tex = switch (stage) {
            case 1 -> SWEAT_ARM_STAGE_1;
            case 2 -> SWEAT_ARM_STAGE_2;
            case 3 -> SWEAT_ARM_STAGE_3;
            // Stages above 4 fall back to the stage 4 texture.
            default -> SWEAT_ARM_STAGE_4;
        };
        float alpha = SweatStateMachine.getFadeAlpha();
        if (alpha <= 0.0f) return;

        FreezeVoxelMask mask = getSweatMask(tex, isLeft);
        // The sweat overlay is drawn through a per-texture voxel mask and faded by the state
        // machine's alpha; mud and freeze use the unmasked layer.
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, tex, mask, isLeft, slim, 0.09f, 0.65f, 0.15f, true, alpha);
    }

    private static void renderLavaHandOverlay(
            ModelPart armPart,
            PoseStack poseStack,
            SubmitNodeCollector buffer,
            int combinedLight,
            AbstractClientPlayer player,
            HumanoidArm arm,
            float partialTicks
    ) {
        if (player == null || arm == null) return;
        if (!PunchyConfig.enableBurn()) return;

        ItemStack stack = getStackForArm(player, arm);
        // The fade is updated before the threshold check, so it keeps advancing even on frames
        // where nothing is drawn.
        float burnAmount = updateBurnFade(player, arm, stack, partialTicks);
        if (burnAmount <= 0.001f) return;

        // Example: burnAmount 0.5 gives alpha 127 and color 0x7FFFFFFF, which is white with that
        // alpha. The clamp keeps values above 1 from spilling past the alpha byte.
        int alpha = Mth.clamp((int) (burnAmount * 255.0f), 0, 255);
        int color = (alpha << 24) | 0xFFFFFF;
        Identifier burnTex = resolveBurnOverlayTexture(player);

        // order(1) puts the burn layer after the arm, so the translucent overlay is drawn on top
        // of it.
        buffer.order(1).submitModelPart(armPart, poseStack, RenderTypes.entityTranslucent(burnTex), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null, color, 0);
    }

    // Skins that are at most 32 pixels tall use the legacy overlay layout
    private static Identifier resolveBurnOverlayTexture(AbstractClientPlayer player) {
        if (player == null) return BURN_ARM_HAND_OVERLAY;
        Identifier skinId = getPlayerTexture(player);
        if (skinId == null) return BURN_ARM_HAND_OVERLAY;

        // A failed read stores null, which looks the same as a missing entry, so an unreadable
        // skin is read again on each call. Entries are never evicted.
        Integer cachedHeight = SKIN_HEIGHT_CACHE.get(skinId);
        if (cachedHeight == null) {
            cachedHeight = readTextureHeight(skinId);
            SKIN_HEIGHT_CACHE.put(skinId, cachedHeight);
        }

        // An unknown height counts as a modern skin.
        return (cachedHeight != null && cachedHeight <= 32) ? BURN_ARM_HAND_OVERLAY_LEGACY : BURN_ARM_HAND_OVERLAY;
    }

    private static Integer readTextureHeight(Identifier texture) {
        // Reads the whole image just to learn its height; the result is cached by the caller.
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        Optional<Resource> res = manager.getResource(texture);
        // A missing resource or a read failure returns null rather than throwing.
        if (res.isEmpty()) return null;
        try (InputStream stream = res.get().open();
             NativeImage image = NativeImage.read(stream)) {
            return image.getHeight();
        } catch (IOException e) {
            return null;
        }
    }
}
