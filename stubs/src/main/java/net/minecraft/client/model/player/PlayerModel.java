// Stand-in for Minecraft's PlayerModel: the humanoid limbs plus their outer layers, which are child parts.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.leftSleeve = leftArm.getChild("left_sleeve");
        this.rightSleeve = rightArm.getChild("right_sleeve");
        this.leftPants = leftLeg.getChild("left_pants");
        this.rightPants = rightLeg.getChild("right_pants");
        this.jacket = body.getChild("jacket");
    }

    /**
     * The game's hand transform: the root's, then the arm's own translateAndRotate; a slim arm is
     * shifted half a pixel outward for it, as in the game.
     */
    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
        root.translateAndRotate(poseStack);
        ModelPart armPart = arm == HumanoidArm.RIGHT ? rightArm : leftArm;
        float offset = slim ? 0.5F * (arm == HumanoidArm.RIGHT ? 1 : -1) : 0.0F;
        armPart.x += offset;
        armPart.translateAndRotate(poseStack);
        armPart.x -= offset;
    }
}
