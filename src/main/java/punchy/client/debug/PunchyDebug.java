package punchy.client.debug;

/**
 * Debug pose knobs, set by the {@code /punchy debug} client commands and read by the arm renderer
 * on every frame while DEBUG_POSITION_ENABLED is on.
 */
public final class PunchyDebug {

    /** Turns the debug offset and rotation (and the pivot marker) on. */
    public static boolean DEBUG_POSITION_ENABLED = false;
    /** Offset of the first-person scene, in model pixels (1/16 block). */
    public static float POS_X = 0.0F;
    public static float POS_Y = 0.0F;
    public static float POS_Z = 0.0F;
    /** Rotation of the scene in degrees, applied X, then Y, then Z. */
    public static float ROT_X = 0.0F;
    /**
     * ROT_Y and ROT_Z share the degrees and the order of ROT_X.
     */
    public static float ROT_Y = 0.0F;
    public static float ROT_Z = 0.0F;

    /**
     * Holds only static knobs, so it is never instantiated.
     */
    private PunchyDebug() {}
}
