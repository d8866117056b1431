package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;

/**
 * Weight of a held mace on the arm: while the player falls the heavy head trails above and lifts
 * the arm, and a swing throws the arm down through the smash, harder after a longer fall. One
 * angle per arm follows that target with lag, so the arm eases back after landing.
 */
public final class MacePhysics {
    private static final MacePhysics INSTANCE = new MacePhysics();

    // Degrees the arm lifts at full fall, and the smash swing's extra drop at rest.
    private static final float MAX_LIFT_DEG = 35.0F;
    private static final float SMASH_DEG = 25.0F;
    // Falling speed (blocks/tick) that counts as a full charge.
    private static final float FULL_CHARGE_SPEED = 1.2F;
    // Share of the gap to the target closed per tick: the head lags behind the arm.
    private static final float FOLLOW_RATE = 0.3F;

    private final EnumMap<HumanoidArm, State> states = new EnumMap<>(HumanoidArm.class);

    private MacePhysics() {
    }

    public static MacePhysics get() {
        return INSTANCE;
    }

    /**
     * Rotates the arm's world matrix (pixel units, origin at the shoulder) about its X axis by the
     * arm's mace angle. An arm without a mace eases back to 0 and is left untouched at rest.
     */
    public void applyTo(Matrix4f world, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        // One state per arm, never removed; a NaN last time marks a fresh one.
        State state = states.computeIfAbsent(arm, a -> new State());
        float time = player.tickCount + partialTicks;
        // Elapsed ticks clamped to 0..5; the first update and backward jumps step nothing.
        float dt = Float.isNaN(state.lastTime) ? 0.0F : Math.max(0.0F, Math.min(time - state.lastTime, 5.0F));
        state.lastTime = time;

        // Arm to hand through the main arm, so left-handed players map correctly.
        InteractionHand hand = player.getMainArm() == arm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        float target = 0.0F;
        if (player.getItemInHand(hand).is(Items.MACE)) {
            double vy = player.getDeltaMovement().y;
            // Grounded or rising gives no charge; falling 0.6 blocks/tick gives 0.5.
            float charge = player.onGround() || vy >= 0.0 ? 0.0F : Math.min(1.0F, (float) -vy / FULL_CHARGE_SPEED);
            // Only the main hand swings; the swing runs 0..1 and peaks halfway.
            float swing = hand == InteractionHand.MAIN_HAND ? player.getAttackAnim(partialTicks) : 0.0F;
            // Negative lifts the arm. At full charge and mid-swing: -35 + 25 · 2 = +15 degrees.
            target = -charge * MAX_LIFT_DEG + (float) Math.sin(swing * Math.PI) * SMASH_DEG * (1.0F + charge);
        }
        // 30% of the gap closes per tick, independent of frame rate.
        state.angle += (target - state.angle) * (1.0F - (float) Math.pow(1.0F - FOLLOW_RATE, dt));
        // Near-zero angles skip the rotation, so the matrix is untouched at rest.
        if (Math.abs(state.angle) < 0.01F) {
            return;
        }
        world.rotateX((float) Math.toRadians(state.angle));
    }

    private static final class State {
        float angle;
        float lastTime = Float.NaN;
    }
}
