/*
 * Builds a game fixture with both hands empty and checks the Forge startup path. It checks that
 * Services resolved the Forge classes and that the inspect key, its tick handler and the debug
 * command are registered. It also checks that the built-in pack is listed and readable, and that a
 * resource reload runs the mod's listeners on the newly layered packs.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import punchy.client.model.SimpleBedrockGeo;
import punchy.platform.ForgeClientPlatform;
import punchy.platform.Services;
import punchy.testsupport.GameFixture;

class StartupTest {

    @TempDir
    File gameDir;

    @Test
    void forgeConstructingTheModWiresPlatformAndClient() throws Exception {
        GameFixture game = new GameFixture(gameDir, ItemStack.EMPTY, ItemStack.EMPTY);

        // Services resolves its implementations through ServiceLoader when the class initialises,
        // so this checks which client implementation that lookup found.
        assertTrue(Services.CLIENT instanceof ForgeClientPlatform);
        assertTrue(Services.PLATFORM.isModLoaded("punchy"));
        // Key mapping, tick, and command listeners were all subscribed to their Forge events.
        KeyMapping inspect = game.key("key.punchy.inspect");
        assertNotNull(inspect);
        // The inspect key is expected to default to I.
        assertEquals(GLFW.GLFW_KEY_I, inspect.getKey().value());
        game.press(inspect);
        game.tick();
        assertFalse(inspect.consumeClick(), "the client tick handler drains the press");
        // A result of 1 shows that the debug command was registered and that it parsed and ran on
        // three numeric arguments.
        assertEquals(1, game.runCommand("punchy debug pos 1 2 3"));
    }

    @Test
    void builtInPackIsAddedForClientResourcesAndRead() throws Exception {
        GameFixture game = new GameFixture(gameDir, ItemStack.EMPTY, ItemStack.EMPTY);

        // The fixture's pack repository lists the mod's built-in pack under this id.
        Pack pack = game.packs.getAvailablePacks().get("mod/punchy:punchy");
        assertNotNull(pack);
        assertEquals("Punchy!", pack.getTitle().getString());
        try (InputStream in = game.resources.getResource(
                Identifier.fromNamespaceAndPath("punchy", "lang/en_us.json")).orElseThrow().open()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("key.punchy.inspect"));
        }
    }

    @Test
    void reloadRunsTheModsListenersWithTheNewResourceManager() throws Exception {
        GameFixture game = new GameFixture(gameDir, ItemStack.EMPTY, ItemStack.EMPTY);

        // A user pack above the built-in one replaces the player geo; the next reload must read it.
        Path userPack = gameDir.toPath().resolve("userpack");
        Path geo = userPack.resolve("assets/punchy/geo/player.geo.json");
        Files.createDirectories(geo.getParent());
        Files.writeString(geo, "{\"minecraft:geometry\": [{\"bones\": [{\"name\": \"camera\", \"pivot\": [0, 0, 0]},"
                + " {\"name\": \"right_arm\", \"parent\": \"camera\", \"pivot\": [7, 5, 1]}]}]}");
        // The user pack is appended after the selected packs, so its geo file is layered over the
        // built-in one; it reuses the first pack's location info.
        List<PackResources> packs = new ArrayList<>(game.packs.openAllSelected());
        packs.add(new PathPackResources(packs.get(0).location(), userPack));
        game.resources.createReload(packs);

        assertEquals(new Vector3f(7, 5, 1), SimpleBedrockGeo.bedrockLocalPivots.get("right_arm"));
        // The user geo defines only camera and right_arm, so a missing left_arm shows the reload
        // rebuilt the parts from the new file rather than keeping the old ones.
        assertFalse(SimpleBedrockGeo.loadedParts.containsKey("left_arm"));
    }
}
