/*
 * Checks that the JSON settings file under the temp game directory changes what a first-person
 * frame submits, and that tuning profiles resolve by specific item, then by tool kind, then
 * globally. Each test builds a GameFixture on the JUnit temp directory and reads frames from
 * renderFrame. settings() writes the file and reloads PunchyConfig. restoreDefaults deletes the
 * file and reloads after every test, so one test's settings do not reach the next.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.testsupport.GameFixture;

/** The settings file changes what a frame submits; the tuning lookup tiers. */
class PunchyConfigTest {

    @TempDir
    File dir;

    @AfterEach
    void restoreDefaults() throws IOException {
        Files.deleteIfExists(dir.toPath().resolve("config/punchy.json"));
        // Reloads with no settings file present, the state the next test starts from;
        // deleteIfExists keeps this harmless when a test never wrote the file.
        PunchyConfig.load();
    }

    @Test
    void settingsFileTurnsTheModOffOrBlacklistsTheHeldItem() throws IOException {
        GameFixture game = new GameFixture(dir, new ItemStack(Items.STONE), ItemStack.EMPTY);
        PunchyConfig.load();
        assertTrue(modArmDrawn(game.renderFrame(1.0f)));

        // Stone is the held main-hand item, so blacklisting it stops the mod's arm from being
        // drawn.
        settings("{\"itemBlacklist\": [\"minecraft:stone\"]}");
        assertFalse(modArmDrawn(game.renderFrame(1.0f)));

        // The blacklist is still loaded here, yet an empty hand brings the mod's arm back: the
        // blacklist acts on the held item, not on the mod as a whole.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(modArmDrawn(game.renderFrame(1.0f)));
        // writeString truncates the existing file, so this also drops the blacklist; with the mod
        // off, the frame carries the vanilla arm instead.
        settings("{\"modEnabled\": false}");
        SubmitNodeStorage off = game.renderFrame(1.0f);
        assertFalse(modArmDrawn(off));
        assertTrue(off.submissions().stream().anyMatch(s -> s.kind().equals("vanilla_arm")));
    }

    @Test
    void tuningResolvesSpecificItemThenToolKindThenGlobal() {
        // The fixture is built only for its start-up side effects (mod constructed, resources
        // reloaded) and is then discarded.
        new GameFixture(dir, ItemStack.EMPTY, ItemStack.EMPTY);
        assertEquals(-20.0f, resolve(new ItemStack(Items.MACE)).rotX);
        assertEquals(-25.0f, resolve(new ItemStack(Items.TRIDENT)).rotX);
        ToolTuning.Profile global = resolve(new ItemStack(Items.BLAZE_ROD));
        assertEquals(-0.02f, global.offZ);
        assertEquals(0.0f, global.rotX);
        // An empty stack gives EMPTY_HAND even though AXE is offered as the fallback kind.
        assertEquals(PlayerArmModelLayer.ToolKind.EMPTY_HAND,
                ToolKindResolver.resolveArmKind(ItemStack.EMPTY, PlayerArmModelLayer.ToolKind.AXE));
    }

    private void settings(String json) throws IOException {
        Path file = dir.toPath().resolve("config/punchy.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        PunchyConfig.load();
    }

    private static ToolTuning.Profile resolve(ItemStack stack) {
        return ToolTuning.resolveProfile(stack, ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT), false);
    }

    /** The mod's own arm: a skinned model part other than the vanilla one. */
    private static boolean modArmDrawn(SubmitNodeStorage frame) {
        // The vertexCount check skips model_part submissions that carry no geometry.
        return frame.submissions().stream().anyMatch(s -> s.kind().equals("model_part") && s.vertexCount() > 0);
    }
}
