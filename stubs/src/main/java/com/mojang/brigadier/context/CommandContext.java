// Stand-in for com.mojang.brigadier.context.CommandContext: the source, input and parsed arguments of a run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object v = arguments.get(name);
        if (v == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (clazz.isPrimitive() || clazz.isInstance(v) || wrapperMatches(clazz, v)) {
            return (V) v;
        }
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + clazz);
    }

    private static boolean wrapperMatches(Class<?> c, Object v) {
        return (c == int.class && v instanceof Integer) || (c == double.class && v instanceof Double)
            || (c == float.class && v instanceof Float) || (c == boolean.class && v instanceof Boolean) || (c == long.class && v instanceof Long);
    }
}
