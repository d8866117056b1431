package punchy.client.render;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import punchy.client.PunchyClient;
import punchy.client.animation.Easing;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

public class PunchyArmRenderer {

    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {
        }
    }

    private static final class BurnFadeState {
        private float value = 0.0F;
        /**
         * A value of −1 marks no time seen yet, so the first update has no previous time.
         */
        private float lastTime = -1.0F;
    }

    private static PlayerModel fpModelDefault;
    private static PlayerModel fpModelSlim;

    private static final ItemStack DEBUG_PIVOT_STACK = new ItemStack(Items.STONE);
    private static final ItemStack DEBUG_GRIP_STACK = new ItemStack(Items.DIRT);
    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0f, 0.0f, 0.13f);

    private static final float PIVOT_BASE_OFFSET_Y = -0.14f;
    private static final float PIVOT_BASE_OFFSET_Z = 0.11f;
    private static final float PIVOT_ITEM_COMP_Y = 0.14f;
    private static final float ITEM_BASE_OFFSET_Y = -0.17f;
    private static final float ITEM_BASE_OFFSET_Z = -0.02f;
    private static final float PIVOT_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float PIVOT_BASE_OFFSET_X_LEFT = 0.04f;
    private static final float ITEM_BASE_OFFSET_X_RIGHT = -0.04f;
    private static final float ITEM_BASE_OFFSET_X_LEFT = 0.04f;

    private static final Identifier FREEZE_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_freeze_tip_1.png");
    private static final Identifier FREEZE_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_freeze_tip_2.png");
    private static final Identifier FREEZE_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_freeze_tip_3.png");
    private static final Identifier MUD_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_mud_tip_1.png");
    private static final Identifier MUD_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_mud_tip_2.png");
    private static final Identifier MUD_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_mud_tip_3.png");
    private static final Identifier SWEAT_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_sweat_tip_1.png");
    private static final Identifier SWEAT_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_sweat_tip_2.png");
    private static final Identifier SWEAT_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_sweat_tip_3.png");
    private static final Identifier SWEAT_ARM_STAGE_4 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_sweat_tip_4.png");
    private static final Identifier BURN_ARM_HAND_OVERLAY = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_burn_hand_overlay.png");
    private static final Identifier BURN_ARM_HAND_OVERLAY_LEGACY = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_burn_hand_overlay_legacy.png");

    private static final int FREEZE_TIP_RIGHT_U0 = 40;
    private static final int FREEZE_TIP_RIGHT_V0 = 28;
    private static final int FREEZE_TIP_LEFT_U0 = 32;
    private static final int FREEZE_TIP_LEFT_V0 = 60;
    private static final int FREEZE_TIP_W = 16;
    private static final int FREEZE_TIP_H = 4;
    private static final int SWEAT_TIP_RIGHT_U0 = 40;
    private static final int SWEAT_TIP_LEFT_U0 = 40;
    private static final int SWEAT_TIP_V0 = 28;
    private static final int SWEAT_TIP_W = 16;
    private static final int SWEAT_TIP_H = 16;
    private static final float FREEZE_VOXEL_THICKNESS = 0.45f;
    private static final float SWEAT_VOXEL_THICKNESS = 0.09f;
    private static final float SWEAT_PIXEL_SCALE_X = 0.65f;
    private static final float SWEAT_PIXEL_SCALE_Y = 0.15f;
    /**
     * Durations are in ticks, so the burn overlay fades in over 1.5 s and out over 3 s at 20 ticks
     * per second.
     */
    private static final float BURN_FADE_IN_TICKS = 30.0f;
    private static final float BURN_FADE_OUT_TICKS = 60.0f;
    /**
     * The cache has no eviction. An entry stays for the life of the class.
     */
    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();

    private static final float FREEZE_SHAKE_TRANSLATION = 0.000765f;

    private static final float FREEZE_SHAKE_ROTATION_DEG = 0.1275f;

    /**
     * The cache has no eviction. An entry stays for the life of the class.
     */
    private static final Map<Identifier, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();

    private static final float OFFHAND_LOWER_Y = 0.0f;
    private static final float OFFHAND_LOWER_Z = 0.0f;

    private static final float OFFHAND_LOWER_X = 0.0f;

    private static final float OFFHAND_LOWER_ROT_X = 90.0f;
    private static final int OFFHAND_HIDE_AFTER_LOWER_FRAMES = 6;
    /**
     * These are per-frame counters and last-frame flags that time the off-hand lowering, hiding
     * and hand in/out transitions. They are static, so only one local player's state is tracked.
     */
    private static int offhandLowerExitDelayFrames = 0;
    private static int offhandHideAfterLowerFrames = 0;

    private static boolean lastOffhandEmptyForLower = true;

    private static int offhandAwaitHandInFrames = 0;

    private static boolean lastOffhandHasItemForLower = false;

    private static int offhandAwaitHandOutFrames = 0;

    private static boolean lastDualHandedForHide = false;

    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;

    private static boolean keepEmptyOffhandVisibleForFlight = false;
    private static boolean flightOffhandLandingHideRequested = false;

    /**
     * This is the speed in blocks per tick at or above which elytra flight counts as real flight
     * for showing the off-hand.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;

    private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, EmptyHandSprintTuningBlend> EMPTY_HAND_SPRINT_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(HumanoidArm.class);
    private static long lastArmCacheTick = -1L;

    /**
     * These flags are per thread, so a render pass that sets them does not affect other threads
     * reading them.
     */
    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> false);
    private static volatile boolean FIRSTPERSON_HIDE;

    private static final float CRAWL_PITCH_START = 0.0f;
    private static final float CRAWL_PITCH_END = 0.0f;
    private static final float CLIMB_PITCH_START = 0.0f;
    private static final float CLIMB_PITCH_END = 0.0f;

    private static final float ARM_ROTATION_RESET_ENTER_STEP_MIN = 0.10f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MAX = 0.16f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MIN = 0.08f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MAX = 0.13f;
    private static final float ARM_ROTATION_RESET_BACK_MIX = 0.45f;

    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS = 0.12f;
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS = 0.35f;

    /**
     * This tag is looked up in the minecraft namespace, so it matches whatever the game data
     * defines as spears.
     */
    private static final TagKey<Item> SPEAR_TAG = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "spears"));

    /**
     * The cache has no eviction. An entry lasts for the life of the class, and new items only add
     * entries.
     */
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> VANILLA_THIRD_PERSON_CACHE = new HashMap<>();

    private static AvatarRenderer<AbstractClientPlayer> ARMOR_LAYER_RENDERER;
    private static HumanoidArmorLayer<?, ?, ?> ARMOR_LAYER;
    private static ArmorModelSet<?> ARMOR_MODEL_SET;
    private static ArmorModelSet<?> ARMOR_BABY_MODEL_SET;
    private static EquipmentLayerRenderer ARMOR_EQUIPMENT_RENDERER;
    private static EquipmentAssetManager ARMOR_EQUIPMENT_ASSETS;
    private static Object ARMOR_TRIM_TEXTURE_LOOKUP;
    private static Constructor<?> ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR;
    private static boolean ARMOR_TRIM_LOOKUP_READY;

    public static boolean shouldForceVanillaDisplay() {
        return FORCE_VANILLA_DISPLAY.get();
    }

    private static void setForceVanillaDisplay(boolean value) {
        FORCE_VANILLA_DISPLAY.set(value);
    }

    public static boolean shouldNeutralizeUseTransforms() {
        return NEUTRALIZE_USE_TRANSFORMS.get();
    }

    private static void setNeutralizeUseTransforms(boolean value) {
        NEUTRALIZE_USE_TRANSFORMS.set(value);
    }

    private static float updateWaterArmTuningBlend(HumanoidArm arm, float partialTicks) {
        // An arm with no stored value starts at 1, full tuning, so there is no fade on first use.
        float blend = DRY_OUT_ARM_TUNING_BLEND.getOrDefault(arm, 1.0f);
        float dt = Mth.clamp(partialTicks, 0.0f, 1.0f);
        float target = 1.0f;
        float lerpAlpha = 0.35f + dt * 0.25f;
        boolean waterAnimationActive = false;

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() || PunchyAnimationManager.SWIM_HANDLER.isBlendOutActive()) {
            AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            // Only the swimming clip counts. Other clips on the swim handler leave the target at
            // 1.
            waterAnimationActive = swimClip == PunchyAnimationManager.SWIMING_CLIP;
        }

        if (waterAnimationActive) {
            // For example, a clip weight of 0.8 and arm influence of 0.5 give a target of 1 − 0.4
            // = 0.6.
            target = 1.0f - (PunchyAnimationManager.SWIM_HANDLER.getCurrentClipBlendWeight(partialTicks)
                    * PunchyAnimationManager.SWIM_HANDLER.getOverlayArmInfluence(arm, partialTicks));
            lerpAlpha = 0.50f + dt * 0.30f;
        }

        float walkOnWaterFactor = PunchyClient.getWalkOnWaterStateMachine().getRenderArmTuningFactor(partialTicks, arm);
        // The lower of the swim target and the walk-on-water factor wins, and the faster lerp
        // speed is kept whenever walk-on-water drives the target.
        if (walkOnWaterFactor < target) {
            target = walkOnWaterFactor;
            lerpAlpha = Math.max(lerpAlpha, 0.50f + dt * 0.30f);
        }

        // This is frame-rate dependent smoothing. Each call closes 35–60% of the gap, or 50–80%
        // while a water animation or walk-on-water pulls the target down.
        blend = Mth.lerp(Mth.clamp(lerpAlpha, 0.0f, 1.0f), blend, target);
        // The snap stops the exponential approach from leaving a tiny residue forever, so callers
        // can test for an exact target.
        if (Math.abs(blend - target) < 0.001f) {
            blend = target;
        }
        DRY_OUT_ARM_TUNING_BLEND.put(arm, blend);
        return blend;
    }

    private static float updateEmptyHandSprintTuningBlend(LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (player == null || arm == null) {
            return 1.0f;
        }

        MovementStateMachine movement = MovementStateMachine.get();
        float sprintWeight = movement == null ? 0.0f : movement.getSprintBlendAlpha();
        float target = 1.0f - Mth.clamp(sprintWeight, 0.0f, 1.0f);
        EmptyHandSprintTuningBlend blend = EMPTY_HAND_SPRINT_TUNING_BLEND.computeIfAbsent(arm,
                ignored -> new EmptyHandSprintTuningBlend());

        // Step once per client tick; render frames interpolate between the last two values
        int tick = player.tickCount;
        if (blend.lastTick != tick) {
            // The current value is saved as previous before stepping. Doing it after would make
            // the partial-tick lerp collapse to a single value and the blend would jump once per
            // tick.
            blend.previous = blend.current;
            // A target below the current value means sprint weight is rising and the tuning is
            // fading out of the arm, so this uses the shorter fade-in duration. Returning towards
            // 1 uses the longer one.
            float duration = target < blend.current
                    ? EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS
                    : EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS;
            // Each tick moves the blend by 0.05 / duration, which treats one tick as 0.05 s. A
            // 0.12 s fade-in gives a step of about 0.417, so it reaches the target in 3 ticks. A
            // 0.35 s fade-out gives a step of about 0.143, so it takes about 7 ticks. The floor of
            // 0.001 keeps a zero duration from dividing by zero.
            float maxStep = 0.05f / Math.max(0.001f, duration);
            blend.current = Mth.approach(blend.current, target, maxStep);
            blend.lastTick = tick;
        }

        // This lerps between the last two tick values, so partialTicks 0 gives previous and 1
        // gives current. Between ticks the result changes smoothly even though the state changes
        // only once per tick.
        return Mth.lerp(Mth.clamp(partialTicks, 0.0f, 1.0f), blend.previous, blend.current);
    }

    private static final class EmptyHandSprintTuningBlend {
        /**
         * Both start at 1, full tuning, so an arm seen for the first time shows no sprint
         * reduction until sprint weight rises.
         */
        private float previous = 1.0f;
        private float current = 1.0f;
        /**
         * MIN_VALUE never equals a real tickCount, so the first call always steps.
         */
        private int lastTick = Integer.MIN_VALUE;
    }

    private static float updateArmRotationResetBlend(HumanoidArm arm, float partialTicks) {
        float progress = ARM_ROTATION_RESET_PROGRESS.getOrDefault(arm, 0.0f);
        float clampedPartial = Mth.clamp(partialTicks, 0.0f, 1.0f);

        // Progress climbs by 0.10–0.16 per call while a zeroing clip plays and falls by 0.08–0.13
        // otherwise. The step size depends on partialTicks, not on elapsed time, so the speed
        // follows the frame rate.
        if (shouldZeroArmRotationForActiveAnimation()) {
            float frameStep = Mth.lerp(clampedPartial, ARM_ROTATION_RESET_ENTER_STEP_MIN,
                    ARM_ROTATION_RESET_ENTER_STEP_MAX);
            progress = Mth.clamp(progress + frameStep, 0.0f, 1.0f);
        } else {
            float frameStep = Mth.lerp(clampedPartial, ARM_ROTATION_RESET_EXIT_STEP_MIN,
                    ARM_ROTATION_RESET_EXIT_STEP_MAX);
            progress = Mth.clamp(progress - frameStep, 0.0f, 1.0f);
        }
        ARM_ROTATION_RESET_PROGRESS.put(arm, progress);

        // Mix a smoothstep with a clamped ease-out-back curve
        float smooth = progress * progress * (3.0f - 2.0f * progress);
        // The ease-out-back overshoot is clamped to 0..1 so the mix can never push the returned
        // factor below 0 or above 1.
        float back = Mth.clamp(Easing.easeOutBack(progress), 0.0f, 1.0f);
        // A mix of 0.45 keeps 55% smoothstep and 45% ease-out-back. At progress 0 the method
        // returns 1, rotation unchanged, and at 1 it returns 0, rotation fully zeroed.
        float eased = Mth.lerp(ARM_ROTATION_RESET_BACK_MIX, smooth, back);
        return 1.0f - eased;
    }

    private static boolean shouldZeroArmRotationForActiveAnimation() {
        return shouldZeroArmRotationForClip(PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying())
                || shouldZeroArmRotationForClip(PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
                        PunchyAnimationManager.SWIM_HANDLER.isPlaying());
    }

    private static float resolveGlobalHandFactorForFlightPose() {
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement != null && movement.isFlightPoseActive()) {
            // Scaling by 1.12 makes the eased curve reach 1 at a pose blend of about 0.89 instead
            // of 1.0.
            float easedProgress = Mth.clamp(movement.getFlightPoseBlend() * 1.12f, 0.0f, 1.0f);
            float eased = Mth.clamp(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
            return 1.0f - eased;
        }
        return 1.0f;
    }

    private static float resolveFlightPoseTuningFactor(float partialTicks, HumanoidArm arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        // Values at or above 0.999 are treated as 1, so the tuning factor is left exactly as the
        // pose handler returned it.
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    private static boolean isActualFlightActive(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return false;
        }
        // Flight counts only when airborne, out of water and fall-flying. It also needs a speed of
        // at least 0.55 blocks per tick, so slow gliding or hovering does not count.
        if (!player.onGround() && !player.isSwimming() && !player.isInWater() && player.isFallFlying()) {
            Vec3 velocity = player.getDeltaMovement();
            // A null movement vector is treated as zero speed, which never passes the threshold.
            float speed = velocity == null ? 0.0f : (float) velocity.length();
            return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
        }
        return false;
    }

    private static boolean hasEquippedElytra(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        return chest != null && chest.is(Items.ELYTRA);
    }

    private static void resetFlightOffhandState() {
        keepEmptyOffhandVisibleForFlight = false;
        flightOffhandLandingHideRequested = false;
    }

    /**
     * Returns true only while the clip is playing. A clip still selected but stopped does not zero
     * the rotation.
     */
    private static boolean shouldZeroArmRotationForClip(AnimationClip clip, boolean playing) {
        if (!playing || clip == null) {
            return false;
        }
        // The falling-in-water clip is matched by identity and the others by name.
        return clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
                || PunchyAnimationManager.isClipNamed(clip, "put_out_fire")
                || PunchyAnimationManager.isClipNamed(clip, "crawl")
                || PunchyAnimationManager.isClipNamed(clip, "climb");
    }

    public static ItemTransform getCachedVanillaThirdPersonTransform(ItemStack stack, ItemDisplayContext context) {
        if (stack == null || stack.isEmpty() || context == null) {
            return null;
        }
        Item item = stack.getItem();
        if (item == null) {
            return null;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = VANILLA_THIRD_PERSON_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        ItemTransform cached = perContext.get(context);
        // A copy is returned so a caller that changes the transform's vectors cannot change the
        // cache.
        return cached == null ? null : cloneTransform(cached);
    }

    public static void cacheVanillaThirdPersonTransform(ItemStack stack,
            ItemDisplayContext context,
            ItemTransform transform) {
        if (stack == null || stack.isEmpty() || context == null || transform == null) {
            return;
        }
        Item item = stack.getItem();
        if (item == null) {
            return;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = VANILLA_THIRD_PERSON_CACHE.computeIfAbsent(item,
                key -> new EnumMap<>(ItemDisplayContext.class));
        // A copy is stored so later changes to the caller's transform do not leak into the cache.
        // Entries are keyed by item, not by stack, so all stacks of one item share a transform per
        // display context.
        perContext.put(context, cloneTransform(transform));
    }

    private static ItemTransform cloneTransform(ItemTransform transform) {
        if (transform == null) {
            return null;
        }
        Vector3fc rotation = transform.rotation();
        Vector3fc translation = transform.translation();
        Vector3fc scale = transform.scale();
        // If any component vector is null, no copy is made. The caller gets null, the same as a
        // cache miss.
        if (rotation == null || translation == null || scale == null) {
            return null;
        }
        return new ItemTransform(
                new Vector3f(rotation),
                new Vector3f(translation),
                new Vector3f(scale));
    }

    public static Matrix4f getCachedArmWorld(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return null;
        }
        // No matrix is returned while the player has no level, for example during world
        // transitions.
        if (player.level() == null) {
            return null;
        }
        Matrix4f cached = ARM_WORLD_CACHE.get(arm);
        // A copy is returned so callers can multiply into it without corrupting the cached arm
        // matrix.
        return cached == null ? null : new Matrix4f(cached);
    }

}
