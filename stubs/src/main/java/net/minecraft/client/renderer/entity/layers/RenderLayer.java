// Stand-in for Minecraft's RenderLayer: an extra pass drawn on top of a living entity's model (type only here).
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * No draw method, unlike the game's layer.
 */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
}
