// Stand-in for net.minecraft.server.commands.TeamCommand: vanilla's /team add <team> and /team join <team> [members].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public class TeamCommand {
    public static void m_138877_(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Members here is one plain word used as the scoreboard name, unlike the game, which
        // resolves selectors such as @a for several holders; add also takes no display name here.
        dispatcher.register(Commands.m_82127_("team").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("team", StringArgumentType.word())
                        .executes(c -> add(c.getSource(), StringArgumentType.getString(c, "team")))))
                .then(Commands.m_82127_("join").then(Commands.m_82129_("team", StringArgumentType.word())
                        .executes(c -> join(c, c.getSource().m_81374_().m_6302_()))
                        .then(Commands.m_82129_("members", StringArgumentType.word())
                                .executes(c -> join(c, StringArgumentType.getString(c, "members")))))));
    }

    private static int add(CommandSourceStack source, String name) throws CommandSyntaxException {
        Scoreboard scoreboard = source.m_81377_().m_129896_();
        if (scoreboard.m_83489_(name) != null) {
            throw new CommandSyntaxException(Component.m_237115_("commands.team.add.duplicate").getString());
        }
        PlayerTeam team = scoreboard.m_83492_(name);
        source.m_288197_(() -> Component.m_237110_("commands.team.add.success", team.m_5758_()), true);
        return 1;
    }

    private static int join(CommandContext<CommandSourceStack> context, String member) throws CommandSyntaxException {
        Scoreboard scoreboard = context.getSource().m_81377_().m_129896_();
        String name = StringArgumentType.getString(context, "team");
        PlayerTeam team = scoreboard.m_83489_(name);
        if (team == null) {
            throw new CommandSyntaxException(Component.m_237110_("team.notFound", name).getString());
        }
        scoreboard.m_6546_(member, team);
        context.getSource().m_288197_(() -> Component.m_237110_("commands.team.join.success.single", member, team.m_5758_()), true);
        return 1;
    }
}
