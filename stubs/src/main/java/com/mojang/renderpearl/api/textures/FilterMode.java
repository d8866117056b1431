// Stand-in for the game's FilterMode: texture sampling filter.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
