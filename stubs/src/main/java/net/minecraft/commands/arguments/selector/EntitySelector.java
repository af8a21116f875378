// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector: a player by name, or @s (the source), @p and @a.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        var players = source.m_81377_().m_6846_();
        List<ServerPlayer> found = switch (text) {
            // @p gives the source's own player here and fails for a non-player source; Minecraft
            // picks the player nearest the source.
            case "@s", "@p" -> List.of(source.m_81375_());
            case "@a" -> players.m_11314_();
            default -> players.m_11255_(text) == null ? List.of() : List.of(players.m_11255_(text));
        };
        if (found.isEmpty()) throw new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.player")).create();
        return found;
    }
}
