// Stand-in for brigadier's com.mojang.brigadier.arguments.FloatArgumentType (unbounded floats only).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private FloatArgumentType() {}

    public static FloatArgumentType floatArg() {
        return new FloatArgumentType();
    }

    /**
     * An unparsed name unboxes null here and throws NullPointerException; brigadier throws
     * IllegalArgumentException.
     */
    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        return reader.readFloat();
    }
}
