package punchy.mixin.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.BoatInHandContext;
import punchy.client.render.BoatLidState;

/**
 * While a boat is extracted for the hand, records where its model carries a chest (chest boat
 * models and custom boat models have a "chest_bottom" part), so the held chest is placed there.
 */
@Mixin(AbstractBoatRenderer.class)
public abstract class AbstractBoatRendererMixin {
    @Unique
    private static final String PUNCHY_CHEST_PART = "chest_bottom";

    @Shadow
    protected abstract EntityModel<BoatRenderState> model();

    /**
     * The hook runs at RETURN, after vanilla has filled the state, so the chest pose is added on
     * top of the finished state.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/vehicle/boat/AbstractBoat;Lnet/minecraft/client/renderer/entity/state/BoatRenderState;F)V",
            at = @At("RETURN"))
    private void punchy$captureChestPose(AbstractBoat boat, BoatRenderState state, float partialTick, CallbackInfo ci) {
        // Boats drawn in the world are left alone, so their states keep whatever chest pose they
        // already had.
        if (!BoatInHandContext.isActive()) {
            return;
        }
        // A model without the part records null, which marks the stored chest pose invalid.
        ModelPart root = model().root();
        ((BoatLidState) state).punchy$setChestPose(root.hasChild(PUNCHY_CHEST_PART) ? root.getChild(PUNCHY_CHEST_PART) : null);
    }
}
