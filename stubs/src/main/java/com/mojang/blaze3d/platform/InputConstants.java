// Stand-in for the game's com.mojang.blaze3d.platform.InputConstants (input key ids).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYBOARD;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {}
}
