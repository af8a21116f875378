// Stand-in for com.mojang.brigadier.CommandDispatcher: registers command trees and parses+runs command lines against them
// (literals by word, arguments through their ArgumentType, requires() checked per node).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Brigadier, which parses every usable child and keeps the best result (a matching literal
 * shutting out its argument siblings), this walks the children in registration order and takes the
 * first that parses; there are no redirects or forks, and the context it builds holds only the
 * source and the parsed argument values.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader reader, S source) throws CommandSyntaxException {
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (true) {
            reader.skipWhitespace();
            if (!reader.canRead()) {
                break;
            }
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            int start = reader.getCursor();
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                if (child instanceof LiteralCommandNode<S> lit) {
                    String word = reader.readUnquotedString();
                    if (word.equals(lit.getLiteral())) {
                        next = child;
                        break;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> arg) {
                    try {
                        Object value = arg.getType().parse(reader);
                        if (reader.canRead() && !Character.isWhitespace(reader.peek())) {
                            throw CommandSyntaxException.simple("Expected whitespace to end one argument, but found trailing data", reader);
                        }
                        args.put(arg.getName(), value);
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        failure = e;
                    }
                }
            }
            if (next == null) {
                reader.setCursor(start);
                if (failure != null) {
                    throw failure;
                }
                throw CommandSyntaxException.simple(node == root ? "Unknown command" : "Incorrect argument for command", reader);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw CommandSyntaxException.simple("Unknown or incomplete command", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
