// Stand-in for the game's net.minecraft.client.DeltaTracker (frame timing).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DefaultValue(1.0F);

    /** How far the frame is between two game ticks, 0..1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    record DefaultValue(float value) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }
    }
}
