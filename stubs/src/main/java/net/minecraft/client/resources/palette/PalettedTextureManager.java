// Stand-in for Minecraft's PalettedTextureManager: only its texture handle type.
package net.minecraft.client.resources.palette;

import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;

public final class PalettedTextureManager {
    private PalettedTextureManager() {
    }

    /** A palette-swapped texture, drawn with the UVs of the part it is put on. */
    public record Handle(Identifier textureLocation) implements UvMapping {
    }
}
