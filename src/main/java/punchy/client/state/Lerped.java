package punchy.client.state;

import net.minecraft.util.Mth;

/**
 * A value the state machines step once per client tick and the renderer reads between ticks: frames
 * lerp from the previous tick's value to the current one by partialTicks, so motion stays smooth at
 * any frame rate although the state only changes 20 times a second.
 */
final class Lerped {
    private float previous;
    private float current;

    void set(float value) {
        // The old current becomes previous, so frames interpolate across exactly the last step.
        previous = current;
        current = value;
    }

    /** Eases toward target by at most maxStep per tick, the weight rule every machine uses. */
    void approach(float target, float maxStep) {
        set(Mth.approach(current, target, maxStep));
    }

    /** Jumps to value with no interpolation from the old one, for kicks that start at full strength. */
    void reset(float value) {
        previous = value;
        current = value;
    }

    /**
     * partialTicks 0 gives the previous tick's value and 1 gives the current one.
     */
    float get(float partialTicks) {
        return Mth.lerp(partialTicks, previous, current);
    }

    float current() {
        return current;
    }
}
