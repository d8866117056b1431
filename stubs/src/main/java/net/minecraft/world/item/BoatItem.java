// Stand-in for the game's net.minecraft.world.item.BoatItem (the boat entity type is read through an accessor mixin).
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public class BoatItem extends Item {
    private final EntityType<? extends AbstractBoat> entityType;

    public BoatItem(EntityType<? extends AbstractBoat> entityType, Properties properties) {
        super(properties);
        this.entityType = entityType;
    }
}
