/*
 * Mixin accessor interface that exposes the first-person renderer's map-drawing method, so other
 * code can call it by casting a FirstPersonHandsAndItemsRenderer instance to this interface.
 */
package punchy.mixin.client.accessor;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * 暴露 {@link FirstPersonHandsAndItemsRenderer} 的 map 物品渲染。
 *
 * <p>参数为 {@link PoseStack} + {@link SubmitNodeCollector} + int packedLight。</p>
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public interface ItemInHandRendererInvoker {

    /**
     * The mixin maps this to the target's renderMap. The parameter types and order must match that
     * method exactly, or the invoker cannot be applied. The punchy$ prefix keeps the name from
     * clashing with members of the target class.
     */
    @Invoker("renderMap")
    void punchy$renderMap(PoseStack poseStack,
                          SubmitNodeCollector nodeCollector,
                          int packedLight,
                          ItemStack itemStack,
                          boolean mainHand,
                          FirstPersonHandsAndItemsRenderState renderState);
}
