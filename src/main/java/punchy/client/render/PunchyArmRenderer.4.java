package punchy.client.render;
import java.util.Collections;
import java.util.EnumMap;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class PunchyArmRenderer {
    private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(HumanoidArm.class);
    private static long lastArmCacheTick = -1L;

    private static net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer<?, ?, ?> ARMOR_LAYER;
    private static net.minecraft.client.renderer.entity.ArmorModelSet<?> ARMOR_MODEL_SET;
    private static net.minecraft.client.renderer.entity.ArmorModelSet<?> ARMOR_BABY_MODEL_SET;
    private static net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer ARMOR_EQUIPMENT_RENDERER;
    private static net.minecraft.client.resources.model.EquipmentAssetManager ARMOR_EQUIPMENT_ASSETS;
    private static Object ARMOR_TRIM_TEXTURE_LOOKUP;
    private static java.lang.reflect.Constructor<?> ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR;
    private static boolean ARMOR_TRIM_LOOKUP_READY;
    private static net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> ARMOR_LAYER_RENDERER;

    private static boolean ensureArmorLayer(net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> playerRenderer) {
        if (playerRenderer == null) {
            return false;
        }
        // Reuse the cached lookups only while the same renderer instance is passed in and both the
        // layer and the equipment assets were found. A new renderer, or an earlier partial
        // failure, resets every field and searches again.
        if (ARMOR_LAYER_RENDERER == playerRenderer && ARMOR_LAYER != null && ARMOR_EQUIPMENT_ASSETS != null) {
            return true;
        }
        ARMOR_LAYER_RENDERER = playerRenderer;
        ARMOR_LAYER = null;
        ARMOR_MODEL_SET = null;
        ARMOR_BABY_MODEL_SET = null;
        ARMOR_EQUIPMENT_RENDERER = null;
        ARMOR_EQUIPMENT_ASSETS = null;
        ARMOR_TRIM_TEXTURE_LOOKUP = null;
        ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR = null;
        ARMOR_TRIM_LOOKUP_READY = false;
        if (playerRenderer instanceof punchy.mixin.client.accessor.LivingEntityRendererAccessor lerAccessor) {
            java.util.List<Object> layers = lerAccessor.punchy$getLayers();
            if (layers != null) {
                for (Object layer : layers) {
                    if (layer instanceof net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer<?, ?, ?> armorLayer) {
                        ARMOR_LAYER = armorLayer;
                        break;
                    }
                }
            }
            if (ARMOR_LAYER == null) {
                return false;
            }
            punchy.mixin.client.accessor.HumanoidArmorLayerAccessor accessor = (punchy.mixin.client.accessor.HumanoidArmorLayerAccessor) ARMOR_LAYER;
            ARMOR_MODEL_SET = accessor.punchy$getModelSet();
            ARMOR_BABY_MODEL_SET = accessor.punchy$getBabyModelSet();
            ARMOR_EQUIPMENT_RENDERER = accessor.punchy$getEquipmentRenderer();
            if (ARMOR_EQUIPMENT_RENDERER instanceof punchy.mixin.client.accessor.EquipmentLayerRendererAccessor equipAcc) {
                ARMOR_EQUIPMENT_ASSETS = equipAcc.punchy$getEquipmentAssets();
            }
            // Succeeds only when both the model set and the equipment assets were resolved. The
            // baby model set and the trim fields may still be null.
            return ARMOR_MODEL_SET != null && ARMOR_EQUIPMENT_ASSETS != null;
        }
        return false;
    }

    /**
     * Deep-copies the part tree: children are cloned recursively, and the cube list is shared with
     * the source. A null child is dropped from the copy, and a null source yields null.
     */
    private static net.minecraft.client.model.geom.ModelPart cloneModelPart(net.minecraft.client.model.geom.ModelPart source) {
        if (source == null) {
            return null;
        }
        java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> cubes = getModelPartCubes(source);
        java.util.Map<String, net.minecraft.client.model.geom.ModelPart> children = getModelPartChildren(source);
        java.util.Map<String, net.minecraft.client.model.geom.ModelPart> clonedChildren = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, net.minecraft.client.model.geom.ModelPart> entry : children.entrySet()) {
            net.minecraft.client.model.geom.ModelPart child = cloneModelPart(entry.getValue());
            if (child != null) {
                clonedChildren.put(entry.getKey(), child);
            }
        }
        net.minecraft.client.model.geom.ModelPart clone = new net.minecraft.client.model.geom.ModelPart(cubes, clonedChildren);
        clone.x = source.x;
        clone.y = source.y;
        clone.z = source.z;
        clone.xRot = source.xRot;
        clone.yRot = source.yRot;
        clone.zRot = source.zRot;
        clone.xScale = source.xScale;
        clone.yScale = source.yScale;
        clone.zScale = source.zScale;
        clone.visible = source.visible;
        clone.skipDraw = source.skipDraw;
        return clone;
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> getModelPartCubes(net.minecraft.client.model.geom.ModelPart source) {
        if (source == null) {
            return Collections.emptyList();
        }
        punchy.mixin.client.accessor.ModelPartAccessor accessor = (punchy.mixin.client.accessor.ModelPartAccessor) (Object) source;
        java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> cubes = accessor.punchy$getCubes();
        return cubes == null ? Collections.emptyList() : cubes;
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, net.minecraft.client.model.geom.ModelPart> getModelPartChildren(net.minecraft.client.model.geom.ModelPart source) {
        if (source == null) {
            return Collections.emptyMap();
        }
        punchy.mixin.client.accessor.ModelPartAccessor accessor = (punchy.mixin.client.accessor.ModelPartAccessor) (Object) source;
        java.util.Map<String, net.minecraft.client.model.geom.ModelPart> children = accessor.punchy$getChildren();
        return children == null ? Collections.emptyMap() : children;
    }

    private static void applyGeoArmToPlayer(ModelPart playerArm, ModelPart geoArm, Matrix4f rootWorld, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (playerArm == null) {
            return;
        }
        // Parts that cannot take an explicit transform are left untouched. Every other early
        // return clears the explicit transform, so a stale matrix from an earlier frame is never
        // reused.
        if (!(playerArm instanceof TransformablePart tPlayer)) {
            return;
        }
        if (geoArm == null) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }

        Matrix4f armLocal = getLocalMatrix(geoArm);
        if (armLocal == null) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }
        if (isBlacklistedForArm(player, arm)) {
            tPlayer.punchy$setExplicitTransform(null);
            return;
        }

        // Work on a copy, because rootWorld is shared by both arms and must not pick up one arm's
        // motion. The order below matters: root-space motion comes first, then ride and keyframe
        // locomotion, then the base pose, then the action, then the per-arm offsets, and camera
        // yaw lag comes last.
        Matrix4f world = new Matrix4f(rootWorld);
        punchy.client.state.KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
        float proceduralLocomotionWeight = keyframeLocomotion.getProceduralWeight(partialTicks);
        if (!PunchyConfig.disableArmPhysics()) {
            MovementStateMachine.get().applyRootSpaceMotion(world, partialTicks, arm, proceduralLocomotionWeight);
            MovementStateMachine.get().applyShieldImpactToRoot(world, partialTicks, arm);
        }
        PunchyClient.getHorseRidingStateMachine().applyToMatrix(world, partialTicks, arm, new Vector3f(geoArm.x, geoArm.y, geoArm.z));
        keyframeLocomotion.applyToMatrix(world, partialTicks, arm, new Vector3f(geoArm.x, geoArm.y, geoArm.z));
        // Split the animated arm into its base pose and the action delta on top of it, so locomotion
        // effects can be inserted between the two.
        Matrix4f armBase = getArmBaseMatrix(geoArm);
        // Rebuild the action as armBase⁻¹ · armLocal, so that armBase · actionDelta gives back
        // armLocal exactly. Walk-on-water and crawl motion is inserted between the two factors. It
        // therefore moves the arm's rest pose, not the swing played on top of it.
        Matrix4f actionDelta = new Matrix4f(armBase).invert().mul(armLocal, new Matrix4f());
        world.mul(armBase);
        PunchyClient.getWalkOnWaterStateMachine().applyRenderLocomotionToMatrix(world, partialTicks, arm);
        PunchyClient.getCrawlStateMachine().applyToMatrix(world, partialTicks, arm);
        world.mul(actionDelta);
        if (MovementStateMachine.APPLY_TO_ARMS) {
            MovementStateMachine.get().applyToMatrix(world, partialTicks, arm, proceduralLocomotionWeight);
        }
        if (!PunchyClient.getHorseRidingStateMachine().isTimelineEffectActive("disable_arm_tuning", partialTicks)) {
            applyArmOffsets(world, player, arm, partialTicks);
        }
        MovementStateMachine.get().applyCameraYawLagToArm(world, partialTicks);
        // Cache the finished matrix before handing it to the part, so the cache holds exactly what
        // is rendered for this arm.
        cacheArmWorld(player, arm, world);
        tPlayer.punchy$setExplicitTransform(world);
    }

    private static void cacheArmWorld(LocalPlayer player, HumanoidArm arm, Matrix4f world) {
        if (player == null || arm == null || world == null || player.level() == null) {
            return;
        }
        long tick = player.level().getGameTime();
        // The cache only holds matrices from the current game tick. The first write in a new tick
        // drops both arms' entries, so an arm that was not rendered this tick has no entry rather
        // than a stale one.
        if (tick != lastArmCacheTick) {
            ARM_WORLD_CACHE.clear();
            lastArmCacheTick = tick;
        }
        // Store a copy, because the caller keeps mutating world after this call.
        ARM_WORLD_CACHE.put(arm, new Matrix4f(world));
    }

    private static void applyArmOffsets(Matrix4f world, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (player == null || arm == null) {
            return;
        }
        boolean leftArm = arm == HumanoidArm.LEFT;
        InteractionHand hand = resolveHand(player, arm);
        ItemStack baseStack = player.getItemInHand(hand);
        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        boolean paddleArmActive = shouldZeroBoatPaddleArmRotation(player, arm);
        // While the boat paddle animation drives this arm, the held item is ignored and the
        // empty-hand profile is used.
        ItemStack armTuningStack = paddleArmActive ? ItemStack.EMPTY : stack;
        PlayerArmModelLayer.ToolKind armKind = paddleArmActive
                ? PlayerArmModelLayer.ToolKind.EMPTY_HAND
                : ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
        // A specific profile, or a profile supplied by the spatial GUI compat, forces the full
        // blend factor of 1 further down. That makes it ignore flight, sprint and water fading.
        boolean hasSpecificArmOverride = !armTuningStack.isEmpty()
                && punchy.client.renderer.layer.ArmToolTuning.hasSpecificProfile(armTuningStack, leftArm);
        ArmToolTuning.Profile profile = ArmToolTuning.resolveProfile(armTuningStack, armKind, leftArm);
        ArmToolTuning.Profile spatialArmProfile = punchy.compat.SpatialGuiCompat.armProfile(player, arm, profile);
        if (spatialArmProfile != null) {
            profile = spatialArmProfile;
            hasSpecificArmOverride = true;
        }
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            profile = zeroArmRotations(profile);
        }
        if (paddleArmActive) {
            profile = zeroArmRotations(profile);
        }
        ArmToolTuning.Profile globalProfile = ArmToolTuning.getGlobal(leftArm);
        if (globalProfile == null) {
            // Fallback when no global profile exists: scale 1 with zero offsets and rotations.
            globalProfile = new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        if (profile == null) {
            profile = globalProfile;
        }
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        // The 0.999 threshold skips rebuilding the profile when the factor is effectively 1. For
        // example, with a factor of 0.5, a global offX of 0.2 becomes 0.1. The scale is never
        // faded.
        if (globalHandFactor < 0.999f) {
            globalProfile = new ArmToolTuning.Profile(
                    globalProfile.scale,
                    globalProfile.offX * globalHandFactor,
                    globalProfile.offY * globalHandFactor,
                    globalProfile.offZ * globalHandFactor,
                    globalProfile.rotX * globalHandFactor,
                    globalProfile.rotY * globalHandFactor,
                    globalProfile.rotZ * globalHandFactor);
        }
        // The empty-hand profile is faded by the same factor as the global one. The lerp below
        // then stays consistent when flying with no item.
        if (globalHandFactor < 0.999f && armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND && profile != null) {
            profile = new ArmToolTuning.Profile(
                    profile.scale,
                    profile.offX * globalHandFactor,
                    profile.offY * globalHandFactor,
                    profile.offZ * globalHandFactor,
                    profile.rotX * globalHandFactor,
                    profile.rotY * globalHandFactor,
                    profile.rotZ * globalHandFactor);
        }

        if (!PunchyConfig.disableNativeItemPhysics()) {
            MacePhysics.get().applyTo(world, player, arm, partialTicks);
        }

        float tuningFactor = resolveFlightPoseTuningFactor(partialTicks, arm);
        if (armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND) {
            tuningFactor *= updateEmptyHandSprintTuningBlend(player, arm, partialTicks);
        }
        tuningFactor *= updateWaterArmTuningBlend(arm, partialTicks);
        // The combined factor lerps from the global profile (0) to the item profile (1). For
        // example, with global offY 0, profile offY 0.1 and factor 0.5, posY comes out as 0.05.
        float factor = Mth.clamp(tuningFactor, 0.0f, 1.0f);
        if (hasSpecificArmOverride) {
            factor = 1.0f;
        }
        // Fades only the profile's rotations toward zero, before the lerp. The global rotations
        // still apply in full.
        float profileRotationFactor = Mth.clamp(updateArmRotationResetBlend(arm, partialTicks), 0.0f, 1.0f);
        profile = blendArmRotations(profile, profileRotationFactor);
        float posX = globalProfile.offX + (profile.offX - globalProfile.offX) * factor;
        float posY = globalProfile.offY + (profile.offY - globalProfile.offY) * factor;
        float posZ = globalProfile.offZ + (profile.offZ - globalProfile.offZ) * factor;
        float rotX = globalProfile.rotX + (profile.rotX - globalProfile.rotX) * factor;
        float rotY = globalProfile.rotY + (profile.rotY - globalProfile.rotY) * factor;
        float rotZ = globalProfile.rotZ + (profile.rotZ - globalProfile.rotZ) * factor;
        float scale = globalProfile.scale + (profile.scale - globalProfile.scale) * factor;

        // Offsets are in blocks; the model space is in pixels.
        world.translateLocal(posX * 16.0f, posY * 16.0f, posZ * 16.0f);
        // The rotation order is X, then Y, then Z, in degrees, followed by a uniform scale around
        // the current origin.
        Matrix4f debug = new Matrix4f()
                .rotateX((float) Math.toRadians(rotX))
                .rotateY((float) Math.toRadians(rotY))
                .rotateZ((float) Math.toRadians(rotZ))
                .scale(scale, scale, scale);
        world.mul(debug);
    }

    /**
     * True only for the main-hand arm when the actual held stack is empty and the player is on
     * fire. The check uses the stack before render-stack resolution.
     */
    private static boolean shouldResetBurningEmptyMainHandTuning(LocalPlayer player, HumanoidArm arm, ItemStack actualStack) {
        if (player == null || arm == null || actualStack == null) {
            return false;
        }
        if (!actualStack.isEmpty() || !player.isOnFire()) {
            return false;
        }
        return resolveHand(player, arm) == InteractionHand.MAIN_HAND;
    }

    private static boolean shouldZeroBoatPaddleArmRotation(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null || PunchyConfig.disableBoatFirstPersonAnimations()) {
            return false;
        }
        return player.getVehicle() instanceof AbstractBoat
                && BoatPaddleInHandRenderer.isActive(arm);
    }

    /**
     * Keeps scale and offsets and zeroes only the rotations. A null profile stays null.
     */
    private static ArmToolTuning.Profile zeroArmRotations(ArmToolTuning.Profile profile) {
        if (profile == null) {
            return null;
        }
        return new ArmToolTuning.Profile(
                profile.scale,
                profile.offX,
                profile.offY,
                profile.offZ,
                0.0f,
                0.0f,
                0.0f);
    }

    /**
     * Scales the rotations by a factor clamped to the range 0..1. A factor of 0 equals
     * zeroArmRotations.
     */
    private static ArmToolTuning.Profile blendArmRotations(ArmToolTuning.Profile profile, float factor) {
        if (profile == null) {
            return null;
        }
        float clamped = Mth.clamp(factor, 0.0f, 1.0f);
        return new ArmToolTuning.Profile(
                profile.scale,
                profile.offX,
                profile.offY,
                profile.offZ,
                profile.rotX * clamped,
                profile.rotY * clamped,
                profile.rotZ * clamped);
    }

    /**
     * Copies the flags as well. physicsSettings is copied rather than shared, so edits to the
     * result cannot reach the source profile.
     */
    private static ToolTuning.Profile zeroItemRotations(ToolTuning.Profile profile) {
        if (profile == null) {
            return null;
        }
        ToolTuning.Profile adjusted = new ToolTuning.Profile(
                profile.scale,
                profile.offX,
                profile.offY,
                profile.offZ,
                0.0f,
                0.0f,
                0.0f,
                profile.pivotX,
                profile.pivotY,
                profile.pivotZ,
                profile.physicsMode);
        adjusted.disableSprintLateralTilt = profile.disableSprintLateralTilt;
        adjusted.keepArmTuning = profile.keepArmTuning;
        adjusted.keepTriggerArmTuning = profile.keepTriggerArmTuning;
        if (profile.physicsSettings != null) {
            adjusted.physicsSettings = profile.physicsSettings.copy();
        }
        return adjusted;
    }

    private static void applyCrawlCameraDecouple(Matrix4f world, LocalPlayer player) {
        if (world == null || player == null) {
            return;
        }
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip == null) {
            return;
        }
        String clipName = clip.getName();
        boolean crawl = "crawl".equals(clipName);
        boolean climb = "climb".equals(clipName);
        if (!crawl && !climb) {
            return;
        }
        float pitch = player.getXRot();
        float absPitch = Math.abs(pitch);
        // Both ends are 0, so t is always 1 once the pitch is nonzero. Any nonzero pitch then gets
        // the full counter-rotation.
        float start = crawl ? 0.0f : 0.0f;
        float end = crawl ? 0.0f : 0.0f;
        if (absPitch <= start) {
            return;
        }
        float t;
        if (end <= start) {
            t = 1.0f;
        } else {
            t = (absPitch - start) / (end - start);
        }
        t = Mth.clamp(t, 0.0f, 1.0f);
        // Counter-rotate against the camera pitch so the arms stay with the body.
        float rotLimit = 75.0f;
        // The counter-rotation is capped at 75 degrees but keeps the sign of the pitch. For
        // example, a pitch of -80 gives a rotPitch of -75 and a counter of +75.
        float rotPitch = Math.min(absPitch, rotLimit) * Math.signum(pitch);
        float counter = -rotPitch * t;
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            world.rotateX((float) Math.toRadians(counter));
            return;
        }
        world.rotate((float) Math.toRadians(counter), 1.0f, 0.0f, 0.0f);
        // Only when crawling and looking down: the arm is pushed up to 20 pixels, linear in
        // pitch/90. A pitch of 45 gives 10.
        if (crawl && pitch > 0.0f) {
            float extra = Mth.clamp(pitch / 90.0f, 0.0f, 1.0f);
            world.translate(0.0f, 20.0f * extra, 0.0f);
        }
    }

    private static void applyCompatLookDownPitchDecouple(Matrix4f world, LocalPlayer player) {
        if (world == null || player == null) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || !handler.isSecondaryCompatIdle()) {
            return;
        }
        PunchyTuningConfig.CustomFlags flags = handler.getOverlapCustomFlags();
        if (flags == null || flags.lookDownEnter == null || flags.lookDownExit == null) {
            return;
        }
        float enter = Mth.clamp(flags.lookDownEnter.floatValue(), 0.0f, 90.0f);
        float exit = Mth.clamp(flags.lookDownExit.floatValue(), 0.0f, 90.0f);
        // Requires enter to be greater than exit, which gives a hysteresis band. Equal values or
        // an enter of 0 would divide by zero or never engage.
        if (enter <= exit || enter <= 0.0f) {
            return;
        }
        float down = Math.max(0.0f, player.getXRot());
        // Ramps from 0 at the exit pitch to 1 at the enter pitch. For example, with exit 30, enter
        // 60 and a pitch of 45, amount is 0.5. Looking up counts as a pitch of 0.
        float amount = Mth.clamp((down - exit) / (enter - exit), 0.0f, 1.0f);
        if (amount <= 0.0f) {
            return;
        }
        // The pitch being cancelled is capped at 75 degrees, as in the crawl decouple.
        world.rotateX((float) Math.toRadians(-Math.min(down, 75.0f) * amount));
        if (flags.lookDownForwardOffset != null) {
            world.translate(0.0f, 0.0f, -flags.lookDownForwardOffset.floatValue() * amount);
        }
    }

    private static void applyCameraLookOffset(Matrix4f world, float partialTicks) {
        if (world == null || PunchyConfig.disableArmPhysics()) {
            return;
        }
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            return;
        }
        movement.applyCameraLookToRoot(world, partialTicks);
    }

}
