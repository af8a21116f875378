/*
 * Scores how well a speaker is heard by a listener as a permille value, built from the two
 * players' m_142582_ checks, one in each direction. Each ordered pair's result is cached in a
 * static map and reused for 220 ms, after which it is recomputed and overwritten. Once the map
 * exceeds 512 entries, entries older than 5 seconds are dropped. removePlayer and clearAll let
 * callers purge one player's pairs or every pair.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

/**
 * Line-of-sight approximation of proximity voice occlusion. A short cache avoids
 * repeating the line checks for the same speaker and listener pair.
 */
public final class ProximityOcclusionCalculator {

    private static final long CACHE_NANOS = TimeUnit.MILLISECONDS.toNanos(220L);
    private static final long STALE_NANOS = TimeUnit.SECONDS.toNanos(5L);
    private static final Map<PairKey, CacheEntry> CACHE = new HashMap<>();

    private ProximityOcclusionCalculator() {
    }

    /**
     * Pairs are ordered, so (A, B) and (B, A) are cached separately, even though swapping the
     * players gives the same score because both checks are combined symmetrically.
     */
    public static int calculate(ServerPlayer speaker, ServerPlayer listener) {
        long now = System.nanoTime();
        PairKey key = new PairKey(speaker.m_20148_(), listener.m_20148_());
        CacheEntry cached = CACHE.get(key);
        if (cached != null && now - cached.measuredAtNanos < CACHE_NANOS) {
            return cached.occlusionPermille;
        }

        boolean speakerSeesListener = speaker.m_142582_(listener);
        boolean listenerSeesSpeaker = listener.m_142582_(speaker);
        int occlusionPermille;
        // Both checks true gives 1000, both false gives 430, and exactly one true gives 690. For
        // example, a speaker whose check passes while the listener's fails scores 690.
        if (speakerSeesListener && listenerSeesSpeaker) {
            occlusionPermille = 1000;
        } else if (!speakerSeesListener && !listenerSeesSpeaker) {
            occlusionPermille = 430;
        } else {
            occlusionPermille = 690;
        }
        CACHE.put(key, new CacheEntry(occlusionPermille, now));
        // Cleanup only runs when an insert takes the map past 512, and it only removes entries
        // older than 5 s, so the map can stay above 512 while all pairs are recent.
        if (CACHE.size() > 512) {
            cleanup(now);
        }
        return occlusionPermille;
    }

    public static void removePlayer(UUID playerId) {
        CACHE.keySet().removeIf(key -> key.speakerId.equals(playerId) || key.listenerId.equals(playerId));
    }

    public static void clearAll() {
        CACHE.clear();
    }

    /**
     * This uses the same now as the insert, so the entry just written is always kept.
     */
    private static void cleanup(long now) {
        Iterator<Map.Entry<PairKey, CacheEntry>> iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue().measuredAtNanos > STALE_NANOS) {
                iterator.remove();
            }
        }
    }

    private record PairKey(UUID speakerId, UUID listenerId) {
    }

    private record CacheEntry(int occlusionPermille, long measuredAtNanos) {
    }
}
