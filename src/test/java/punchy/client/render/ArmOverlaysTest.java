/*
 * Renders first-person frames through a game fixture and reads the arm overlay submissions to
 * check the freeze, mud, sweat, burn and flame layers. Helpers turn a frame into the arm's pose
 * matrix, a sorted list of overlay stage names, or the burn layer's highest alpha. The tests
 * change player state or the config file between frames, and tick the fixture so eased values move
 * on.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.config.PunchyConfig;
import punchy.testsupport.GameFixture;

/** Arm overlays in a woven first-person pass. */
class ArmOverlaysTest {

    @TempDir
    File dir;

    @Test
    void freezeTipsFollowTheFrozenTicksAndTheArmShakes() {
        // Forty ticks, each followed by a frame, let the fixture's state settle before the rest
        // pose is read.
        var g = settled(ItemStack.EMPTY);
        Matrix4f rest = arm(g);
        // Within the 24-tick delay the arm shakes from tick to tick but has no tips.
        g.player.setTicksFrozen(20);
        Matrix4f shaken = arm(g);
        g.tick();
        // The shaken pose must differ both from rest and from the pose one tick later, which shows
        // the shake changes from tick to tick rather than holding a fixed offset.
        assertFalse(shaken.equals(rest, 1e-5f) || shaken.equals(arm(g), 1e-5f));
        assertEquals("", tips(g));
        g.player.setTicksFrozen(60);
        assertEquals("freeze_tip_1", tips(g));
        g.player.setTicksFrozen(140);
        assertEquals("freeze_tip_3", tips(g));
        g.player.setTicksFrozen(0);
        assertTrue(arm(g).equals(rest, 1e-5f));
    }

    @Test
    void heldMudAndSprintingBuildTipsThatWaterWashesOff() throws Exception {
        var g = settled(new ItemStack(Items.MUD));
        assertEquals("mud_tip_1", tips(g));
        g.player.sprinting = true;
        ticks(g, 120);
        assertEquals("mud_tip_3 sweat_tip_1", tips(g));
        var file = Files.createDirectories(dir.toPath().resolve("config")).resolve("punchy.json");
        // The config is read from config/punchy.json under the fixture's directory; deleting it
        // and loading again brings the defaults back, so mud is drawn again for the steps after.
        Files.writeString(file, "{\"enableMud\": false}");
        PunchyConfig.load();
        assertEquals("sweat_tip_1", tips(g));
        Files.delete(file);
        PunchyConfig.load();
        g.player.sprinting = false;
        g.player.inWater = true;
        ticks(g, 5);
        // The last sweat stage stays drawn while it fades out.
        assertEquals("mud_tip_3 sweat_tip_1", tips(g));
        ticks(g, 25);
        assertEquals("", tips(g));
    }

    @Test
    void hotItemFadesTheBurnLayerInAndOutAndFireSetsTheArmAflame() {
        var g = settled(new ItemStack(Items.LAVA_BUCKET));
        int alpha = 0;
        // The loop header ticks after each read, so this ends at the first frame with alpha 0xF0
        // or more, or after 400 ticks.
        for (int i = 0; i < 400 && alpha < 0xF0; i++, g.tick()) alpha = burnAlpha(g);
        assertTrue(alpha >= 0xF0);
        g.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        int frames = 0;
        for (; frames < 800 && alpha >= 0; frames++, g.tick()) {
            assertTrue(burnAlpha(g) <= alpha);
            alpha = burnAlpha(g);
        }
        // An alpha of -1 means the burn layer is no longer submitted, and more than 60 frames
        // shows it faded out rather than vanishing at once.
        assertTrue(alpha < 0 && frames > 60);
        g.player.onFire = true;
        assertEquals("flame", tips(g));
    }

    private GameFixture settled(ItemStack held) {
        var g = new GameFixture(dir, held, ItemStack.EMPTY);
        ticks(g, 40);
        return g;
    }

    /** Ticks, each with a frame as in the game (some state eases per frame). */
    private static void ticks(GameFixture g, int n) {
        // The frame sits in the loop's update clause, so every tick is followed by exactly one
        // frame.
        for (int i = 0; i < n; i++, g.renderFrame(1f)) g.tick();
    }

    private static Matrix4f arm(GameFixture g) {
        // The first submission of a frame is the arm itself.
        return g.renderFrame(1f).submissions().get(0).pose();
    }

    /** A frame's tips built around the arm, and "flame" for flames. */
    private static String tips(GameFixture g) {
        // Submissions that are neither model parts nor items are the overlays; the regex drops
        // everything up to the last "arm_" and the ".png" suffix, so a texture named
        // "arm_mud_tip_1.png" gives "mud_tip_1", and a null render type counts as "flame". Sorting
        // and removing duplicates keeps the string independent of submission order.
        return String.join(" ", g.renderFrame(1f).submissions().stream().filter(s -> !s.kind().matches("model_part|item"))
                .map(s -> s.renderType() == null ? "flame" : s.renderType().texture().getPath().replaceAll(".*arm_|\\.png", ""))
                .distinct().sorted().toList());
    }

    /** A frame's burn layer alpha (on the arm's part, after it), or -1. */
    private static int burnAlpha(GameFixture g) {
        var all = g.renderFrame(1f).submissions();
        // Only order-1 submissions on the same model part as the first submission count; the
        // tint's top byte is the alpha, so 0xF0FFFFFF >>> 24 gives 0xF0.
        return all.stream().filter(s -> s.order() == 1 && s.part() == all.get(0).part())
                .mapToInt(s -> s.tint() >>> 24).max().orElse(-1);
    }
}
