/*
 * Draws the local player's first-person arms, chest-armor sleeves, status overlays and held items,
 * all posed by a bone rig loaded from a geo file. renderFirstPerson is the entry point. It decides
 * which arm and item on each side are visible, resets and animates the rig's camera, body, arm,
 * item and grip bones through the pose and swim handlers, and builds each arm's world matrix from
 * camera, locomotion, riding and tuning layers. It stores that matrix as the arm part's explicit
 * transform, which renderArm, renderArmArmor and renderItemInHand then follow. Items pass through
 * a chain of custom renderers and fall back to the vanilla item model. Static fields hold per-arm
 * blends, frame counters and caches that advance on every call, so the entry point is meant to run
 * once per frame.
 */
package punchy.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.Easing;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.OffhandVisualState;
import punchy.client.state.SweatStateMachine;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.EquipmentLayerRendererAccessor;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;


/**
 * Has only static members; the EnumMaps keep one entry per arm, and every other field is shared by
 * both arms and across frames.
 */
public class PunchyArmRenderer {

    /**
     * Opaque pixels read from one region of an overlay texture. Each pixel keeps its mask-local
     * column and row and the normalized UV corners of that texel; the freeze, mud and sweat
     * overlays all build their voxel boxes from it.
     */
    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        /**
         * x runs 0 to width-1 across the strip and y runs 0 to height-1 down it; u0/v0 and u1/v1
         * are already divided by the image size.
         */
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {
        }
    }

    /**
     * Burn fade for one arm: value is the current overlay strength in 0..1, and lastTime is the
     * last sampled game time in ticks, with -1 meaning never sampled.
     */
    private static final class BurnFadeState {
        private float value = 0.0F;
        private float lastTime = -1.0F;
    }

    /**
     * Baked lazily by getFirstPersonModel; it is a separate instance from the entity renderer's
     * model, so the visibility flags this class changes on every frame stay local to it.
     */
    private static PlayerModel fpModelDefault;

    private static PlayerModel fpModelSlim;

    /**
     * Drawn at one tenth of the rig scale on the item pivot when debug positioning or the tuning
     * workbench marker is on.
     */
    private static final ItemStack DEBUG_PIVOT_STACK = new ItemStack(Items.STONE);

    private static final ItemStack DEBUG_GRIP_STACK = new ItemStack(Items.DIRT);

    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0f, 0.0f, 0.13f);

    /**
     * Base pivot offsets in blocks that getTuningPivot adds to each profile pivot. For the right
     * arm a profile pivot of (0, 0, 0) becomes (-0.04, -0.14, 0.11).
     */
    private static final float PIVOT_BASE_OFFSET_Y = -0.14f;

    private static final float PIVOT_BASE_OFFSET_Z = 0.11f;

    /**
     * Added together with ITEM_BASE_OFFSET_Y in applyItemTranslation, so the net vertical base
     * shift of an item is 0.14 - 0.17 = -0.03 blocks.
     */
    private static final float PIVOT_ITEM_COMP_Y = 0.14f;

    private static final float ITEM_BASE_OFFSET_Y = -0.17f;

    private static final float ITEM_BASE_OFFSET_Z = -0.02f;

    /**
     * The X bases mirror per side: -0.04 for the right arm and +0.04 for the left, both for the
     * pivot and for the item.
     */
    private static final float PIVOT_BASE_OFFSET_X_RIGHT = -0.04f;

    private static final float PIVOT_BASE_OFFSET_X_LEFT = 0.04f;

    private static final float ITEM_BASE_OFFSET_X_RIGHT = -0.04f;

    private static final float ITEM_BASE_OFFSET_X_LEFT = 0.04f;

    /**
     * Three freeze overlay stages; renderFreezeOverlay picks one by which third the delayed freeze
     * progress falls in.
     */
    private static final Identifier FREEZE_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_freeze_tip_1.png");

    private static final Identifier FREEZE_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_freeze_tip_2.png");

    private static final Identifier FREEZE_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_freeze_tip_3.png");

    /**
     * Mud overlay stages, picked from the per-arm stage that MudStateMachine reports (1, 2, or 3
     * and above).
     */
    private static final Identifier MUD_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_mud_tip_1.png");

    private static final Identifier MUD_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_mud_tip_2.png");

    private static final Identifier MUD_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_mud_tip_3.png");

    /**
     * Sweat overlay stages; any stage above 3 uses the fourth texture.
     */
    private static final Identifier SWEAT_ARM_STAGE_1 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_sweat_tip_1.png");

    private static final Identifier SWEAT_ARM_STAGE_2 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_sweat_tip_2.png");

    private static final Identifier SWEAT_ARM_STAGE_3 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_sweat_tip_3.png");

    private static final Identifier SWEAT_ARM_STAGE_4 = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_sweat_tip_4.png");

    /**
     * Translucent burn tint drawn over the whole arm part; resolveBurnOverlayTexture chooses
     * between this and the legacy variant by skin height.
     */
    private static final Identifier BURN_ARM_HAND_OVERLAY = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_burn_hand_overlay.png");

    private static final Identifier BURN_ARM_HAND_OVERLAY_LEGACY = Identifier.fromNamespaceAndPath("punchy",
            "textures/misc/arm_burn_hand_overlay_legacy.png");

    /**
     * Pixel rectangle of the tip strip inside the freeze and mud textures: 16 columns (four
     * 4-pixel faces around the arm) by 4 rows, at a different origin for each arm.
     */
    private static final int FREEZE_TIP_RIGHT_U0 = 40;

    private static final int FREEZE_TIP_RIGHT_V0 = 28;

    private static final int FREEZE_TIP_LEFT_U0 = 32;

    private static final int FREEZE_TIP_LEFT_V0 = 60;

    private static final int FREEZE_TIP_W = 16;

    private static final int FREEZE_TIP_H = 4;

    /**
     * Sweat reads a 16 by 16 region at the same origin for both arms, so its mask has up to 16
     * rows of voxels.
     */
    private static final int SWEAT_TIP_RIGHT_U0 = 40;

    private static final int SWEAT_TIP_LEFT_U0 = 40;

    private static final int SWEAT_TIP_V0 = 28;

    private static final int SWEAT_TIP_W = 16;

    private static final int SWEAT_TIP_H = 16;

    /**
     * Voxel depth out from the arm surface, in model pixels, after submitFreezeLayer3dWithMask
     * scales the pose by PIXEL_SCALE.
     */
    private static final float FREEZE_VOXEL_THICKNESS = 0.45f;

    private static final float SWEAT_VOXEL_THICKNESS = 0.09f;

    /**
     * Sweat voxels shrink inside their one-pixel cell: 0.65 of the cell across the face and 0.15
     * of it vertically, which gives thin droplet strips.
     */
    private static final float SWEAT_PIXEL_SCALE_X = 0.65f;

    private static final float SWEAT_PIXEL_SCALE_Y = 0.15f;

    /**
     * updateBurnFade covers this many game ticks to fade in while a hot item is held, and twice as
     * many to fade out.
     */
    private static final float BURN_FADE_IN_TICKS = 30.0f;

    private static final float BURN_FADE_OUT_TICKS = 60.0f;

    /**
     * Masks keyed by "prefix:texture:L" or "prefix:texture:R". Entries are never removed, and a
     * failed read is not stored, so it is tried again on the next call.
     */
    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();

    /**
     * Peak shake amplitudes at full freeze progress. applyFreezeShake scales both linearly, so
     * half progress gives half the translation and half the rotation.
     */
    private static final float FREEZE_SHAKE_TRANSLATION = 0.000765f;

    private static final float FREEZE_SHAKE_ROTATION_DEG = 0.1275f;

    /**
     * Pixel height for each skin texture, read once from resources by readTextureHeight.
     */
    private static final Map<Identifier, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();

    private static final float OFFHAND_LOWER_Y = 0.0f;

    private static final float OFFHAND_LOWER_Z = 0.0f;

    private static final float OFFHAND_LOWER_X = 0.0f;

    private static final float OFFHAND_LOWER_ROT_X = 90.0f;

    /**
     * Number of consecutive lowered frames an empty offhand stays drawn before it is hidden.
     */
    private static final int OFFHAND_HIDE_AFTER_LOWER_FRAMES = 6;

    /**
     * Counts down the render frames that an empty offhand stays lowered after the base lower
     * condition ends.
     */
    private static int offhandLowerExitDelayFrames = 0;

    /**
     * Counts the frames an empty offhand has spent lowered, capped at
     * OFFHAND_HIDE_AFTER_LOWER_FRAMES.
     */
    private static int offhandHideAfterLowerFrames = 0;

    /**
     * Previous frame's emptiness, used to detect the empty-to-filled edge that starts
     * offhandAwaitHandInFrames.
     */
    private static boolean lastOffhandEmptyForLower = true;

    private static int offhandAwaitHandInFrames = 0;

    /**
     * Previous frame's filled state, used to detect the filled-to-empty edge that starts
     * offhandAwaitHandOutFrames.
     */
    private static boolean lastOffhandHasItemForLower = false;

    private static int offhandAwaitHandOutFrames = 0;

    /**
     * Previous frame's dual-handed flag; a true-to-false edge with an empty offhand hides that arm
     * for three frames.
     */
    private static boolean lastDualHandedForHide = false;

    private static boolean hideOffhandAfterDualExit = false;

    private static int hideOffhandAfterDualFrames = 0;

    /**
     * Latched while the player is actually flying with an empty offhand, so the arm stays visible
     * until landing.
     */
    private static boolean keepEmptyOffhandVisibleForFlight = false;

    /**
     * Set once the landing hide has been requested from HandEquipStateMachine, so the request is
     * sent only once per landing.
     */
    private static boolean flightOffhandLandingHideRequested = false;

    /**
     * Minimum length of the per-tick movement vector that counts as real elytra flight.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;

    /**
     * World matrix of each arm from the latest render, cleared whenever a new game tick caches a
     * matrix; other systems read copies through getCachedArmWorld.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(HumanoidArm.class);

    /**
     * Per-arm weight of the arm tuning profile while swimming or walking on water, where 1 means
     * full tuning.
     */
    private static final EnumMap<HumanoidArm, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);

    /**
     * Per-arm sprint fade for the empty-hand tuning weight, stepped once per client tick.
     */
    private static final EnumMap<HumanoidArm, EmptyHandSprintTuningBlend> EMPTY_HAND_SPRINT_TUNING_BLEND = new EnumMap<>(HumanoidArm.class);

    /**
     * Per-arm 0..1 progress toward zeroed tuning rotations during climb, crawl, fire or water-fall
     * clips.
     */
    private static final EnumMap<HumanoidArm, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(HumanoidArm.class);

    private static final EnumMap<HumanoidArm, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(HumanoidArm.class);

    /**
     * Game tick of the matrices now held in ARM_WORLD_CACHE.
     */
    private static long lastArmCacheTick = -1L;

    /**
     * Per thread, true only while renderItemInHand submits a non-spear vanilla item; the finally
     * block there always restores false.
     */
    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> false);

    /**
     * Per thread, mirrors whether the player is using the item being submitted, and is restored to
     * its earlier value afterwards.
     */
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> false);

    /**
     * volatile, so a write through setFirstPersonHidden from another thread is seen by the next
     * frame's check.
     */
    private static volatile boolean FIRSTPERSON_HIDE;

    /**
     * With start and end both 0, applyCrawlCameraDecouple takes its end <= start branch and
     * applies the full counter-rotation to any non-zero pitch.
     */
    private static final float CRAWL_PITCH_START = 0.0f;

    private static final float CRAWL_PITCH_END = 0.0f;

    private static final float CLIMB_PITCH_START = 0.0f;

    private static final float CLIMB_PITCH_END = 0.0f;

    /**
     * Per-frame step ranges for ARM_ROTATION_RESET_PROGRESS. Entering moves 0.10 to 0.16 per
     * frame, so it takes about 7 to 10 frames to go from 0 to 1; exiting moves 0.08 to 0.13.
     */
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MIN = 0.10f;

    private static final float ARM_ROTATION_RESET_ENTER_STEP_MAX = 0.16f;

    private static final float ARM_ROTATION_RESET_EXIT_STEP_MIN = 0.08f;

    private static final float ARM_ROTATION_RESET_EXIT_STEP_MAX = 0.13f;

    /**
     * Weight of the ease-out-back curve against smoothstep when easing the rotation reset.
     */
    private static final float ARM_ROTATION_RESET_BACK_MIX = 0.45f;

    /**
     * Empty-hand tuning drops quickly when a sprint starts (0.12 s) and comes back more slowly
     * when it ends (0.35 s).
     */
    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS = 0.12f;

    private static final float EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS = 0.35f;

    /**
     * Item tag that isSpearStack checks in addition to the trident class.
     */
    private static final TagKey<Item> SPEAR_TAG = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "spears"));

    /**
     * Third-person display transforms recorded per item and context; values are copied in and out,
     * so callers cannot change the cached vectors.
     */
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> VANILLA_THIRD_PERSON_CACHE = new HashMap<>();

    /**
     * Renderer that the armor fields below were resolved from; ensureArmorLayer clears them all
     * when a different renderer arrives.
     */
    private static AvatarRenderer<AbstractClientPlayer> ARMOR_LAYER_RENDERER;

    private static HumanoidArmorLayer<?, ?, ?> ARMOR_LAYER;

    private static ArmorModelSet<?> ARMOR_MODEL_SET;

    private static ArmorModelSet<?> ARMOR_BABY_MODEL_SET;

    private static EquipmentLayerRenderer ARMOR_EQUIPMENT_RENDERER;

    private static EquipmentAssetManager ARMOR_EQUIPMENT_ASSETS;

    /**
     * Trim texture lookup function and key constructor found by reflection in
     * ensureArmorTrimLookup; they are used only once ARMOR_TRIM_LOOKUP_READY is true.
     */
    private static Object ARMOR_TRIM_TEXTURE_LOOKUP;

    private static Constructor<?> ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR;

    private static boolean ARMOR_TRIM_LOOKUP_READY;

    /**
     * Read by code outside this class while a held item is submitted, to learn whether the
     * first-person display context may be swapped.
     */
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

    /**
     * Eases the arm tuning weight toward a target that drops while the swimming clip or water
     * walking owns the arm. Each call lerps a fraction of the way: with partialTicks 0.5 and no
     * water, alpha is 0.475, so a blend of 0.2 rises to 0.2 + 0.8 × 0.475 = 0.58.
     */
    private static float updateWaterArmTuningBlend(HumanoidArm arm, float partialTicks) {
        float blend = DRY_OUT_ARM_TUNING_BLEND.getOrDefault(arm, 1.0f);
        float dt = Mth.clamp(partialTicks, 0.0f, 1.0f);
        float target = 1.0f;
        float lerpAlpha = 0.35f + dt * 0.25f;
        boolean waterAnimationActive = false;

        // Only the swimming clip lowers the target; other clips played by the swim handler leave
        // it at 1.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() || PunchyAnimationManager.SWIM_HANDLER.isBlendOutActive()) {
            AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            waterAnimationActive = swimClip == PunchyAnimationManager.SWIMING_CLIP;
        }

        if (waterAnimationActive) {
            // The clip's blend weight times this arm's overlay influence is the share of tuning
            // removed; a weight of 1 with influence 0.6 leaves a target of 0.4.
            target = 1.0f - (PunchyAnimationManager.SWIM_HANDLER.getCurrentClipBlendWeight(partialTicks)
                    * PunchyAnimationManager.SWIM_HANDLER.getOverlayArmInfluence(arm, partialTicks));
            lerpAlpha = 0.50f + dt * 0.30f;
        }

        // The lower of the swim and water-walk targets wins, and the faster swim alpha applies
        // whenever water walking sets it.
        float walkOnWaterFactor = PunchyClient.getWalkOnWaterStateMachine().getRenderArmTuningFactor(partialTicks, arm);
        if (walkOnWaterFactor < target) {
            target = walkOnWaterFactor;
            lerpAlpha = Math.max(lerpAlpha, 0.50f + dt * 0.30f);
        }

        blend = Mth.lerp(Mth.clamp(lerpAlpha, 0.0f, 1.0f), blend, target);
        // Snaps the last sub-0.001 gap so the blend settles exactly on 1 or 0 instead of
        // approaching it forever.
        if (Math.abs(blend - target) < 0.001f) {
            blend = target;
        }
        DRY_OUT_ARM_TUNING_BLEND.put(arm, blend);
        return blend;
    }

    /**
     * Weight of the empty-hand tuning profile, lowered as the sprint blend rises. It steps toward
     * 1 - sprintWeight once per client tick and interpolates the last two tick values by
     * partialTicks, so the result is smooth at any frame rate. Missing player or arm gives full
     * weight.
     */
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
            blend.previous = blend.current;
            // Moving down (sprint starting) uses the short fade. The step per tick is 0.05 /
            // duration, so the fade-in moves at most about 0.417 per tick (about 3 ticks from 1 to
            // 0), and the fade-out moves about 0.143 per tick (about 7 ticks).
            float duration = target < blend.current
                    ? EMPTY_HAND_SPRINT_TUNING_FADE_IN_SECONDS
                    : EMPTY_HAND_SPRINT_TUNING_FADE_OUT_SECONDS;
            float maxStep = 0.05f / Math.max(0.001f, duration);
            blend.current = Mth.approach(blend.current, target, maxStep);
            blend.lastTick = tick;
        }

        return Mth.lerp(Mth.clamp(partialTicks, 0.0f, 1.0f), blend.previous, blend.current);
    }

    /**
     * Two consecutive tick values for interpolation, plus the tick they belong to; MIN_VALUE
     * forces a step on the first call.
     */
    private static final class EmptyHandSprintTuningBlend {
        private float previous = 1.0f;
        private float current = 1.0f;
        private int lastTick = Integer.MIN_VALUE;
    }

    /**
     * Advances the per-arm reset progress by a frame step, up while a rotation-zeroing clip plays
     * and down otherwise. It returns 1 minus the eased progress, which applyArmOffsets uses to
     * scale tuning rotations. At progress 0 the rotations are kept whole, and at progress 1 they
     * are fully removed.
     */
    private static float updateArmRotationResetBlend(HumanoidArm arm, float partialTicks) {
        float progress = ARM_ROTATION_RESET_PROGRESS.getOrDefault(arm, 0.0f);
        float clampedPartial = Mth.clamp(partialTicks, 0.0f, 1.0f);

        if (shouldZeroArmRotationForActiveAnimation()) {
            // The step grows with partialTicks, from 0.10 at 0 to 0.16 at 1, so frames later in a
            // tick move the progress further.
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
        float back = Mth.clamp(Easing.easeOutBack(progress), 0.0f, 1.0f);
        float eased = Mth.lerp(ARM_ROTATION_RESET_BACK_MIX, smooth, back);
        return 1.0f - eased;
    }

    /**
     * True when the pose or swim handler is playing a climb, crawl, put-out-fire or water-fall
     * clip.
     */
    private static boolean shouldZeroArmRotationForActiveAnimation() {
        return shouldZeroArmRotationForClip(PunchyAnimationManager.POSE_HANDLER.getCurrentClip(),
                PunchyAnimationManager.POSE_HANDLER.isPlaying())
                || shouldZeroArmRotationForClip(PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(),
                        PunchyAnimationManager.SWIM_HANDLER.isPlaying());
    }

    /**
     * Hand tuning multiplier during the flight pose. The pose blend is scaled by 1.12 so the eased
     * curve reaches full at a blend of about 0.89, and the multiplier is 1 minus that eased value;
     * with no flight pose it is 1.
     */
    private static float resolveGlobalHandFactorForFlightPose() {
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement != null && movement.isFlightPoseActive()) {
            float easedProgress = Mth.clamp(movement.getFlightPoseBlend() * 1.12f, 0.0f, 1.0f);
            float eased = Mth.clamp(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
            return 1.0f - eased;
        }
        return 1.0f;
    }

    /**
     * Pose handler tuning factor for the arm, further scaled by the flight-pose hand factor when
     * that factor is below 0.999.
     */
    private static float resolveFlightPoseTuningFactor(float partialTicks, HumanoidArm arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    /**
     * Real elytra flight: the option is on, the player is fall-flying off the ground and out of
     * water, and the movement vector is at least 0.55 long. A slow glide below that speed returns
     * false.
     */
    private static boolean isActualFlightActive(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return false;
        }
        if (!player.onGround() && !player.isSwimming() && !player.isInWater() && player.isFallFlying()) {
            Vec3 velocity = player.getDeltaMovement();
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

    /**
     * Drops both flight flags, so the empty offhand no longer stays visible because of flight.
     */
    private static void resetFlightOffhandState() {
        keepEmptyOffhandVisibleForFlight = false;
        flightOffhandLandingHideRequested = false;
    }

    /**
     * Clips that zero the tuning rotations, matched by the water-fall clip object or by name; a
     * clip that is not playing never counts.
     */
    private static boolean shouldZeroArmRotationForClip(AnimationClip clip, boolean playing) {
        if (!playing || clip == null) {
            return false;
        }
        return clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
                || PunchyAnimationManager.isClipNamed(clip, "put_out_fire")
                || PunchyAnimationManager.isClipNamed(clip, "crawl")
                || PunchyAnimationManager.isClipNamed(clip, "climb");
    }

    /**
     * Returns a copy of a transform stored by cacheVanillaThirdPersonTransform, or null when the
     * item or context was never cached.
     */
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
        return cached == null ? null : cloneTransform(cached);
    }

    /**
     * Stores a copy keyed by the item only, so every stack of the same item shares one entry per
     * context, and later calls replace earlier ones.
     */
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
        perContext.put(context, cloneTransform(transform));
    }

    /**
     * Copies all three vectors so the returned transform shares no mutable state; returns null if
     * any vector is null.
     */
    private static ItemTransform cloneTransform(ItemTransform transform) {
        if (transform == null) {
            return null;
        }
        Vector3fc rotation = transform.rotation();
        Vector3fc translation = transform.translation();
        Vector3fc scale = transform.scale();
        if (rotation == null || translation == null || scale == null) {
            return null;
        }
        return new ItemTransform(
                new Vector3f(rotation),
                new Vector3f(translation),
                new Vector3f(scale));
    }

    /**
     * Copy of the arm's world matrix from the latest render, or null if that arm has not been
     * cached since the cache was cleared or the player has no level.
     */
    public static Matrix4f getCachedArmWorld(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return null;
        }
        if (player.level() == null) {
            return null;
        }
        Matrix4f cached = ARM_WORLD_CACHE.get(arm);
        return cached == null ? null : new Matrix4f(cached);
    }


    /**
     * Per-frame first-person pass. It first resolves right and left arm and item visibility
     * through layered offhand rules; later rules override earlier ones, and the blacklist, vanilla
     * hand-out windows and spyglass checks run again after the overrides. Then it animates the
     * rig, sets each arm part's explicit matrix, and submits arms, armor sleeves and items inside
     * one pushed pose.
     */
    public static void renderFirstPerson(FirstPersonHandsAndItemsRenderer handRenderer, LocalPlayer player, float partialTicks,
                                         PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight,
                                         FirstPersonHandsAndItemsRenderState handsAndItemsState) {
        if (player == null || handRenderer == null) return;
        if (!PunchyConfig.isModEnabled()) return;
        // Landing and physics updates run before the camera check, so they keep advancing in third
        // person even though nothing is drawn.
        MovementStateMachine.get().updateLegacyJumpLandingFrame(player);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            PendulumPhysics.get().updateFrame(player, partialTicks);
            SlimeInHandPhysics.get().updateFrame(player);
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.getCameraType().isFirstPerson()) return;
        if (FIRSTPERSON_HIDE || FirstPersonModelCompat.shouldHideHands()) return;

        // A fresh render state is extracted only to get the skin texture and the state that armor
        // and hand positioning need.
        AvatarRenderer playerRenderer = (AvatarRenderer) mc.getEntityRenderDispatcher().getRenderer(player);
        AvatarRenderState renderState = playerRenderer.createRenderState();
        playerRenderer.extractRenderState(player, renderState, partialTicks);
        PlayerModel playerModel = getFirstPersonModel(player.getSkin().model());

        // Loads the player rig whenever no parts are loaded or neither camera bone exists, so a
        // missing file is retried on every frame.
        if (SimpleBedrockGeo.loadedParts.isEmpty()
                || (!SimpleBedrockGeo.loadedParts.containsKey("camera_animation")
                && !SimpleBedrockGeo.loadedParts.containsKey("camera"))) {
            Identifier playerGeoId = Identifier.fromNamespaceAndPath("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }

        poseStack.pushPose();
        // A 180 degree turn about Z flips the signs of X and Y for everything drawn below.
        poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(180)));

        // Applies the counter-transform for the previous frame's camera animation state;
        // CameraAnimationState.update further down records this frame's state.
        applyCameraAnimationCompensation(poseStack);
        // The model is shared across frames, so poses and visibility flags are reset every time
        // and only the arms and sleeves are left to draw.
        playerModel.resetPose();
        playerModel.body.visible = false;
        playerModel.head.visible = false;
        playerModel.hat.visible = false;
        playerModel.leftLeg.visible = false;
        playerModel.rightLeg.visible = false;
        playerModel.jacket.visible = false;
        playerModel.leftPants.visible = false;
        playerModel.rightPants.visible = false;

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        HumanoidArm offArm = mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        // The visual offhand stack can differ from the real one during equip transitions, and
        // emptiness is judged on the visual stack.
        ItemStack visualOffhandStack = HandEquipStateMachine.getVisualOffhandStack(player);
        boolean hasOffhandItem = !visualOffhandStack.isEmpty();
        boolean offhandOverrideActive = PunchyAnimationManager.isEquipOverrideActive(offArm);
        boolean effectiveOffhandVisualActive = hasOffhandItem
            || offhandOverrideActive
            || HandEquipStateMachine.isOffhandEquipTransitionActive();
        boolean offhandOverrideRenderable = PunchyAnimationManager.hasRenderableEquipOverride(offArm)
            || PunchyAnimationManager.hasRenderableAnimationItemOverride(offArm);
        // An offhand counts as empty only when it has no visual item and no equip override is
        // active.
        boolean currentOffhandEmpty = !hasOffhandItem && !offhandOverrideActive;
        boolean actualFlightActive = isActualFlightActive(player);
        boolean elytraEquipped = hasEquippedElytra(player);

        // Without an elytra or real flight, the flight latch is cleared before the branch below
        // runs.
        if (!elytraEquipped && !actualFlightActive) {
            resetFlightOffhandState();
        }

        // A filled offhand clears the latch; real flight sets it; touching the ground with the
        // latch set sends one landing hide request and clears the latch; a cleared latch also
        // clears the request flag.
        if (!currentOffhandEmpty) {
            resetFlightOffhandState();
        } else if (actualFlightActive) {
            keepEmptyOffhandVisibleForFlight = true;
            flightOffhandLandingHideRequested = false;
        } else if (keepEmptyOffhandVisibleForFlight && player.onGround() && !flightOffhandLandingHideRequested) {
            HandEquipStateMachine.requestFlightOffhandLandingHide(player);
            keepEmptyOffhandVisibleForFlight = false;
            flightOffhandLandingHideRequested = true;
        } else if (!keepEmptyOffhandVisibleForFlight) {
            flightOffhandLandingHideRequested = false;
        }

        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Matches the hand_out clip or any clip named hand_out_*, and only while the pose handler
        // is playing.
        boolean exactHandOutActive = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && activeClip != null
            && (PunchyAnimationManager.isClipNamed(activeClip, "hand_out")
            || activeClip.getName() != null && activeClip.getName().startsWith("hand_out_"));
        boolean handInStateActive = "hand_in".equals(HandEquipStateMachine.getActiveType());
        boolean handOutActive = HandEquipStateMachine.shouldTreatHandOutActive();
        boolean offhandRemovalHandOutActive = HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds();
        boolean hideIncomingOffhandBeforeHandIn = HandEquipStateMachine.shouldHideIncomingOffhandUntilHandInStarts(player);

        PoseHandler.ArmPoseOwnership swimPose = PunchyAnimationManager.SWIM_HANDLER.resolveArmPoseOwnership(offArm, partialTicks);
        boolean dualEffectActive =
            PunchyAnimationManager.POSE_HANDLER.isDualHandedPoseActive(partialTicks);
        boolean ridingDualHanded = PunchyClient.getHorseRidingStateMachine().isDualHandedActive(partialTicks);
        // Dual-handed when any of the pose effect, the swim pose for the offhand, or horse riding
        // asks for both hands.
        boolean dualHanded = dualEffectActive || swimPose.dualHanded() || ridingDualHanded;
        boolean hideOffhandIfEmpty = PunchyAnimationManager.isOffhandHiddenIfEmptyActive(partialTicks);
        boolean suppressOffhand = PunchyClient.shouldSuppressOffhandRender(player);
        // Both hands in use overrides the suppress request, so a dual-handed pose always shows the
        // offhand.
        if (dualHanded) suppressOffhand = false;
        // After landing, the empty offhand stays visible while a hand-out or offhand equip
        // transition is still playing.
        boolean keepEmptyOffhandVisibleAfterFlight = flightOffhandLandingHideRequested
            && (HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
            || HandEquipStateMachine.isOffhandEquipTransitionActive());
        // Once landed with an empty offhand and a pending landing hide, the offhand is hidden
        // outright.
        boolean hideEmptyOffhandForFlightLanding = flightOffhandLandingHideRequested
            && !actualFlightActive
            && player.onGround()
            && currentOffhandEmpty;
        // Visible during real flight, or while latched and still airborne, unless the landing hide
        // applies.
        boolean keepFlightPoseOffhandVisible = (actualFlightActive || keepEmptyOffhandVisibleForFlight && !player.onGround())
            && !hideEmptyOffhandForFlightLanding;
        // On the ground with nothing left to keep the arm up, the latch is dropped so the next
        // frame starts clean.
        if (keepEmptyOffhandVisibleForFlight && !actualFlightActive && player.onGround() && !keepEmptyOffhandVisibleAfterFlight) {
            resetFlightOffhandState();
        }

        boolean renderOffhandArm = (effectiveOffhandVisualActive || keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight) && !suppressOffhand;
        boolean renderOffhandItem = (hasOffhandItem || offhandOverrideRenderable) && !suppressOffhand;
        // Suppression of an empty offhand with nothing to show is handled below as a lowered, then
        // hidden, arm.
        boolean renderSuppressedOffhand = suppressOffhand && currentOffhandEmpty && !offhandOverrideRenderable;
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }

        boolean offhandInUse = player.isUsingItem()
            && player.getUsedItemHand() == resolveHand(player, offArm);
        boolean usingSpyglass = isUsingSpyglass(player);
        boolean anyAnimationPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            || PunchyAnimationManager.SWIM_HANDLER.isPlaying();
        // During the sprint swing an empty offhand stays drawn, unless a state that owns or hides
        // that arm takes priority.
        boolean keepEmptyOffhandVisibleForSprint = currentOffhandEmpty
            && MovementStateMachine.get().isSprintSwingActive()
            && !dualHanded
            && !offhandInUse
            && !handOutActive
            && !handInStateActive
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !hideEmptyOffhandForFlightLanding;

        // Hides the offhand for three frames after a dual-handed pose ends with an empty offhand.
        if (lastDualHandedForHide && !dualHanded && currentOffhandEmpty) {
            hideOffhandAfterDualExit = true;
            hideOffhandAfterDualFrames = 3;
        }
        lastDualHandedForHide = dualHanded;
        if (dualHanded) {
            hideOffhandAfterDualExit = false;
            hideOffhandAfterDualFrames = 0;
        } else if (hideOffhandAfterDualFrames > 0) {
            hideOffhandAfterDualFrames--;
        } else {
            hideOffhandAfterDualExit = false;
        }
        // Non-empty while the exit flag or counter is set and the pose is no longer dual-handed.
        boolean hideOffhandOnDualExit = !dualHanded && (hideOffhandAfterDualExit || hideOffhandAfterDualFrames > 0);

        // An offhand that just got an item waits up to 5 frames for a hand-in animation; one that
        // was just emptied waits up to 5 for a hand-out.
        if (lastOffhandEmptyForLower && !currentOffhandEmpty) {
            offhandAwaitHandInFrames = 5;
        }
        lastOffhandEmptyForLower = currentOffhandEmpty;

        if (lastOffhandHasItemForLower && currentOffhandEmpty) {
            offhandAwaitHandOutFrames = 5;
        }
        lastOffhandHasItemForLower = !currentOffhandEmpty;

        // A playing animation cancels both waits; otherwise only one counter counts down per
        // frame, hand-in first.
        if (anyAnimationPlaying) {
            offhandAwaitHandInFrames = 0;
            offhandAwaitHandOutFrames = 0;
        } else if (offhandAwaitHandInFrames > 0) {
            offhandAwaitHandInFrames--;
        } else if (offhandAwaitHandOutFrames > 0) {
            offhandAwaitHandOutFrames--;
        }
        boolean baseLowerOffhand = currentOffhandEmpty && !dualHanded && !offhandInUse && !anyAnimationPlaying;
        // While the base lower condition holds, the exit delay stays at 3, so the offhand stays
        // lowered for 3 more frames after the condition ends.
        if (!currentOffhandEmpty) {
            offhandLowerExitDelayFrames = 0;
        } else if (baseLowerOffhand) {
            offhandLowerExitDelayFrames = 3;
        } else if (!anyAnimationPlaying && offhandLowerExitDelayFrames > 0) {
            offhandLowerExitDelayFrames--;
        }
        // The wait flags apply only while no animation has started.
        boolean awaitingHandIn = !currentOffhandEmpty && offhandAwaitHandInFrames > 0 && !anyAnimationPlaying;
        boolean awaitingHandOut = currentOffhandEmpty && offhandAwaitHandOutFrames > 0 && !anyAnimationPlaying;
        // An empty offhand stays visible through the exact hand_out clip or a hand-out that
        // removes the offhand item.
        boolean keepEmptyOffhandVisibleForHandOut = currentOffhandEmpty
            && !dualHanded
            && (exactHandOutActive || offhandRemovalHandOutActive);
        boolean effectiveRenderSuppressedOffhand = renderSuppressedOffhand && !keepEmptyOffhandVisibleForHandOut;
        // Lowering is blocked by every state that shows or animates the offhand, and is triggered
        // by the base condition, the exit delay or either wait.
        boolean lowerOffhand = !hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !keepEmptyOffhandVisibleForSprint
            && !handOutActive
            && !handInStateActive
            && !dualHanded
            && !anyAnimationPlaying
            && (baseLowerOffhand || offhandLowerExitDelayFrames > 0 || awaitingHandIn || awaitingHandOut);
        boolean loweredOffhandActive = currentOffhandEmpty && (effectiveRenderSuppressedOffhand || lowerOffhand);
        // Suppression, the waits and a dual-handed exit hide the lowered arm at once, unless a
        // hand-out keeps it visible.
        boolean hideLoweredOffhandTransiently = currentOffhandEmpty
            && !keepEmptyOffhandVisibleForHandOut
            && (effectiveRenderSuppressedOffhand || awaitingHandIn || awaitingHandOut || hideOffhandOnDualExit);
        // The counter resets to 0 when the offhand fills, jumps to 6 for an immediate hide, and
        // otherwise grows by 1 per lowered frame. Starting from 0, the arm is hidden on the 6th
        // lowered frame.
        if (!currentOffhandEmpty) {
            offhandHideAfterLowerFrames = 0;
        } else if (hideLoweredOffhandTransiently) {
            offhandHideAfterLowerFrames = OFFHAND_HIDE_AFTER_LOWER_FRAMES;
        } else if (loweredOffhandActive) {
            offhandHideAfterLowerFrames = Math.min(OFFHAND_HIDE_AFTER_LOWER_FRAMES, offhandHideAfterLowerFrames + 1);
        }
        boolean hideLoweredOffhandArm = loweredOffhandActive
            && (hideLoweredOffhandTransiently || offhandHideAfterLowerFrames >= OFFHAND_HIDE_AFTER_LOWER_FRAMES);
        // A lowered or suppressed offhand never draws its item; its arm draws unless hidden, or
        // when a hand-out keeps it.
        if (effectiveRenderSuppressedOffhand || lowerOffhand) {
            renderOffhandArm = keepEmptyOffhandVisibleForHandOut || !hideLoweredOffhandArm;
            renderOffhandItem = false;
        }
        if (keepEmptyOffhandVisibleForSprint) {
            renderOffhandArm = true;
            renderOffhandItem = false;
        }
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }

        // The main arm always renders at this point; the off side follows the offhand flags.
        boolean renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
        boolean renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
        boolean renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
        boolean renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);

        // During a vanilla hand-out window this renderer skips that side entirely.
        boolean vanillaMainWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.MAIN_HAND);
        boolean vanillaOffWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.OFF_HAND);
        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }

        boolean disableRightHand = isBlacklistedForArm(player, HumanoidArm.RIGHT);
        boolean disableLeftHand = isBlacklistedForArm(player, HumanoidArm.LEFT);
        boolean keepRightArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, resolveHand(player, HumanoidArm.RIGHT));
        boolean keepLeftArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, resolveHand(player, HumanoidArm.LEFT));
        boolean forceShowRightItem = PunchyAnimationManager.isItemForceShown(HumanoidArm.RIGHT);
        boolean forceShowLeftItem = PunchyAnimationManager.isItemForceShown(HumanoidArm.LEFT);
        // A blacklisted hand renders only if a dual-handed pose keeps it, and its item only if the
        // animation also force-shows it.
        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }

        // The spyglass hides both arms and items.
        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        boolean keepOffhandVisibleForSwim = false;
        // A swim animation on the offhand arm brings back the offhand arm and item and recomputes
        // all four flags.
        if (!suppressOffhand && PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            HumanoidArm swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == offArm) {
                keepOffhandVisibleForSwim = true;
                renderOffhandArm = true;
                renderOffhandItem = true;
                renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
                renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
                renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
                renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);
            }
        }

        // Keep the offhand arm and item visible while it paddles a boat.
        if (!suppressOffhand && BoatPaddleInHandRenderer.isActive(offArm)) {
            renderOffhandArm = true;
            renderOffhandItem = true;
            renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
            renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
            renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
            renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);
        }

        // Dual-handed poses draw both arms; items show only when the offhand is not suppressed.
        if (dualHanded) {
            renderRightArm = true;
            renderLeftArm = true;
            if (!suppressOffhand) {
                renderRightItem = true;
                renderLeftItem = true;
            }
        }
        if (hideOffhandOnDualExit) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // Any empty offhand that no swim, flight, dual-handed or hand-out rule protects has its
        // side reduced to main-arm-only.
        if (currentOffhandEmpty
            && !keepOffhandVisibleForSwim
            && !hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !dualHanded
            && !keepEmptyOffhandVisibleForHandOut) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // Hides an incoming offhand item until its hand-in clip starts, except during flight.
        if (!hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible && hideIncomingOffhandBeforeHandIn) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // These three checks run again so the swim, boat and dual-handed overrides above cannot
        // bring back a blacklisted hand, a side in a vanilla window or anything during spyglass
        // use.
        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }

        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }

        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        PoseHandler.ArmPoseOwnership offhandPose = PunchyAnimationManager.POSE_HANDLER.resolveArmPoseOwnership(offArm, partialTicks);
        // The pose handler owns an empty offhand only when it is dual-handed or an equip
        // transition runs; swim ownership and riding count regardless.
        boolean poseOwnsOffhand =
            (offhandPose.ownsArm() && (!currentOffhandEmpty || offhandPose.dualHanded() || HandEquipStateMachine.isOffhandEquipTransitionActive()))
                || swimPose.ownsArm()
                || ridingDualHanded;
        boolean flightOffhandVisible = keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight;
        // OffhandVisualState combines these inputs into the final offhand arm and item flags.
        OffhandVisualState.Snapshot offhandVisual = OffhandVisualState.resolve(new OffhandVisualState.Inputs(
            hasOffhandItem,
            offhandOverrideRenderable,
            poseOwnsOffhand,
            dualHanded,
            flightOffhandVisible,
            suppressOffhand,
            hideIncomingOffhandBeforeHandIn,
            hideOffhandIfEmpty,
            hideEmptyOffhandForFlightLanding
        ));

        // The combined snapshot replaces the off side's flags, except during spyglass use, a
        // vanilla offhand window or a blacklisted hand.
        if (!usingSpyglass && !vanillaOffWindow) {
            if (offArm == HumanoidArm.RIGHT && !disableRightHand) {
                renderRightArm = offhandVisual.renderArm();
                renderRightItem = offhandVisual.renderItem();
            } else if (offArm == HumanoidArm.LEFT && !disableLeftHand) {
                renderLeftArm = offhandVisual.renderArm();
                renderLeftItem = offhandVisual.renderItem();
            }
        }

        playerModel.rightArm.visible = renderRightArm;
        playerModel.leftArm.visible = renderLeftArm;
        // Sleeves are hidden while the arm matrices are computed, then follow the arm flags once
        // the matrices are set.
        playerModel.rightSleeve.visible = false;
        playerModel.leftSleeve.visible = false;

        // Rigs without a camera_animation bone use the camera bone for both roles.
        ModelPart cameraAnimPart = SimpleBedrockGeo.loadedParts.get("camera_animation");
        ModelPart cameraPart = SimpleBedrockGeo.loadedParts.get("camera");
        if (cameraAnimPart == null) cameraAnimPart = cameraPart;
        ModelPart bodyPart = SimpleBedrockGeo.loadedParts.get("body");
        ModelPart geoRightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        ModelPart geoLeftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        ModelPart geoRightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        ModelPart geoLeftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        ModelPart geoRightGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_right");
        ModelPart geoLeftGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_left");

        // Clears last frame's pose, explicit matrix and direct pose base from every bone before
        // the handlers animate again.
        resetAnimatedPartPose(cameraAnimPart);
        if (cameraPart != cameraAnimPart) resetAnimatedPartPose(cameraPart);
        resetAnimatedPartPose(bodyPart);
        resetAnimatedPartPose(geoRightArm);
        resetAnimatedPartPose(geoLeftArm);
        resetAnimatedPartPose(geoRightItem);
        resetAnimatedPartPose(geoLeftItem);
        resetAnimatedPartPose(geoRightGrip);
        resetAnimatedPartPose(geoLeftGrip);

        // Only bones that exist are passed to the handlers, which read them by these names.
        Map<String, ModelPart> geoMap = new HashMap<>();
        if (cameraAnimPart != null) geoMap.put("camera_animation", cameraAnimPart);
        if (cameraPart != null) geoMap.put("camera", cameraPart);
        if (bodyPart != null) geoMap.put("body", bodyPart);
        if (geoRightArm != null) geoMap.put("right_arm", geoRightArm);
        if (geoLeftArm != null) geoMap.put("left_arm", geoLeftArm);
        if (geoRightItem != null) geoMap.put("item_right", geoRightItem);
        if (geoLeftItem != null) geoMap.put("item_left", geoLeftItem);
        if (geoRightGrip != null) geoMap.put("itemgrip_right", geoRightGrip);
        if (geoLeftGrip != null) geoMap.put("itemgrip_left", geoLeftGrip);

        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);
        // The swim layer goes on after the pose layer, and only when shouldApplySwimTransforms
        // allows it.
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTicks, false);
        }

        // While paddling, the item and grip bones lose their animation so the paddle is placed in
        // hand space.
        clearBoatPaddleProxyItemSide(player, geoRightItem, geoRightGrip, HumanoidArm.RIGHT);
        clearBoatPaddleProxyItemSide(player, geoLeftItem, geoLeftGrip, HumanoidArm.LEFT);

        // Apply mount camera motion to the camera part, then record the resulting camera animation state.
        PunchyClient.getHorseRidingStateMachine().applyMountCameraToPart(cameraPart, partialTicks);
        // Records the camera bone after riding motion so the next frame's compensation and other
        // systems see the final camera.
        CameraAnimationState.update(cameraPart);
        Matrix4f cameraLocal = getLocalMatrix(cameraPart);
        Matrix4f bodyLocal = getLocalMatrix(bodyPart);

        // The root is camera times body; missing bones contribute identity.
        Matrix4f rootWorld = new Matrix4f();
        if (cameraLocal != null) rootWorld.set(cameraLocal);
        if (bodyLocal != null) rootWorld.mul(bodyLocal);
        // The crawl, look-down and camera-look adjustments apply to the shared root, so they move
        // both arms.
        applyCrawlCameraDecouple(rootWorld, player);
        applyCompatLookDownPitchDecouple(rootWorld, player);
        applyCameraLookOffset(rootWorld, partialTicks);

        // Sets each arm part's explicit world matrix; later steps that position armor and items
        // read these matrices.
        applyGeoArmToPlayer(playerModel.rightArm, geoRightArm, rootWorld, player, HumanoidArm.RIGHT, partialTicks);
        applyGeoArmToPlayer(playerModel.leftArm, geoLeftArm, rootWorld, player, HumanoidArm.LEFT, partialTicks);
        // Sleeve matrices are cleared here instead of copied from the arms.
        clearExplicitTransform(playerModel.rightSleeve);
        clearExplicitTransform(playerModel.leftSleeve);
        playerModel.rightSleeve.visible = renderRightArm;
        playerModel.leftSleeve.visible = renderLeftArm;

        // Debug nudge in pixels converted to blocks, followed by X, Y and Z rotations in degrees.
        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            poseStack.translate(
                    PunchyDebug.POS_X * PIXEL_SCALE,
                    PunchyDebug.POS_Y * PIXEL_SCALE,
                    PunchyDebug.POS_Z * PIXEL_SCALE
            );
            poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(PunchyDebug.ROT_X)));
            poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(PunchyDebug.ROT_Y)));
            poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(PunchyDebug.ROT_Z)));
        }

        Identifier texture = playerRenderer.getTextureLocation(renderState);
        boolean slim = player.getSkin().model() == PlayerModelType.SLIM;
        // Lets the skin-layers compat hook adjust the first-person sleeves for the visible arms.
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, renderLeftArm, renderRightArm);

        if (renderLeftArm) {
            renderArm(playerModel, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight, texture, slim, partialTicks);
        }
        if (renderRightArm) {
            renderArm(playerModel, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight, texture, slim, partialTicks);
        }
        // Armor sleeves are drawn after the bare arms and only on visible arms.
        if (PunchyConfig.renderArmorArmsFP() && renderLeftArm) {
            renderArmArmor(playerRenderer, renderState, playerModel, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight);
        }
        if (PunchyConfig.renderArmorArmsFP() && renderRightArm) {
            renderArmArmor(playerRenderer, renderState, playerModel, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight);
        }
        // Items are positioned from rootWorld and the arm's geo bones; the left side is submitted
        // first.
        if (renderLeftItem) {
            renderItemInHand(handRenderer, playerModel, renderState, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight, rootWorld, geoLeftArm, geoLeftItem, geoLeftGrip, partialTicks, handsAndItemsState);
        }
        if (renderRightItem) {
            renderItemInHand(handRenderer, playerModel, renderState, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight, rootWorld, geoRightArm, geoRightItem, geoRightGrip, partialTicks, handsAndItemsState);
        }

        poseStack.popPose();
    }

	public static void render(AbstractClientPlayer player, float partialTicks,
			PoseStack poseStack, SubmitNodeCollector buffer,
			int combinedLight, HumanoidArm arm) {
	}

	/**
	 * Draws one arm of the entity renderer's own player model. The pose and swim layers animate
	 * just the two arm parts, the sleeves copy the arm matrices, and arm and sleeve are submitted
	 * with the player's skin.
	 */
	public static void renderPlayerArm(AbstractClientPlayer player, float partialTicks, PoseStack poseStack,
			SubmitNodeCollector buffer, int combinedLight, HumanoidArm arm) {
		Minecraft mc = Minecraft.getInstance();
		var renderer = mc.getEntityRenderDispatcher().getRenderer(player);
		if (!(renderer instanceof LivingEntityRenderer<?, ?, ?> livingRenderer)) {
			return;
		}

		Object modelObj = livingRenderer.getModel();
		if (!(modelObj instanceof PlayerModel playerModel)) {
			return;
		}

		poseStack.pushPose();
		if (PunchyDebug.DEBUG_POSITION_ENABLED) {
			poseStack.translate(PunchyDebug.POS_X * PIXEL_SCALE, PunchyDebug.POS_Y * PIXEL_SCALE, PunchyDebug.POS_Z * PIXEL_SCALE);
		}

		// Resets both arms and sleeves, since this model instance is shared with the normal entity
		// render.
		playerModel.rightArm.resetPose();
		playerModel.leftArm.resetPose();
		playerModel.rightSleeve.resetPose();
		playerModel.leftSleeve.resetPose();

		playerModel.rightArm.visible = arm == HumanoidArm.RIGHT;
		playerModel.leftArm.visible = arm == HumanoidArm.LEFT;
		playerModel.rightSleeve.visible = arm == HumanoidArm.RIGHT;
		playerModel.leftSleeve.visible = arm == HumanoidArm.LEFT;

		// Only the arm bones are exposed to the handlers here; camera, body, item and grip
		// animation is skipped.
		Map<String, ModelPart> partsMap = new HashMap<>();
		partsMap.put("right_arm", playerModel.rightArm);
		partsMap.put("left_arm", playerModel.leftArm);

		PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
		if (shouldApplySwimTransforms()) {
			PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
		}

		copyMatrixToSleeve(playerModel.rightArm, playerModel.rightSleeve);
		copyMatrixToSleeve(playerModel.leftArm, playerModel.leftSleeve);

		boolean slim = player.getSkin().model() == PlayerModelType.SLIM;
		SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim,
				arm == HumanoidArm.LEFT,
				arm == HumanoidArm.RIGHT);

		Identifier texture = PunchyArmRenderer.getPlayerTexture(player);

		if (arm == HumanoidArm.RIGHT) {
			buffer.submitModelPart(playerModel.rightArm, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
			buffer.submitModelPart(playerModel.rightSleeve, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
		} else {
			buffer.submitModelPart(playerModel.leftArm, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
			buffer.submitModelPart(playerModel.leftSleeve, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
		}

		poseStack.popPose();
	}

	/**
	 * Makes the sleeve follow the arm by giving it a copy of the arm's explicit matrix, or
	 * clearing it when the arm has none; parts without explicit transform support are left alone.
	 */
	private static void copyMatrixToSleeve(ModelPart arm, ModelPart sleeve) {
		if (!(arm instanceof TransformablePart tArm) || !(sleeve instanceof TransformablePart tSleeve)) {
			return;
		}

		Matrix4f armMatrix = tArm.punchy$getExplicitTransform();
		if (armMatrix == null) {
			tSleeve.punchy$setExplicitTransform(null);
		} else {
			tSleeve.punchy$setExplicitTransform(new Matrix4f(armMatrix));
		}
	}

	/**
	 * While the player rides a boat and the paddle renderer is active for this arm, the item and
	 * grip bones are reset to rest so rig animation does not move the paddle.
	 */
	private static void clearBoatPaddleProxyItemSide(AbstractClientPlayer player, ModelPart itemPart,
			ModelPart gripPart, HumanoidArm arm) {
		if (player == null || arm == null) {
			return;
		}

		// The config can turn off the boat first-person handling.
		if (PunchyConfig.disableBoatFirstPersonAnimations()) {
			return;
		}

		if (player.getVehicle() instanceof AbstractBoat && BoatPaddleInHandRenderer.isActive(arm)) {
			resetPartPose(itemPart);
			resetPartPose(gripPart);
		}
	}

	/**
	 * Clears both the pose and any explicit matrix.
	 */
	private static void resetPartPose(ModelPart part) {
		if (part == null) {
			return;
		}
		part.resetPose();
		clearExplicitTransform(part);
	}

	/**
	 * Multiplies the inverses of the left arm's X, Y and Z angles in that order. Because the arm
	 * angles compose as Z·Y·X, this order undoes them exactly, so the boat paddle renders without
	 * the arm's rotation.
	 */
	private static void cancelBoatPaddleLeftHandRotation(PlayerModel playerModel, PoseStack poseStack) {
		if (playerModel == null || poseStack == null) {
			return;
		}

		ModelPart armPart = playerModel.leftArm;
		if (armPart == null) {
			return;
		}

		// Cancel any accumulated rotations on the left arm part
		if (armPart.xRot != 0.0f) {
			poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotation(-armPart.xRot)));
		}
		if (armPart.yRot != 0.0f) {
			poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotation(-armPart.yRot)));
		}
		if (armPart.zRot != 0.0f) {
			poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotation(-armPart.zRot)));
		}
	}

	/**
	 * Decides whether the swim handler may layer on the pose handler. A climb swap blocks it, and
	 * an overlay arm mask always allows it; after that, no playing pose clip allows it, while
	 * dual-handed hand_in/hand_out, use_*, set_fire* and put_out_fire* clips block it.
	 */
	private static boolean shouldApplySwimTransforms() {
		if (ClimbStateMachine.shouldSuppressSwimForSwap()) {
			return false;
		}
		if (PunchyAnimationManager.SWIM_HANDLER.hasOverlayArmMask()) {
			// An overlay arm mask always takes the swim transforms.
			return true;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return true;
		}
		// Dual-handed hand_in/hand_out poses skip the swim transforms.
		if (isDualHandedEquipPoseActive(clip)) {
			return false;
		}
		String name = clip.getName();
		if (name == null || name.isBlank()) {
			return true;
		}
		String key = name.toLowerCase(Locale.ROOT);
		if (key.startsWith("use_") || key.startsWith("set_fire") || key.startsWith("put_out_fire")) {
			return false;
		}
		return true;
	}

	/**
	 * True only for a playing hand_in/hand_out clip (or its _suffixed variants) that targets no
	 * single arm and is dual-handed at the current clip time.
	 */
	private static boolean isDualHandedEquipPoseActive(AnimationClip clip) {
		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return false;
		}
		String name = clip.getName();
		if (name == null || name.isBlank()) {
			return false;
		}
		String key = name.toLowerCase(Locale.ROOT);
		boolean isHandAnim = key.equals("hand_in") || key.equals("hand_out")
				|| key.startsWith("hand_in_") || key.startsWith("hand_out_");
		if (!isHandAnim) {
			return false;
		}
		if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
			return false;
		}
		return PunchyAnimationManager.isDualHandedActive(clip,
				PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
	}

	/**
	 * Draws the chest armor's sleeve on one first-person arm. It clones the armor model's arm so
	 * the shared armor model is not changed, then gives the clone the player arm's explicit world
	 * matrix. It applies the same slim and mesh offsets as renderArm and submits each armor layer.
	 * It draws nothing unless the armor layer is found, the chest item renders, and the player arm
	 * has an explicit matrix.
	 */
	private static void renderArmArmor(AvatarRenderer<AbstractClientPlayer> playerRenderer,
			AvatarRenderState renderState, PlayerModel playerModel, AbstractClientPlayer player,
			HumanoidArm arm,
			PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight) {
		if (playerRenderer == null || renderState == null || playerModel == null || arm == null) {
			return;
		}

		if (!ensureArmorLayer(playerRenderer)) {
			return;
		}

		// The chest item comes from the extracted render state, not the live player.
		ItemStack chestStack = renderState.chestEquipment;
		if (!HumanoidArmorLayer.shouldRender(chestStack, EquipmentSlot.CHEST)) {
			return;
		}

		Equippable equippable = chestStack.get(DataComponents.EQUIPPABLE);
		if (equippable == null) {
			return;
		}
		ResourceKey<EquipmentAsset> assetKey = equippable.assetId().orElse(null);
		if (assetKey == null) {
			return;
		}

		// Baby players use the baby armor model set; a missing set stops the draw.
		ArmorModelSet<?> set = renderState.isBaby ? ARMOR_BABY_MODEL_SET : ARMOR_MODEL_SET;
		if (set == null) {
			return;
		}
		Object armorModelObj = set.get(EquipmentSlot.CHEST);
		if (!(armorModelObj instanceof HumanoidModel<?> armorModelRaw)) {
			return;
		}
		@SuppressWarnings("unchecked")
		HumanoidModel<HumanoidRenderState> armorModel = (HumanoidModel<HumanoidRenderState>) armorModelRaw;

		// Get the armor part (right or left) and clone it so we don't affect the original
		ModelPart sourceArm = arm == HumanoidArm.RIGHT
				? armorModel.rightArm
				: armorModel.leftArm;

		// Cloning keeps changes to visibility and explicit matrices off the armor layer's own
		// model.
		ModelPart armPart = cloneModelPart(sourceArm);
		if (armPart == null) {
			return;
		}

		// Ensure the cloned armor part is visible
		armPart.visible = true;

		Matrix4f playerMatrix = null;
		ModelPart playerArm = arm == HumanoidArm.RIGHT ? playerModel.rightArm : playerModel.leftArm;
		if (playerArm instanceof TransformablePart tArm) {
			Matrix4f explicit = tArm.punchy$getExplicitTransform();
			if (explicit != null) {
				playerMatrix = new Matrix4f(explicit);
			}
		}
		// With no explicit matrix the clone would sit at the armor model's own pose, so nothing is
		// drawn.
		if (playerMatrix == null) {
			return;
		}
		if (armPart instanceof TransformablePart tArm) {
			tArm.punchy$setExplicitTransform(playerMatrix);
		}

		boolean isLeft = arm == HumanoidArm.LEFT;
		boolean slim = player.getSkin().model() == PlayerModelType.SLIM;

		// Render the armor part (matches player arm transforms)
		poseStack.pushPose();
		// Slim arms are shifted half a pixel toward the centre, 0.5/16 = 0.03125 blocks, matching
		// renderArm.
		if (slim) {
			poseStack.translate((isLeft ? 1.0f : -1.0f) * 0.5f / 16.0f, 0.0f, 0.0f);
		}
		applyArmMeshOffsets(poseStack, isLeft);
		renderArmorLayersOnPart(
				armPart,
				EquipmentClientInfo.LayerType.HUMANOID,
				assetKey,
				chestStack,
				playerRenderer.getTextureLocation(renderState),
				poseStack,
				buffer,
				combinedLight,
				renderState.outlineColor);
		poseStack.popPose();
	}

	/**
	 * Submits every equipment layer of the asset in sequence, then the trim. The order counter
	 * rises on each submission, so later layers draw over earlier ones. Layers that
	 * getColorForLayer rejects are skipped without using an order slot.
	 */
	private static void renderArmorLayersOnPart(
			ModelPart armPart,
			EquipmentClientInfo.LayerType layerType,
			ResourceKey<EquipmentAsset> assetKey,
			ItemStack chestStack,
			Identifier playerTexture,
			PoseStack poseStack,
			SubmitNodeCollector collector,
			int combinedLight,
			int outlineColor) {
		if (armPart == null || ARMOR_EQUIPMENT_ASSETS == null) {
			return;
		}
		EquipmentClientInfo info = ARMOR_EQUIPMENT_ASSETS.get(assetKey);
		List<EquipmentClientInfo.Layer> layers = info.getLayers(layerType);
		if (layers.isEmpty()) {
			return;
		}

		// 0 stands for undyed, both here and in getColorForLayer.
		int dyedColor = DyedItemColor.getOrDefault(chestStack, 0);
		boolean foil = chestStack.hasFoil();
		int order = 0;

		for (EquipmentClientInfo.Layer layer : layers) {
			int color = getColorForLayer(layer, dyedColor);
			if (color == Integer.MIN_VALUE) {
				continue;
			}

			Identifier texture = layer.usePlayerTexture() && playerTexture != null
					? playerTexture
					: layer.getTextureLocation(layerType);
			RenderType renderType = RenderTypes.armorCutoutNoCull(texture);

			collector.order(order++).submitModelPart(
					armPart,
					poseStack,
					renderType,
					combinedLight,
					OverlayTexture.NO_OVERLAY,
					(UvMapping) null,
					color,
					outlineColor);

			// The enchantment glint is drawn only once, on the first layer actually drawn, because
			// foil is cleared after it.
			if (foil) {
				collector.order(order++).submitModelPart(
						armPart,
						poseStack,
						RenderTypes.armorCutoutNoCullGlint(texture),
						combinedLight,
						OverlayTexture.NO_OVERLAY,
						(UvMapping) null,
						color,
						outlineColor);
				foil = false;
			}
		}

		ArmorTrim trim = chestStack.get(DataComponents.TRIM);
		// The baby layer type never gets a trim.
		if (trim != null && layerType != EquipmentClientInfo.LayerType.HUMANOID_BABY) {
			ArmorTrimRenderData trimData = resolveArmorTrimRenderData(trim, layerType, assetKey);
			if (trimData != null) {
				collector.order(order++).submitModelPart(
						armPart,
						poseStack,
						trimData.renderType(),
						combinedLight,
						OverlayTexture.NO_OVERLAY,
						trimData.texture(),
						-1,
						outlineColor);
			}
		}
	}

	/**
	 * Builds the trim render type through the reflected trim key and lookup. Returns null whenever
	 * the prerequisites are missing, the lookup gives no paletted texture handle, or any step
	 * throws.
	 */
	private static ArmorTrimRenderData resolveArmorTrimRenderData(ArmorTrim trim,
			EquipmentClientInfo.LayerType layerType,
			ResourceKey<EquipmentAsset> assetKey) {
		if (trim == null || layerType == null || assetKey == null
				|| ARMOR_EQUIPMENT_ASSETS == null || ARMOR_EQUIPMENT_RENDERER == null
				|| !ensureArmorTrimLookup()) {
			return null;
		}

		try {
			EquipmentClientInfo equipmentInfo = ARMOR_EQUIPMENT_ASSETS.get(assetKey);
			// Builds the same key type the equipment renderer uses internally, from the trim, the
			// layer type and the asset's client info.
			Object trimKey = ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR.newInstance(trim, layerType, equipmentInfo);
			@SuppressWarnings("unchecked")
			Object handle = ((Function<Object, ?>) ARMOR_TRIM_TEXTURE_LOOKUP).apply(trimKey);
			if (!(handle instanceof PalettedTextureManager.Handle texture)) {
				return null;
			}
			// The pattern's decal flag selects the decal variant of the trim render type.
			boolean decal = trim.pattern().value().decal();
			return new ArmorTrimRenderData(RenderTypes.armorTrim(texture.textureLocation(), decal), texture);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Finds and stores the equipment renderer's trim lookup function and its key constructor once,
	 * under a lock with a second check inside. Any failure leaves the ready flag false, so the
	 * search runs again on the next call.
	 */
	private static boolean ensureArmorTrimLookup() {
		if (ARMOR_TRIM_LOOKUP_READY) {
			return true;
		}
		synchronized (PunchyArmRenderer.class) {
			if (ARMOR_TRIM_LOOKUP_READY) {
				return true;
			}

			try {
				if (!(ARMOR_EQUIPMENT_RENDERER instanceof EquipmentLayerRendererAccessor rendererAccessor)) {
					return false;
				}
				Function<?, ?> lookup = rendererAccessor.punchy$getTrimTextureLookup();
				if (lookup == null) {
					return false;
				}

				// Find the nested key type whose constructor takes (ArmorTrim, LayerType, EquipmentClientInfo)
				Class<?> keyType = null;
				// Scans the renderer's nested classes for the first one with a three-argument
				// constructor that accepts (ArmorTrim, LayerType, EquipmentClientInfo).
				for (Class<?> nestedType : EquipmentLayerRenderer.class.getDeclaredClasses()) {
					for (Constructor<?> candidate : nestedType.getDeclaredConstructors()) {
						Class<?>[] parameterTypes = candidate.getParameterTypes();
						if (parameterTypes.length == 3
								&& parameterTypes[0].isAssignableFrom(ArmorTrim.class)
								&& parameterTypes[1].isAssignableFrom(EquipmentClientInfo.LayerType.class)
								&& parameterTypes[2].isAssignableFrom(EquipmentClientInfo.class)) {
							keyType = nestedType;
							break;
						}
					}
					if (keyType != null) {
						break;
					}
				}
				if (keyType == null) {
					return false;
				}

				// The matching constructor is looked up again on the chosen type and opened for
				// reflective use.
				Constructor<?> keyConstructor = null;
				for (Constructor<?> candidate : keyType.getDeclaredConstructors()) {
					Class<?>[] parameterTypes = candidate.getParameterTypes();
					if (parameterTypes.length == 3
							&& parameterTypes[0].isAssignableFrom(ArmorTrim.class)
							&& parameterTypes[1].isAssignableFrom(EquipmentClientInfo.LayerType.class)
							&& parameterTypes[2].isAssignableFrom(EquipmentClientInfo.class)) {
						candidate.setAccessible(true);
						keyConstructor = candidate;
						break;
					}
				}
				if (keyConstructor == null) {
					return false;
				}

				// The ready flag is set last, after both fields are filled.
				ARMOR_TRIM_TEXTURE_LOOKUP = lookup;
				ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR = keyConstructor;
				ARMOR_TRIM_LOOKUP_READY = true;
				return true;
			} catch (Throwable ignored) {
				return false;
			}
		}
	}

	private record ArmorTrimRenderData(RenderType renderType, UvMapping texture) {
	}

	/**
	 * Gets the color for an armor layer, using a pre-computed dyedColor.
	 * 
	 * @param layer    The armor layer
	 * @param dyedColor The pre-computed dyed color from getOrDefault (or 0 if no
	 *                 dye)
	 * @return The color to use, or MIN_VALUE to skip this layer
	 */
	private static int getColorForLayer(EquipmentClientInfo.Layer layer, int dyedColor) {
		if (layer == null) {
			return Integer.MIN_VALUE;
		}

		Optional<EquipmentClientInfo.Dyeable> dyeable = layer.dyeable();
		if (dyeable.isPresent()) {
			EquipmentClientInfo.Dyeable dye = dyeable.get();
			// Special case: if dyedColor is 0 (no dye) and colorWhenUndyed is not present,
			// skip this layer
			if (dyedColor == 0 && dye.colorWhenUndyed().isEmpty()) {
				return Integer.MIN_VALUE;
			}
			// Otherwise, use colorWhenUndyed, made opaque, as fallback, or dyedColor if it's not 0
			int fallback = dye.colorWhenUndyed().map(color -> 0xFF000000 | color).orElse(0);
			// An undyed layer with colorWhenUndyed of 0xA06540 gets 0xFFA06540; a dyed color, when
			// present, wins over the fallback.
			return dyedColor != 0 ? dyedColor : fallback;
		}

		return -1; // White tint for non-dyeable layers
	}

    /**
     * Finds the armor layer on this renderer and caches its model sets, equipment renderer and
     * asset manager. A cached result is reused only for the same renderer instance with a layer
     * and assets present. Any other call clears everything, including the trim lookup, before
     * searching again.
     */
    private static boolean ensureArmorLayer(net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> playerRenderer) {
        if (playerRenderer == null) {
            return false;
        }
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
        // The layer list is reached through an accessor; the first HumanoidArmorLayer in it is
        // used.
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
            // Ready only with both the adult model set and the equipment assets; the baby set may
            // still be null.
            return ARMOR_MODEL_SET != null && ARMOR_EQUIPMENT_ASSETS != null;
        }
        return false;
    }

    /**
     * Deep copy of a part tree. Children are cloned recursively and the pose, scale, visibility
     * and skip-draw fields are copied. The cubes are passed to the new part as the accessor
     * returns them.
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

    /**
     * Cubes and children come from an accessor; null lists become empty.
     */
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

    /**
     * Builds and stores the arm part's explicit world matrix from the shared root and the geo arm
     * bone. A missing geo bone, missing local matrix or blacklisted hand clears the explicit
     * matrix, so the part falls back to its own pose.
     */
    private static void applyGeoArmToPlayer(ModelPart playerArm, ModelPart geoArm, Matrix4f rootWorld, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (playerArm == null) {
            return;
        }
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

        Matrix4f world = new Matrix4f(rootWorld);
        punchy.client.state.KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
        // The procedural weight scales how much of the movement state machine's root and arm
        // motion is applied.
        float proceduralLocomotionWeight = keyframeLocomotion.getProceduralWeight(partialTicks);
        if (!PunchyConfig.disableArmPhysics()) {
            MovementStateMachine.get().applyRootSpaceMotion(world, partialTicks, arm, proceduralLocomotionWeight);
            MovementStateMachine.get().applyShieldImpactToRoot(world, partialTicks, arm);
        }
        // Riding and keyframe locomotion take the geo arm's pivot position, so their motion turns
        // around the shoulder point.
        PunchyClient.getHorseRidingStateMachine().applyToMatrix(world, partialTicks, arm, new Vector3f(geoArm.x, geoArm.y, geoArm.z));
        keyframeLocomotion.applyToMatrix(world, partialTicks, arm, new Vector3f(geoArm.x, geoArm.y, geoArm.z));
        // Split the animated arm into its base pose and the action delta on top of it, so locomotion
        // effects can be inserted between the two.
        Matrix4f armBase = getArmBaseMatrix(geoArm);
        // base⁻¹ × local gives the action delta, so base × delta reproduces the animated local
        // matrix whenever nothing is inserted between them. Water-walk and crawl effects are
        // inserted there, so they act in the base pose's frame rather than after the action.
        Matrix4f actionDelta = new Matrix4f(armBase).invert().mul(armLocal, new Matrix4f());
        world.mul(armBase);
        PunchyClient.getWalkOnWaterStateMachine().applyRenderLocomotionToMatrix(world, partialTicks, arm);
        PunchyClient.getCrawlStateMachine().applyToMatrix(world, partialTicks, arm);
        world.mul(actionDelta);
        if (MovementStateMachine.APPLY_TO_ARMS) {
            MovementStateMachine.get().applyToMatrix(world, partialTicks, arm, proceduralLocomotionWeight);
        }
        // A riding timeline effect named disable_arm_tuning skips all profile offsets.
        if (!PunchyClient.getHorseRidingStateMachine().isTimelineEffectActive("disable_arm_tuning", partialTicks)) {
            applyArmOffsets(world, player, arm, partialTicks);
        }
        MovementStateMachine.get().applyCameraYawLagToArm(world, partialTicks);
        // The matrix is cached before it becomes the part's transform, so other systems read this
        // frame's final arm matrix.
        cacheArmWorld(player, arm, world);
        tPlayer.punchy$setExplicitTransform(world);
    }

    private static void cacheArmWorld(LocalPlayer player, HumanoidArm arm, Matrix4f world) {
        if (player == null || arm == null || world == null || player.level() == null) {
            return;
        }
        long tick = player.level().getGameTime();
        if (tick != lastArmCacheTick) {
            ARM_WORLD_CACHE.clear();
            lastArmCacheTick = tick;
        }
        ARM_WORLD_CACHE.put(arm, new Matrix4f(world));
    }

    /**
     * Applies the arm tuning profile to the world matrix. The offsets and rotations are a blend
     * from the global profile (factor 0) to the item profile (factor 1). The factor is the
     * flight-pose tuning times the empty-hand sprint fade times the water blend, forced to 1 for
     * an item-specific profile. The rotations are then scaled by the rotation-reset blend.
     */
    private static void applyArmOffsets(Matrix4f world, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        if (player == null || arm == null) {
            return;
        }
        boolean leftArm = arm == HumanoidArm.LEFT;
        InteractionHand hand = resolveHand(player, arm);
        ItemStack baseStack = player.getItemInHand(hand);
        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        // While paddling, the arm is tuned as an empty hand with no rotation, whatever the held
        // stack is.
        boolean paddleArmActive = shouldZeroBoatPaddleArmRotation(player, arm);
        ItemStack armTuningStack = paddleArmActive ? ItemStack.EMPTY : stack;
        PlayerArmModelLayer.ToolKind armKind = paddleArmActive
                ? PlayerArmModelLayer.ToolKind.EMPTY_HAND
                : ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
        // An item-specific profile, or any spatial compat profile, ignores the flight, sprint and
        // water fades.
        boolean hasSpecificArmOverride = !armTuningStack.isEmpty()
                && punchy.client.renderer.layer.ArmToolTuning.hasSpecificProfile(armTuningStack, leftArm);
        ArmToolTuning.Profile profile = ArmToolTuning.resolveProfile(armTuningStack, armKind, leftArm);
        ArmToolTuning.Profile spatialArmProfile = punchy.compat.SpatialGuiCompat.armProfile(player, arm, profile);
        if (spatialArmProfile != null) {
            profile = spatialArmProfile;
            hasSpecificArmOverride = true;
        }
        // An empty main hand while on fire keeps its tuning offsets but loses its rotations.
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            profile = zeroArmRotations(profile);
        }
        if (paddleArmActive) {
            profile = zeroArmRotations(profile);
        }
        // With no global profile the identity profile (scale 1, no offset or rotation) is the
        // blend start.
        ArmToolTuning.Profile globalProfile = ArmToolTuning.getGlobal(leftArm);
        if (globalProfile == null) {
            globalProfile = new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        if (profile == null) {
            profile = globalProfile;
        }
        // During the flight pose the global profile shrinks toward zero by the hand factor; the
        // item profile shrinks too, but only for an empty hand.
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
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

        // Mace physics acts on the world matrix before the tuning offsets.
        if (!PunchyConfig.disableNativeItemPhysics()) {
            MacePhysics.get().applyTo(world, player, arm, partialTicks);
        }

        float tuningFactor = resolveFlightPoseTuningFactor(partialTicks, arm);
        if (armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND) {
            tuningFactor *= updateEmptyHandSprintTuningBlend(player, arm, partialTicks);
        }
        tuningFactor *= updateWaterArmTuningBlend(arm, partialTicks);
        float factor = Mth.clamp(tuningFactor, 0.0f, 1.0f);
        if (hasSpecificArmOverride) {
            factor = 1.0f;
        }
        // Example: at reset progress 1 the blend is 0, so the profile's rotations are removed and
        // only its offsets and scale remain.
        float profileRotationFactor = Mth.clamp(updateArmRotationResetBlend(arm, partialTicks), 0.0f, 1.0f);
        profile = blendArmRotations(profile, profileRotationFactor);
        // Example: global offX 0.02, profile offX 0.10 and factor 0.25 give 0.02 + 0.08 × 0.25 =
        // 0.04 blocks, which becomes 0.64 model pixels below.
        float posX = globalProfile.offX + (profile.offX - globalProfile.offX) * factor;
        float posY = globalProfile.offY + (profile.offY - globalProfile.offY) * factor;
        float posZ = globalProfile.offZ + (profile.offZ - globalProfile.offZ) * factor;
        float rotX = globalProfile.rotX + (profile.rotX - globalProfile.rotX) * factor;
        float rotY = globalProfile.rotY + (profile.rotY - globalProfile.rotY) * factor;
        float rotZ = globalProfile.rotZ + (profile.rotZ - globalProfile.rotZ) * factor;
        float scale = globalProfile.scale + (profile.scale - globalProfile.scale) * factor;

        // Offsets are in blocks; the model space is in pixels.
        world.translateLocal(posX * 16.0f, posY * 16.0f, posZ * 16.0f);
        // The tuning rotation applies X, then Y, then Z in degrees, then uniform scale, on the
        // arm's local side.
        Matrix4f tuningTransform = new Matrix4f()
                .rotateX((float) Math.toRadians(rotX))
                .rotateY((float) Math.toRadians(rotY))
                .rotateZ((float) Math.toRadians(rotZ))
                .scale(scale, scale, scale);
        world.mul(tuningTransform);
    }

    /**
     * True for an empty main hand while the player burns; the caller then zeroes that hand's
     * tuning rotations.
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

    /**
     * True while riding a boat with the paddle renderer active for this arm and boat animations
     * enabled.
     */
    private static boolean shouldZeroBoatPaddleArmRotation(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null || PunchyConfig.disableBoatFirstPersonAnimations()) {
            return false;
        }
        return player.getVehicle() instanceof AbstractBoat
                && BoatPaddleInHandRenderer.isActive(arm);
    }

    /**
     * Copy of the profile with its three rotations set to zero; null stays null.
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
     * Copy of the profile with its rotations multiplied by the clamped factor; offsets and scale
     * are unchanged.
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
     * Item counterpart of zeroArmRotations: rotations set to zero, pivots and physics mode kept.
     * The flag fields set after construction and a copy of the physics settings are carried over
     * by hand.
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

    /**
     * During the swim handler's crawl or climb clip, counter-rotates the root by the camera pitch
     * so the arms stay with the body. Example: pitch 40 rotates by -40°, and pitch 80 is capped at
     * 75.
     */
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
        float start = crawl ? CRAWL_PITCH_START : CLIMB_PITCH_START;
        float end = crawl ? CRAWL_PITCH_END : CLIMB_PITCH_END;
        if (absPitch <= start) {
            return;
        }
        float t;
        // If the ramp end is not above the start, there is no ramp and the full counter-rotation
        // applies at once.
        if (end <= start) {
            t = 1.0f;
        } else {
            t = (absPitch - start) / (end - start);
        }
        t = Mth.clamp(t, 0.0f, 1.0f);
        // Counter-rotate against the camera pitch so the arms stay with the body.
        float rotLimit = 75.0f;
        float rotPitch = Math.min(absPitch, rotLimit) * Math.signum(pitch);
        float counter = -rotPitch * t;
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            world.rotateX((float) Math.toRadians(counter));
            return;
        }
        world.rotate((float) Math.toRadians(counter), 1.0f, 0.0f, 0.0f);
        // Crawling while looking down also lifts the root: at pitch 45 the factor is 0.5, so it
        // moves 10 units up.
        if (crawl && pitch > 0.0f) {
            float extra = Mth.clamp(pitch / 90.0f, 0.0f, 1.0f);
            world.translate(0.0f, 20.0f * extra, 0.0f);
        }
    }

    /**
     * In the pose handler's secondary compat idle, counter-rotates the root when looking down,
     * ramped between the exit and enter pitches of the custom flags. Example: enter 60, exit 20
     * and pitch 40 give amount 0.5 and a -20° rotation. Flags where enter is not above exit do
     * nothing.
     */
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
        if (enter <= exit || enter <= 0.0f) {
            return;
        }
        float down = Math.max(0.0f, player.getXRot());
        float amount = Mth.clamp((down - exit) / (enter - exit), 0.0f, 1.0f);
        if (amount <= 0.0f) {
            return;
        }
        // The pitch is capped at 75°, and the optional forward offset moves along -Z by the same
        // amount.
        world.rotateX((float) Math.toRadians(-Math.min(down, 75.0f) * amount));
        if (flags.lookDownForwardOffset != null) {
            world.translate(0.0f, 0.0f, -flags.lookDownForwardOffset.floatValue() * amount);
        }
    }

    /**
     * Camera look motion from the movement state machine, skipped when arm physics is off.
     */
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


    /**
     * The part's explicit matrix if it has one, else translate, then rotate Z·Y·X, then scale,
     * built from the part's raw pose fields. Returns a new matrix, so the caller can modify it.
     */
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

    /**
     * The arm's rest pose, built from the stored direct pose base when present, or otherwise from
     * the current pose fields. applyGeoArmToPlayer splits the animated arm into this base and an
     * action delta.
     */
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

    /**
     * Animated translation relative to the rest pose. With an explicit matrix it is the
     * translation of pose⁻¹ × explicit; without one it is the difference from the direct pose
     * base, or zero.
     */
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

        Matrix4f baseInv = new Matrix4f(base).invert();
        Matrix4f anim = baseInv.mul(explicit, new Matrix4f());
        return anim.getTranslation(new Vector3f());
    }

    /**
     * Grip translation for item placement. A blended grip matrix gives its translation directly; a
     * direct-pose delta is remapped into item axes; otherwise getAnimatedTranslation is used.
     */
    private static Vector3f getAnimatedGripTranslation(ModelPart part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return new Vector3f();
        }

        // A blended grip matrix is taken to be in item space already, so its translation is not
        // remapped.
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

        return getAnimatedTranslation(part);
    }

    /**
     * Rotates the pose stack by the grip bone's animated rotation about the pivot. The three
     * sources, tried in order, are the blended grip matrix, a direct-pose angle delta, and the
     * inverted local rotation.
     */
    private static void applyGripLocalTransform(PoseStack poseStack, ModelPart geoGrip, Vector3f pivotOffset) {
        if (geoGrip == null) {
            return;
        }

        if (geoGrip instanceof TransformablePart blendedPart && blendedPart.punchy$getBlendedGripTransform() != null) {
            Matrix4f blended = blendedPart.punchy$getBlendedGripTransform();
            Quaternionf rotation = blended.getUnnormalizedRotation(new Quaternionf());
            float rotationLength = rotation.lengthSquared();

            // A degenerate or non-finite rotation falls back to identity instead of normalizing
            // near zero.
            if (!Float.isFinite(rotationLength) || rotationLength <= 1.0e-6F) {
                rotation.identity();
            } else {
                rotation.normalize();
            }

            float pivotX = pivotOffset != null ? pivotOffset.x : 0.0f;
            float pivotY = pivotOffset != null ? pivotOffset.y : 0.0f;
            float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0f;

            // Translate, rotate, translate back, so the rotation turns around the pivot instead of
            // the origin.
            poseStack.translate(pivotX, pivotY, pivotZ);
            poseStack.mulPose(new Matrix4f().rotation(rotation));
            poseStack.translate(-pivotX, -pivotY, -pivotZ);
            return;
        }

        // Direct-pose case: only the difference between the animated angles and the rest angles
        // rotates the item.
        if (geoGrip instanceof TransformablePart transformable
                && transformable.punchy$getExplicitTransform() == null
                && transformable.punchy$hasDirectPoseBase()) {
            float deltaX = geoGrip.xRot - transformable.punchy$getDirectPoseBaseXRot();
            float deltaY = geoGrip.yRot - transformable.punchy$getDirectPoseBaseYRot();
            float deltaZ = geoGrip.zRot - transformable.punchy$getDirectPoseBaseZRot();

            float pivotX = pivotOffset != null ? pivotOffset.x : 0.0f;
            float pivotY = pivotOffset != null ? pivotOffset.y : 0.0f;
            float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0f;

            if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) {
                poseStack.translate(pivotX, pivotY, pivotZ);
            }

            // The same X -90°, Y 180° alignment that renderItemInHand applies. Conjugating the
            // model-space rotation by it, alignment⁻¹ × R × alignment, expresses R in the item's
            // frame.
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

        // Fallback: the inverse of the grip's local rotation.
        Matrix4f gripLocal = getLocalMatrix(geoGrip);
        if (gripLocal == null) {
            return;
        }

        Quaternionf rot = new Quaternionf();
        gripLocal.getUnnormalizedRotation(rot);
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

    /**
     * Item profile rotation in degrees about the pivot. Chests and pistons use the legacy order Z,
     * X, Y; all other items use X, Y, Z. A null profile does nothing.
     */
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

    /**
     * Profile offsets plus the base offsets. For the right arm this gives (offX - 0.04, offY -
     * 0.03, offZ - 0.02).
     */
    private static void applyItemTranslation(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;
        float itemBaseX = isLeft ? ITEM_BASE_OFFSET_X_LEFT : ITEM_BASE_OFFSET_X_RIGHT;
        float itemBaseZ = ITEM_BASE_OFFSET_Z;
        poseStack.translate(
                tuning.offX + itemBaseX,
                tuning.offY + PIVOT_ITEM_COMP_Y + ITEM_BASE_OFFSET_Y,
                tuning.offZ + itemBaseZ);
    }

    /**
     * Scale taken from the grip bone, or the item bone if there is no grip; with neither, the
     * scale is (1, 1, 1).
     */
    private static Vector3f getGeoItemScale(ModelPart geoGrip, ModelPart geoItem) {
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
     * Each axis scale is the length of one matrix column; this holds for matrices without shear.
     */
    private static Vector3f getScaleFromMatrix(Matrix4f matrix) {
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        return new Vector3f(x.length(), y.length(), z.length());
    }

    /**
     * Fraction of the freeze threshold reached, clamped to 0..1. Example: 70 frozen ticks, partial
     * 0.5 and a requirement of 140 give about 0.504. A zero requirement gives 0.
     */
    private static float getFreezeProgress(AbstractClientPlayer player, float partialTicks) {
        if (player == null) return 0.0f;
        int ticksFrozen = player.getTicksFrozen();
        if (ticksFrozen <= 0) return 0.0f;
        int required = player.getTicksRequiredToFreeze();
        if (required <= 0) return 0.0f;
        float progress = (ticksFrozen + partialTicks) / required;
        return Mth.clamp(progress, 0.0f, 1.0f);
    }

    private static float smoothStep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Draws the freeze voxel overlay after a 24-tick delay. Progress is recomputed from the
     * delayed tick count, and the thirds of that progress pick stages 1, 2 and 3. Example: 94
     * frozen ticks with a requirement of 140 give (94 - 24) / 140 = 0.5, which is stage 2.
     */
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
        if (!PunchyConfig.enableFreezeArmOverlay()) return;
        float progress = getFreezeProgress(player, partialTicks);
        if (player != null) {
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

    /**
     * Mud uses the freeze voxel path and texture layout with a per-arm stage; stage 0 draws
     * nothing.
     */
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
        Identifier tex = stage == 1 ? MUD_ARM_STAGE_1 : stage == 2 ? MUD_ARM_STAGE_2 : MUD_ARM_STAGE_3;
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }

    /**
     * Sweat draws thin translucent voxels from a 16-row mask, faded by the global sweat alpha; a
     * stage or alpha of zero skips it.
     */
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
            default -> SWEAT_ARM_STAGE_4;
        };
        float alpha = SweatStateMachine.getFadeAlpha();
        if (alpha <= 0.0f) return;

        FreezeVoxelMask mask = getSweatMask(tex, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, tex, mask, isLeft, slim,
                SWEAT_VOXEL_THICKNESS, SWEAT_PIXEL_SCALE_X, SWEAT_PIXEL_SCALE_Y, true, alpha);
    }

    /**
     * Tints the arm with the burn overlay while a hot item fades in on this arm's hand. The alpha
     * is the fade value times 255; a value of 0.5 gives 127, so the color is 0x7FFFFFFF.
     */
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
        float burnAmount = updateBurnFade(player, arm, stack, partialTicks);
        if (burnAmount <= 0.001f) return;

        int alpha = Mth.clamp((int) (burnAmount * 255.0f), 0, 255);
        int color = (alpha << 24) | 0xFFFFFF;
        Identifier burnTex = resolveBurnOverlayTexture(player);

        // Submitted at order 1, so it draws after the arm submitted at the default order.
        buffer.order(1).submitModelPart(armPart, poseStack, RenderTypes.entityTranslucent(burnTex), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null, color, 0);
    }

    // Skins that are at most 32 pixels tall use the legacy overlay layout
    private static Identifier resolveBurnOverlayTexture(AbstractClientPlayer player) {
        if (player == null) return BURN_ARM_HAND_OVERLAY;
        Identifier skinId = getPlayerTexture(player);
        if (skinId == null) return BURN_ARM_HAND_OVERLAY;

        Integer cachedHeight = SKIN_HEIGHT_CACHE.get(skinId);
        if (cachedHeight == null) {
            cachedHeight = readTextureHeight(skinId);
            SKIN_HEIGHT_CACHE.put(skinId, cachedHeight);
        }

        return (cachedHeight != null && cachedHeight <= 32) ? BURN_ARM_HAND_OVERLAY_LEGACY : BURN_ARM_HAND_OVERLAY;
    }

    /**
     * Reads only the image header and pixels to get the height; a missing resource or read error
     * gives null.
     */
    private static Integer readTextureHeight(Identifier texture) {
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        Optional<Resource> res = manager.getResource(texture);
        if (res.isEmpty()) return null;
        try (InputStream stream = res.get().open();
             NativeImage image = NativeImage.read(stream)) {
            return image.getHeight();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Freeze and mud path: full-size opaque voxels 0.45 deep, cutout rendering and full alpha.
     */
    private static void submitFreezeLayer3d(ModelPart armPart, PoseStack poseStack, SubmitNodeCollector buffer,
                                            int combinedLight, Identifier texture, boolean isLeft, boolean slim) {
        FreezeVoxelMask mask = getFreezeMask(texture, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                FREEZE_VOXEL_THICKNESS, 1.0f, 1.0f, false, 1.0f);
    }

    private static void submitFreezeLayer3dWithMask(ModelPart armPart, PoseStack poseStack,
                                                    SubmitNodeCollector buffer, int combinedLight, Identifier texture,
                                                    FreezeVoxelMask mask, boolean isLeft, boolean slim,
                                                    float thickness, float pixelScaleX, float pixelScaleY,
                                                    boolean translucent, float alpha) {
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                thickness, pixelScaleX, pixelScaleY, translucent, alpha, 6.0f);
    }

    /**
     * Builds one box per mask pixel around the arm's lower band. Each group of 4 mask columns maps
     * to one arm face in the order +X, -Z, -X, +Z. Rows go upward from yBandMin in one-pixel
     * steps. Each box sticks out from the face by the thickness.
     */
    private static void submitFreezeLayer3dWithMask(ModelPart armPart, PoseStack poseStack,
                                                    SubmitNodeCollector buffer, int combinedLight, Identifier texture,
                                                    FreezeVoxelMask mask, boolean isLeft, boolean slim,
                                                    float thickness, float pixelScaleX, float pixelScaleY,
                                                    boolean translucent, float alpha, float yBandMin) {
        if (mask == null || mask.pixels.isEmpty()) {
            return;
        }

        // Arm footprint in pixels: 4 wide (3 when slim), 4 deep from z -2 to 2, with the X range
        // shifted per side.
        float width = slim ? 3.0f : 4.0f;
        float xMin = isLeft ? -1.0f : (slim ? -2.0f : -3.0f);
        float xMax = xMin + width;
        float zMin = -2.0f;
        float zMax = 2.0f;

        poseStack.pushPose();
        // Follows the arm part's pose, then scales by 1/16 so the box coordinates below are in
        // model pixels.
        armPart.translateAndRotate(poseStack);
        poseStack.scale(PIXEL_SCALE, PIXEL_SCALE, PIXEL_SCALE);

        buffer.submitCustomGeometry(poseStack,
                translucent ? RenderTypes.entityTranslucent(texture) : RenderTypes.entityCutout(texture),
                (entry, vc) -> {
                    float pxH = 1.0f;
                    for (FreezeVoxelMask.Pixel p : mask.pixels) {
                        // Example: mask column 9 gives segment 2 (the -X face) and column 1 within
                        // it, so the box spans z -1 to 0.
                        int seg = p.x / 4;
                        int segX = p.x % 4;
                        // Slim arms are one unit narrower, so mask column 3 on the -Z and +Z
                        // faces, which would stand past the arm, is dropped. Every other pixel
                        // still gets a box.
                        if (slim && (seg == 1 || seg == 3) && segX == 3) {
                            continue;
                        }
                        // Row 0 starts at yBandMin (6 by default); each row is 1 pixel tall.
                        float y0 = yBandMin + p.y * pxH;
                        float y1 = y0 + pxH;

                        float x0;
                        float x1;
                        float z0;
                        float z1;
                        float overlap = thickness;
                        if (seg == 0) { // +X
                            z0 = (-2.0f) + segX;
                            z1 = z0 + 1.0f;
                            x0 = xMax;
                            x1 = xMax + thickness;
                            // The first and last column on each face extend by the thickness, so
                            // boxes on adjacent faces meet at the arm's corners.
                            if (segX == 0) z0 -= overlap;
                            if (segX == 3) z1 += overlap;
                        } else if (seg == 1) { // -Z
                            x0 = xMin + segX;
                            x1 = x0 + 1.0f;
                            z0 = (-2.0f) - thickness;
                            z1 = -2.0f;
                            if (segX == 0) x0 -= overlap;
                            if (segX == 3) x1 += overlap;
                        } else if (seg == 2) { // -X
                            z0 = (-2.0f) + segX;
                            z1 = z0 + 1.0f;
                            x0 = xMin - thickness;
                            x1 = xMin;
                            if (segX == 0) z0 -= overlap;
                            if (segX == 3) z1 += overlap;
                        } else { // +Z
                            x0 = xMin + segX;
                            x1 = x0 + 1.0f;
                            z0 = 2.0f;
                            z1 = 2.0f + thickness;
                            if (segX == 0) x0 -= overlap;
                            if (segX == 3) x1 += overlap;
                        }

                        // Shrinks the box inside its cell. For sweat the side inset is (1 - 0.65)
                        // / 2 = 0.175 and the vertical inset is 0.425, leaving a 0.65 by 0.15
                        // strip.
                        if (pixelScaleX < 1.0f || pixelScaleY < 1.0f) {
                            float insetX = (1.0f - pixelScaleX) * 0.5f;
                            float insetY = (1.0f - pixelScaleY) * 0.5f;
                            if (seg == 0 || seg == 2) {
                                z0 += insetX;
                                z1 -= insetX;
                                y0 += insetY;
                                y1 -= insetY;
                            } else {
                                x0 += insetX;
                                x1 -= insetX;
                                y0 += insetY;
                                y1 -= insetY;
                            }
                        }

                        renderVoxel(entry, vc, x0, x1, y0, y1, z0, z1,
                                p.u0, p.v0, p.u1, p.v1, combinedLight, alpha);
                    }
                });

        poseStack.popPose();
    }

    private static void renderVoxel(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1, int packedLight) {
        // Top
        addVertex(pose, vertexConsumer, x0, y1, z0, u0, v0, packedLight, 0f, 1f, 0f);
        addVertex(pose, vertexConsumer, x1, y1, z0, u1, v0, packedLight, 0f, 1f, 0f);
        addVertex(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 0f, 1f, 0f);
        addVertex(pose, vertexConsumer, x0, y1, z1, u0, v1, packedLight, 0f, 1f, 0f);
        // Bottom
        addVertex(pose, vertexConsumer, x0, y0, z1, u0, v1, packedLight, 0f, -1f, 0f);
        addVertex(pose, vertexConsumer, x1, y0, z1, u1, v1, packedLight, 0f, -1f, 0f);
        addVertex(pose, vertexConsumer, x1, y0, z0, u1, v0, packedLight, 0f, -1f, 0f);
        addVertex(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, 0f, -1f, 0f);
        // North (-Z)
        addVertex(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, 0f, 0f, -1f);
        addVertex(pose, vertexConsumer, x1, y0, z0, u1, v0, packedLight, 0f, 0f, -1f);
        addVertex(pose, vertexConsumer, x1, y1, z0, u1, v1, packedLight, 0f, 0f, -1f);
        addVertex(pose, vertexConsumer, x0, y1, z0, u0, v1, packedLight, 0f, 0f, -1f);
        // South (+Z)
        addVertex(pose, vertexConsumer, x0, y1, z1, u0, v1, packedLight, 0f, 0f, 1f);
        addVertex(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 0f, 0f, 1f);
        addVertex(pose, vertexConsumer, x1, y0, z1, u1, v0, packedLight, 0f, 0f, 1f);
        addVertex(pose, vertexConsumer, x0, y0, z1, u0, v0, packedLight, 0f, 0f, 1f);
        // West (-X)
        addVertex(pose, vertexConsumer, x0, y0, z1, u0, v1, packedLight, -1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x0, y1, z1, u1, v1, packedLight, -1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x0, y1, z0, u1, v0, packedLight, -1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, -1f, 0f, 0f);
        // East (+X)
        addVertex(pose, vertexConsumer, x1, y0, z0, u0, v0, packedLight, 1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x1, y1, z0, u1, v0, packedLight, 1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x1, y0, z1, u0, v1, packedLight, 1f, 0f, 0f);
    }

    /**
     * Six quads of a box, each with its own normal, with every vertex white at the given alpha.
     */
    private static void renderVoxel(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1, int packedLight, float alpha) {
        // Top
        addVertexAlpha(pose, vertexConsumer, x0, y1, z0, u0, v0, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z0, u1, v0, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y1, z1, u0, v1, packedLight, 0f, 1f, 0f, alpha);
        // Bottom
        addVertexAlpha(pose, vertexConsumer, x0, y0, z1, u0, v1, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z1, u1, v1, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z0, u1, v0, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, 0f, -1f, 0f, alpha);
        // North (-Z)
        addVertexAlpha(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z0, u1, v0, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z0, u1, v1, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y1, z0, u0, v1, packedLight, 0f, 0f, -1f, alpha);
        // South (+Z)
        addVertexAlpha(pose, vertexConsumer, x0, y1, z1, u0, v1, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z1, u1, v0, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y0, z1, u0, v0, packedLight, 0f, 0f, 1f, alpha);
        // West (-X)
        addVertexAlpha(pose, vertexConsumer, x0, y0, z1, u0, v1, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y1, z1, u1, v1, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y1, z0, u1, v0, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, -1f, 0f, 0f, alpha);
        // East (+X)
        addVertexAlpha(pose, vertexConsumer, x1, y0, z0, u0, v0, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z0, u1, v0, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z1, u0, v1, packedLight, 1f, 0f, 0f, alpha);
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                  float x, float y, float z, float u, float v, int packedLight,
                                  float nx, float ny, float nz) {
        vertexConsumer.addVertex(pose.pose(), x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    private static void addVertexAlpha(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                       float x, float y, float z, float u, float v, int packedLight,
                                       float nx, float ny, float nz, float alpha) {
        // Example: alpha 0.5 gives 127.
        int a = Mth.clamp((int) (alpha * 255.0f), 0, 255);
        vertexConsumer.addVertex(pose.pose(), x, y, z)
                .setColor(255, 255, 255, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    private static FreezeVoxelMask getFreezeMask(Identifier texture, boolean isLeft) {
        // Right arm UV: (40,28), Left arm UV: (32,60)
        return getOverlayMask(texture, isLeft, "freeze", FREEZE_TIP_RIGHT_U0, FREEZE_TIP_RIGHT_V0, FREEZE_TIP_LEFT_U0,
                FREEZE_TIP_LEFT_V0, FREEZE_TIP_W, FREEZE_TIP_H);
    }

    private static FreezeVoxelMask getSweatMask(Identifier texture, boolean isLeft) {
        // Right arm UV: (40,28), Left arm UV: (40,28)
        return getOverlayMask(texture, isLeft, "sweat", SWEAT_TIP_RIGHT_U0, SWEAT_TIP_V0, SWEAT_TIP_LEFT_U0, SWEAT_TIP_V0,
                SWEAT_TIP_W, SWEAT_TIP_H);
    }

    /**
     * Reads the texture once per texture and side, and keeps every texel in the width × height
     * rectangle at the side's origin whose alpha is above zero. A missing resource or read error
     * returns null without caching.
     */
    private static FreezeVoxelMask getOverlayMask(Identifier texture, boolean isLeft, String prefix,
                                                  int rightU0, int rightV0, int leftU0, int leftV0,
                                                  int width, int height) {
        String key = prefix + ":" + texture + ":" + (isLeft ? "L" : "R");
        FreezeVoxelMask cached = FREEZE_MASK_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        Minecraft mc = Minecraft.getInstance();
        ResourceManager manager = mc.getResourceManager();
        Optional<Resource> res = manager.getResource(texture);
        if (res.isEmpty()) {
            return null;
        }

        try (InputStream stream = res.get().open();
             NativeImage image = NativeImage.read(stream)) {
            int w = image.getWidth();
            int h = image.getHeight();
            List<FreezeVoxelMask.Pixel> pixels = new ArrayList<>();

            int u0 = isLeft ? leftU0 : rightU0;
            int v0 = isLeft ? leftV0 : rightV0;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getPixel(u0 + x, v0 + y);
                    int a = (argb >> 24) & 0xFF;
                    if (a <= 0) continue;
                    // UVs are normalized by the image size; on a 64 × 64 image, texel column 43
                    // spans u 43/64 to 44/64.
                    float uA = (float) (u0 + x) / w;
                    float vA = (float) (v0 + y) / h;
                    float uB = (float) (u0 + x + 1) / w;
                    float vB = (float) (v0 + y + 1) / h;
                    pixels.add(new FreezeVoxelMask.Pixel(x, y, uA, vA, uB, vB));
                }
            }

            FreezeVoxelMask mask = new FreezeVoxelMask(pixels);
            FREEZE_MASK_CACHE.put(key, mask);
            return mask;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Small sine jitter in translation and X/Z rotation, scaled by freeze progress. Several
     * frequencies and phases keep the motion from repeating in step.
     */
    private static void applyFreezeShake(PoseStack poseStack, AbstractClientPlayer player, float partialTicks) {
        if (!PunchyConfig.enableFreezeShake()) {
            return;
        }
        float progress = getFreezeProgress(player, partialTicks);
        if (progress <= 0.0f) {
            return;
        }

        // Uses client tick count plus partial ticks, so the shake runs smoothly between ticks.
        float time = player.tickCount + partialTicks;
        float translateAmp = FREEZE_SHAKE_TRANSLATION * progress;
        float rotAmp = FREEZE_SHAKE_ROTATION_DEG * progress;

        float offsetX = Mth.sin(time * 3.2f) * translateAmp;
        float offsetY = Mth.sin(time * 4.6f + 1.7f) * translateAmp * 0.6f;
        float offsetZ = Mth.sin(time * 2.4f + 2.1f) * translateAmp;
        poseStack.translate(offsetX, offsetY, offsetZ);

        poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(Mth.sin(time * 5.1f) * rotAmp)));
        poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(Mth.sin(time * 4.3f + 0.5f) * rotAmp)));
    }

    /**
     * Submits one arm and its overlays in a pushed pose. The slim centre offset, the global mesh
     * offsets and the freeze shake come first, so the arm, burn, freeze, mud and sweat layers and
     * the flames all share them.
     */
    private static void renderArm(PlayerModel playerModel, AbstractClientPlayer player, HumanoidArm arm,
                                  PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight,
                                  Identifier texture, boolean slim, float partialTicks) {
        ModelPart armPart = arm == HumanoidArm.LEFT ? playerModel.leftArm : playerModel.rightArm;
        boolean isLeft = arm == HumanoidArm.LEFT;

        poseStack.pushPose();
        if (slim) {
            float centerOffset = 0.5f / 16.0f;
            poseStack.translate((isLeft ? 1.0f : -1.0f) * centerOffset, 0.0f, 0.0f);
        }
        applyArmMeshOffsets(poseStack, isLeft);
        applyFreezeShake(poseStack, player, partialTicks);

        buffer.submitModelPart(armPart, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
        renderLavaHandOverlay(armPart, poseStack, buffer, combinedLight, player, isLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT, partialTicks);

        renderFreezeOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight, player, partialTicks);
        renderMudOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        renderSweatOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);

        // Flames follow the arm part's pose and can be turned off by config.
        if (player.isOnFire()) {
            poseStack.pushPose();
            armPart.translateAndRotate(poseStack);
            if (!PunchyConfig.disableEnhancedFireArmEffects()) {
                renderFlameOnArm(poseStack, buffer);
            }
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    private static void clearExplicitTransform(ModelPart part) {
        if (part == null) {
            return;
        }
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
        }
    }

    /**
     * Clears the pose, the explicit matrix and the direct pose base, so handler state from the
     * previous frame cannot leak into this one.
     */
    private static void resetAnimatedPartPose(ModelPart part) {
        if (part == null) {
            return;
        }
        part.resetPose();
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
            transformable.punchy$clearDirectPoseBase();
        }
    }

  /**
   * One model pixel in blocks, 1/16.
   */
  private static final float PIXEL_SCALE = 0.0625f;

  /**
   * Tridents and items in the spears tag; these keep their own display context in
   * renderItemInHand.
   */
  private static boolean isSpearStack(ItemStack stack) {
    if (stack == null || stack.isEmpty()) return false;
    if (stack.getItem() instanceof TridentItem) return true;
    return stack.is(SPEAR_TAG);
  }

/**
 * Places and draws one held item. It picks the stack and tuning profile, moves to the hand, then
 * to the animated grip, applies grip rotation, scale, pivot, tuning rotation, pendulum and slime
 * physics. It then tries the boat and minecart, chest, block entity, Bedrock item, model-parts and
 * map renderers in turn, stopping at the first that draws, and otherwise submits the vanilla
 * model.
 */
private static void renderItemInHand(
    FirstPersonHandsAndItemsRenderer handRenderer,
    PlayerModel playerModel,
    AvatarRenderState renderState,
    LocalPlayer player,
    HumanoidArm arm,
    PoseStack poseStack,
    SubmitNodeCollector buffer,
    int combinedLight,
    Matrix4f rootWorld,
    ModelPart geoArm,
    ModelPart geoItem,
    ModelPart geoGrip,
    float partialTicks,
    FirstPersonHandsAndItemsRenderState handsAndItemsState
) {
    InteractionHand interactionHand = resolveHand(player, arm);
    // The offhand uses the real item while it is being used, and the visual offhand stack
    // otherwise.
    ItemStack baseStack = interactionHand == InteractionHand.OFF_HAND
      ? ((player.isUsingItem() && player.getUsedItemHand() == InteractionHand.OFF_HAND)
        ? player.getOffhandItem()
        : HandEquipStateMachine.getVisualOffhandStack(player))
      : player.getMainHandItem();
    ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
    PendulumPhysics.get().setHeldItem(arm, stack);
    boolean isLeft = arm == HumanoidArm.LEFT;
    boolean isSlimeBlock = stack.is(net.minecraft.world.item.Items.SLIME_BLOCK);
    boolean isSlimeBall = stack.is(net.minecraft.world.item.Items.SLIME_BALL);
    // Items whose custom model is turned off in config are tuned as plain blocks.
    boolean forceBlockTuning = shouldForceBlockTuning(stack);
    punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind kind = forceBlockTuning
      ? punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.BLOCK
      : ToolKindResolver.resolveItemKind(stack, punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    ToolTuning.Profile tuning = forceBlockTuning
      ? ToolTuning.get(punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.BLOCK, isLeft)
      : ToolTuning.resolveProfile(stack, kind, isLeft);
    // A spatial compat item profile replaces the resolved profile.
    ToolTuning.Profile spatialItemProfile = punchy.compat.SpatialGuiCompat.itemProfile(player, arm);
    if (spatialItemProfile != null) tuning = spatialItemProfile;
    if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
      tuning = zeroItemRotations(tuning);
    }
    ToolTuning.Profile effectiveTuning = tuning;

    poseStack.pushPose();
    playerModel.translateToHand(renderState, arm, poseStack);

    applyFreezeShake(poseStack, player, partialTicks);
    if (!PunchyConfig.disableNativeItemPhysics()) {
      ShieldImpactPhysics.get().applyTo(poseStack, arm, partialTicks);
    }

    // Turns hand space into item space; applyGripLocalTransform uses the same alignment.
    poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(-90.0f)));
    poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(180.0f)));

    // Slime physics state for this hand is reset whenever the held item is not a slime item.
    boolean hasSlimeBonePhysics = punchy.client.bedrockitems.BedrockItemSystem.get().hasSlimeBonePhysics(stack);
    if (!isSlimeBall && !isSlimeBlock && !hasSlimeBonePhysics && !PunchyConfig.disableNativeItemPhysics()) {
      SlimeInHandPhysics.get().resetHand(interactionHand);
    }
    // Shifts 1/16 toward the arm's own side (negative X for the left arm).
    float side = isLeft ? -1f : 1f;
    poseStack.translate(side / 16f, 0.125f, -0.625f);

    if (!PunchyConfig.disableBoatFirstPersonAnimations()
      && BoatPaddleInHandRenderer.isActive(arm)
      && player.getVehicle() instanceof AbstractBoat boat) {
      if (arm == HumanoidArm.LEFT) {
        cancelBoatPaddleLeftHandRotation(playerModel, poseStack);
      }
      // When the paddle renderer draws in hand space, the item path stops here.
      if (BoatPaddleInHandRenderer.renderInHandSpace(player, boat, arm, poseStack, buffer, combinedLight, partialTicks)) {
        poseStack.popPose();
        return;
      }
    }

    // An empty hand has nothing further to draw after the boat check.
    if (stack.isEmpty()) {
      poseStack.popPose();
      return;
    }

    // Geometric grip position
    Vector3f gripPos = geoGrip != null ? getGripPos(geoGrip, geoItem, isLeft) : null;
    // Rest grip pivot plus its animated offset, both in blocks.
    if (geoGrip != null && gripPos != null) {
      Vector3f animPos = getAnimatedGripTranslation(geoGrip).mul(PIXEL_SCALE);
      gripPos = new Vector3f(gripPos).add(animPos);
    }
    applyGripTranslation(poseStack, gripPos);

    // tuningPivot is the raw profile pivot; pivotFull adds the base offsets and is the pivot for
    // the grip rotation.
    Vector3f tuningPivot = new Vector3f();
    Vector3f pivotFull = new Vector3f();
    if (effectiveTuning != null) {
      tuningPivot.set(effectiveTuning.pivotX, effectiveTuning.pivotY, effectiveTuning.pivotZ);
      pivotFull = getTuningPivot(effectiveTuning, isLeft);
    }

    applyGripLocalTransform(poseStack, geoGrip, pivotFull);

    Vector3f geoScale = getGeoItemScale(geoGrip, geoItem);
    poseStack.scale(geoScale.x, geoScale.y, geoScale.z);
    if (effectiveTuning != null && effectiveTuning.scale != 1f) {
      poseStack.scale(effectiveTuning.scale, effectiveTuning.scale, effectiveTuning.scale);
    }
    // After moving by the raw pivot, the remaining markerPivot is just the base offsets, for
    // example (-0.04, -0.14, 0.11) for the right arm.
    if (tuningPivot.x != 0f || tuningPivot.y != 0f || tuningPivot.z != 0f) {
      poseStack.translate(tuningPivot.x, tuningPivot.y, tuningPivot.z);
    }
    Vector3f markerPivot = new Vector3f(pivotFull).sub(tuningPivot);
    if (effectiveTuning != null) {
      poseStack.pushPose();
      poseStack.translate(markerPivot.x, markerPivot.y, markerPivot.z);
      punchy.client.render.InHandBlockEntityRenderer.updateHeldPivot(
        player,
        arm,
        poseStack
      );
      boolean showWorkbenchPivot = punchy.client.tuning.TuningWorkbenchScreen.shouldRenderPivotMarker();
      if (punchy.client.debug.PunchyDebug.DEBUG_POSITION_ENABLED || showWorkbenchPivot) {
        poseStack.scale(geoScale.x * 0.1f, geoScale.y * 0.1f, geoScale.z * 0.1f);
        submitVanillaItem(player, DEBUG_PIVOT_STACK, ItemDisplayContext.FIXED, poseStack, buffer, combinedLight);
      }
      if (showWorkbenchPivot) {
        renderPivotMarker(buffer, poseStack);
      }
      poseStack.popPose();
    }

    // Chests and pistons use the legacy rotation order in every place the pre-transform is applied
    // below.
    boolean legacyRotationOrder = ChestInHandRenderer.isChestStack(stack)
      || stack.is(net.minecraft.world.item.Items.PISTON)
      || stack.is(net.minecraft.world.item.Items.STICKY_PISTON);
    // Hand-space pendulum physics runs before the tuning rotation, unless its settings set
    // handSpace to false; other modes run it after.
    boolean pendulumHandSpace = effectiveTuning != null
      && effectiveTuning.physicsMode != null
      && effectiveTuning.physicsMode != ToolTuning.PhysicsMode.NONE
      && (effectiveTuning.physicsSettings == null
      || !java.lang.Boolean.FALSE.equals(effectiveTuning.physicsSettings.handSpace));
    boolean equipTransition = interactionHand == InteractionHand.MAIN_HAND
      ? HandEquipStateMachine.isMainHandEquipCycleInProgress()
      : HandEquipStateMachine.isOffhandEquipTransitionActive();
    boolean animationSuppressesPendulum = PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks, arm);
    // During an equip cycle the pendulum runs at full influence and is enabled even when the
    // animation would suppress it.
    float pendulumInfluence = equipTransition
      ? 1.0f
      : PunchyAnimationManager.POSE_HANDLER.getPendulumInfluence(partialTicks, arm);
    if (PunchyClient.getHorseRidingStateMachine().isTimelineEffectActive("disable_arm_tuning", partialTicks)) {
      pendulumInfluence = 0.0f;
    }
    // Pose before tuning and physics, used below to measure what the physics added.
    Matrix4f baseBeforeItem = new Matrix4f(poseStack.last().pose());
    Matrix4f finalPose = null;
    if (pendulumHandSpace) {
      if (!PunchyConfig.disableNativeItemPhysics()) {
        PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot, effectiveTuning.physicsSettings, arm, partialTicks, pendulumInfluence, !animationSuppressesPendulum || equipTransition);
      }
      applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
    } else {
      applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
      if (!PunchyConfig.disableNativeItemPhysics()) {
        PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot, effectiveTuning.physicsSettings, arm, partialTicks, pendulumInfluence, !animationSuppressesPendulum || equipTransition);
      }
    }
    applyItemTranslation(poseStack, effectiveTuning, isLeft);
    if (isSlimeBall) {
      if (!PunchyConfig.disableNativeItemPhysics()) {
        SlimeInHandPhysics.get().applySlimeBall(poseStack, interactionHand, partialTicks);
        finalPose = new Matrix4f(poseStack.last().pose());
      }
    } else if (isSlimeBlock && !PunchyConfig.disableNativeItemPhysics()) {
      SlimeInHandPhysics.get().applySlimeBlock(poseStack, interactionHand, partialTicks);
      finalPose = new Matrix4f(poseStack.last().pose());
    }
    if (finalPose == null) {
      finalPose = new Matrix4f(poseStack.last().pose());
    }

    // Vanilla items start from the third-person hand context; resolveHeldItemDisplayContext may
    // switch it to first person.
    ItemDisplayContext context = arm == HumanoidArm.RIGHT
        ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
        : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

    if (!PunchyConfig.disableBoatMinecartRaftModels()) {
      if (BoatInHandRenderer.isBoatStack(stack)
        && BoatInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
        poseStack.popPose();
        return;
      }
      if (MinecartInHandRenderer.isMinecartStack(stack)
        && MinecartInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
        poseStack.popPose();
        return;
      }
    }
    if (!PunchyConfig.disableChestModels()
      && ChestInHandRenderer.isChestStack(stack)
      && ChestInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
      poseStack.popPose();
      return;
    }
    if (punchy.client.render.InHandBlockEntityRenderer.renderIfSupported(stack, player, arm, poseStack, buffer, combinedLight, partialTicks)) {
      poseStack.popPose();
      return;
    }
    // Replays tuning alone on the pre-physics pose. finalPose⁻¹ × noPhysicsPose is the delta that
    // takes the physics back out, so finalPose × delta equals the pose without physics.
    Matrix4f noPhysicsPose = new Matrix4f(baseBeforeItem);
    PoseStack tmp = new PoseStack();
    tmp.last().pose().set(noPhysicsPose);
    applyItemPreTransform(tmp, markerPivot, effectiveTuning, legacyRotationOrder);
    applyItemTranslation(tmp, effectiveTuning, isLeft);
    noPhysicsPose = new Matrix4f(tmp.last().pose());
    Matrix4f physicsRemoval = new Matrix4f(finalPose).invert().mul(noPhysicsPose);

    // Counts as in use only for this hand, and not while horn use is masked.
    boolean usingItem = player.isUsingItem()
      && player.getUsedItemHand() == interactionHand
      && !punchy.client.state.UseItemStateMachine.shouldMaskVanillaHornUse(player, interactionHand);
    boolean keepPackModelRenderersOnUse = usingItem && (
      punchy.client.bedrockitems.BedrockItemSystem.get().hasConsumeModelPartsAnimation(stack)
        || punchy.client.bedrockitems.BedrockItemSystem.get().hasUseModelPartsAnimation(stack)
        || punchy.client.bedrockitems.BedrockItemSystem.get().hasUseStateModel(stack)
    );
    // While in use, pack renderers are skipped unless the item has a consume or use animation or a
    // use-state model.
    boolean bypassPackModelRenderers = usingItem && !keepPackModelRenderersOnUse;
    // The physics delta is only visible to the Bedrock item renderer during its attempt and is
    // cleared in finally.
    punchy.client.bedrockitems.BedrockItemSystem.setCurrentPhysicsDelta(arm, physicsRemoval);
    try {
      if (!bypassPackModelRenderers && punchy.client.bedrockitems.BedrockItemSystem.get().tryRenderItem(
        stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
        poseStack.popPose();
        return;
      }
    } finally {
      punchy.client.bedrockitems.BedrockItemSystem.clearCurrentPhysicsDelta(arm);
    }

    if (!bypassPackModelRenderers && ModelPartsSystem.get().tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
      poseStack.popPose();
      return;
    }

    // Saved so the flag can be restored after the vanilla submit.
    boolean prevNeutralize = shouldNeutralizeUseTransforms();

    // A map with saved data goes through the vanilla map renderer; particles are anchored at the
    // resulting pose.
    if (isFunctionalMap(player, stack)) {
      ((ItemInHandRendererInvoker) handRenderer).punchy$renderMap(poseStack, buffer, combinedLight, stack, arm == player.getMainArm(), handsAndItemsState);
      Matrix4f particleRoot = new Matrix4f(poseStack.last().pose());
      ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
      ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
      ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.getInstance(), arm, particleRoot, ToolTuning.getParticleEmitters(stack));
      ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, combinedLight);
      poseStack.popPose();
      return;
    }

    // Both per-thread flags are set only around the vanilla submit, and the finally block restores
    // them even if it throws.
    setForceVanillaDisplay(!isSpearStack(stack));
    setNeutralizeUseTransforms(usingItem);
    Matrix4f particleBaseRoot = new Matrix4f(poseStack.last().pose());
    try {
      context = submitVanillaItem(player, stack, context, poseStack, buffer, combinedLight);
    } finally {
      setForceVanillaDisplay(false);
      setNeutralizeUseTransforms(prevNeutralize);
    }
    // Particles anchor at the item pose after its display transform, using the context the submit
    // actually used.
    Matrix4f particleRoot = resolveVanillaItemParticleRoot(player, stack, context, particleBaseRoot, isLeft);
    ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
    ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
    ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.getInstance(), arm, particleRoot, ToolTuning.getParticleEmitters(stack));
    ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, combinedLight);
    poseStack.popPose();
}

  /**
   * Resolves the item model for the living player and submits it; returns the display context
   * used, which may be the first-person one.
   */
  private static ItemDisplayContext submitVanillaItem(
    LocalPlayer player,
    ItemStack stack,
    ItemDisplayContext context,
    PoseStack poseStack,
    SubmitNodeCollector buffer,
    int combinedLight
  ) {
    Minecraft minecraft = Minecraft.getInstance();
    ItemModelResolver resolver = minecraft == null ? null : minecraft.getItemModelResolver();
    if (resolver == null || player == null || stack == null || stack.isEmpty()) {
      return context;
    }
    context = resolveHeldItemDisplayContext(resolver, player, stack, context);
    ItemStackRenderState itemRenderState = new ItemStackRenderState();
    resolver.updateForLiving(itemRenderState, stack, context, player);
    itemRenderState.submit(poseStack, buffer, combinedLight, OverlayTexture.NO_OVERLAY, 0);
    return context;
  }

  /**
   * Swaps a third-person hand context for first person when the two display transforms point the
   * item's up axis more than about 53° apart (dot product below 0.6). Spears, tridents, the item
   * in use, ingredients and food keep the third-person context.
   */
  private static ItemDisplayContext resolveHeldItemDisplayContext(
    ItemModelResolver resolver,
    LocalPlayer player,
    ItemStack stack,
    ItemDisplayContext context
  ) {
    if (!shouldForceVanillaDisplay()) {
      return context;
    }
    if (context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
      && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
      return context;
    }
    if (player == null || stack == null || stack.isEmpty() || stack.getItem() instanceof TridentItem) {
      return context;
    }
    // The item currently in use keeps its context so use animations stay consistent.
    if (player.isUsingItem() && ItemStack.isSameItemSameComponents(stack, player.getUseItem())) {
      return context;
    }
    punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
      stack,
      punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
    );
    if (kind == punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
      || kind == punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.FOOD) {
      return context;
    }

    ItemDisplayContext firstPersonContext = context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
      ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
      : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
    ItemStackRenderState thirdPersonState = new ItemStackRenderState();
    ItemStackRenderState firstPersonState = new ItemStackRenderState();
    resolver.updateForLiving(thirdPersonState, stack, context, player);
    resolver.updateForLiving(firstPersonState, stack, firstPersonContext, player);

    Vector3f thirdPersonUp = getItemTransformUp(resolveItemTransform(thirdPersonState));
    Vector3f firstPersonUp = getItemTransformUp(resolveItemTransform(firstPersonState));
    if (thirdPersonUp == null || firstPersonUp == null) {
      return context;
    }
    return thirdPersonUp.dot(firstPersonUp) < 0.6f
      ? firstPersonContext
      : context;
  }

  /**
   * Rotates +Y by the transform's X, Y, Z degrees and normalizes it; a null transform or rotation
   * gives null.
   */
  private static Vector3f getItemTransformUp(ItemTransform transform) {
    if (transform == null) {
      return null;
    }
    Vector3fc rotationDegrees = transform.rotation();
    if (rotationDegrees == null) {
      return null;
    }
    Matrix3f rotation = new Matrix3f()
      .rotateX((float) Math.toRadians(rotationDegrees.x()))
      .rotateY((float) Math.toRadians(rotationDegrees.y()))
      .rotateZ((float) Math.toRadians(rotationDegrees.z()));
    Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
    rotation.transform(up);
    return up.lengthSquared() > 0.0f ? up.normalize() : up;
  }

    /**
     * Resolve an item root pose by applying the per-arm vanilla display
     * ItemTransform to the given base root.
     */
    private static Matrix4f resolveVanillaItemParticleRoot(LocalPlayer player, ItemStack stack, ItemDisplayContext context, Matrix4f baseRoot, boolean isLeft) {
        Matrix4f resolved = baseRoot == null ? new Matrix4f() : new Matrix4f(baseRoot);
        // No display transform leaves the base pose unchanged.
        ItemTransform displayTransform = resolveVanillaDisplayTransform(player, stack, context);
        if (displayTransform == null) {
            return resolved;
        }
        PoseStack tmp = new PoseStack();
        tmp.last().pose().set(resolved);
        displayTransform.apply(isLeft, tmp.last());
        return new Matrix4f(tmp.last().pose());
    }

    /**
     * Display transform for the stack in this context, resolved with use animations forced off and
     * the earlier suppressor state restored afterwards.
     */
    private static ItemTransform resolveVanillaDisplayTransform(LocalPlayer player, ItemStack stack, ItemDisplayContext context) {
        if (player == null || stack == null || stack.isEmpty() || context == null) {
            return null;
        }
        ItemModelResolver resolver =
            Minecraft.getInstance() == null
                ? null
                : Minecraft.getInstance().getItemModelResolver();
        if (resolver == null) {
            return null;
        }

        // Resolve into a fresh render state with use animations suppressed.
        ItemStackRenderState baseline = new ItemStackRenderState();
        boolean prevForced = UseAnimationSuppressor.isForced();
        UseAnimationSuppressor.force(true);
        try {
            resolver.updateForLiving(baseline, stack, context, player);
        } finally {
            UseAnimationSuppressor.force(prevForced);
        }
        return resolveItemTransform(baseline);
    }

    /**
     * Transform of the first active layer that has one, copied; layers past the active count are
     * ignored.
     */
    private static ItemTransform resolveItemTransform(ItemStackRenderState state) {
        if (state == null) {
            return null;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return null;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            ItemTransform transform = ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform();
            if (transform != null) {
                return cloneTransform(transform);
            }
        }
        return null;
    }

    /**
     * A map with an id counts only if its saved data is loaded in the player's level.
     */
    private static boolean isFunctionalMap(LocalPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return false;
        MapId id = stack.get(DataComponents.MAP_ID);
        if (id == null) return false;
        return MapItem.getSavedData(id, player.level()) != null;
    }

    /**
     * Maps the arm to main or offhand by the player's main arm, then asks the config.
     */
    private static boolean isBlacklistedForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) return false;
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        InteractionHand hand;
        if (arm == HumanoidArm.RIGHT) {
            hand = mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        } else {
            hand = mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        }
        return PunchyConfig.isHandBlacklisted(player, hand);
    }

    public static void setFirstPersonHidden(boolean hidden) {
        FIRSTPERSON_HIDE = hidden;
    }

    /**
     * True while using a spyglass item or while scoping.
     */
    private static boolean isUsingSpyglass(AbstractClientPlayer player) {
        if (player == null) return false;
        if (player.isUsingItem()) {
            ItemStack useStack = player.getUseItem();
            if (useStack != null && useStack.getItem() instanceof SpyglassItem) {
                return true;
            }
        }
        return player.isScoping();
    }

    /**
     * True when a stack's dedicated model is turned off in config, so it falls back to block
     * tuning.
     */
    private static boolean shouldForceBlockTuning(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (PunchyConfig.disableBoatMinecartRaftModels() &&
            (BoatInHandRenderer.isBoatStack(stack) || MinecartInHandRenderer.isMinecartStack(stack))) {
            return true;
        }
        if (PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) {
            return true;
        }
        if (PunchyConfig.disablePistonModels() && (stack.is(Items.PISTON) || stack.is(Items.STICKY_PISTON))) {
            return true;
        }
        if (PunchyConfig.disableEnchantingTableModels() && stack.is(Items.ENCHANTING_TABLE)) {
            return true;
        }
        return false;
    }

    /**
     * Draws 20 flames along the arm: 4 heights, each with a ring of 4 flames at 90° steps and one
     * inner flame.
     */
    private static void renderFlameOnArm(PoseStack poseStack, SubmitNodeCollector buffer) {
        EntityRenderState state = new EntityRenderState();
        state.lightCoords = 15728880;

        // Heights along the arm, in blocks, after the arm pose and the forward bias.
        float[] segments = {-0.02f, -0.22f, -0.42f, -0.62f};
        float outerRadius = 0.06f;
        float innerRadius = 0.02f;
        float forwardBias = 0.56f;
        float heightBias = 0.2f;
        float lateralBias = 0.004f;
        float[] angles = {0.0f, (float)(Math.PI / 2.0), (float)Math.PI, (float)(3.0 * Math.PI / 2.0)};

        poseStack.pushPose();
        poseStack.translate(lateralBias, forwardBias, heightBias);

        Quaternionf baseRotation = new Quaternionf().rotateX((float)(-Math.PI / 2.0));

        for (float y : segments) {
            for (float angle : angles) {
                float x = (float)Math.cos(angle) * outerRadius;
                float z = (float)Math.sin(angle) * outerRadius;
                state.boundingBoxWidth = 0.24F;
                state.boundingBoxHeight = 0.32F;
                // Each ring flame faces outward by turning around Y by its ring angle.
                Quaternionf rotation = new Quaternionf(baseRotation).rotateY(angle);
                poseStack.pushPose();
                poseStack.translate(x, y, z);
                buffer.submitFlame(poseStack, state, rotation);
                poseStack.popPose();
            }

            state.boundingBoxWidth = 0.18F;
            state.boundingBoxHeight = 0.28F;
            poseStack.pushPose();
            poseStack.translate(0.0f, y, -innerRadius);
            buffer.submitFlame(poseStack, state, new Quaternionf(baseRotation));
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Rest grip position in blocks. The bone's stored local pivot from the geo file converts (x,
     * y, z) to (-x, z, y); for example (2, 8, -1) becomes (-0.125, -0.0625, 0.5). Otherwise the
     * part's X and Y are negated.
     */
    private static Vector3f getGripPos(ModelPart geoGrip, ModelPart geoItem, boolean leftArm) {
        String gripName = leftArm ? "itemgrip_left" : "itemgrip_right";
        Vector3f bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(gripName);
        if (bbLocal != null) {
            return convertPivot(bbLocal).mul(PIXEL_SCALE);
        }
        return new Vector3f(-geoGrip.x, -geoGrip.y, geoGrip.z).mul(PIXEL_SCALE);
    }

    private static Vector3f convertPivot(Vector3f bb) {
        return new Vector3f(-bb.x, bb.z, bb.y);
    }

    /**
     * Profile pivot plus the per-side base offsets; a null profile gives zero.
     */
    private static Vector3f getTuningPivot(ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return new Vector3f();
        float baseX = isLeft ? PIVOT_BASE_OFFSET_X_LEFT : PIVOT_BASE_OFFSET_X_RIGHT;
        return new Vector3f(tuning.pivotX + baseX, tuning.pivotY + PIVOT_BASE_OFFSET_Y, tuning.pivotZ + PIVOT_BASE_OFFSET_Z);
    }

    private static void applyPivotMarkerTransform(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;
        poseStack.scale(tuning.scale, tuning.scale, tuning.scale);
        Vector3f pivot = getTuningPivot(tuning, isLeft);
        pivot.add(DEBUG_PIVOT_NUDGE);
        poseStack.translate(pivot.x, pivot.y, pivot.z);
    }

    /**
     * Right arm is the main hand when the main arm is right; the left arm is the opposite.
     */
    private static InteractionHand resolveHand(LocalPlayer player, HumanoidArm arm) {
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Real stack held by the arm, chosen the same way as resolveHand.
     */
    private static ItemStack getStackForArm(AbstractClientPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) return ItemStack.EMPTY;
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? player.getMainHandItem() : player.getOffhandItem();
        }
        return mainRight ? player.getOffhandItem() : player.getMainHandItem();
    }

    /**
     * Items that fade in the burn overlay while held.
     */
    private static boolean isHotItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (stack.is(Items.LAVA_BUCKET)) return true;
        if (stack.is(Items.MAGMA_BLOCK)) return true;
        if (stack.is(Items.MAGMA_CREAM)) return true;
        if (stack.is(Items.BLAZE_ROD)) return true;
        if (stack.is(Items.BLAZE_POWDER)) return true;
        if (stack.is(Items.FIRE_CHARGE)) return true;
        if (stack.is(Items.CAMPFIRE)) return true;
        if (stack.is(Items.SOUL_CAMPFIRE)) return true;
        return false;
    }

    /**
     * Moves the arm's burn value toward 1 while a hot item is held and toward 0 otherwise, by
     * elapsed game ticks over the fade length. Example: 1 tick at 30 fade-in ticks moves 0 to
     * about 0.033. The first call only records the time and returns 0.
     */
    private static float updateBurnFade(AbstractClientPlayer player, HumanoidArm arm, ItemStack stack, float partialTicks) {
        if (player == null || arm == null || player.level() == null) return 0.0f;
        boolean holdingHotItem = isHotItem(stack);
        String equipType = HandEquipStateMachine.getActiveType();
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        boolean equipMatchesArm = equipArm != null && equipArm == arm;
        BurnFadeState state = BURN_FADE_STATE.computeIfAbsent(arm, ignored -> new BurnFadeState());
        float time = player.level().getGameTime() + partialTicks;
        if (state.lastTime < 0.0f) {
            state.lastTime = time;
            state.value = 0.0f;
            return 0.0f;
        }
        // Hand-in of a hot item on this arm restarts the fade from zero.
        if (equipMatchesArm && holdingHotItem && "hand_in".equals(equipType)) {
            state.value = 0.0f;
            state.lastTime = time;
            return 0.0f;
        }
        // Hand-out of a non-hot item on this arm holds the current value; only the time advances.
        if (equipMatchesArm && !holdingHotItem && "hand_out".equals(equipType)) {
            state.lastTime = time;
            return state.value;
        }
        float dt = time - state.lastTime;
        state.lastTime = time;
        float desired = holdingHotItem ? 1.0f : 0.0f;
        float fadeTicks = holdingHotItem ? BURN_FADE_IN_TICKS : BURN_FADE_OUT_TICKS;
        float step = fadeTicks <= 0.0f ? 1.0f : Mth.clamp(dt / fadeTicks, 0.0f, 1.0f);
        state.value = Mth.clamp(state.value + (desired - state.value) * step, 0.0f, 1.0f);
        return state.value;
    }

    /**
     * Global arm mesh offsets in blocks, then X, Y, Z rotations in degrees, then uniform scale.
     */
    private static void applyArmMeshOffsets(PoseStack poseStack, boolean leftArm) {
        ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftArm);
        if (profile == null) return;

        poseStack.translate(profile.offX, profile.offY, profile.offZ);
        poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(profile.rotX)));
        poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(profile.rotY)));
        poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(profile.rotZ)));
        poseStack.scale(profile.scale, profile.scale, profile.scale);
    }

    /**
     * Red filled cube 0.25 blocks across, drawn at the pivot for the tuning workbench.
     */
    private static void renderPivotMarker(SubmitNodeCollector buffer, PoseStack poseStack) {
        buffer.submitCustomGeometry(poseStack, RenderTypes.debugFilledBox(), (pose, consumer) -> {
            float half = 0.125f;
            float min = -half;
            float max = half;
            renderFace(pose.pose(), consumer, Direction.NORTH, min, min, min, max, max, min, 1.0f, 0.0f, 0.0f, 1.0f);
            renderFace(pose.pose(), consumer, Direction.SOUTH, min, min, max, max, max, max, 1.0f, 0.0f, 0.0f, 1.0f);
            renderFace(pose.pose(), consumer, Direction.WEST, min, min, min, min, max, max, 1.0f, 0.0f, 0.0f, 1.0f);
            renderFace(pose.pose(), consumer, Direction.EAST, max, min, min, max, max, max, 1.0f, 0.0f, 0.0f, 1.0f);
            renderFace(pose.pose(), consumer, Direction.UP, min, max, min, max, max, max, 1.0f, 0.0f, 0.0f, 1.0f);
            renderFace(pose.pose(), consumer, Direction.DOWN, min, min, min, max, min, max, 1.0f, 0.0f, 0.0f, 1.0f);
        });
    }

    /**
     * One quad of an axis-aligned box on the given face, with a single color.
     */
    private static void renderFace(Matrix4f pose, VertexConsumer consumer, Direction direction, float x1, float y1, float z1,
                                   float x2, float y2, float z2, float red, float green, float blue, float alpha) {
        switch (direction) {
            case DOWN -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
            }
            case UP -> {
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
            }
            case NORTH -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
            }
            case SOUTH -> {
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
            }
            case WEST -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
            }
            case EAST -> {
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
            }
        }
    }

    /**
     * Skin texture path, falling back to the default skin when the skin has no body texture or
     * reading it throws.
     */
    private static Identifier getPlayerTexture(AbstractClientPlayer player) {
        Identifier texture = DefaultPlayerSkin.getDefaultTexture();
        try {
            PlayerSkin skin = player.getSkin();
            if (skin != null && skin.body() != null) {
                texture = skin.body().texturePath();
            }
        } catch (Exception ignored) {
        }
        return texture;
    }

    /**
     * Lazily bakes one model per arm type and reuses it on every frame.
     */
    private static PlayerModel getFirstPersonModel(PlayerModelType modelType) {
        if (modelType == PlayerModelType.SLIM) {
            if (fpModelSlim == null) {
                ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM);
                fpModelSlim = new PlayerModel(root, true);
            }
            return fpModelSlim;
        } else {
            if (fpModelDefault == null) {
                ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER);
                fpModelDefault = new PlayerModel(root, false);
            }
            return fpModelDefault;
        }
    }

    /**
     * Counter-transform for the recorded camera animation. The rotation is inverted, then the
     * inverse's Euler X and Y are negated again; for a rotation only about X or Y this keeps the
     * original angle, while a roll only about Z is undone. The offset is applied with Z negated.
     */
    private static void applyCameraAnimationCompensation(PoseStack poseStack) {
        if (poseStack == null || !CameraAnimationState.isActive()) {
            return;
        }

        Vector3f offset = CameraAnimationState.offset();
        Quaternionf rotation = CameraAnimationState.rotation();
        // Skips the rotation when it is identity within 1e-4 on w.
        if (Math.abs(rotation.w - 1.0f) > 1.0E-4f || rotation.x != 0.0f || rotation.y != 0.0f || rotation.z != 0.0f) {
            Quaternionf inverse = new Quaternionf(rotation).invert();
            Vector3f euler = inverse.getEulerAnglesZYX(new Vector3f());
            euler.x = -euler.x;
            euler.y = -euler.y;
            inverse.rotationZYX(euler.z, euler.y, euler.x);
            poseStack.mulPose(new Matrix4f().rotation(inverse));
        }
        if (offset.lengthSquared() > 0.0f) {
            poseStack.translate(offset.x, offset.y, -offset.z);
        }
    }

}
