// Stand-in for brigadier's com.mojang.brigadier.StringReader: a cursor over the typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Unlike brigadier, which stops at the first character outside 0-9, A-Z, a-z and _-.+,
        // this stub reads everything up to the next space.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** Reads the number characters [0-9.-] at the cursor, as brigadier does. */
    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) cursor++;
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw new CommandSyntaxException("Expected float", string, start);
        }
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid float '" + number + "'", string, start);
        }
    }
}
