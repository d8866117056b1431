package punchy.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.IsUsingItem;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.UseAnimationSuppressor;

/**
 * Where use suppression takes effect: while the hand an entity uses its item in is suppressed, the
 * item model's "using item" condition answers false, so the resting model and its display
 * transform are resolved.
 */
@Mixin(IsUsingItem.class)
public class IsUsingItemMixin {
    @Inject(method = "get", at = @At("HEAD"), cancellable = true)
    private void punchy$suppressUse(ItemStack stack, ClientLevel level, LivingEntity entity, int seed,
                                    ItemDisplayContext displayContext, CallbackInfoReturnable<Boolean> cir) {
        // Without an entity, or when another hand is in use, vanilla's answer is kept.
        if (entity != null && entity.isUsingItem() && UseAnimationSuppressor.isSuppressed(entity.getUsedItemHand())) {
            // Setting the return value at HEAD cancels the vanilla check, so the model resolves as
            // if the item were not being used.
            cir.setReturnValue(false);
        }
    }
}
