// Stand-in for the game's net.minecraft.world.entity.EntityType: a registered entity factory.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.boat.ChestBoat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", Boat::new);
    public static final EntityType<ChestBoat> OAK_CHEST_BOAT = register("oak_chest_boat", ChestBoat::new);
    public static final EntityType<Minecart> MINECART = register("minecart", Minecart::new);

    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, Level, T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), new EntityType<>(factory));
    }

    /**
     * Unlike the game, which gives null when the type's feature is disabled in the level, this
     * stub always builds the entity.
     */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.apply(this, level);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
