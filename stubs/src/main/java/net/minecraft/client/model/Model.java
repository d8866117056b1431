// Stand-in for Minecraft's Model: a part tree with every part listed for resetting.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class Model<S> {
    protected final ModelPart root;
    private final List<ModelPart> allParts;

    public Model(ModelPart root) {
        this.root = root;
        this.allParts = root.getAllParts();
    }

    public final ModelPart root() {
        return root;
    }

    public final void resetPose() {
        for (ModelPart part : allParts) {
            part.resetPose();
        }
    }
}
