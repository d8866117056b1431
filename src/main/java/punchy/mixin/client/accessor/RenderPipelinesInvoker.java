package punchy.mixin.client.accessor;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The game's private pipeline registration, so the mod's pipelines are listed with the game's. */
@Mixin(RenderPipelines.class)
public interface RenderPipelinesInvoker {
    /**
     * Static invoker. Registering through the game's method puts the pipeline in the game's own
     * list.
     */
    @Invoker("register")
    static RenderPipeline punchy$register(RenderPipeline pipeline) {
        // Mixin replaces this body with the call to RenderPipelines.register when it applies the invoker.
        throw new AssertionError();
    }
}
