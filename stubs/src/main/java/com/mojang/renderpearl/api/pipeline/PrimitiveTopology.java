// Stand-in for the game's PrimitiveTopology: only the quad topology the mod uses.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    QUADS
}
