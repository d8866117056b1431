// Stand-in for the game's net.minecraft.util.Mth (the math helpers the mod calls).
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /**
     * Exact Math.sin in this stub, unlike the game's Mth.sin, which reads a lookup table, so
     * results differ slightly.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** Moves value towards target by at most step. */
    public static float approach(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
    }

    /** Equal within the game's 1e-5 tolerance. */
    public static boolean equal(float a, float b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    /** Wraps an angle in degrees to [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
