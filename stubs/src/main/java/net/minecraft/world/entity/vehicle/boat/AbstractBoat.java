// Stand-in for the game's net.minecraft.world.entity.vehicle.boat.AbstractBoat.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractBoat extends Entity {
    /** Paddle phase per side (0 left, 1 right), in radians; advances by PADDLE_SPEED each tick the paddle moves. */
    public static final float PADDLE_SPEED = (float) (Math.PI / 8.0);
    public final float[] paddlePositions = new float[2];
    /** Whether the rider is rowing with each paddle. */
    public final boolean[] paddleStates = new boolean[2];

    public AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    public boolean getPaddleState(int side) {
        return paddleStates[side];
    }

    /** The paddle phase at the frame: last tick's phase eased to this tick's; 0 while the paddle rests. */
    public float getRowingTime(int side, float partialTicks) {
        if (!getPaddleState(side)) return 0.0F;
        float t = Math.min(Math.max(partialTicks, 0.0F), 1.0F);
        return paddlePositions[side] - PADDLE_SPEED + t * PADDLE_SPEED;
    }
}
