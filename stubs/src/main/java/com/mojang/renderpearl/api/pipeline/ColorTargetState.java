// Stand-in for the game's ColorTargetState: the blend used when writing colour.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
