// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException: a parse/execution failure with a message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException simple(String message, StringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        String m = super.getMessage();
        if (input == null || cursor < 0) return m;
        // All input before the cursor is shown, whereas Brigadier shows only the last ten
        // characters before it, led by "..." when more came first.
        return m + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
