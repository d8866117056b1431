package punchy.mixin.client.accessor;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The boat model and texture of a boat renderer, so a held boat can be submitted as its model alone. */
@Mixin(AbstractBoatRenderer.class)
public interface AbstractBoatRendererAccessor {
    /**
     * "model" is a method of the renderer, so it is invoked rather than read as a field.
     */
    @Invoker("model")
    EntityModel<BoatRenderState> punchy$invokeModel();

    /**
     * The texture the boat model is drawn with, read from the renderer.
     */
    @Accessor("texture")
    Identifier punchy$getTexture();
}
