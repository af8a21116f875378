// Stand-in for com.mojang.brigadier.exceptions.DynamicCommandExceptionType: a one-argument exception factory.
package com.mojang.brigadier.exceptions;

import java.util.function.Function;

public class DynamicCommandExceptionType {
    private final Function<Object, ?> function;

    public DynamicCommandExceptionType(Function<Object, ?> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object arg) {
        return new CommandSyntaxException(SimpleCommandExceptionType.text(function.apply(arg)));
    }
}
