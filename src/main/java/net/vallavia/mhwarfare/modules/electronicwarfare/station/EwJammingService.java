/*
 * Estimates what percentage of a signal travelling along a straight segment is suppressed by
 * nearby jamming stations, and caches the answer per server. evaluate gets station snapshots from
 * EwStationService, skips stations whose owner is friendly to both ends, weighs each remaining
 * station by distance, power and how well its mode matches the channel, and combines the results
 * multiplicatively. Results go into a per-server QueryCache keyed by coarse endpoint coordinates,
 * channel and subjects. Each call first runs prepare, which empties the cache whenever the station
 * revision or the relevant config values change, so stale results never outlive those changes.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.station;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Computes the jamming exposure of a line between two points.
 */
public final class EwJammingService {
    /**
     * Above 1, this makes a station's strength fall off faster than linearly near the edge of its
     * range.
     */
    private static final double RADIAL_EXPONENT = 1.35D;
    /**
     * Cell size in blocks used when bucketing coordinates into cache keys.
     */
    private static final double QUERY_QUANTIZATION_BLOCKS = 4.0D;
    /**
     * Upper bound per server; once it is exceeded, the least recently accessed entries are dropped
     * first.
     */
    private static final int MAX_CACHE_ENTRIES = 4096;
    /**
     * Weak keys let a server's cache go away with the server; compound calls such as
     * computeIfAbsent still synchronise on the map explicitly.
     */
    private static final Map<MinecraftServer, QueryCache> CACHES = Collections.synchronizedMap(new WeakHashMap<>());

    private EwJammingService() {
    }

    /**
     * Convenience form with no subjects, so friendly protection never applies.
     */
    public static JammingExposure evaluate(MinecraftServer server, ResourceKey<Level> dimension,
                                           Vec3 signalStart, Vec3 signalEnd, EwJammingChannel channel) {
        return evaluate(server, dimension, signalStart, signalEnd, channel, JammingSubject.NONE, JammingSubject.NONE);
    }

    public static JammingExposure evaluate(MinecraftServer server, ResourceKey<Level> dimension,
                                           Vec3 signalStart, Vec3 signalEnd, EwJammingChannel channel,
                                           JammingSubject firstSubject, JammingSubject secondSubject) {
        // Any missing argument or a disabled feature or channel reports zero exposure and touches
        // neither the cache nor its counters.
        if (server == null || dimension == null || signalStart == null || signalEnd == null || channel == null) {
            return JammingExposure.NONE;
        }
        if (!MHWarfareConfig.SERVER.ewEnabled.get() || !isChannelEnabled(channel)) {
            return JammingExposure.NONE;
        }

        EwStationService service = EwStationService.get(server);
        long version = service.jammingRevision();
        long gameTime = server.m_129783_().m_46467_();
        int cacheTicks = MHWarfareConfig.SERVER.ewQueryCacheTicks.get();
        QueryKey key = QueryKey.create(dimension, signalStart, signalEnd, channel, firstSubject, secondSubject);
        QueryCache cache = cache(server);
        // Must run before the lookup so entries built under an older station revision or config
        // are never returned.
        cache.prepare(version, CachePolicy.current());

        if (cacheTicks > 0) {
            CachedExposure cached = cache.entries.get(key);
            // An entry is reused while it is at most cacheTicks old, for example stored at tick
            // 100 with cacheTicks 10 it serves calls up to tick 110.
            if (cached != null && gameTime - cached.gameTime() <= cacheTicks) {
                cache.hits++;
                return cached.exposure();
            }
        }
        cache.misses++;
        cache.calculations++;

        // Fraction of the signal still delivered; each counted station multiplies it by its own
        // pass-through share.
        double remaining = 1.0D;
        int counted = 0;
        int maxRange = MHWarfareConfig.SERVER.ewJammerMaxRangeBlocks.get();
        for (EwStationService.StationSnapshot station : service.querySegment(dimension, signalStart, signalEnd, maxRange)) {
            // A station is skipped only when both ends are friendly to it.
            if (isFriendlyProtected(station, firstSubject, secondSubject)) {
                continue;
            }
            double channelFactor = modeEfficiency(station.mode(), channel);
            if (channelFactor <= 0.0D || station.rangeBlocks() <= 0) {
                continue;
            }
            // Distance is measured from the block centre, raised half a block above the position's
            // coordinates.
            Vec3 stationCentre = Vec3.m_82512_(station.pos()).m_82520_(0.0D, 0.5D, 0.0D);
            // The global maximum range caps any larger range a station reports.
            double effectiveRange = Math.min(station.rangeBlocks(), maxRange);
            double distance = distanceToSegment(stationCentre, signalStart, signalEnd);
            if (distance >= effectiveRange) {
                continue;
            }
            double radialFactor = 1.0D - distance / effectiveRange;
            double powerFactor = Mth.m_14008_(station.powerPercent() / 100.0D, 0.0D, 1.0D);
            // Example: range 40, distance 10 gives radial 0.75, and 0.75^1.35 is about 0.678; at
            // full power a BROADBAND station on CONTROL gives 0.678 × 0.74 ≈ 0.50.
            double contribution = Math.pow(radialFactor, RADIAL_EXPONENT) * powerFactor * channelFactor;
            contribution = Mth.m_14008_(contribution, 0.0D, 1.0D);
            // Negligible contributions are ignored so they neither change the result nor inflate
            // stationCount.
            if (contribution < 0.005D) {
                continue;
            }
            counted++;
            // Two stations of 0.50 each leave 0.5 × 0.5 = 0.25 delivered, which is 75% exposure
            // rather than 100%.
            remaining *= 1.0D - contribution;
        }

        JammingExposure exposure = new JammingExposure(Mth.m_14008_((1.0D - remaining) * 100.0D, 0.0D, 100.0D), counted);
        if (cacheTicks > 0) {
            cache.put(key, new CachedExposure(exposure, gameTime));
            // Example: with cacheTicks 10, a sweep runs at most every 40 ticks; the 20-tick floor
            // keeps very short lifetimes from sweeping on nearly every call.
            long cleanupInterval = Math.max(20L, (long) cacheTicks * 4L);
            if (cache.lastCleanupGameTime == Long.MIN_VALUE || gameTime - cache.lastCleanupGameTime >= cleanupInterval) {
                cleanup(cache, gameTime, Math.max(cacheTicks, 1));
                cache.lastCleanupGameTime = gameTime;
            }
        }
        return exposure;
    }

    /**
     * A subject with no UUID gets NONE. Otherwise teamName stays blank unless the server lookup
     * yields a player whose m_5647_() is non-null, in which case its m_5758_() is used.
     */
    public static JammingSubject subjectFor(MinecraftServer server, UUID entityUuid) {
        if (entityUuid == null) {
            return JammingSubject.NONE;
        }
        String teamName = "";
        if (server != null) {
            ServerPlayer player = server.m_6846_().m_11259_(entityUuid);
            if (player != null && player.m_5647_() != null) {
                teamName = player.m_5647_().m_5758_();
            }
        }
        return new JammingSubject(entityUuid, teamName);
    }

    /**
     * Drops the whole cache, counters included; the next evaluate starts with a fresh one.
     */
    public static void clear(MinecraftServer server) {
        if (server != null) {
            synchronized (CACHES) {
                CACHES.remove(server);
            }
        }
    }

    /**
     * Empties the entries but keeps the counters, and creates a cache if none exists. Returns how
     * many entries were removed.
     */
    public static int clearCache(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        QueryCache cache = cache(server);
        int cleared = cache.entries.size();
        cache.entries.clear();
        cache.manualClears++;
        return cleared;
    }

    /**
     * Reads without creating, so a server that has not been queried reports EMPTY.
     */
    public static CacheDiagnostics diagnostics(MinecraftServer server) {
        if (server == null) {
            return CacheDiagnostics.EMPTY;
        }
        synchronized (CACHES) {
            QueryCache cache = CACHES.get(server);
            return cache == null ? CacheDiagnostics.EMPTY : cache.snapshot();
        }
    }

    /**
     * Combines two suppression percentages as independent probability losses.
     */
    public static double combinePercent(double first, double second) {
        // Example: 50 and 50 combine to 1 − 0.5 × 0.5 = 75%, the same rule evaluate uses between
        // stations.
        double firstDelivery = Mth.m_14008_(first / 100.0D, 0.0D, 1.0D);
        double secondDelivery = Mth.m_14008_(second / 100.0D, 0.0D, 1.0D);
        return (1.0D - ((1.0D - firstDelivery) * (1.0D - secondDelivery))) * 100.0D;
    }

    private static boolean isChannelEnabled(EwJammingChannel channel) {
        return switch (channel) {
            case CONTROL -> MHWarfareConfig.SERVER.ewEnableControlJamming.get();
            // VIDEO and TELEMETRY share one switch.
            case VIDEO, TELEMETRY -> MHWarfareConfig.SERVER.ewEnableVideoJamming.get();
            case RADIO -> MHWarfareConfig.SERVER.ewEnableRadioJamming.get();
        };
    }

    private static boolean isFriendlyProtected(EwStationService.StationSnapshot station,
                                               JammingSubject firstSubject,
                                               JammingSubject secondSubject) {
        if (MHWarfareConfig.SERVER.ewJammerAffectsFriendlyUnits.get()) {
            return false;
        }
        // NONE has neither owner nor team, so it is never friendly; protection therefore needs two
        // known subjects.
        return firstSubject.isFriendlyTo(station) && secondSubject.isFriendlyTo(station);
    }

    /**
     * Share of a station's strength that reaches a channel. Single-purpose modes hit their own
     * channel fully and sometimes TELEMETRY partly; BROADBAND reaches all four channels at reduced
     * strength.
     */
    private static double modeEfficiency(EwStationMode mode, EwJammingChannel channel) {
        if (mode == null) {
            return 0.0D;
        }
        return switch (mode) {
            case DRONE_CONTROL -> switch (channel) {
                case CONTROL -> 1.0D;
                case TELEMETRY -> 0.48D;
                default -> 0.0D;
            };
            case VIDEO_LINK -> switch (channel) {
                case VIDEO -> 1.0D;
                case TELEMETRY -> 0.70D;
                default -> 0.0D;
            };
            case RADIO -> channel == EwJammingChannel.RADIO ? 1.0D : 0.0D;
            case BROADBAND -> switch (channel) {
                case CONTROL -> 0.74D;
                case VIDEO -> 0.78D;
                case TELEMETRY -> 0.82D;
                case RADIO -> 0.72D;
            };
        };
    }

    private static QueryCache cache(MinecraftServer server) {
        synchronized (CACHES) {
            return CACHES.computeIfAbsent(server, ignored -> new QueryCache());
        }
    }

    /**
     * Removes entries older than four cache lifetimes, then enforces the size cap.
     */
    private static void cleanup(QueryCache cache, long gameTime, int cacheTicks) {
        Iterator<Map.Entry<QueryKey, CachedExposure>> iterator = cache.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            CachedExposure value = iterator.next().getValue();
            if (gameTime - value.gameTime() > cacheTicks * 4L) {
                iterator.remove();
                cache.evictions++;
            }
        }
        cache.trimToMaximum();
    }

    /**
     * Projects the point onto the line and limits t to 0..1, so points beyond either end measure
     * to the nearer endpoint. Segments shorter than about 3e-5 blocks are treated as a single
     * point.
     */
    private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSq = segment.m_82556_();
        if (lengthSq <= 1.0E-9D) {
            return point.m_82554_(start);
        }
        double t = point.m_82546_(start).m_82526_(segment) / lengthSq;
        t = Mth.m_14008_(t, 0.0D, 1.0D);
        return point.m_82554_(start.m_82549_(segment.m_82490_(t)));
    }

    /**
     * Points a few blocks apart can land in the same cell and so share a cached result.
     */
    private static int quantize(double value) {
        return Mth.m_14107_(value / QUERY_QUANTIZATION_BLOCKS);
    }

    public record JammingSubject(UUID ownerId, String teamName) {
        public static final JammingSubject NONE = new JammingSubject(null, "");

        /**
         * A null team becomes blank, so the isBlank checks below never meet null.
         */
        public JammingSubject {
            teamName = teamName == null ? "" : teamName;
        }

        /**
         * Matches by owner UUID first, then by a shared team name that is not blank. A station
         * without an owner is never friendly.
         */
        private boolean isFriendlyTo(EwStationService.StationSnapshot station) {
            if (station.ownerUuid() == null) {
                return false;
            }
            if (ownerId != null && ownerId.equals(station.ownerUuid())) {
                return true;
            }
            return !teamName.isBlank() && !station.ownerTeamName().isBlank() && teamName.equals(station.ownerTeamName());
        }
    }

    public record JammingExposure(double percent, int stationCount) {
        public static final JammingExposure NONE = new JammingExposure(0.0D, 0);

        public JammingExposure {
            // Non-finite percentages become 0, and a negative station count becomes 0.
            percent = Double.isFinite(percent) ? Mth.m_14008_(percent, 0.0D, 100.0D) : 0.0D;
            stationCount = Math.max(0, stationCount);
        }
    }

    public record CacheDiagnostics(int entries, long hits, long misses, long calculations, long evictions,
                                   long revisionClears, long policyClears, long manualClears) {
        public static final CacheDiagnostics EMPTY = new CacheDiagnostics(0, 0L, 0L, 0L, 0L, 0L, 0L, 0L);

        /**
         * Returns 0 rather than dividing when no lookups have been counted.
         */
        public double hitRatePercent() {
            long total = hits + misses;
            return total <= 0L ? 0.0D : hits * 100.0D / total;
        }
    }

    /**
     * Compared by value in prepare; any change in these config values empties the cache.
     */
    private record CachePolicy(int maximumRange, boolean affectsFriendlyUnits, boolean radioEnabled,
                               boolean videoEnabled, boolean controlEnabled) {
        private static CachePolicy current() {
            return new CachePolicy(
                    MHWarfareConfig.SERVER.ewJammerMaxRangeBlocks.get(),
                    MHWarfareConfig.SERVER.ewJammerAffectsFriendlyUnits.get(),
                    MHWarfareConfig.SERVER.ewEnableRadioJamming.get(),
                    MHWarfareConfig.SERVER.ewEnableVideoJamming.get(),
                    MHWarfareConfig.SERVER.ewEnableControlJamming.get());
        }
    }

    /**
     * Owners and teams are part of the key because friendly protection makes the result depend on
     * who is at each end.
     */
    private record QueryKey(ResourceKey<Level> dimension, int startX, int startY, int startZ,
                             int endX, int endY, int endZ, EwJammingChannel channel,
                             UUID firstOwner, String firstTeam, UUID secondOwner, String secondTeam) {
        private static QueryKey create(ResourceKey<Level> dimension, Vec3 signalStart, Vec3 signalEnd,
                                       EwJammingChannel channel, JammingSubject firstSubject,
                                       JammingSubject secondSubject) {
            int startX = quantize(signalStart.f_82479_);
            int startY = quantize(signalStart.f_82480_);
            int startZ = quantize(signalStart.f_82481_);
            int endX = quantize(signalEnd.f_82479_);
            int endY = quantize(signalEnd.f_82480_);
            int endZ = quantize(signalEnd.f_82481_);
            // Orders the endpoints so A→B and B→A give the same key. The subjects swap with them,
            // which keeps each subject paired with its own end.
            if (comparePoint(endX, endY, endZ, startX, startY, startZ) < 0) {
                int swappedX = startX;
                int swappedY = startY;
                int swappedZ = startZ;
                startX = endX;
                startY = endY;
                startZ = endZ;
                endX = swappedX;
                endY = swappedY;
                endZ = swappedZ;

                // Normalise the endpoint order so reversed segments share one cache entry.
                JammingSubject temporaryProfile = firstSubject;
                firstSubject = secondSubject;
                secondSubject = temporaryProfile;
            }
            return new QueryKey(dimension, startX, startY, startZ, endX, endY, endZ, channel,
                    firstSubject.ownerId(), firstSubject.teamName(), secondSubject.ownerId(), secondSubject.teamName());
        }

        /**
         * Orders points by X, then Y, then Z.
         */
        private static int comparePoint(int firstX, int firstY, int firstZ, int secondX, int secondY, int secondZ) {
            int comparison = Integer.compare(firstX, secondX);
            if (comparison != 0) {
                return comparison;
            }
            comparison = Integer.compare(firstY, secondY);
            return comparison != 0 ? comparison : Integer.compare(firstZ, secondZ);
        }
    }

    private record CachedExposure(JammingExposure exposure, long gameTime) {
    }

    private static final class QueryCache {
        /**
         * Access order (the true flag) puts recently read or written keys last, so trimming from
         * the front drops the least recently used.
         */
        private final LinkedHashMap<QueryKey, CachedExposure> entries = new LinkedHashMap<>(128, 0.75F, true);
        /**
         * Long.MIN_VALUE means no revision has been seen yet, so the first prepare is not counted
         * as a revision clear.
         */
        private long revision = Long.MIN_VALUE;
        private CachePolicy policy;
        private long hits;
        private long misses;
        private long calculations;
        private long evictions;
        private long revisionClears;
        private long policyClears;
        private long manualClears;
        /**
         * Long.MIN_VALUE makes the first store after creation trigger a cleanup sweep.
         */
        private long lastCleanupGameTime = Long.MIN_VALUE;

        /**
         * Checks the revision and the policy separately; a clear only counts in the diagnostics if
         * it removed something.
         */
        private void prepare(long nextRevision, CachePolicy nextPolicy) {
            if (revision != nextRevision) {
                if (revision != Long.MIN_VALUE && !entries.isEmpty()) {
                    revisionClears++;
                }
                entries.clear();
                revision = nextRevision;
            }
            if (policy == null || !policy.equals(nextPolicy)) {
                if (policy != null && !entries.isEmpty()) {
                    policyClears++;
                }
                entries.clear();
                policy = nextPolicy;
            }
        }

        private void put(QueryKey key, CachedExposure exposure) {
            entries.put(key, exposure);
            trimToMaximum();
        }

        private void trimToMaximum() {
            while (entries.size() > MAX_CACHE_ENTRIES) {
                Iterator<QueryKey> iterator = entries.keySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                iterator.next();
                iterator.remove();
                evictions++;
            }
        }

        private CacheDiagnostics snapshot() {
            return new CacheDiagnostics(entries.size(), hits, misses, calculations, evictions,
                    revisionClears, policyClears, manualClears);
        }
    }
}
