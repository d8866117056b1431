// Stand-in for the game's DepthStencilState: depth test and whether depth is written.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
