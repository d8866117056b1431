package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.joml.Matrix4f;

import punchy.mixin.client.accessor.AbstractBoatRendererAccessor;

/**
 * The boat paddle in the first-person hand. While the player sits in a boat and rows with the
 * paddle on an arm's side, that arm holds the paddle (the boat's own paddle part, with its texture)
 * instead of its item, and the paddle sweeps with the boat's rowing phase.
 */
public final class BoatPaddleInHandRenderer {
    // Largest sweep of the stroke about the hand's X axis, in degrees.
    private static final float SWEEP_DEG = 30.0F;

    private BoatPaddleInHandRenderer() {
    }

    /** True while the local player rows with the paddle on this arm's side (left paddle 0, right 1). */
    public static boolean isActive(HumanoidArm arm) {
        LocalPlayer player = Minecraft.getInstance().player;
        // getPaddleState takes the side index from side(): 0 for the left paddle, 1 for the right.
        return player != null && player.getVehicle() instanceof AbstractBoat boat && boat.getPaddleState(side(arm));
    }

    /**
     * Submits the arm's paddle in hand space; false when the boat's renderer has no paddle, so the
     * caller draws the held item instead.
     */
    public static boolean renderInHandSpace(LocalPlayer player, AbstractBoat boat, HumanoidArm arm, PoseStack poseStack,
                                            SubmitNodeCollector buffer, int light, float partialTicks) {
        AbstractBoatRendererAccessor accessor =
                (AbstractBoatRendererAccessor) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(boat);
        EntityModel<BoatRenderState> model = accessor.punchy$invokeModel();
        String name = arm == HumanoidArm.LEFT ? "left_paddle" : "right_paddle";
        // Checked before getChild, so a boat model without that paddle part falls back to the held
        // item.
        if (!model.root().hasChild(name)) return false;
        ModelPart paddle = model.root().getChild(name);

        // Pushed only after the early return, so the false path leaves the pose stack untouched.
        poseStack.pushPose();
        // The stroke: the paddle swings forward and back with the boat's rowing phase for that side.
        float stroke = (float) Math.sin(-boat.getRowingTime(side(arm), partialTicks));
        poseStack.mulPose(Axis.XP.rotationDegrees(stroke * SWEEP_DEG));
        // The shaft runs along the part's Z axis; turned to the hand's Y axis, the grip sits in the fist.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        // The part's own pose places it on the boat's side; undoing it keeps the paddle in the hand.
        poseStack.mulPose(new Matrix4f()
                .translate(paddle.x / 16.0F, paddle.y / 16.0F, paddle.z / 16.0F)
                .rotateZYX(paddle.zRot, paddle.yRot, paddle.xRot)
                .invert());
        buffer.submitModelPart(paddle, poseStack, RenderTypes.entityCutoutNoCull(accessor.punchy$getTexture()), light,
                OverlayTexture.NO_OVERLAY, null);
        // Popped before returning, so the caller's pose stack is unchanged.
        poseStack.popPose();
        return true;
    }

    private static int side(HumanoidArm arm) {
        // Any arm other than LEFT counts as the right side.
        return arm == HumanoidArm.LEFT ? 0 : 1;
    }
}
