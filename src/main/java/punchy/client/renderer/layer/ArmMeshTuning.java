package punchy.client.renderer.layer;

import punchy.config.PunchyTuningConfig;

/**
 * A global per-arm nudge of the arm mesh, from {@code tuning/arm_mesh.json}, applied before the
 * arm and its armour are submitted. Offsets in blocks, rotations in degrees (X, Y, Z), scale 1 = none.
 */
public final class ArmMeshTuning {

    private ArmMeshTuning() {}

    /**
     * The fields Gson fills from the data. A key the file leaves out keeps 0, or 1 for scale.
     */
    public static final class Profile {
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        // Gson keeps this initialiser for a file that leaves the key out.
        public float scale = 1.0F;
    }

    /** The nudge for that arm; null when the data has none. */
    public static Profile getGlobal(boolean leftArm) {
        return PunchyTuningConfig.armMesh().get(leftArm);
    }
}
