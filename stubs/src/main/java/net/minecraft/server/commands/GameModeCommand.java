// Stand-in for net.minecraft.server.commands.GameModeCommand: vanilla's /gamemode <mode> [targets] (permission 2).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    public static void m_137729_(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("gamemode").requires(s -> s.m_6761_(2));
        for (GameType type : GameType.values()) {
            root.then(Commands.m_82127_(type.m_46405_())
                    .executes(c -> set(c.getSource(), List.of(c.getSource().m_81375_()), type))
                    .then(Commands.m_82129_("target", EntityArgument.m_91470_())
                            .executes(c -> set(c.getSource(), EntityArgument.m_91477_(c, "target"), type))));
        }
        dispatcher.register(root);
    }

    private static int set(CommandSourceStack source, Collection<ServerPlayer> players, GameType type) {
        int changed = 0;
        for (ServerPlayer player : players) {
            if (player.m_143403_(type)) {
                Component mode = Component.m_237115_("gameMode." + type.m_46405_());
                // Here every change reports commands.gamemode.success.other; the game reports
                // commands.gamemode.success.self when the changed player is the source and also
                // tells other targets their mode changed.
                source.m_288197_(() -> Component.m_237110_("commands.gamemode.success.other", player.m_5446_(), mode), true);
                changed++;
            }
        }
        return changed;
    }
}
