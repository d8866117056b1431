// Stand-in for the game's com.mojang.blaze3d.platform.InputConstants (input key ids).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYBOARD;

        private final Map<Integer, Key> keys = new HashMap<>();

        /** One shared Key per code, so keys compare by identity like the game's. */
        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public record Key(Type type, int value) {}
}
