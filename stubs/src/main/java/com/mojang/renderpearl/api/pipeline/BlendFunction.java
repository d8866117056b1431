// Stand-in for the game's BlendFunction: only the translucent blend the mod uses.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    TRANSLUCENT
}
