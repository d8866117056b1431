// Stand-in for the game's net.minecraft.network.chat.Component (literal or translatable text).
package net.minecraft.network.chat;

import java.util.Arrays;

public final class Component {
    private final String text;
    private final boolean translatable;
    private final Object[] args;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, false, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, true, args);
    }

    /** The literal text; a translatable one shows its key (the stand-in has no language tables). */
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return translatable ? "translation{key='" + text + "', args=" + Arrays.toString(args) + "}" : text;
    }
}
