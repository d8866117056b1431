package punchy.client.render;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Extra values a mixin gives the boat render state for boats drawn in hand: the light they are lit
 * with, and the pose of the chest part when the boat's model has one (model pixels and radians),
 * so the block-entity chest can sit where the model's chest would.
 */
public interface BoatLidState {
    /**
     * The light the boat is drawn with in hand.
     */
    void punchy$setLight(int light);

    /** Records the chest part's pose, or marks it missing with null. */
    void punchy$setChestPose(ModelPart chestPart);

    /**
     * Whether a chest pose was recorded; check it before reading the position and rotation
     * getters.
     */
    boolean punchy$isChestPoseValid();

    float punchy$getChestX();

    float punchy$getChestY();

    float punchy$getChestZ();

    float punchy$getChestRotX();

    float punchy$getChestRotY();

    float punchy$getChestRotZ();
}
