/*
 * Runs the typed debug commands through a game fixture and measures their effect on the rendered
 * empty main-hand arm. The test waits for any startup clip to end so the rest pose is steady, and
 * records the arm's translation. It then turns the debug pose on, moves it and checks that
 * malformed input is refused, then turns it off and expects the rest position back. The static
 * debug fields are reset after each test so later tests see them disabled and at zero.
 */
package punchy.client.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.File;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.testsupport.GameFixture;

/** Typed /punchy debug commands set the debug pose the arm renderer applies. */
class PunchyDebugCommandsTest {

    /**
     * PunchyDebug holds the debug pose in static fields that outlive a single test, so they are
     * put back to disabled and zero here.
     */
    @AfterEach
    void resetDebugPose() {
        PunchyDebug.DEBUG_POSITION_ENABLED = false;
        PunchyDebug.POS_X = PunchyDebug.POS_Y = PunchyDebug.POS_Z = 0.0f;
        PunchyDebug.ROT_X = PunchyDebug.ROT_Y = PunchyDebug.ROT_Z = 0.0f;
    }

    @Test
    void debugCommandsMoveTheArmsAndMalformedOnesAreRefused(@TempDir File dir) throws CommandSyntaxException {
        GameFixture game = new GameFixture(dir, ItemStack.EMPTY, ItemStack.EMPTY);
        // Ticks until no clip is playing, giving up after 200 ticks so the loop cannot run
        // forever.
        for (int i = 0; i < 200 && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null; i++) {
            game.tick();
        }
        Vector3f rest = armPosition(game.renderFrame(1.0f));

        game.runCommand("punchy debug pose on");
        game.runCommand("punchy debug pos 8 0 0");
        // 8 model pixels are half a block.
        assertEquals(0.5f, armPosition(game.renderFrame(1.0f)).distance(rest), 1e-4f);
        assertEquals("Punchy debug position set to 8.0 0.0 0.0", last(game));

        // A non-numeric coordinate fails at parse time.
        assertThrows(CommandSyntaxException.class, () -> game.runCommand("punchy debug pos 1 x 2"));
        // Only two of the three coordinates fail in the same way.
        assertThrows(CommandSyntaxException.class, () -> game.runCommand("punchy debug pos 1 2"));

        game.runCommand("punchy debug pose off");
        // Turning the pose off must return the arm to its rest translation within 1e-5.
        assertTrue(armPosition(game.renderFrame(1.0f)).equals(rest, 1e-5f));
    }

    private static String last(GameFixture game) {
        List<?> messages = game.commandSource.messages;
        return messages.get(messages.size() - 1).toString();
    }

    /** Where the one arm drawn (the empty main hand) ends up. */
    private static Vector3f armPosition(SubmitNodeStorage frame) {
        // Keeps model-part submissions that carry vertices, so parts drawn with no cubes are not
        // counted.
        List<Matrix4f> arms = frame.submissions().stream()
                .filter(s -> s.kind().equals("model_part") && s.vertexCount() > 0)
                .map(SubmitNodeStorage.Submission::pose).toList();
        // On failure, the message lists every submission in the frame.
        assertEquals(1, arms.size(), frame.submissions().toString());
        // The translation column of the arm's pose matrix gives where it is drawn.
        return arms.get(0).getTranslation(new Vector3f());
    }
}
