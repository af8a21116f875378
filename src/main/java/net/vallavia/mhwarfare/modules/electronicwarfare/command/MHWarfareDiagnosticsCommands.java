/*
 * Registers a /mhwarfare command tree for reading electronic-warfare diagnostics and flushing the
 * jamming route cache. The Forge command-registration event passes its dispatcher to register.
 * There, /mhwarfare status and /mhwarfare ew status both lead to one report, and /mhwarfare ew
 * clearcache leads to the cache flush. Each handler reaches the per-server services through the
 * command source's server, replies with chat lines, and returns 1.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.command;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Locale;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingService;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwStationService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MHWarfareDiagnosticsCommands {
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate sits on the root literal, so every subcommand below it inherits
        // the same check. The "status" handler is reachable at two paths that share one method.
        dispatcher.register(Commands.m_82127_("mhwarfare")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> sendStatus(ctx.getSource())))
                .then(Commands.m_82127_("ew")
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> sendStatus(ctx.getSource())))
                        .then(Commands.m_82127_("clearcache")
                                .executes(ctx -> clearCache(ctx.getSource())))));
    }

    /**
     * Each diagnostics snapshot is read once here and captured by the message suppliers below, so
     * all lines report values taken when the command ran.
     */
    private static int sendStatus(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        SignalNetworkService.Diagnostics signals = SignalNetworkService.get(server).diagnostics();
        EwStationService.Diagnostics stations = EwStationService.get(server).diagnostics();
        EwJammingService.CacheDiagnostics cache = EwJammingService.diagnostics(server);

        source.m_288197_(() -> Component.m_237113_(
                "MH Warfare " + MHWarfare.version() + " | Remote View sessions: " + DroneViewSessionManager.getActiveSessionCount()), false);
        // Locale.ROOT keeps the number formatting, such as the decimal separator in the %.2f
        // fields further down, the same whatever the server's default locale is.
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "Signal: nodes=%d links=%d drones=%d relays=%d assignments=%d",
                signals.registeredNodes(),
                signals.links(),
                signals.controlledDrones(),
                signals.operationalRelays(),
                signals.relayAssignments())), false);
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "EW stations: active=%d indexedChunks=%d revision=%d queries=%d avgBuckets=%.2f avgCandidates=%.2f",
                stations.activeStations(),
                stations.indexedChunks(),
                stations.revision(),
                stations.segmentQueries(),
                stations.averageBucketsPerQuery(),
                stations.averageCandidatesPerQuery())), false);
        // The doubled %% prints a literal percent sign after the hit rate, for example
        // "hitRate=87.5%".
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "EW cache: entries=%d hitRate=%.1f%% hits=%d misses=%d evictions=%d",
                cache.entries(),
                cache.hitRatePercent(),
                cache.hits(),
                cache.misses(),
                cache.evictions())), false);
        // Returns 1 whatever the counters hold, so the command reports a single success.
        return 1;
    }

    /**
     * The removed-entry count comes back from the jamming service. This reply passes true where
     * the status lines pass false.
     */
    private static int clearCache(CommandSourceStack source) {
        int removed = EwJammingService.clearCache(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("MH Warfare EW route cache cleared: " + removed + " entries removed"), true);
        return 1;
    }
}
