// Stand-in for the game's RenderPipeline: a plain record of the shader/state choices, only the builder calls the mod makes.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * build() copies only the location into the pipeline, so every other builder setting is dropped.
 * The binding index passed to withVertexBinding is ignored, and each call replaces the one stored
 * format.
 */
public class RenderPipeline {
    public final String location;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        builder.snippets.addAll(List.of(snippets));
        return builder;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    /** A named set of shared pipeline settings (the game's snippets carry uniforms and defines). */
    public record Snippet(String name) {
    }

    public static final class Builder {
        private final List<Snippet> snippets = new ArrayList<>();
        private final List<String> shaderDefines = new ArrayList<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private String location;
        private String vertexShader;
        private String fragmentShader;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;
        private boolean cull = true;
        private VertexFormat vertexFormat;
        private PrimitiveTopology primitiveTopology;

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            shaderDefines.add(define);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        /** One vertex buffer binding; only binding 0 is used by the mod. */
        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
