/*
 * Checks that the inspect key starts the inspect clip only when no screen is open. A game holding
 * an iron sword is ticked until its pose handler has no clip playing. The key is then pressed
 * twice, once with a menu screen set and once with none, and the game is ticked after each press
 * so the recorded action is read.
 */
package punchy.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.testsupport.GameFixture;

/** The inspect key records an action during play, and the next tick plays the inspect clip. */
class InspectActionTest {

    @Test
    void inspectPressPlaysTheInspectClipOnTheMainArm(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, new ItemStack(Items.IRON_SWORD), ItemStack.EMPTY);
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        // Stopping as soon as the equip clip ends lets the later null check see only the effect of
        // the press; the 200-tick cap keeps a clip that never ends from hanging the test.
        for (int i = 0; i < 200 && pose.getCurrentClip() != null; i++) {
            game.tick();
        }
        KeyMapping inspect = game.key("key.punchy.inspect");

        // With any screen set, the press must leave the pose handler with no clip after the next
        // tick.
        game.mc.gui.setScreen(new Screen(Component.literal("menu")) {});
        game.press(inspect);
        game.tick();
        assertNull(pose.getCurrentClip());

        game.mc.gui.setScreen(null);
        game.press(inspect);
        game.tick();
        assertTrue(PunchyAnimationManager.isClipNamed(pose.getCurrentClip(), "inspect"));
        // The clip runs on the player's main arm, whichever side that is.
        assertEquals(game.player.getMainArm(), pose.getActiveArm());
    }
}
