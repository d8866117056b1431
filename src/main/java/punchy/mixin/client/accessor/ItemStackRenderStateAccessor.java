package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The layer array of a resolved item and how many of its entries are live; entries past the count
 * are leftovers of earlier resolves.
 */
@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {
    /**
     * The array can be longer than the live count, so iterate only below
     * punchy$getActiveLayerCount.
     */
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] punchy$getLayers();

    /**
     * May be 0, in which case no entry of the array is live.
     */
    @Accessor("activeLayerCount")
    int punchy$getActiveLayerCount();
}
