// Stand-in for the game's CompareOp: only the depth comparison the mod uses.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
