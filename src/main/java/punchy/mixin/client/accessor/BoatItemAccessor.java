package punchy.mixin.client.accessor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BoatItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The entity type a boat item places, used to build the boat drawn in hand. */
@Mixin(BoatItem.class)
public interface BoatItemAccessor {
    /**
     * Getter for BoatItem's entityType field; no setter is generated.
     */
    @Accessor("entityType")
    EntityType<?> punchy$getEntityType();
}
