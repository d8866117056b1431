// Stand-in for the game's SamplerCache: hands out one sampler per (filter, mipmap, edge mode).
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmap) {
        return get(new GpuSampler(filter, mipmap, true));
    }

    public GpuSampler getRepeat(FilterMode filter, boolean mipmap) {
        return get(new GpuSampler(filter, mipmap, false));
    }

    private GpuSampler get(GpuSampler key) {
        return samplers.computeIfAbsent(key, k -> k);
    }
}
