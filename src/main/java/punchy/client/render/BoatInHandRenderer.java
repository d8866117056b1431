/*
 * Draws a held boat item in first person by keeping a cached boat entity per hand, extracting its
 * render state through the entity dispatcher, and submitting the boat model under a fall-lag
 * offset, a 0.6 scale and a half turn about Y. For chest boats and rafts the cache also holds an
 * entity of the matching base type, and that entity is what gets drawn. A new chest block entity
 * is then drawn on top, following the boat's yaw and a per-kind tuning profile, with its lid
 * opening driven by in-hand lid physics. State that lasts across frames lives in the per-hand
 * maps: the entity cache, and the lid openness and last-update time passed to InHandLidPhysics.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.AbstractChestBoat;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.AbstractBoatRendererAccessor;
import punchy.mixin.client.accessor.BoatItemAccessor;
import punchy.mixin.client.accessor.ChestRenderStateAccessor;
import punchy.platform.Services;

/**
 * Renders boats and rafts in first-person hand as a boat model, with
 * a chest proxy for chest boats/rafts.
 *
 * <p>Usage notes:
 * call {@link #tryRender(ItemStack, InteractionHand, PoseStack, SubmitNodeCollector, int, CameraRenderState)}
 * from your hand render pipeline; the method decides whether to leave the boat to vanilla
 * rendering or to render the boat model itself, manages cached entities, and applies
 * the fall-lag transform.
 *
 * <p>Chest handling:
 * chest boats are rendered as their base boat model, with the chest drawn
 * as a block entity placed on top of it.
 */
public final class BoatInHandRenderer {

    /**
     * True only for a non-null, non-empty stack whose item is a BoatItem; unlike tryRender, it
     * does not apply the loaded-mod exclusion.
     */
    public static boolean isBoatStack(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof BoatItem;
    }

    /**
     * Returns true once the boat model has been queued. Every false return happens before any
     * model is submitted, so the caller can still draw the item its own way. A missing chest never
     * turns the result to false.
     */
    public static boolean tryRender(ItemStack stack, InteractionHand hand, PoseStack matrices,
                                    SubmitNodeCollector queue, int light, CameraRenderState camera) {
        // Dereferences the stack directly, so callers must pass a non-null stack; isBoatStack is
        // the null-safe check.
        if (!(stack.getItem() instanceof BoatItem boatItem)) return false;
        // When the mod named by BERYL_MOD_ID is loaded, boats are left to vanilla, but rafts are
        // not: "bamboo_raft" ends with neither "_boat" nor "_chest_boat".
        if (shouldUseVanillaBoatRender(stack)) return false;

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) return false;

        // One cache per hand, so the main hand and the off hand can hold different boats without
        // their entities being recreated every frame.
        BoatCache cache = CACHE.computeIfAbsent(hand, h -> new BoatCache());
        AbstractBoat boat = cache.resolve(boatItem, stack, client);
        if (boat == null) return false;
        // For chest boats this is the separate base-type entity; otherwise it is the same instance
        // as boat.
        AbstractBoat renderBoat = cache.getRenderBoat();
        if (renderBoat == null) return false;

        // Both entities get zero horizontal motion and only the player's vertical velocity, and
        // only when a player exists.
        if (client != null && client.player != null) {
            boat.setDeltaMovement(0.0, client.player.getDeltaMovement().y, 0.0);
            renderBoat.setDeltaMovement(0.0, client.player.getDeltaMovement().y, 0.0);
        }
        // Setting the previous rotations equal to the current ones makes partial-tick
        // interpolation return the current yaw and pitch with no blending.
        boat.yRotO = boat.getYRot();
        boat.xRotO = boat.getXRot();
        renderBoat.yRotO = renderBoat.getYRot();
        renderBoat.xRotO = renderBoat.getXRot();

        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        if (dispatcher == null) return false;

        // Fall back to a camera state built from the main camera when none is passed.
        CameraRenderState resolvedCamera = ensureCameraState(camera, client);
        if (resolvedCamera == null) return false;

        // Mark the first-person context while extracting boat state.
        BoatInHandContext.push();
        try {
            // Prepare dispatcher for this camera before submitting our entity.
            dispatcher.prepare(client.gameRenderer.mainCamera(), renderBoat);
            float partialTicks = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            EntityRenderState renderState = dispatcher.extractEntity(renderBoat, partialTicks);
            if (renderState == null) return false;
            // When the extracted state also implements BoatLidState, it receives the hand's packed
            // light as well.
            if (renderState instanceof BoatLidState lidState) {
                lidState.punchy$setLight(light);
            }
            // Strip extras so the boat renders cleanly in hand.
            renderState.shadowPieces.clear();
            renderState.shadowRadius = 0.0F;
            renderState.displayFireAnimation = false;
            // Overrides the light worked out during extraction with the value passed in by the
            // hand renderer.
            renderState.lightCoords = light;

            // Build the base world transform for the boat model.
            matrices.pushPose();
            // Fall-lag offset from the in-hand fall physics.
            float fallOffset = InHandFallPhysics.update(client.player, hand) * 0.3F;
            // InHandFallPhysics is updated every frame even when the result is zero. A physics
            // value of 0.5 becomes a 0.15 translation on Y.
            if (fallOffset != 0.0F) {
                matrices.translate(0.0f, fallOffset, 0.0f);
            }

            matrices.scale(SCALE, SCALE, SCALE);
            matrices.mulPose(new Matrix4f().rotation(Axis.YP.rotation(ROT_Y)));

            // Submit the boat model directly so the chest block entity can match its pose.
            // For chest boats/rafts this is the base boat type.
            if (!submitBoatMainModelOnly(dispatcher, renderBoat, renderState, matrices, queue, light)) {
                // Pops the pose pushed above before bailing out, so the caller's stack stays
                // balanced.
                matrices.popPose();
                return false;
            }

            // Tests the item's own entity, not renderBoat, so the chest is added even though the
            // drawn model is the base type.
            if (boat instanceof AbstractChestBoat) {
                ChestProxyTuning.Kind chestKind = resolveChestProxyKind(stack);
                renderChestInBoat(hand, boat, renderState, matrices, queue, resolvedCamera, client, chestKind, light);
            }
            matrices.popPose();
        } finally {
            BoatInHandContext.pop();
        }
        return true;
    }

    /**
     * Reads the entity type stored in the item through the accessor; a null item yields null.
     */
    private static EntityType<?> resolveBoatEntityType(BoatItem boatItem) {
        if (boatItem == null) return null;
        return ((BoatItemAccessor) boatItem).punchy$getEntityType();
    }

    // Submit only the boat model, used when we need to match chest pose.
    private static boolean submitBoatMainModelOnly(EntityRenderDispatcher dispatcher, AbstractBoat renderBoat,
                                                   EntityRenderState renderState, PoseStack matrices,
                                                   SubmitNodeCollector queue, int light) {
        // Each guard returns before anything is pushed or submitted, so a false result leaves the
        // pose stack and the queue unchanged.
        if (!(renderState instanceof BoatRenderState boatState)) return false;

        EntityRenderer<? super AbstractBoat, ?> renderer = dispatcher.getRenderer(renderBoat);
        if (!(renderer instanceof AbstractBoatRenderer boatRenderer)) return false;

        if (!(boatRenderer instanceof AbstractBoatRendererAccessor accessor)) return false;
        EntityModel<BoatRenderState> model = accessor.punchy$invokeModel();
        Identifier texture = accessor.punchy$getTexture();
        if (model == null || texture == null) return false;

        matrices.pushPose();
        try {
            // Same lift and yaw as applyBoatTransforms with the flip, plus the hurt wobble and
            // bubble tilt placed between the yaw and the flip. The cached boat faces 180 degrees,
            // so the yaw step turns 180 - 180 = 0 degrees.
            matrices.translate(0.0F, 0.375F, 0.0F);
            matrices.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(180.0F - boatState.yRot)));

            float hurt = boatState.hurtTime;
            // Wobble about X, in degrees: sin(hurt) * hurt * damageTime / 10 * hurtDir. A hurtTime
            // of zero skips it.
            if (hurt > 0.0F) {
                matrices.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(
                        Mth.sin(hurt) * hurt * boatState.damageTime / 10.0F * boatState.hurtDir)));
            }

            // Bubble tilt applies only out of water and with a nonzero angle. Degrees are
            // converted to radians and applied about the (1, 0, 1) axis.
            if (!boatState.isUnderWater && !Mth.equal(boatState.bubbleAngle, 0.0F)) {
                matrices.mulPose(new Matrix4f().rotation(new Quaternionf()
                        .setAngleAxis(boatState.bubbleAngle * ((float) Math.PI / 180F), 1.0F, 0.0F, 1.0F)));
            }

            // Flips X and Y, then yaws 90 degrees, and submits the model with the renderer's own
            // texture and the state's outline colour.
            matrices.scale(-1.0F, -1.0F, 1.0F);
            matrices.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(90.0F)));
            queue.submitModel(model, boatState, matrices, texture, light, OverlayTexture.NO_OVERLAY, boatState.outlineColor);
            return true;
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Per-hand holder of the cached entities, rebuilt only when the held Item instance changes.
     * Two stacks of the same item therefore share one entity.
     */
    private static final class BoatCache {
        private Item lastItem;
        private AbstractBoat boat;
        private AbstractBoat renderBoat;

        AbstractBoat resolve(BoatItem boatItem, ItemStack stack, Minecraft client) {
            Item item = stack.getItem();
            // Also rebuilds while boat is null. If the type is missing or creates a non-boat
            // entity, the next frame tries again instead of keeping a stale entity.
            if (boat == null || lastItem != item) {
                lastItem = item;
                EntityType<?> type = resolveBoatEntityType(boatItem);
                if (type == null) {
                    boat = null;
                    renderBoat = null;
                    return null;
                }
                Entity entity = type.create(client.level, EntitySpawnReason.COMMAND);
                boat = entity instanceof AbstractBoat b ? b : null;
                if (boat != null) {
                    // Parked at the origin, facing 180 degrees yaw, with a fixed id kept apart
                    // from the base entity's id.
                    boat.setId(CACHED_BOAT_ID);
                    boat.setPos(0.0, 0.0, 0.0);
                    boat.setYRot(180.0F);
                }
                // With a null boat this yields null as well, because the source is passed through.
                renderBoat = resolveRenderBoat(client, boatItem, boat);
            }
            return boat;
        }

        /**
         * Falls back to the item's own entity when no separate base entity exists.
         */
        AbstractBoat getRenderBoat() {
            return renderBoat != null ? renderBoat : boat;
        }

        /**
         * Only chest boats get a second entity. If the base type can't be found or doesn't create
         * a boat, the chest boat itself is used.
         */
        private AbstractBoat resolveRenderBoat(Minecraft client, BoatItem boatItem, AbstractBoat source) {
            if (source instanceof AbstractChestBoat) {
                EntityType<?> baseType = resolveBaseBoatType(resolveBoatEntityType(boatItem));
                if (baseType != null) {
                    Entity entity = baseType.create(client.level, EntitySpawnReason.COMMAND);
                    AbstractBoat baseBoat = entity instanceof AbstractBoat b ? b : null;
                    if (baseBoat != null) {
                        baseBoat.setId(CACHED_BASE_BOAT_ID);
                        baseBoat.setPos(0.0, 0.0, 0.0);
                        baseBoat.setYRot(180.0F);
                        return baseBoat;
                    }
                }
            }
            return source;
        }
    }

    /**
     * Derives the base type from the registry path, for example oak_chest_boat becomes oak_boat
     * and bamboo_chest_raft becomes bamboo_raft, keeping the same namespace. The key round-trip at
     * the end rejects a lookup that resolves to some other id, since a defaulted registry returns
     * its default entry for unknown ids.
     */
    private static EntityType<?> resolveBaseBoatType(EntityType<?> type) {
        if (type == null) return null;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) return null;
        String path = id.getPath();
        String basePath = null;

        if (path.endsWith("_chest_boat")) {
            basePath = path.replace("_chest_boat", "_boat");
        } else if (path.endsWith("_chest_raft")) {
            basePath = path.replace("_chest_raft", "_raft");
        }

        if (basePath == null) return null;
        Identifier baseId = Identifier.fromNamespaceAndPath(id.getNamespace(), basePath);
        EntityType<?> baseType = BuiltInRegistries.ENTITY_TYPE.getValue(baseId);
        if (baseType == null) return null;
        Identifier resolved = BuiltInRegistries.ENTITY_TYPE.getKey(baseType);
        return baseId.equals(resolved) ? baseType : null;
    }

    // Render the chest inside the boat through the block entity renderer,
    // using a dummy chest block entity.
    private static void renderChestInBoat(InteractionHand hand, AbstractBoat boat, EntityRenderState boatRenderState,
                                          PoseStack matrices, SubmitNodeCollector queue,
                                          CameraRenderState camera, Minecraft client,
                                          ChestProxyTuning.Kind chestKind, int light) {
        // Makes a new chest block entity at BlockPos.ZERO on every call. Its state is extracted
        // with partial tick 0, an origin camera position and no crumbling overlay.
        if (client == null || client.level == null) return;
        BlockEntityRenderDispatcher dispatcher = client.getBlockEntityRenderDispatcher();
        if (dispatcher == null) return;

        // Build a dummy chest block entity at the origin, attached to the client level.
        BlockState state = Blocks.CHEST.defaultBlockState();
        BlockEntity blockEntity = new ChestBlockEntity(BlockPos.ZERO, state);
        blockEntity.setLevel(client.level);

        BlockEntityRenderState blockRenderState = null;
        try {
            // Pull a renderer for this chest type and extract its state.
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer =
                    dispatcher.getRenderer(blockEntity);
            if (renderer != null) {
                blockRenderState = renderer.createRenderState();
                if (blockRenderState != null) {
                    renderer.extractRenderState(blockEntity, blockRenderState, 0.0F, Vec3.ZERO, null);
                }
            }
        } catch (Throwable ignored) {
            // Ignore renderer extraction failures to keep the hand render safe.
        }

        // A null or non-chest state returns here, before the lid physics is advanced.
        if (!(blockRenderState instanceof ChestRenderState chestState)) {
            // Chest rendering is best-effort; skip if the renderer is unavailable.
            return;
        }
        chestState.lightCoords = light;
        // Tune the chest alignment per proxy kind (boat or raft).
        ChestProxyTuning.Profile profile = ChestProxyTuning.get(chestKind != null ? chestKind : ChestProxyTuning.Kind.BOAT);
        if (profile == null) return;
        // Animate the chest lid from the in-hand lid physics.
        boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.CHEST);
        float open;
        if (disablePhysics) {
            // Lid stays closed when proxy physics are disabled.
            open = 0.0F;
        } else {
            float target = InHandLidPhysics.computeFallTarget(client.player);
            // updateLid reads and writes this hand's entries in the shared openness and timestamp
            // maps.
            open = InHandLidPhysics.updateLid(CHEST_LID_OPEN, CHEST_LID_LAST_UPDATE, hand, target);
        }
        ((ChestRenderStateAccessor) chestState).punchy$setOpen(open);

        matrices.pushPose();
        // Reuse the boat's transform so the chest follows boat motion and tilt.
        applyBoatTransforms(boatRenderState, matrices, false);
        // Align the chest to the boat seat when the entity-model data is available.
        applyChestPose(boatRenderState, matrices);
        // Position the chest relative to the boat seat (tuned per proxy kind).
        matrices.translate(profile.offX, profile.offY, profile.offZ);
        // The profile offset is applied before its rotations, so it is measured in the
        // boat-aligned frame. Rotations then go X, Y, Z, followed by a uniform scale.
        matrices.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(profile.rotX)));
        matrices.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(profile.rotY)));
        matrices.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(profile.rotZ)));
        matrices.scale(profile.scale, profile.scale, profile.scale);

        // Submit through the block entity dispatcher.
        dispatcher.submit(blockRenderState, matrices, queue, camera);
        matrices.popPose();
    }

    /**
     * Only an item path ending in "_chest_raft" gives RAFT, as in bamboo_chest_raft. An
     * oak_chest_boat, an empty stack or an unregistered item gives BOAT.
     */
    private static ChestProxyTuning.Kind resolveChestProxyKind(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ChestProxyTuning.Kind.BOAT;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return ChestProxyTuning.Kind.BOAT;
        }
        String path = id.getPath();
        if (path.endsWith("_chest_raft")) {
            return ChestProxyTuning.Kind.RAFT;
        }
        return ChestProxyTuning.Kind.BOAT;
    }

    /**
     * Delegates to the three-argument form with the flip enabled.
     */
    private static void applyBoatTransforms(EntityRenderState renderState, PoseStack matrices) {
        applyBoatTransforms(renderState, matrices, true);
    }

    /**
     * Mirrors vanilla boat entity rendering by lowering the model, rotating to
     * match yaw, and optionally flipping the model into place.
     */
    private static void applyBoatTransforms(EntityRenderState renderState, PoseStack matrices, boolean flip) {
        // A render state that isn't a boat's counts as yaw 0, which yields a 180-degree turn.
        float yRot = renderState instanceof BoatRenderState boatState ? boatState.yRot : 0.0F;
        matrices.translate(0.0F, 0.375F, 0.0F);
        matrices.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(180.0F - yRot)));
        if (flip) {
            matrices.scale(-1.0F, -1.0F, 1.0F);
        }
        matrices.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(90.0F)));
    }

    /**
     * Skipped unless the state carries a valid chest pose. Positions are in model pixels and
     * divided by 16, so 8 becomes 0.5 blocks. Rotations are applied as radians in the order X, Y,
     * Z.
     */
    private static void applyChestPose(EntityRenderState renderState, PoseStack matrices) {
        if (!(renderState instanceof BoatLidState lidState)) return;
        if (!lidState.punchy$isChestPoseValid()) return;

        float x = lidState.punchy$getChestX() / 16.0F;
        float y = lidState.punchy$getChestY() / 16.0F;
        float z = lidState.punchy$getChestZ() / 16.0F;
        matrices.translate(x, y, z);

        matrices.mulPose(new Matrix4f().rotation(Axis.XP.rotation(lidState.punchy$getChestRotX())));
        matrices.mulPose(new Matrix4f().rotation(Axis.YP.rotation(lidState.punchy$getChestRotY())));
        matrices.mulPose(new Matrix4f().rotation(Axis.ZP.rotation(lidState.punchy$getChestRotZ())));
    }

    // Reuse the provided camera when possible; otherwise build one from main camera.
    private static CameraRenderState ensureCameraState(CameraRenderState camera, Minecraft client) {
        // A camera supplied by the caller is returned unchanged.
        if (camera != null) return camera;
        if (client == null) return null;
        Camera main = client.gameRenderer.mainCamera();
        if (main == null) return null;
        CameraRenderState state = new CameraRenderState();
        state.initialized = main.isInitialized();
        state.blockPos = main.blockPosition();
        state.pos = main.position();
        // Copies the rotation into a new quaternion, so later changes to the main camera don't
        // alter this state.
        state.orientation = new Quaternionf(main.rotation());
        return state;
    }

    /**
     * True only when the mod named by BERYL_MOD_ID is loaded and the item path ends in "_boat" or
     * "_chest_boat". A missing platform service counts as not loaded.
     */
    private static boolean shouldUseVanillaBoatRender(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (Services.PLATFORM == null || !Services.PLATFORM.isModLoaded(BERYL_MOD_ID)) return false;

        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        String path = id.getPath();
        return path.endsWith("_boat") || path.endsWith("_chest_boat");
    }

    private static final String BERYL_MOD_ID = "beryl";

    /**
     * Per-hand entity caches, created lazily in tryRender.
     */
    private static final EnumMap<InteractionHand, BoatCache> CACHE = new EnumMap<>(InteractionHand.class);
    /**
     * Per-hand lid openness and last-update time, handed to InHandLidPhysics.updateLid, which
     * keeps them across frames.
     */
    private static final EnumMap<InteractionHand, Float> CHEST_LID_OPEN = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> CHEST_LID_LAST_UPDATE = new EnumMap<>(InteractionHand.class);

    /**
     * Fixed entity ids given to the cached chest-or-plain boat and to the base boat, distinct from
     * each other.
     */
    private static final int CACHED_BOAT_ID = Integer.MAX_VALUE - 3;
    private static final int CACHED_BASE_BOAT_ID = Integer.MAX_VALUE - 4;

    /**
     * Uniform scale for the whole in-hand boat, and a half-turn yaw given in radians.
     */
    private static final float SCALE = 0.6f;
    private static final float ROT_Y = (float)Math.PI;

    private BoatInHandRenderer() {
    }
}
