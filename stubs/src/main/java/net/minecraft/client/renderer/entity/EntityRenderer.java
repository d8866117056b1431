// Stand-in for Minecraft's EntityRenderer: creates and fills an entity's render state.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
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
}
