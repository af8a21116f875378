/*
 * Each received voice packet is fed into mark, which keeps one entry per player in a concurrent
 * map and stamps the packet time. When the clamped level reaches the threshold, mark also stamps
 * the active time. activeSpeakers and recentPlayerIds prune stale entries first, then read by
 * time. The single-player lookups read the map directly and return defaults for unknown ids. Entry
 * fields are volatile and written one at a time, so a concurrent reader can see some fields from
 * the newest mark and others from the previous one.
 */
package net.vallavia.mhwarfare.modules.voice.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;

/**
 * Thread-safe registry of recently heard speakers for the compact in-game speaker HUD.
 *
 * <p>A speaker counts as active for a short hold window after its last packet above the minimum level;
 * entries without any packet for the retention window are dropped.</p>
 */
public final class ActiveSpeakerTracker {
    /**
     * An entry stays active for up to 1.05 s after its last packet at or above the level
     * threshold, bridging short gaps between packets.
     */
    private static final long ACTIVE_HOLD_NANOS = TimeUnit.MILLISECONDS.toNanos(1050L);
    private static final long RECENT_RETENTION_NANOS = TimeUnit.SECONDS.toNanos(30L);
    /**
     * Threshold in permille: a packet at level 13 refreshes the packet time but leaves the active
     * time unchanged.
     */
    private static final int MIN_ACTIVE_LEVEL_PERMILLE = 14;

    private final Map<UUID, MutableEntry> entries = new ConcurrentHashMap<>();

    public void mark(UUID playerId, String name, VoiceRoute route, int levelPermille, boolean muted) {
        if (playerId == null || route == null) {
            return;
        }
        long now = System.nanoTime();
        // computeIfAbsent keeps exactly one entry per player even when marks race; each call then
        // overwrites that entry's fields.
        MutableEntry entry = entries.computeIfAbsent(playerId, ignored -> new MutableEntry());
        // A null or blank name falls back to the first 8 characters of the UUID string, which is
        // its first hex group.
        entry.name = name == null || name.isBlank() ? playerId.toString().substring(0, 8) : name;
        entry.route = route;
        // Clamps to 0..1000: 1200 is stored as 1000, and -5 as 0.
        entry.levelPermille = Math.max(0, Math.min(1_000, levelPermille));
        entry.muted = muted;
        entry.lastPacketNanos = now;
        if (entry.levelPermille >= MIN_ACTIVE_LEVEL_PERMILLE) {
            entry.lastActiveNanos = now;
        }
    }

    public List<ActiveSpeaker> activeSpeakers() {
        long now = System.nanoTime();
        cleanup(now);
        List<ActiveSpeaker> result = new ArrayList<>();
        for (Map.Entry<UUID, MutableEntry> mapEntry : entries.entrySet()) {
            MutableEntry entry = mapEntry.getValue();
            // Players who only sent quiet packets stay in the map but are skipped here once their
            // hold window has passed.
            if (now - entry.lastActiveNanos <= ACTIVE_HOLD_NANOS) {
                result.add(entry.snapshot(mapEntry.getKey()));
            }
        }
        // Most recently active first, which is the order the HUD uses to fill its limited rows.
        result.sort(Comparator.comparingLong(ActiveSpeaker::lastActiveNanos).reversed());
        return result;
    }

    public List<UUID> recentPlayerIds() {
        long now = System.nanoTime();
        cleanup(now);
        // Includes quiet and inactive players, newest packet first. Stream.toList returns an
        // unmodifiable list.
        return entries.entrySet().stream()
                .sorted((left, right) -> Long.compare(right.getValue().lastPacketNanos, left.getValue().lastPacketNanos))
                .map(Map.Entry::getKey)
                .toList();
    }

    public String recentName(UUID playerId) {
        // The lookups do not prune, so an entry past retention is still returned until the next
        // activeSpeakers or recentPlayerIds call removes it.
        MutableEntry entry = entries.get(playerId);
        return entry == null ? "" : entry.name;
    }

    public boolean isActive(UUID playerId) {
        MutableEntry entry = entries.get(playerId);
        return entry != null && System.nanoTime() - entry.lastActiveNanos <= ACTIVE_HOLD_NANOS;
    }

    public VoiceRoute lastRoute(UUID playerId) {
        MutableEntry entry = entries.get(playerId);
        return entry == null ? VoiceRoute.PROXIMITY : entry.route;
    }

    public int lastLevelPermille(UUID playerId) {
        MutableEntry entry = entries.get(playerId);
        return entry == null ? 0 : entry.levelPermille;
    }

    public void clear() {
        entries.clear();
    }

    private void cleanup(long now) {
        // Retention is measured from the last packet of any level, so a player sending only quiet
        // packets is never dropped.
        entries.entrySet().removeIf(entry -> now - entry.getValue().lastPacketNanos > RECENT_RETENTION_NANOS);
    }

    public record ActiveSpeaker(UUID playerId, String name, VoiceRoute route, int levelPermille, boolean muted, long lastActiveNanos) {
    }

    private static final class MutableEntry {
        private volatile String name = "";
        private volatile VoiceRoute route = VoiceRoute.PROXIMITY;
        private volatile int levelPermille;
        private volatile boolean muted;
        private volatile long lastPacketNanos;
        private volatile long lastActiveNanos;

        /**
         * Copies the volatile fields one by one into an immutable record for the HUD.
         */
        private ActiveSpeaker snapshot(UUID playerId) {
            return new ActiveSpeaker(playerId, name, route, levelPermille, muted, lastActiveNanos);
        }
    }
}
