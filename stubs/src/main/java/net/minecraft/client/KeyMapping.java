// Stand-in for the game's net.minecraft.client.KeyMapping: a named key binding that counts presses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Bindings by bound key, so input can reach every binding on that key. */
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** A key press from input: each binding on the key counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    /** Takes one queued press; false once none are left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** A section of the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
