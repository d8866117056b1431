// Stand-in for Minecraft's BlockEntityRenderDispatcher: renderers by block entity class (chests, enchanting tables).
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;

public class BlockEntityRenderDispatcher {
    private final Map<Class<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();
    /** Which renderer submits a given render state class. */
    private final Map<Class<?>, BlockEntityRenderer<?, ?>> renderersByState = new HashMap<>();

    /**
     * Only these two classes get renderers, and lookups go by exact class, so every other block
     * entity (signs, banners, even trapped chests) gets null from getRenderer and is skipped by
     * submit; the game renders all of these.
     */
    public BlockEntityRenderDispatcher(EntityModelSet models) {
        register(ChestBlockEntity.class, new ChestRenderer<>(models));
        register(EnchantingTableBlockEntity.class, new EnchantTableRenderer(models));
    }

    private void register(Class<? extends BlockEntity> type, BlockEntityRenderer<?, ?> renderer) {
        renderers.put(type, renderer);
        renderersByState.put(renderer.createRenderState().getClass(), renderer);
    }

    /** Null for a block entity without a renderer. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E, S>) renderers.get(blockEntity.getClass());
    }

    @SuppressWarnings("unchecked")
    public <S extends BlockEntityRenderState> void submit(S state, PoseStack poseStack, SubmitNodeCollector collector,
                                                         CameraRenderState camera) {
        BlockEntityRenderer<?, S> renderer = (BlockEntityRenderer<?, S>) renderersByState.get(state.getClass());
        if (renderer != null) {
            renderer.submit(state, poseStack, collector, camera);
        }
    }
}
