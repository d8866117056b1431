// Stand-in for the game's net.minecraft.world.entity.vehicle.boat.ChestBoat.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ChestBoat extends AbstractChestBoat {
    /**
     * The game's constructor also takes a supplier of the dropped item.
     */
    public ChestBoat(EntityType<? extends ChestBoat> type, Level level) {
        super(type, level);
    }
}
