/*
 * Runs a per-player passive video scanner driven by tick: while a player has a powered detector,
 * the scan dwells 25 ticks on each of four frequency bands in turn and then replaces that band's
 * receptions with a fresh result from SignalNetworkService. Receptions are dropped once they are
 * more than one full sweep plus 40 ticks old. The selected source is either a manual choice, which
 * is kept while it stays usable, or the nearest strong-enough reception. State lives per server
 * and per player UUID, and select, selectNext and getReception all read that state. Progress and
 * results reach the client as snapshot packets.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.ChuykaDetectorMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.ElectronicWarfareNetwork;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.ChuykaScanSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService.PassiveAnalogReception;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ChuykaScanService {
    public static final int BAND_DWELL_TICKS = 25;
    public static final int FULL_SCAN_TICKS = BAND_DWELL_TICKS * 4;
    /**
     * 100 + 40 = 140 ticks: a reception sampled at tick 1000 stays valid through tick 1140, which
     * outlasts the 100-tick wait before its band is rescanned.
     */
    private static final int MAX_RECEPTION_AGE_TICKS = FULL_SCAN_TICKS + 40;
    /**
     * Receptions below 6 percent still appear in snapshots, but they cannot be selected,
     * auto-chosen or returned by getReception.
     */
    private static final double MIN_VIDEO_STRENGTH_PERCENT = 6.0;
    private static final List<SignalFrequencyBand> BANDS = List.of(
        SignalFrequencyBand.GHZ_1_2,
        SignalFrequencyBand.GHZ_3_3,
        SignalFrequencyBand.GHZ_5_8,
        SignalFrequencyBand.GHZ_8_6
    );
    /**
     * Weak keys let the map release a server nobody else references; clear removes a server's
     * entry explicitly.
     */
    private static final Map<MinecraftServer, Map<UUID, ScanState>> STATES = new WeakHashMap<>();

    private ChuykaScanService() {
    }

    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        Map<UUID, ScanState> serverStates = STATES.computeIfAbsent(server, ignored -> new HashMap<>());
        // Drops the state of any UUID the server's player list no longer resolves, so players who
        // left stop accumulating state.
        serverStates.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);

        long gameTime = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // An open detector menu takes priority: only its stack is checked for power, and the
            // inventory is not searched.
            ChuykaDetectorMenu menu = player.f_36096_ instanceof ChuykaDetectorMenu openMenu ? openMenu : null;
            ItemStack detector = findPoweredDetector(player, menu);
            ScanState state = serverStates.get(player.m_20148_());

            // No powered detector. With the menu open, state is kept but frozen: progress resets
            // each tick, aged receptions still expire, and a snapshot goes out every 10 ticks.
            // Without a menu, the whole state is discarded, including receptions and selection.
            if (detector.m_41619_()) {
                if (menu == null) {
                    serverStates.remove(player.m_20148_());
                    continue;
                }
                if (state == null) {
                    state = new ScanState();
                    serverStates.put(player.m_20148_(), state);
                }
                state.resetProgress();
                state.prune(gameTime);
                ensureValidSelection(state);
                syncMenuSelection(menu, state);
                if (gameTime % 10L == 0L) {
                    sendSnapshot(player, menu.getDetectorStack(), state);
                }
                continue;
            }

            if (state == null) {
                state = new ScanState();
                serverStates.put(player.m_20148_(), state);
            }

            // One dwell tick per server tick; on the 25th, the current band is scanned and the
            // index wraps modulo 4, so a full sweep takes 100 ticks.
            state.dwellTicks++;
            if (state.dwellTicks >= BAND_DWELL_TICKS) {
                state.dwellTicks = 0;
                SignalFrequencyBand band = BANDS.get(state.bandIndex);
                // Every stored reception on this band is removed before the new ones are added, so
                // a source that vanished from the band disappears at once instead of waiting 140
                // ticks to age out.
                state.replaceBand(band, SignalNetworkService.get(server).scanPassiveAnalogVideo(player, band));
                state.bandIndex = (state.bandIndex + 1) % BANDS.size();
            }

            // Pruning, selection repair and the menu sync run after any scan, so the snapshot
            // below already reflects the new results.
            state.prune(gameTime);
            ensureValidSelection(state);
            syncMenuSelection(menu, state);
            // With the menu open, a snapshot goes out every 5 ticks and also on the tick a band
            // finishes (dwellTicks back at 0). Without the menu, one goes out every 10 ticks.
            if (menu != null && (gameTime % 5L == 0L || state.dwellTicks == 0)) {
                sendSnapshot(player, detector, state);
            } else if (menu == null && gameTime % 10L == 0L) {
                sendSnapshot(player, detector, state);
            }
        }
    }

    /**
     * Returns a reception only if it is at most 140 ticks old by the player's level time and has
     * at least 6 percent strength. It never creates state, so a player who has not scanned gets an
     * empty result.
     */
    public static Optional<PassiveAnalogReception> getReception(ServerPlayer player, UUID sourceId) {
        if (player == null || sourceId == null || player.m_20194_() == null) {
            return Optional.empty();
        }
        ScanState state = state(player, false);
        if (state == null) {
            return Optional.empty();
        }
        PassiveAnalogReception reception = state.receptions.get(sourceId);
        long gameTime = player.m_284548_().m_46467_();
        return reception != null && gameTime - reception.sampledGameTime() <= MAX_RECEPTION_AGE_TICKS
            && reception.strengthPercent() >= MIN_VIDEO_STRENGTH_PERCENT
            ? Optional.of(reception)
            : Optional.empty();
    }

    /**
     * Accepts only a source that currently passes getReception, and marks it manual so that
     * ensureValidSelection keeps it. On rejection it returns false and leaves the state unchanged.
     */
    public static boolean select(ServerPlayer player, ChuykaDetectorMenu menu, UUID sourceId) {
        if (player == null || menu == null || sourceId == null) {
            return false;
        }
        Optional<PassiveAnalogReception> reception = getReception(player, sourceId);
        if (reception.isEmpty()) {
            return false;
        }
        ScanState state = state(player, true);
        state.selectManual(sourceId);
        syncMenuSelection(menu, state);
        sendSnapshot(player, menu.getDetectorStack(), state);
        return true;
    }

    /**
     * Cycles through the selectable receptions in strength order. If the current selection is
     * absent, currentIndex stays -1 and (−1 + 1) % n picks the strongest. With 3 entries and the
     * current one at index 2, (2 + 1) % 3 wraps to index 0. The menu must be non-null because its
     * detector stack is read.
     */
    public static void selectNext(ServerPlayer player, ChuykaDetectorMenu menu) {
        ScanState state = state(player, true);
        List<PassiveAnalogReception> sorted = state.selectable();
        if (sorted.isEmpty()) {
            state.clearSelection();
            syncMenuSelection(menu, state);
            sendSnapshot(player, menu.getDetectorStack(), state);
            return;
        }

        UUID current = state.selectedSignalId;
        int currentIndex = -1;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).sourceId().equals(current)) {
                currentIndex = i;
                break;
            }
        }
        state.selectManual(sorted.get((currentIndex + 1) % sorted.size()).sourceId());
        syncMenuSelection(menu, state);
        sendSnapshot(player, menu.getDetectorStack(), state);
    }

    /**
     * Without a menu, the inventory is searched. If no powered detector is found, the snapshot is
     * still sent, built from the empty stack.
     */
    public static void sendCurrentSnapshot(ServerPlayer player, ChuykaDetectorMenu menu) {
        ItemStack detector = menu == null ? findPoweredDetector(player, null) : menu.getDetectorStack();
        sendSnapshot(player, detector, state(player, true));
    }

    public static UUID getSelectedSignalId(ServerPlayer player) {
        ScanState state = state(player, false);
        return state == null ? null : state.selectedSignalId;
    }

    /**
     * True only when the source is the current selection and still passes the age and strength
     * test in getReception.
     */
    public static boolean isSelectedReception(ServerPlayer player, UUID sourceId) {
        ScanState state = state(player, false);
        return state != null && sourceId != null && sourceId.equals(state.selectedSignalId)
            && getReception(player, sourceId).isPresent();
    }

    /**
     * Streaming requires a powered detector in the main hand or off hand, whereas scanning accepts
     * any inventory slot.
     */
    public static boolean canStreamHeldVideo(ServerPlayer player, UUID sourceId) {
        return player != null && !findPoweredHeldDetector(player).m_41619_() && isSelectedReception(player, sourceId);
    }

    public static ItemStack findPoweredHeldDetector(ServerPlayer player) {
        if (player == null) {
            return ItemStack.f_41583_;
        }
        ItemStack mainHand = player.m_21205_();
        if (ChuykaDetectorItem.isPowered(mainHand)) {
            return mainHand;
        }
        ItemStack offHand = player.m_21206_();
        return ChuykaDetectorItem.isPowered(offHand) ? offHand : ItemStack.f_41583_;
    }

    /**
     * remove discards one player's state; clear below discards every player's state for a server.
     */
    public static void remove(MinecraftServer server, UUID playerId) {
        Map<UUID, ScanState> states = STATES.get(server);
        if (states != null && playerId != null) {
            states.remove(playerId);
        }
    }

    public static void clear(MinecraftServer server) {
        STATES.remove(server);
    }

    /**
     * With create false, no player state is added, but an empty map for the server is still
     * created if none exists.
     */
    private static ScanState state(ServerPlayer player, boolean create) {
        if (player == null || player.m_20194_() == null) {
            return null;
        }
        Map<UUID, ScanState> states = STATES.computeIfAbsent(player.m_20194_(), ignored -> new HashMap<>());
        return create
            ? states.computeIfAbsent(player.m_20148_(), ignored -> new ScanState())
            : states.get(player.m_20148_());
    }

    /**
     * With a menu, only its stack counts, even when that stack is unpowered and others are
     * powered. Otherwise the first powered stack by slot index wins.
     */
    private static ItemStack findPoweredDetector(ServerPlayer player, ChuykaDetectorMenu menu) {
        if (menu != null) {
            ItemStack openDetector = menu.getDetectorStack();
            return ChuykaDetectorItem.isPowered(openDetector) ? openDetector : ItemStack.f_41583_;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (ChuykaDetectorItem.isPowered(candidate)) {
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * A manual choice survives only while its reception exists with at least 6 percent strength.
     * Otherwise the nearest qualifying reception is chosen automatically, or none at all, which
     * also clears the manual flag.
     */
    private static void ensureValidSelection(ScanState state) {
        if (state.manualSelection && state.selectedSignalId != null && state.isUsable(state.selectedSignalId)) {
            return;
        }
        state.selectAutomatic(state.nearest().map(PassiveAnalogReception::sourceId).orElse(null));
    }

    /**
     * The menu is told whether the selection is manual or automatic through separate setters.
     */
    private static void syncMenuSelection(ChuykaDetectorMenu menu, ScanState state) {
        if (menu == null || state == null) {
            return;
        }
        if (state.manualSelection) {
            menu.setSelectedSignalId(state.selectedSignalId);
        } else {
            menu.setAutomaticSignalId(state.selectedSignalId);
        }
    }

    private static void sendSnapshot(ServerPlayer player, ItemStack detector, ScanState state) {
        if (player == null || detector == null || state == null) {
            return;
        }
        // Progress is in tenths of a percent of the current band's dwell: 12 ticks gives 12 * 1000
        // / 25 = 480, and the value is capped at 999.
        int progress = Math.min(999, state.dwellTicks * 1000 / BAND_DWELL_TICKS);
        ElectronicWarfareNetwork.sendToPlayer(player, ChuykaScanSnapshotS2CPacket.from(
            ChuykaDetectorItem.isPowered(detector),
            ChuykaDetectorItem.getBatteryPercent(detector),
            BANDS.get(state.bandIndex),
            progress,
            state.selectedSignalId,
            state.sorted()
        ));
    }

    /**
     * Per-player scan state: receptions keyed by source UUID, the band currently dwelt on, ticks
     * spent on it, and the current selection with its manual flag.
     */
    private static final class ScanState {
        private final Map<UUID, PassiveAnalogReception> receptions = new HashMap<>();
        private int bandIndex;
        private int dwellTicks;
        private UUID selectedSignalId;
        private boolean manualSelection;

        private void replaceBand(SignalFrequencyBand band, List<PassiveAnalogReception> found) {
            receptions.values().removeIf(existing -> existing.band() == band);
            for (PassiveAnalogReception reception : found) {
                receptions.put(reception.sourceId(), reception);
            }
        }

        private void prune(long gameTime) {
            receptions.values().removeIf(reception -> gameTime - reception.sampledGameTime() > MAX_RECEPTION_AGE_TICKS);
        }

        private List<PassiveAnalogReception> sorted() {
            ArrayList<PassiveAnalogReception> sorted = new ArrayList<>(receptions.values());
            // Strongest first, with ties ordered by UUID so the order is stable between snapshots.
            // The returned list is an immutable copy.
            sorted.sort(Comparator.comparingDouble(PassiveAnalogReception::strengthPercent).reversed()
                .thenComparing(PassiveAnalogReception::sourceId));
            return List.copyOf(sorted);
        }

        /**
         * Among receptions of at least 6 percent, picks the smallest squared distance, breaking
         * ties by UUID.
         */
        private Optional<PassiveAnalogReception> nearest() {
            return receptions.values().stream()
                .filter(reception -> reception.strengthPercent() >= MIN_VIDEO_STRENGTH_PERCENT)
                .min(Comparator.comparingDouble(PassiveAnalogReception::distanceSquared)
                    .thenComparing(PassiveAnalogReception::sourceId));
        }

        private List<PassiveAnalogReception> selectable() {
            return sorted().stream()
                .filter(reception -> reception.strengthPercent() >= MIN_VIDEO_STRENGTH_PERCENT)
                .toList();
        }

        private boolean isUsable(UUID sourceId) {
            PassiveAnalogReception reception = receptions.get(sourceId);
            return reception != null && reception.strengthPercent() >= MIN_VIDEO_STRENGTH_PERCENT;
        }

        private void resetProgress() {
            dwellTicks = 0;
        }

        /**
         * Selecting null leaves the selection non-manual, so the next tick falls back to automatic
         * choice.
         */
        private void selectManual(UUID sourceId) {
            selectedSignalId = sourceId;
            manualSelection = sourceId != null;
        }

        private void selectAutomatic(UUID sourceId) {
            selectedSignalId = sourceId;
            manualSelection = false;
        }

        private void clearSelection() {
            selectedSignalId = null;
            manualSelection = false;
        }
    }
}
