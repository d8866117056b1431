package punchy.mixin.client.accessor;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The render layers of a living-entity renderer; the arm renderer looks for the armour layer in them. */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    /**
     * List<Object> lets layers of any generic type be scanned with instanceof. The renderer's own
     * list is returned, so changes to it reach the renderer.
     */
    @Accessor("layers")
    List<Object> punchy$getLayers();
}
