// Stand-in for Minecraft's LivingEntityRenderer: a model plus render layers (the `layers` name is read by an accessor).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    public M getModel() {
        return model;
    }

    /**
     * Only isBaby is copied here, unlike the game, which also fills body rotation, walk animation
     * and other living values.
     */
    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.isBaby = entity.isBaby();
    }
}
