// Stand-in for Minecraft's UvMapping: where a part's UVs come from (a sprite, a palette handle); type only.
package net.minecraft.client.renderer.texture;

public interface UvMapping {
}
