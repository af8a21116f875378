// Stand-in for net.minecraft.commands.arguments.EntityArgument: a player name or @s, @p, @a.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
    }

    /**
     * Reads one unquoted word; Minecraft's parser also takes UUIDs and selector options in
     * brackets.
     */
    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        return new EntitySelector(reader.readUnquotedString());
    }
}
