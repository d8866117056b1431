// Stand-in for Minecraft's EntityRenderState: the per-frame entity values the mod reads or sets.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

public class EntityRenderState {
    /** Full-bright packed light until extracted, as in the game. */
    public int lightCoords = 15728880;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public boolean displayFireAnimation;
    public int outlineColor;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    /** One block-top patch of the entity's shadow. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
