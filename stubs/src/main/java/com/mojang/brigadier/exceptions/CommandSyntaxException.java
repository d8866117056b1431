// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: malformed command input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        // Brigadier prints only ten characters before the cursor; this prints everything.
        return super.getMessage() + " at position " + cursor + ": " + input;
    }
}
