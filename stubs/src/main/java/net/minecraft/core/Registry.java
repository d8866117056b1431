// Stand-in for the game's net.minecraft.core.Registry: id <-> value lookups.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    Identifier getKey(T value);

    T getValue(Identifier id);
}
