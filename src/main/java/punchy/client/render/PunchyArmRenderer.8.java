package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

/**
 * First-person arm renderer. Includes helpers that resolve item display transforms,
 * pivot and arm-mesh offsets, flame and pivot-marker geometry, burn-fade state,
 * the first-person player model, and camera compensation.
 */
public class PunchyArmRenderer {

    // Cached first-person player model (avoids baking every frame)
    private static PlayerModel fpModelDefault;
    private static PlayerModel fpModelSlim;

    private static volatile boolean FIRSTPERSON_HIDE;

    /**
     * Resolve an item root pose by applying the per-arm vanilla display
     * ItemTransform to the given base root.
     */
    private static Matrix4f resolveVanillaItemParticleRoot(LocalPlayer player, ItemStack stack, ItemDisplayContext context, Matrix4f baseRoot, boolean isLeft) {
        // Work on a copy so the caller's matrix is never changed. A null base starts from
        // identity.
        Matrix4f resolved = baseRoot == null ? new Matrix4f() : new Matrix4f(baseRoot);
        ItemTransform displayTransform = resolveVanillaDisplayTransform(player, stack, context);
        if (displayTransform == null) {
            return resolved;
        }
        // Run the transform through a scratch PoseStack so ItemTransform.apply can handle the
        // left-arm mirroring. The resulting matrix is copied out before the stack is dropped.
        PoseStack tmp = new PoseStack();
        tmp.last().pose().set(resolved);
        displayTransform.apply(isLeft, tmp.last());
        return new Matrix4f(tmp.last().pose());
    }

    private static ItemTransform resolveVanillaDisplayTransform(LocalPlayer player, ItemStack stack, ItemDisplayContext context) {
        // Returns null for a missing player, stack or context, or for an empty stack. Callers then
        // fall back to the untransformed root.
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
        // Save the caller's suppression flag and put it back in finally, so a nested call or an
        // exception from the resolver never leaves use animations forced on or off.
        boolean prevForced = UseAnimationSuppressor.isForced();
        UseAnimationSuppressor.force(true);
        try {
            resolver.updateForLiving(baseline, stack, context, player);
        } finally {
            UseAnimationSuppressor.force(prevForced);
        }
        return resolveItemTransform(baseline);
    }

    private static ItemTransform resolveItemTransform(ItemStackRenderState state) {
        if (state == null) {
            return null;
        }
        // Only the first activeLayerCount entries are live, and the array can be longer than that.
        // The loop is bounded by both numbers, skips null slots, and returns a clone of the first
        // transform it finds.
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return null;
        }
        // The loop also checks layers.length so that a count larger than the array cannot index
        // past its end.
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

    private static boolean isFunctionalMap(LocalPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return false;
        MapId id = stack.get(DataComponents.MAP_ID);
        if (id == null) return false;
        // The stack needs a map id, and that id must have saved data in the player's level. An id
        // with no data does not count as a functional map.
        return MapItem.getSavedData(id, player.level()) != null;
    }

    private static boolean isBlacklistedForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) return false;
        // Maps a screen arm to a logical hand. The right arm is the main hand only when the main
        // arm is right, and a left-handed player swaps the two.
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

    private static boolean isUsingSpyglass(AbstractClientPlayer player) {
        if (player == null) return false;
        if (player.isUsingItem()) {
            ItemStack useStack = player.getUseItem();
            if (useStack != null && useStack.getItem() instanceof SpyglassItem) {
                return true;
            }
        }
        // Covers both the case where the spyglass is the item in use and the player's scoping
        // state.
        return player.isScoping();
    }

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

    private static void renderFlameOnArm(PoseStack poseStack, SubmitNodeCollector buffer) {
        EntityRenderState state = new EntityRenderState();
        // 15728880 is the packed full-bright light value, so the flames ignore the surrounding
        // lighting.
        state.lightCoords = 15728880;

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

        // For every segment along the arm, four large flames go around a ring of radius 0.06,
        // spaced 90 degrees apart and each turned to face outward. One smaller flame then sits
        // 0.02 behind the axis.
        for (float y : segments) {
            for (float angle : angles) {
                float x = (float)Math.cos(angle) * outerRadius;
                float z = (float)Math.sin(angle) * outerRadius;
                // The size is set again on each ring pass because the inner flame below reuses the
                // same state at a smaller size.
                state.boundingBoxWidth = 0.24F;
                state.boundingBoxHeight = 0.32F;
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

    private static Vector3f getGripPos(ModelPart geoGrip, ModelPart geoItem, boolean leftArm) {
        String gripName = leftArm ? "itemgrip_left" : "itemgrip_right";
        Vector3f bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(gripName);
        if (bbLocal != null) {
            // A Bedrock pivot is preferred when one exists. Both paths convert from 1/16-block
            // units to blocks, so 8 becomes 0.5.
            return convertPivot(bbLocal).mul(0.0625f);
        }
        // Without a Bedrock pivot, the model part's offset is used with X and Y negated into
        // render space.
        return new Vector3f(-geoGrip.x, -geoGrip.y, geoGrip.z).mul(0.0625f);
    }

    private static Vector3f convertPivot(Vector3f bb) {
        // Bedrock to render axes: X is negated, and Y and Z trade places.
        return new Vector3f(-bb.x, bb.z, bb.y);
    }

    private static Vector3f getTuningPivot(ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return new Vector3f();
        // The base X offset mirrors between the arms (+0.04 on the left, -0.04 on the right). The
        // Y and Z offsets are the same for both arms.
        float baseX = isLeft ? 0.04f : -0.04f;
        return new Vector3f(tuning.pivotX + baseX, tuning.pivotY + -0.14f, tuning.pivotZ + 0.11f);
    }

    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0f, 0.0f, 0.13f);

    private static void applyPivotMarkerTransform(PoseStack poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;
        // Scaling comes before the translate, so the pivot offset is measured in scaled units.
        poseStack.scale(tuning.scale, tuning.scale, tuning.scale);
        Vector3f pivot = getTuningPivot(tuning, isLeft);
        // getTuningPivot returns a new vector, so adding the nudge here does not touch the tuning
        // profile.
        pivot.add(DEBUG_PIVOT_NUDGE);
        poseStack.translate(pivot.x, pivot.y, pivot.z);
    }

    private static InteractionHand resolveHand(LocalPlayer player, HumanoidArm arm) {
        // Unlike isBlacklistedForArm, this method does not null-check its arguments, so the player
        // must not be null.
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static ItemStack getStackForArm(AbstractClientPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) return ItemStack.EMPTY;
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? player.getMainHandItem() : player.getOffhandItem();
        }
        return mainRight ? player.getOffhandItem() : player.getMainHandItem();
    }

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

    private static float updateBurnFade(AbstractClientPlayer player, HumanoidArm arm, ItemStack stack, float partialTicks) {
        if (player == null || arm == null || player.level() == null) return 0.0f;
        boolean target = isHotItem(stack);
        String equipType = HandEquipStateMachine.getActiveType();
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        boolean equipMatchesArm = equipArm != null && equipArm == arm;
        // Each arm keeps its own fade value across frames. A fresh entry starts with lastTime -1,
        // which marks it as not yet sampled.
        BurnFadeState state = BURN_FADE_STATE.computeIfAbsent(arm, ignored -> new BurnFadeState());
        float time = player.level().getGameTime() + partialTicks;
        // The first sample only records the clock and returns 0, so the first dt is never measured
        // against the -1 sentinel.
        if (state.lastTime < 0.0f) {
            state.lastTime = time;
            state.value = 0.0f;
            return 0.0f;
        }
        // While a hot item is being equipped into this arm, the fade is held at 0 so the burn
        // builds from nothing once the equip ends.
        if (equipMatchesArm && target && "hand_in".equals(equipType)) {
            state.value = 0.0f;
            state.lastTime = time;
            return 0.0f;
        }
        // While a cold item is being equipped into this arm, the current value is frozen and only
        // the clock advances, so the fade-out does not run during the animation.
        if (equipMatchesArm && !target && "hand_out".equals(equipType)) {
            state.lastTime = time;
            return state.value;
        }
        // dt is measured in game ticks plus the partial tick. A jump back in game time gives a
        // negative dt, and the step clamp turns that into no change.
        float dt = time - state.lastTime;
        state.lastTime = time;
        float desired = target ? 1.0f : 0.0f;
        // Fading in takes 30 ticks and fading out takes 60. Each frame moves the value toward the
        // target by the fraction dt/fadeTicks. For example, a value of 0 with dt 3 rises to 0.1
        // when heating, and a value of 1 with dt 3 drops to 0.95 when cooling.
        float fadeTicks = target ? 30.0f : 60.0f;
        float step = fadeTicks <= 0.0f ? 1.0f : Mth.clamp(dt / fadeTicks, 0.0f, 1.0f);
        state.value = Mth.clamp(state.value + (desired - state.value) * step, 0.0f, 1.0f);
        return state.value;
    }

    private static final class BurnFadeState {
        private float value = 0.0f;
        private float lastTime = -1.0f;
    }

    private static final EnumMap<HumanoidArm, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(HumanoidArm.class);

    private static void applyArmMeshOffsets(PoseStack poseStack, boolean leftArm) {
        ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftArm);
        if (profile == null) return;

        // The order is translate, then X, Y and Z rotations, then scale. Reordering these changes
        // the result, because scale and rotation would then act on the offset.
        poseStack.translate(profile.offX, profile.offY, profile.offZ);
        poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(profile.rotX)));
        poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(profile.rotY)));
        poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(profile.rotZ)));
        poseStack.scale(profile.scale, profile.scale, profile.scale);
    }

    private static void renderPivotMarker(SubmitNodeCollector buffer, PoseStack poseStack) {
        buffer.submitCustomGeometry(poseStack, RenderTypes.debugFilledBox(), (pose, consumer) -> {
            // Draws a red, fully opaque cube 0.25 wide centred on the current pose.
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

    private static void renderFace(Matrix4f pose, VertexConsumer consumer, Direction direction, float x1, float y1, float z1,
                                   float x2, float y2, float z2, float red, float green, float blue, float alpha) {
        // The vertex order of each face is chosen so that it winds consistently when seen from
        // outside the cube.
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

    private static Identifier getPlayerTexture(AbstractClientPlayer player) {
        Identifier texture = DefaultPlayerSkin.getDefaultTexture();
        // Any failure while reading the skin leaves the default skin texture in place, so
        // rendering never depends on the skin being loaded.
        try {
            PlayerSkin skin = player.getSkin();
            if (skin != null && skin.body() != null) {
                texture = skin.body().id();
            }
        } catch (Exception ignored) {
        }
        return texture;
    }

    private static PlayerModel getFirstPersonModel(PlayerModelType modelType) {
        // Models are baked lazily on first use and then cached, one for slim arms and one for the
        // default. Every other type uses the default model.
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

    private static void applyCameraAnimationCompensation(PoseStack poseStack) {
        if (poseStack == null || !CameraAnimationState.isActive()) {
            return;
        }

        Vector3f offset = CameraAnimationState.offset();
        Quaternionf rotation = CameraAnimationState.rotation();
        // Skip the work for an identity rotation. The w test allows 1e-4 of tolerance, while the
        // x, y and z parts must be exactly zero.
        if (Math.abs(rotation.w - 1.0f) > 1.0E-4f || rotation.x != 0.0f || rotation.y != 0.0f || rotation.z != 0.0f) {
            // Undo the camera rotation, but first negate its X and Y Euler angles so that only the
            // roll about Z stays inverted. Pitch and yaw end up applied in the camera's own
            // direction.
            Quaternionf inverse = new Quaternionf(rotation).invert();
            Vector3f euler = inverse.getEulerAnglesZYX(new Vector3f());
            euler.x = -euler.x;
            euler.y = -euler.y;
            inverse.rotationZYX(euler.z, euler.y, euler.x);
            poseStack.mulPose(new Matrix4f().rotation(inverse));
        }
        if (offset.lengthSquared() > 0.0f) {
            // Z is negated to match the first-person pose space. X and Y are passed through
            // unchanged.
            poseStack.translate(offset.x, offset.y, -offset.z);
        }
    }

}
