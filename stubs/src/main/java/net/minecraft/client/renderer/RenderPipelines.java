// Stand-in for Minecraft's RenderPipelines: the shared snippet and the registry of pipelines by location.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet MATRICES_FOG_LIGHT_DIR_SNIPPET = new RenderPipeline.Snippet("matrices_fog_light_dir");
    private static final Map<String, RenderPipeline> PIPELINES_BY_LOCATION = new LinkedHashMap<>();

    private RenderPipelines() {
    }

    /** Private like the game's; the mod reaches it through an invoker. */
    private static RenderPipeline register(RenderPipeline pipeline) {
        PIPELINES_BY_LOCATION.put(pipeline.location, pipeline);
        return pipeline;
    }
}
