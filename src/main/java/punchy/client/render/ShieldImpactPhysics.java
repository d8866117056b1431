package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;


/**
 * Recoil of a raised shield when a hit lands on it: the hand is knocked back towards the player and
 * tilted, then springs back in a damped wobble. A hit counts for an arm when the player is hurt
 * anew while blocking with the shield in that arm's hand.
 */
public final class ShieldImpactPhysics {
    private static final ShieldImpactPhysics INSTANCE = new ShieldImpactPhysics();

    // Knock-back in blocks and tilt in degrees at the moment of the hit.
    private static final float KNOCK_BACK = 0.12F;
    private static final float TILT_DEG = 14.0F;
    // The wobble fades by 1/e every DECAY_TICKS and is cut off after RECOIL_TICKS.
    private static final float DECAY_TICKS = 3.0F;
    private static final float WOBBLE_RATE = 1.3F;
    private static final float RECOIL_TICKS = 15.0F;

    private final EnumMap<HumanoidArm, State> states = new EnumMap<>(HumanoidArm.class);

    private ShieldImpactPhysics() {
    }

    public static ShieldImpactPhysics get() {
        return INSTANCE;
    }

    /** Adds the arm's recoil to the hand pose; at rest the pose is left untouched. */
    public void applyTo(PoseStack poseStack, HumanoidArm arm, float partialTicks) {
        // Requires a local player; this is only meaningful while its hand is rendered.
        LocalPlayer player = Minecraft.getInstance().player;
        // impactTick starts at negative infinity, so age is infinite and nothing is applied until
        // the first hit.
        State state = states.computeIfAbsent(arm, a -> new State());
        InteractionHand hand = player.getMainArm() == arm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        boolean blocking = player.isUsingItem() && player.getUsedItemHand() == hand
                && player.getUseItem().is(Items.SHIELD);
        // hurtTime restarts at its maximum on each new hit and counts down every tick.
        if (blocking && player.hurtTime > state.lastHurtTime) {
            state.impactTick = player.tickCount;
        }
        // Updated even while not blocking, so a hit taken before the shield went up is not
        // replayed once it is raised.
        state.lastHurtTime = player.hurtTime;

        float age = player.tickCount + partialTicks - state.impactTick;
        if (age < 0.0F || age > RECOIL_TICKS) {
            return;
        }
        // Example: age 0 gives recoil 1, so 0.12 blocks and 14°. Age 3 gives e^-1·cos 3.9 ≈ -0.27,
        // an overswing. By 15 ticks e^-5 ≈ 0.007 remains.
        float recoil = (float) (Math.exp(-age / DECAY_TICKS) * Math.cos(age * WOBBLE_RATE));
        poseStack.translate(0.0F, 0.0F, recoil * KNOCK_BACK);
        poseStack.mulPose(Axis.XP.rotationDegrees(recoil * TILT_DEG));
    }

    private static final class State {
        int lastHurtTime;
        float impactTick = Float.NEGATIVE_INFINITY;
    }
}
