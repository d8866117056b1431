// Stand-in for the game's GpuSampler: a sampler description (filter, mipmaps, edge mode).
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean mipmap, boolean clampToEdge) {
}
