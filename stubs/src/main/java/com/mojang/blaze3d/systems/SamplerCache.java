// Stand-in for the game's SamplerCache: hands out one sampler per (filter, mipmap, edge mode).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public class SamplerCache {
    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmap) {
        // A new sampler is made on every call, whereas the game hands back cached ones.
        return new GpuSampler(filter, mipmap, true);
    }

    public GpuSampler getRepeat(FilterMode filter, boolean mipmap) {
        return new GpuSampler(filter, mipmap, false);
    }
}
