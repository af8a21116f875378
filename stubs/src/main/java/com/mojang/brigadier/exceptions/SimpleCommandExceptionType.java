// Stand-in for com.mojang.brigadier.exceptions.SimpleCommandExceptionType: a fixed-message exception factory.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
    private final Object message;

    /**
     * Brigadier takes a Message here; this accepts any object.
     */
    public SimpleCommandExceptionType(Object message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(text(message));
    }

    static String text(Object m) {
        if (m instanceof net.minecraft.network.chat.Component c) return c.getString();
        return String.valueOf(m);
    }
}
