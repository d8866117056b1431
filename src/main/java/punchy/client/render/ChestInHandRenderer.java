package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

import punchy.compat.EmfEtfCemCompat;
import punchy.mixin.client.accessor.ChestRenderStateAccessor;

/**
 * Draws a held chest as the chest block entity, through the game's chest renderer, with its lid
 * lifted by the in-hand lid physics while the player falls. Same call shape as
 * {@link BoatInHandRenderer#tryRender}: false leaves the chest to the normal item path.
 */
public final class ChestInHandRenderer {
    // Held chests are drawn at half a block, centred on the hand like a block item.
    private static final float SCALE = 0.5F;

    /**
     * Per-hand lid openness and last update time, kept apart from other in-hand chests so each
     * animates on its own.
     */
    private static final EnumMap<InteractionHand, Float> LID_OPEN = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> LID_LAST_UPDATE = new EnumMap<>(InteractionHand.class);

    private ChestInHandRenderer() {
    }

    public static boolean isChestStack(ItemStack stack) {
        return stack.is(Items.CHEST);
    }

    public static boolean tryRender(ItemStack stack, InteractionHand hand, PoseStack matrices,
                                    SubmitNodeCollector queue, int light, CameraRenderState camera) {
        Minecraft client = Minecraft.getInstance();
        BlockEntityRenderDispatcher dispatcher = client.getBlockEntityRenderDispatcher();

        // A detached chest at the origin, attached to the client level so extraction has a world.
        BlockEntity chest = new ChestBlockEntity(BlockPos.ZERO, Blocks.CHEST.defaultBlockState());
        chest.setLevel(client.level);
        BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(chest);
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(chest, state, 0.0F, Vec3.ZERO, null);
        // Set after extraction, so the hand's light replaces whatever extraction filled in.
        state.lightCoords = light;
        // With a custom chest model from EMF/ETF the lid is left shut, as on the boat's chest.
        float open = EmfEtfCemCompat.disableProxyPhysics(EmfEtfCemCompat.ProxyPhysicsTarget.CHEST)
                ? 0.0F
                : InHandLidPhysics.updateLid(LID_OPEN, LID_LAST_UPDATE, hand,
                        InHandLidPhysics.computeFallTarget(client.player));
        ((ChestRenderStateAccessor) state).punchy$setOpen(open);

        matrices.pushPose();
        // Scale comes first, so the -0.5 shift below is in scaled units: a quarter block, which
        // centres the half-size chest.
        matrices.scale(SCALE, SCALE, SCALE);
        // The chest model spans the block from 0 to 1; this centres it on the hand.
        matrices.translate(-0.5F, -0.5F, -0.5F);
        // The hand pass may give no camera state; resolveCamera then builds one.
        dispatcher.submit(state, matrices, queue, MinecartInHandRenderer.resolveCamera(camera, client));
        matrices.popPose();
        // Always true: once called, the chest never falls back to the item path.
        return true;
    }
}
