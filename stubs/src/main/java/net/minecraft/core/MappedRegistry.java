// Stand-in for the game's net.minecraft.core.MappedRegistry: a two-way id/value map.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /**
     * A repeated id overwrites the old entry here, and the old value keeps its reverse key; the
     * game's registry throws on a duplicate key.
     */
    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override
    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public T getValue(Identifier id) {
        return byId.get(id);
    }
}
