// Stand-in for Minecraft's RenderSetup: the pipeline and texture bindings of a render type, as plain fields.
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;

import net.minecraft.resources.Identifier;

public class RenderSetup {
    /** Sampler name to texture, in binding order. */
    public final Map<String, Identifier> textures;

    /**
     * Only the texture map reaches the built setup, so the pipeline, samplers, overlay and
     * crumbling flags set on the builder are dropped, unlike the game's setup, which keeps them.
     */
    private RenderSetup(RenderSetupBuilder builder) {
        this.textures = builder.textures;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private final Map<String, Supplier<GpuSampler>> samplers = new LinkedHashMap<>();
        private boolean useOverlay;
        private boolean affectsCrumbling;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String name, Identifier texture, Supplier<GpuSampler> sampler) {
            textures.put(name, texture);
            samplers.put(name, sampler);
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            this.affectsCrumbling = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
