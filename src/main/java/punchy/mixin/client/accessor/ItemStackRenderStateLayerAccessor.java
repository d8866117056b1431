package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The display transform a resolved item layer is drawn with. */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemStackRenderStateLayerAccessor {
    /**
     * Read-only, so the layer's display transform can be applied when the item is drawn by other
     * means.
     */
    @Accessor("transform")
    ItemTransform punchy$getItemTransform();
}
