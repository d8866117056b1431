// Stand-in for Minecraft's EntityModel: a model posed from an entity render state.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class EntityModel<T> extends Model<T> {
    public EntityModel(ModelPart root) {
        super(root);
    }
}
