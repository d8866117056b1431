package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.blockentity.state.ChestRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the lid openness of an extracted chest state (0 shut, 1 open) for chests held in hand. */
@Mixin(ChestRenderState.class)
public interface ChestRenderStateAccessor {
    /**
     * A void accessor taking one value is a setter. Nothing here clamps the value to 0..1.
     */
    @Accessor("open")
    void punchy$setOpen(float open);
}
