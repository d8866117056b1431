// Stand-in for the game's BindGroupLayout: a named set of shader bindings.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout(String name) {
}
