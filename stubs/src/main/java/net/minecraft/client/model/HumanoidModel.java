// Stand-in for Minecraft's HumanoidModel: the named limbs of a humanoid part tree.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class HumanoidModel<T> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }
}
