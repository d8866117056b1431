package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tr7zw.firstperson.FirstPersonModelCore;
import java.io.File;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.testsupport.GameFixture;

/** Another mod's answer reaches the frame: First-person Model drawing the hands leaves no arms to draw. */
class FirstPersonModelCompatTest {

    @Test
    void armsGiveWayOnlyToALoadedFirstPersonModelThatDrawsTheHands(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, ItemStack.EMPTY, ItemStack.EMPTY);
        game.tick();
        FirstPersonModelCore fpm = FirstPersonModelCore.instance;
        // Absent: its API class is on the class path, but the mod list does not report the mod.
        assertTrue(parts(game.renderFrame(0.5f)) > 0);
        // Registering the id makes the mod count as loaded. It then draws the hands, so no arm
        // parts are left.
        ModList.get().add("firstperson", dir.toPath());
        try {
            // Frames use partial tick 0.5, and the count covers only "model_part" submissions.
            assertEquals(0, parts(game.renderFrame(0.5f)));
            // Its vanilla-hands option leaves the hands to the game, so the mod's arms come back.
            fpm.config.vanillaHands = true;
            assertTrue(parts(game.renderFrame(0.5f)) > 0);
        } finally {
            // The mod list keeps the id for later tests; a disabled mod hides nothing.
            fpm.enabled = false;
        }
    }

    private static long parts(SubmitNodeStorage frame) {
        return frame.submissions().stream().filter(s -> s.kind().equals("model_part")).count();
    }
}
