// Stand-in for Minecraft's OverlayTexture: the packed "no overlay" coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** The game's pack(0, 10): u 0 (no white flash), v 10 (no red hurt tint). */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
