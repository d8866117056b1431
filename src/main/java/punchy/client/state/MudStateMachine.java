package punchy.client.state;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;

/**
 * Mud on each arm: an arm whose hand holds mud gets muddier every tick, and water or rain washes it
 * off. Out of the water the mud stays until washed.
 */
public final class MudStateMachine {
    /** Ticks of holding mud per stage; 3 stages. */
    private static final float TICKS_PER_STAGE = 60.0f;
    /**
     * 180 ticks of holding mud reach the cap, stage 3.
     */
    private static final float MAX_LEVEL = 3 * TICKS_PER_STAGE;
    /** Water washes six times faster than mud builds up. */
    private static final float WASH_PER_TICK = 6.0f;

    private static final EnumMap<HumanoidArm, Float> LEVELS = new EnumMap<>(HumanoidArm.class);

    private MudStateMachine() {}

    public static void tick(LocalPlayer player) {
        // Washing beats holding mud: in water or rain the level only drops. A full 180 is gone in
        // 30 ticks.
        boolean washing = player.isInWaterOrRain();
        for (HumanoidArm arm : HumanoidArm.values()) {
            // Mud is kept per arm, so swapping the main arm changes which hand feeds which arm.
            InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            float level = LEVELS.getOrDefault(arm, 0.0f);
            if (washing) {
                level -= WASH_PER_TICK;
            } else if (player.getItemInHand(hand).is(Items.MUD)) {
                level += 1.0f;
            }
            LEVELS.put(arm, Mth.clamp(level, 0.0f, MAX_LEVEL));
        }
    }

    /** 0 = clean; any trace of mud is stage 1, then one stage per 60 ticks, up to 3. */
    public static int getStageForArm(HumanoidArm arm) {
        // A level of 61 gives ceil(1.02) = stage 2, and 180 gives stage 3.
        return (int) Math.ceil(LEVELS.getOrDefault(arm, 0.0f) / TICKS_PER_STAGE);
    }
}
