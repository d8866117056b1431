// Stand-in for the game's net.minecraft.util.LightCoordsUtil (packed block/sky light values).
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 15;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 15;
    }

    /** Raises both block and sky light to at least the emission level. */
    public static int lightCoordsWithEmission(int packed, int emission) {
        return pack(Math.max(block(packed), emission), Math.max(sky(packed), emission));
    }
}
