package punchy.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

import punchy.client.state.InspectActionTracker;
import punchy.platform.Services;

/**
 * Owns the inspect key binding + its ticker. Registration goes through {@link Services#CLIENT} so
 * the binding is added to the game's controls list. Repeated calls to {@link #register()} are ignored.
 */
public final class AnimationKeybinds {

    private static final KeyMapping.Category CATEGORY = PunchyKeybinds.CATEGORY;

    /**
     * Null until register() runs; the tick handler checks the registered flag before touching it.
     */
    private static KeyMapping inspectKey;
    private static boolean registered;

    private AnimationKeybinds() {}

    public static void register() {
        // Guard against a second key mapping and a second tick listener being added on repeat
        // calls.
        if (registered) return;
        inspectKey = new KeyMapping(
                "key.punchy.inspect",
                InputConstants.Type.KEYBOARD,
                GLFW.GLFW_KEY_I,
                CATEGORY
        );
        Services.CLIENT.registerKeyMapping(inspectKey);
        registered = true;

        // Subscribed after the flag is set so the first tick already sees a registered key.
        Services.CLIENT.registerClientTickEnd(AnimationKeybinds::handleClientTick);
    }

    private static void handleClientTick(Minecraft client) {
        if (!registered || client == null || client.player == null) return;
        // Don't handle inspect while a screen is open.
        if (client.gui.screen() != null) return;
        // Drains every queued press, so several presses within one tick each record one inspect
        // action.
        while (inspectKey.consumeClick()) {
            InspectActionTracker.record();
        }
    }
}
