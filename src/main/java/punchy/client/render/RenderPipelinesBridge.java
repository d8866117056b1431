package punchy.client.render;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import punchy.mixin.client.accessor.RenderPipelinesInvoker;

/**
 * The mod's way into the game's pipeline list. The game registers its own pipelines while
 * {@link RenderPipelines} initialises; the mod's are registered later, from static initialisers
 * that run at their first render, and the game compiles a pipeline when it is first used.
 */
public final class RenderPipelinesBridge {
    private RenderPipelinesBridge() {
    }

    public static RenderPipeline register(RenderPipeline pipeline) {
        // Goes through the mixin invoker into the game's own registration method, so the mod's
        // pipelines join the same list as the game's.
        return RenderPipelinesInvoker.punchy$register(pipeline);
    }

    /** The shared snippet with the matrices, fog and light-direction uniforms of entity shaders. */
    public static RenderPipeline.Snippet getMatricesFogLightDirSnippet() {
        // Mod pipelines built on this snippet get the same matrix, fog and light-direction
        // uniforms as the game's entity shaders.
        return RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET;
    }
}
