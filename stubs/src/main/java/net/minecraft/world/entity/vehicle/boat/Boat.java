// Stand-in for the game's net.minecraft.world.entity.vehicle.boat.Boat.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends AbstractBoat {
    /**
     * The game's boat constructor also takes a supplier of the item it drops.
     */
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }
}
