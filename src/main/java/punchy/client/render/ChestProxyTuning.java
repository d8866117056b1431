package punchy.client.render;

import java.util.Locale;

import punchy.config.PunchyTuningConfig;

/**
 * Where the chest sits in a chest boat or chest raft held in hand, relative to the boat seat,
 * from {@code tuning/chest_proxy.json} (keys "boat", "raft"). Offsets in blocks, rotations in
 * degrees (X, Y, Z), scale 1 = none.
 */
public final class ChestProxyTuning {

    private ChestProxyTuning() {}

    public enum Kind {
        BOAT, RAFT
    }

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

    /** The kind's profile; null when the data has none (the chest is then not drawn). */
    public static Profile get(Kind kind) {
        // Lower-cased enum name, so BOAT reads key "boat" and RAFT key "raft"; Locale.ROOT keeps
        // this the same under any default locale.
        return PunchyTuningConfig.chestProxy().get(kind.name().toLowerCase(Locale.ROOT));
    }
}
