/*
 * Throttles drone control packets per player with a fixed one-second window and, on request,
 * records their timing. allow is called for each incoming packet: it first feeds the player's
 * diagnostic state if beginDiagnostics started one, then counts the packet against the player's
 * rate state and answers whether it may be processed. finishDiagnostics removes and summarises the
 * diagnostic state. The Forge event handlers drop a player's state on logout and on dimension
 * change, and drop all state when the server stops. Both maps are static, shared by every call and
 * keyed by player UUID.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Rate-limits drone control packets per player. A player may send at most the
 * configured number of control packets per one-second window; excess packets
 * are dropped and logged once per window. Optionally records packet timing
 * diagnostics for a player.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DroneControlPacketGuard {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Length of one rate window. The window is fixed, not sliding: it starts at the first packet
     * that arrives after the previous window ran out.
     */
    private static final long WINDOW_NANOS = 1_000_000_000L;
    /**
     * A gap of at least 100 ms between consecutive control packets counts as late in the
     * diagnostics.
     */
    private static final long LATE_CONTROL_GAP_NANOS = 100_000_000L;
    /**
     * allow creates entries on demand; only clearPlayer or the server-stop handler removes them.
     */
    private static final Map<UUID, RateState> RATE_STATES = new HashMap<>();
    /**
     * Holds entries only between beginDiagnostics and finishDiagnostics (or a clear), so allow
     * records timing only for players in this map.
     */
    private static final Map<UUID, DiagnosticState> DIAGNOSTIC_STATES = new HashMap<>();

    public record Diagnostics(long packetCount, long maximumGapNanos, long gapsOver100Millis) {
        /**
         * Returned by finishDiagnostics when no diagnostics were running for the player.
         */
        private static final Diagnostics EMPTY = new Diagnostics(0L, 0L, 0L);
    }

    private DroneControlPacketGuard() {
    }

    /**
     * Example with a limit of 20: if 25 packets arrive within one second of the window start, the
     * first 20 return true, the last five return false and a single warning is logged. The next
     * packet arriving a second or more after the window start resets the count to 1.
     */
    public static boolean allow(ServerPlayer player, UUID droneUuid) {
        // Null arguments, or a player for which m_213877_() is true, are rejected without touching
        // any state.
        if (player == null || droneUuid == null || player.m_213877_()) {
            return false;
        }
        long now = System.nanoTime();
        // Timing is recorded before the rate check, so dropped packets still appear in the
        // diagnostics.
        DiagnosticState diagnosticState = DIAGNOSTIC_STATES.get(player.m_20148_());
        if (diagnosticState != null) {
            diagnosticState.record(now);
        }
        RateState state = RATE_STATES.computeIfAbsent(player.m_20148_(), ignored -> new RateState(now));
        // The window has run out, so it restarts at this packet and the warning is re-armed.
        if (now - state.windowStartedNanos >= WINDOW_NANOS) {
            state.windowStartedNanos = now;
            state.packetCount = 0;
            state.warnedThisWindow = false;
        }
        state.packetCount++;
        // The limit is read from config on every call, so a changed value takes effect on the next
        // packet; a limit of zero or below drops every packet.
        int maximum = MHWarfareConfig.SERVER.controlMaximumPacketsPerSecond.get();
        if (state.packetCount <= maximum) {
            return true;
        }
        // Only the first dropped packet of each window is logged, which keeps sustained excess
        // traffic to one log line per second.
        if (!state.warnedThisWindow) {
            state.warnedThisWindow = true;
            LOGGER.warn("Dropping excessive drone control packets: player={}, drone={}, limit={}/s",
                player.m_36316_().getName(), droneUuid, maximum);
        }
        return false;
    }

    /**
     * Starting again for a player replaces any running state, so earlier counts are discarded.
     */
    public static void beginDiagnostics(UUID playerUuid) {
        if (playerUuid != null) {
            DIAGNOSTIC_STATES.put(playerUuid, new DiagnosticState());
        }
    }

    /**
     * Removing the state ends recording; a null UUID, or a player for whom diagnostics never
     * began, yields all zeros.
     */
    public static Diagnostics finishDiagnostics(UUID playerUuid) {
        DiagnosticState state = playerUuid == null ? null : DIAGNOSTIC_STATES.remove(playerUuid);
        return state == null ? Diagnostics.EMPTY : state.snapshot();
    }

    public static void clearPlayer(UUID playerUuid) {
        if (playerUuid != null) {
            RATE_STATES.remove(playerUuid);
            DIAGNOSTIC_STATES.remove(playerUuid);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayer(event.getEntity().m_20148_());
    }

    /**
     * Clearing here also resets the player's rate window and ends any running diagnostics.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearPlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RATE_STATES.clear();
        DIAGNOSTIC_STATES.clear();
    }

    private static final class RateState {
        private long windowStartedNanos;
        private int packetCount;
        private boolean warnedThisWindow;

        private RateState(long windowStartedNanos) {
            this.windowStartedNanos = windowStartedNanos;
        }
    }

    private static final class DiagnosticState {
        private long packetCount;
        private long lastPacketNanos;
        private long maximumGapNanos;
        private long lateGaps;

        /**
         * Example: packets at 0, 50 and 180 ms give packetCount 3, a maximum gap of 130 ms and one
         * late gap. The first packet has no predecessor, so it only sets lastPacketNanos.
         */
        private void record(long nowNanos) {
            packetCount++;
            if (lastPacketNanos > 0L) {
                // The difference is clamped at zero so a negative difference cannot count as a
                // gap.
                long gap = Math.max(0L, nowNanos - lastPacketNanos);
                maximumGapNanos = Math.max(maximumGapNanos, gap);
                if (gap >= LATE_CONTROL_GAP_NANOS) lateGaps++;
            }
            lastPacketNanos = nowNanos;
        }

        private Diagnostics snapshot() {
            return new Diagnostics(packetCount, maximumGapNanos, lateGaps);
        }
    }
}
