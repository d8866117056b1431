package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.config.PunchyConfig;
import punchy.testsupport.GameFixture;

/** With the mod's walk motion off, the game's view bob is taken off the hands only while the sprint blend is up. */
class SprintInverseBobTest {

    @Test
    void vanillaBobIsUndoneWhileTheSprintBlendIsUp(@TempDir File dir) throws Exception {
        GameFixture game = new GameFixture(dir, ItemStack.EMPTY, ItemStack.EMPTY);
        // The config is written after the fixture exists and takes effect on load, turning the
        // mod's walk motion off.
        Files.writeString(Files.createDirectories(dir.toPath().resolve("config")).resolve("punchy.json"),
                "{\"enableCustomWalk\": false}");
        PunchyConfig.load();
        // A nonzero walk distance, so the walk has a bob phase to undo.
        game.player.walkDist = game.player.walkDistO = 0.3f;
        for (int i = 0; i < 40; i++) game.tick();
        assertFalse(bobUndone(game));

        game.player.sprinting = true;
        game.tick();
        // One tick of sprinting is enough to raise the blend.
        assertTrue(bobUndone(game));

        game.player.sprinting = false;
        for (int i = 0; i < 5; i++) game.tick();
        // Five ticks after sprinting stops, the blend is down again.
        assertFalse(bobUndone(game));
    }

    /** Whether the arm moves with the game's bob amount (the stand-in game applies no bob itself). */
    private static boolean bobUndone(GameFixture game) {
        Matrix4f withoutBob = game.renderFrame(1f).submissions().get(0).pose();
        // The bob is set only for the second frame and put back to 0 so later frames are
        // unaffected.
        game.player.avatarState().bob = game.player.avatarState().bobO = 0.1f;
        Matrix4f withBob = game.renderFrame(1f).submissions().get(0).pose();
        game.player.avatarState().bob = game.player.avatarState().bobO = 0f;
        return !withBob.equals(withoutBob, 1e-6f);
    }
}
