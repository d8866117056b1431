package punchy.compat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;

import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.platform.Services;

/**
 * Spatial GUI: while a hand holds one of its in-world screens, that mod reports a pose for the arm and
 * one for the held item, each {scale, offX, offY, offZ, rotX, rotY, rotZ} in blocks and degrees, or
 * null for a hand without a screen. The arm pose is added to the arm's current tuning; the item pose
 * replaces the item's tuning, without physics (a screen does not swing).
 */
public final class SpatialGuiCompat {
    private static final String MOD_ID = "spatialgui";
    private static final String API = "dev.spatialgui.api.SpatialGuiApi";

    private SpatialGuiCompat() {}

    public static ArmToolTuning.Profile armProfile(LocalPlayer player, HumanoidArm arm, ArmToolTuning.Profile current) {
        float[] pose = pose("getArmPose", player, arm);
        // The result is null when the mod is absent, the hand holds no screen, or the reported
        // pose has the wrong shape.
        if (pose == null) return null;
        // Without a current tuning the identity profile is used: scale 1 with zero offsets and
        // rotations, so the pose applies as reported.
        ArmToolTuning.Profile base = current != null ? current : new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        // Scale multiplies while offsets and rotations add. For example, a base scale of 0.8 with
        // a pose scale of 1.5 gives 1.2.
        return new ArmToolTuning.Profile(base.scale * pose[0], base.offX + pose[1], base.offY + pose[2], base.offZ + pose[3],
                base.rotX + pose[4], base.rotY + pose[5], base.rotZ + pose[6]);
    }

    public static ToolTuning.Profile itemProfile(LocalPlayer player, HumanoidArm arm) {
        float[] pose = pose("getItemPose", player, arm);
        if (pose == null) return null;
        // The three zero values and PhysicsMode.NONE leave the screen without physics.
        return new ToolTuning.Profile(pose[0], pose[1], pose[2], pose[3], pose[4], pose[5], pose[6],
                0.0f, 0.0f, 0.0f, ToolTuning.PhysicsMode.NONE);
    }

    private static float[] pose(String method, LocalPlayer player, HumanoidArm arm) {
        if (!Services.PLATFORM.isModLoaded(MOD_ID)) return null;
        // The boolean argument is true for the left arm.
        Object pose = CompatReflection.callStatic(API, method, player, arm == HumanoidArm.LEFT);
        // Anything but a float array of exactly seven values is dropped, so indexes 0 to 6 always
        // exist for the callers.
        return pose instanceof float[] values && values.length == 7 ? values : null;
    }
}
