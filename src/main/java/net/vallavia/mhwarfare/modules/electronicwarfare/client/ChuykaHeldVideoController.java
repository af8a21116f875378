/*
 * Starts and stops a background remote-view intercept for the signal selected in the scan snapshot
 * while a powered detector is in one of the two stacks checked on the player. Each end-phase
 * client tick stands aside while the detector screen is open and stops the session when nothing is
 * selected. It also waits while other drone views run, and needs the same source for
 * HELD_START_STABLE_TICKS ticks. Then it asks ClientDroneFpvManager to intercept and sends
 * OPEN_VIDEO to the server. A pending start is remembered so the time until the remote view is
 * ready is logged once.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.screen.ChuykaDetectorScreen;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.ElectronicWarfareNetwork;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.ChuykaDetectorCommandC2SPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChuykaHeldVideoController {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Wait after every start attempt, successful or not, before the next one.
     */
    private static final int RETRY_DELAY_TICKS = 20;
    /**
     * Number of consecutive ticks the same source must be selected before a start is tried.
     */
    private static final int HELD_START_STABLE_TICKS = 4;

    private static int retryDelayTicks;
    /**
     * Candidate source and its tick count; cleared whenever the tick leaves the start path early.
     */
    private static UUID stableHeldSource;
    private static int stableHeldTicks;
    /**
     * Source and System.nanoTime of the last successful start request, kept until the ready log or
     * a stop.
     */
    private static UUID pendingStartSource;
    private static long pendingStartNanos;

    private ChuykaHeldVideoController() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        // Leaving the world also clears the shared snapshot and the video frame, not just this
        // class's state.
        if (player == null || minecraft.f_91073_ == null) {
            retryDelayTicks = 0;
            clearStableHeldCandidate();
            clearPendingStart();
            ChuykaClientState.clear();
            ChuykaVideoFrame.release();
            return;
        }

        // Checked before the screen test so the ready time is logged even if the menu opened
        // meanwhile.
        if (pendingStartSource != null
                && ClientDroneFpvManager.isChuykaIntercepting(pendingStartSource)) {
            logReadyIfNeeded(pendingStartSource);
        }

        // With the detector screen open the menu controls the session; counters reset but a
        // running intercept is left alone.
        if (minecraft.f_91080_ instanceof ChuykaDetectorScreen) {
            retryDelayTicks = 0;
            clearStableHeldCandidate();
            return;
        }

        UUID selectedSource = heldSelectedSource(player);
        if (selectedSource == null) {
            clearStableHeldCandidate();
            stopBackgroundSession();
            return;
        }

        if (ClientDroneFpvManager.isChuykaIntercepting(selectedSource)) {
            retryDelayTicks = 0;
            clearStableHeldCandidate();
            logReadyIfNeeded(selectedSource);
            return;
        }

        // An intercept of a different source is running: it is closed first.
        if (ClientDroneFpvManager.isChuykaInterceptActive()) {
            clearStableHeldCandidate();
            stopBackgroundSession();
            // Stable counting restarts too, so with this delay of 2 the new start comes on the
            // sixth tick the selection holds.
            retryDelayTicks = 2;
            return;
        }
        // Another drone view or its restore is in progress; wait without counting stable ticks.
        if (ClientDroneFpvManager.isActive() || ClientDroneFpvManager.isRestoringPlayerView()) {
            clearStableHeldCandidate();
            return;
        }

        // The same source must stay selected for several ticks before a held session is started.
        if (!selectedSource.equals(stableHeldSource)) {
            stableHeldSource = selectedSource;
            stableHeldTicks = 1;
            return;
        }
        if (stableHeldTicks < HELD_START_STABLE_TICKS) {
            stableHeldTicks++;
            if (stableHeldTicks < HELD_START_STABLE_TICKS) {
                return;
            }
        }
        // Decremented only once the selection is stable, so the delay adds to the stable ticks
        // instead of overlapping them.
        if (retryDelayTicks > 0) {
            retryDelayTicks--;
            return;
        }

        if (ClientDroneFpvManager.startChuykaIntercept(selectedSource)) {
            clearStableHeldCandidate();
            pendingStartSource = selectedSource;
            pendingStartNanos = System.nanoTime();
            LOGGER.info("Chuyka held Remote View start requested: source={}", selectedSource);
            ElectronicWarfareNetwork.sendToServer(new ChuykaDetectorCommandC2SPacket(
                    ChuykaDetectorCommandC2SPacket.Action.OPEN_VIDEO,
                    selectedSource
            ));
        }
        // Set after failure too; the stable candidate is kept then, so the retry comes 20 ticks
        // later without recounting.
        retryDelayTicks = RETRY_DELAY_TICKS;
    }

    /**
     * False while the detector screen is open or the held selection is a different source.
     */
    public static boolean shouldKeepSession(UUID sourceId) {
        Minecraft minecraft = Minecraft.m_91087_();
        return !(minecraft.f_91080_ instanceof ChuykaDetectorScreen)
                && shouldResumeHeldSession(sourceId);
    }

    /**
     * True only if the given source equals the current held selection; null input gives false.
     */
    public static boolean shouldResumeHeldSession(UUID sourceId) {
        Minecraft minecraft = Minecraft.m_91087_();
        return sourceId != null
                && minecraft.f_91074_ != null
                && sourceId.equals(heldSelectedSource(minecraft.f_91074_));
    }

    /**
     * Only writes a log line with readiness flags; no state changes.
     */
    public static void noteMenuHandoff(UUID sourceId, boolean toMenu) {
        if (sourceId == null) {
            return;
        }
        LOGGER.info(
                "Chuyka Remote View ownership handoff: direction={}, source={}, remoteReady={}, frameReady={}",
                toMenu ? "HELD_TO_MENU" : "MENU_TO_HELD",
                sourceId,
                ClientDroneFpvManager.isRemoteViewReady(),
                ChuykaVideoFrame.isFrameReady()
        );
    }

    /**
     * The selection comes from the shared snapshot, not the stack itself, and is dropped if that
     * snapshot is unpowered.
     */
    private static UUID heldSelectedSource(Player player) {
        if (player == null || (!ChuykaDetectorItem.isPowered(player.m_21205_())
                && !ChuykaDetectorItem.isPowered(player.m_21206_()))) {
            return null;
        }
        ChuykaClientState.Snapshot snapshot = ChuykaClientState.get();
        return snapshot.powered() ? snapshot.selectedSignalId() : null;
    }

    /**
     * Always clears the pending start; CLOSE_VIDEO is sent only when an intercept is active, so
     * repeated calls while idle send nothing.
     */
    private static void stopBackgroundSession() {
        retryDelayTicks = 0;
        clearPendingStart();
        if (!ClientDroneFpvManager.isChuykaInterceptActive()) {
            return;
        }
        ElectronicWarfareNetwork.sendToServer(ChuykaDetectorCommandC2SPacket.simple(
                ChuykaDetectorCommandC2SPacket.Action.CLOSE_VIDEO
        ));
        ClientDroneFpvManager.stop();
        ChuykaVideoFrame.release();
    }

    /**
     * Logs at most once per start request, because the pending start is cleared after logging;
     * source, start time and remote-view readiness must all match.
     */
    private static void logReadyIfNeeded(UUID sourceId) {
        if (pendingStartSource == null
                || !pendingStartSource.equals(sourceId)
                || pendingStartNanos <= 0L
                || !ClientDroneFpvManager.isRemoteViewReady()) {
            return;
        }
        // Nanoseconds to milliseconds, e.g. 250,000,000 ns gives 250.0 ms.
        double elapsedMs = (System.nanoTime() - pendingStartNanos) / 1_000_000.0D;
        LOGGER.info("Chuyka held Remote View ready: source={}, startToReadyMs={}", sourceId, elapsedMs);
        clearPendingStart();
    }

    private static void clearStableHeldCandidate() {
        stableHeldSource = null;
        stableHeldTicks = 0;
    }

    private static void clearPendingStart() {
        pendingStartSource = null;
        pendingStartNanos = 0L;
    }
}
