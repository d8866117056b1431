// Stand-in for Minecraft's EntityRenderer: creates and fills an entity's render state.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * The stand-in world has no light engine or teams, so lightCoords keeps the state's full-bright
     * default and outlineColor stays 0 (not glowing).
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.displayFireAnimation = entity.isOnFire();
    }

    /** The game's base draw submits only the name tag, which the stand-in's entities never have. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
