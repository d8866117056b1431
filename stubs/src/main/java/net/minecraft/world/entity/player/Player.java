// Stand-in for the game's net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Looking through a spyglass: using one. */
    public boolean isScoping() {
        return isUsingItem() && getUseItem().is(Items.SPYGLASS);
    }
}
