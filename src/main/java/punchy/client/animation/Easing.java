package punchy.client.animation;

/**
 * Easing curves for blends that want some character instead of a straight ramp.
 */
public final class Easing {

    private Easing() {}

    /**
     * The standard ease-out-back curve (c1 = 1.70158): 0 at t = 0, 1 at t = 1, and it overshoots
     * above 1 on the way (about 1.1 near t = 0.6). Callers clamp the result when they need 0..1.
     */
    public static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1.0f;
        // u runs from −1 to 0. At t = 0 the result is 1 + 2.70158·(−1) + 1.70158 = 0, and at t = 1
        // it is 1.
        float u = t - 1.0f;
        return 1.0f + c3 * u * u * u + c1 * u * u;
    }
}
