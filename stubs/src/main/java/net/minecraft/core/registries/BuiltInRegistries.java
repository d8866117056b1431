// Stand-in for the game's net.minecraft.core.registries.BuiltInRegistries; Items/EntityType fill them.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /**
     * Both start empty here and nothing freezes them; the game's built-in registries are filled
     * and frozen at bootstrap.
     */
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>();
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();

    private BuiltInRegistries() {}
}
