package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The game's non-public render type factory, for the mod's own emissive overlay type. */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    /**
     * Static invoker for RenderType.create. The name identifies the type, for example
     * "punchy_emissive_overlay" as seen in the tests.
     */
    @Invoker("create")
    static RenderType punchy$create(String name, RenderSetup setup) {
        // Mixin replaces this body with the call to RenderType.create when it applies the invoker.
        throw new AssertionError();
    }
}
