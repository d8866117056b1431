// Stand-in for Minecraft's BoatRenderer: a boat drawn with the baked hull model of its layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;

public class BoatRenderer extends AbstractBoatRenderer {
    private final EntityModel<BoatRenderState> model;

    public BoatRenderer(EntityModelSet models, ModelLayerLocation layer, Identifier texture) {
        super(texture);
        this.model = new EntityModel<>(models.bakeLayer(layer));
    }

    @Override
    protected EntityModel<BoatRenderState> model() {
        return model;
    }
}
