package punchy.compat;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

import punchy.platform.Services;

/**
 * 3D Skin Layers: where its config turns a sleeve into its 3D mesh, that mod draws the sleeve, so the
 * flat sleeve of a drawn arm is hidden and the two do not overlap.
 */
public final class SkinLayersCompat {
    private static final String MOD_ID = "skinlayers3d";
    private static final String MOD_BASE = "dev.tr7zw.skinlayers.SkinLayersModBase";

    private SkinLayersCompat() {}

    public static void applyFirstPersonSleeves(AbstractClientPlayer player, PlayerModel playerModel, boolean slim,
                                               boolean leftArmVisible, boolean rightArmVisible) {
        // Without the mod the sleeves are left as the caller set them.
        if (!Services.PLATFORM.isModLoaded(MOD_ID)) return;
        Object config = CompatReflection.staticField(MOD_BASE, "config");
        // Only an arm being drawn is touched.
        if (leftArmVisible && Boolean.TRUE.equals(CompatReflection.field(config, "enableLeftSleeve"))) {
            // This only ever hides a sleeve. Nothing here makes one visible again.
            playerModel.leftSleeve.visible = false;
        }
        if (rightArmVisible && Boolean.TRUE.equals(CompatReflection.field(config, "enableRightSleeve"))) {
            playerModel.rightSleeve.visible = false;
        }
    }
}
