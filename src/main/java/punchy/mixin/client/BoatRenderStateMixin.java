/*
 * Each boat render state gets a copy of the chest part's offset and rotation, a flag saying
 * whether that copy is current, and a setter for its vanilla light value. The getters return the
 * last copied numbers, which mean something only while the flag is true.
 */
package punchy.mixin.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.BoatRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import punchy.client.render.BoatLidState;

/** Gives boat render states the in-hand values of {@link BoatLidState}. */
@Mixin(BoatRenderState.class)
public class BoatRenderStateMixin implements BoatLidState {
    /**
     * Cleared by a null part, so a boat model without a chest reads as invalid.
     */
    @Unique
    private boolean punchy$chestPoseValid;
    @Unique
    private float punchy$chestX;
    @Unique
    private float punchy$chestY;
    @Unique
    private float punchy$chestZ;
    @Unique
    private float punchy$chestRotX;
    @Unique
    private float punchy$chestRotY;
    @Unique
    private float punchy$chestRotZ;

    /**
     * The cast through Object reaches the target class's own lightCoords field, which the mixin
     * class cannot see directly.
     */
    @Override
    public void punchy$setLight(int light) {
        ((BoatRenderState) (Object) this).lightCoords = light;
    }

    @Override
    public void punchy$setChestPose(ModelPart chestPart) {
        punchy$chestPoseValid = chestPart != null;
        // A null part leaves the old coordinates in place; only the flag changes.
        if (chestPart != null) {
            // The six values are copied now, so later posing of the model part does not change the
            // stored pose.
            punchy$chestX = chestPart.x;
            punchy$chestY = chestPart.y;
            punchy$chestZ = chestPart.z;
            punchy$chestRotX = chestPart.xRot;
            punchy$chestRotY = chestPart.yRot;
            punchy$chestRotZ = chestPart.zRot;
        }
    }

    @Override
    public boolean punchy$isChestPoseValid() {
        return punchy$chestPoseValid;
    }

    @Override
    public float punchy$getChestX() {
        return punchy$chestX;
    }

    @Override
    public float punchy$getChestY() {
        return punchy$chestY;
    }

    @Override
    public float punchy$getChestZ() {
        return punchy$chestZ;
    }

    @Override
    public float punchy$getChestRotX() {
        return punchy$chestRotX;
    }

    @Override
    public float punchy$getChestRotY() {
        return punchy$chestRotY;
    }

    @Override
    public float punchy$getChestRotZ() {
        return punchy$chestRotZ;
    }
}
