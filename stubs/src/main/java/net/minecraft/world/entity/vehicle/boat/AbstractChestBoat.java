// Stand-in for the game's net.minecraft.world.entity.vehicle.boat.AbstractChestBoat (a boat or raft with a chest).
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractChestBoat extends AbstractBoat {
    public AbstractChestBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }
}
