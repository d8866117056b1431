// Stand-in for the game's net.minecraft.world.item.Item: default components, tags, registry id.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    /** Components every new stack of this item starts with. */
    public final Map<DataComponentType<?>, Object> components;
    /** Item tags this item belongs to (the game keeps these on the registry holder). */
    public final Set<TagKey<Item>> tags = new HashSet<>();

    public Item(Properties properties) {
        this.components = new HashMap<>(properties.components);
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
