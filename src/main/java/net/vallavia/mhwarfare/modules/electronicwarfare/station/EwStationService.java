/*
 * Keeps a per-server registry of active electronic-warfare stations built from control consoles,
 * and answers which stations lie near a line segment. update copies a console's state into an
 * immutable StationSnapshot and stores it by dimension and block position. A new station is also
 * filed into a per-dimension map from chunk key to station keys, and removal undoes both maps
 * together. querySegment scans that chunk index to collect candidates. jammingRevision increases
 * whenever a station appears, disappears or changes a jamming-relevant field, so readers can
 * compare revisions to detect change, and counters feed Diagnostics.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.station;

import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class EwStationService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One service per server; weak keys let an entry go once its server is no longer referenced
     * elsewhere, and get and clear lock the map around their check-and-insert or removal.
     */
    private static final Map<MinecraftServer, EwStationService> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final WeakReference<MinecraftServer> server;
    private final Map<StationKey, StationSnapshot> stations = new HashMap<>();
    /**
     * Dimension to chunk key to station keys; holds the same keys as stations, because index and
     * unindex run only alongside inserts and removals in stations, and clear empties both.
     */
    private final Map<ResourceKey<Level>, Map<Long, Set<StationKey>>> byChunk = new HashMap<>();
    private long jammingRevision;
    /**
     * Long.MIN_VALUE means no limit warning has been logged yet.
     */
    private long lastLimitWarningGameTime = Long.MIN_VALUE;
    private long segmentQueries;
    private long occupiedBucketChecks;
    private long returnedCandidates;
    private long stationLimitRejections;

    /**
     * Sorts by m_123341_, then m_123342_, then m_123343_ of pos, giving callers a fixed order
     * instead of HashMap iteration order.
     */
    private static final Comparator<StationSnapshot> STATION_ORDER = Comparator
            .comparingInt((StationSnapshot station) -> station.pos().m_123341_())
            .thenComparingInt(station -> station.pos().m_123342_())
            .thenComparingInt(station -> station.pos().m_123343_());

    private EwStationService(MinecraftServer server) {
        this.server = new WeakReference<>(server);
    }

    public static EwStationService get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }

        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(server, EwStationService::new);
        }
    }

    public static void clear(MinecraftServer server) {
        if (server == null) {
            return;
        }

        synchronized (INSTANCES) {
            EwStationService removed = INSTANCES.remove(server);
            if (removed != null) {
                removed.stations.clear();
                removed.byChunk.clear();
                // Bumped after clearing so code still holding the removed instance sees a new
                // revision.
                removed.jammingRevision++;
            }
        }
    }

    public void update(EwControlConsoleBlockEntity console) {
        if (!(console.m_58904_() instanceof ServerLevel level)) {
            return;
        }

        StationKey key = new StationKey(level.m_46472_(), console.m_58899_().m_7949_());
        // An inactive console, or EW switched off in config, withdraws any station published for
        // this position; removeKey does nothing if none was stored.
        if (!console.isStationActive() || !MHWarfareConfig.SERVER.ewEnabled.get()) {
            removeKey(key);
            return;
        }

        StationSnapshot next = new StationSnapshot(
                level.m_46472_(),
                console.m_58899_().m_7949_(),
                console.getMode(),
                console.getEffectivePowerPercent(),
                console.getEffectiveRangeBlocks(),
                console.getTemperatureCelsius(),
                console.getThermalSignaturePermille(),
                console.getTransmitterHealthPermille(),
                console.getAntennaHealthPermille(),
                console.getPowerUnitHealthPermille(),
                console.getConsoleHealthPermille(),
                console.isShowRangeEnabled(),
                console.getOwnerUuid(),
                console.getOwnerTeamName());

        StationSnapshot previous = stations.get(key);
        // The limit only blocks new keys; an already-published station keeps updating even when
        // the count is at or above the maximum, for example after the configured maximum is
        // lowered.
        if (previous == null && stations.size() >= MHWarfareConfig.SERVER.ewMaximumActiveStations.get()) {
            long now = level.m_46467_();
            // The MIN_VALUE check comes first so that now minus MIN_VALUE, which would overflow,
            // is never evaluated; after that the warning repeats at most once per 200 units of
            // level.m_46467_(), while every rejection is still counted.
            if (lastLimitWarningGameTime == Long.MIN_VALUE || now - lastLimitWarningGameTime >= 200L) {
                lastLimitWarningGameTime = now;
                LOGGER.warn("EW active-station limit reached ({}) - station at {} is not published",
                        MHWarfareConfig.SERVER.ewMaximumActiveStations.get(), console.m_58899_());
            }
            stationLimitRejections++;
            return;
        }

        // Overwrites an existing snapshot in place; the chunk index needs no change because the
        // key, and so its chunk, is the same.
        stations.put(key, next);
        if (previous == null) {
            index(key);
            jammingRevision++;
        } else if (!previous.jammingFingerprint().equals(next.jammingFingerprint())) {
            // Only changes to jamming-relevant fields (mode, power, range, owner) bump the revision.
            jammingRevision++;
        }
    }

    public void remove(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }

        removeKey(new StationKey(level.m_46472_(), pos.m_7949_()));
    }

    /**
     * A null dimension matches nothing and yields an empty list; the result is a sorted, read-only
     * copy.
     */
    public Collection<StationSnapshot> snapshot(ResourceKey<Level> dimension) {
        ArrayList<StationSnapshot> result = new ArrayList<>();
        for (StationSnapshot snapshot : stations.values()) {
            if (dimension != null && dimension.equals(snapshot.dimension())) {
                result.add(snapshot);
            }
        }
        result.sort(STATION_ORDER);
        return Collections.unmodifiableList(result);
    }

    public Collection<StationSnapshot> querySegment(ResourceKey<Level> dimension, Vec3 start, Vec3 end, double maximumRange) {
        if (dimension == null || start == null || end == null || maximumRange <= 0.0D) {
            return ListHolder.EMPTY;
        }
        // Counted only for valid arguments; queries that then find no index for the dimension
        // still count toward the averages.
        segmentQueries++;

        Map<Long, Set<StationKey>> dimensionIndex = byChunk.get(dimension);
        if (dimensionIndex == null || dimensionIndex.isEmpty()) {
            return ListHolder.EMPTY;
        }

        // Coarse filter per chunk: every occupied bucket in the dimension is visited, and a chunk
        // is kept when its point lies within maximumRange plus 12 of the segment, measured on
        // f_82479_ and f_82481_ only; the stations returned are candidates, not stations checked
        // against their own range.
        double chunkPadding = maximumRange + 12.0D;
        HashSet<StationKey> candidates = new HashSet<>();
        for (Map.Entry<Long, Set<StationKey>> entry : dimensionIndex.entrySet()) {
            occupiedBucketChecks++;
            ChunkPos chunk = new ChunkPos(entry.getKey());
            // The f_82480_ value is the midpoint of the segment's, but distanceToSegmentHorizontal
            // ignores that component.
            Vec3 chunkCenter = new Vec3(chunk.m_151390_(), (start.f_82480_ + end.f_82480_) * 0.5D, chunk.m_151393_());
            if (distanceToSegmentHorizontal(chunkCenter, start, end) <= chunkPadding) {
                candidates.addAll(entry.getValue());
            }
        }
        if (candidates.isEmpty()) {
            return ListHolder.EMPTY;
        }

        ArrayList<StationSnapshot> result = new ArrayList<>(candidates.size());
        for (StationKey key : candidates) {
            StationSnapshot snapshot = stations.get(key);
            if (snapshot != null) {
                result.add(snapshot);
            }
        }
        result.sort(STATION_ORDER);
        // Accumulates result sizes for averageCandidatesPerQuery.
        returnedCandidates += result.size();
        return Collections.unmodifiableList(result);
    }

    public Diagnostics diagnostics() {
        return new Diagnostics(
                stations.size(),
                indexedChunkCount(),
                jammingRevision,
                segmentQueries,
                occupiedBucketChecks,
                returnedCandidates,
                stationLimitRejections);
    }

    private int indexedChunkCount() {
        int count = 0;
        for (Map<Long, Set<StationKey>> dimensionIndex : byChunk.values()) {
            count += dimensionIndex.size();
        }
        return count;
    }

    public long jammingRevision() {
        return jammingRevision;
    }

    public int activeStationCount() {
        return stations.size();
    }

    private void index(StationKey key) {
        long chunkKey = new ChunkPos(key.pos()).m_45588_();
        byChunk.computeIfAbsent(key.dimension(), ignored -> new HashMap<>())
                .computeIfAbsent(chunkKey, ignored -> new HashSet<>())
                .add(key);
    }

    /**
     * Removes the key, prunes an emptied bucket, then an emptied dimension map, so
     * indexedChunkCount counts only chunks that still hold stations.
     */
    private void unindex(StationKey key) {
        Map<Long, Set<StationKey>> dimensionIndex = byChunk.get(key.dimension());
        if (dimensionIndex == null) {
            return;
        }
        long chunkKey = new ChunkPos(key.pos()).m_45588_();
        Set<StationKey> bucket = dimensionIndex.get(chunkKey);
        if (bucket != null) {
            bucket.remove(key);
            if (bucket.isEmpty()) {
                dimensionIndex.remove(chunkKey);
            }
        }
        if (dimensionIndex.isEmpty()) {
            byChunk.remove(key.dimension());
        }
    }

    /**
     * Only an actual removal touches the index and the revision, so removing an absent key again
     * leaves jammingRevision unchanged.
     */
    private void removeKey(StationKey key) {
        StationSnapshot removed = stations.remove(key);
        if (removed != null) {
            unindex(key);
            jammingRevision++;
        }
    }

    /**
     * Projects point onto the segment in the f_82479_/f_82481_ plane, clamps t to the range 0 to 1
     * so the nearest point stays on the segment, and returns the distance to it; a segment shorter
     * than about 3e-5 is treated as the point start. Example: start (0,0), end (10,0), point
     * (15,3) gives t = 150/100 = 1.5, clamped to 1, nearest (10,0), distance sqrt(25+9), about
     * 5.83.
     */
    private static double distanceToSegmentHorizontal(Vec3 point, Vec3 start, Vec3 end) {
        double sx = end.f_82479_ - start.f_82479_;
        double sz = end.f_82481_ - start.f_82481_;
        double lengthSquared = sx * sx + sz * sz;
        if (lengthSquared <= 1.0E-9D) {
            double dx = point.f_82479_ - start.f_82479_;
            double dz = point.f_82481_ - start.f_82481_;
            return Math.sqrt(dx * dx + dz * dz);
        }
        double t = ((point.f_82479_ - start.f_82479_) * sx + (point.f_82481_ - start.f_82481_) * sz) / lengthSquared;
        t = Math.max(0.0D, Math.min(1.0D, t));
        double nearestX = start.f_82479_ + sx * t;
        double nearestZ = start.f_82481_ + sz * t;
        double dx = point.f_82479_ - nearestX;
        double dz = point.f_82481_ - nearestZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private record StationKey(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Fields whose change bumps jammingRevision; temperature, thermal signature, health values and
     * showRange are left out, so updates to those alone don't.
     */
    private record JammingFingerprint(EwStationMode mode, int powerPercent, int rangeBlocks, UUID ownerUuid, String ownerTeamName) {}

    public record Diagnostics(
            int activeStations,
            int indexedChunks,
            long revision,
            long segmentQueries,
            long occupiedBucketChecks,
            long returnedCandidates,
            long stationLimitRejections) {
        /**
         * Zero queries gives 0.0 instead of dividing by zero; for example, 10 bucket checks over 4
         * queries gives 2.5.
         */
        public double averageBucketsPerQuery() {
            return segmentQueries <= 0L ? 0.0D : (double) occupiedBucketChecks / segmentQueries;
        }

        public double averageCandidatesPerQuery() {
            return segmentQueries <= 0L ? 0.0D : (double) returnedCandidates / segmentQueries;
        }
    }

    public record StationSnapshot(
            ResourceKey<Level> dimension,
            BlockPos pos,
            EwStationMode mode,
            int powerPercent,
            int rangeBlocks,
            double temperatureCelsius,
            int thermalSignaturePermille,
            int transmitterHealthPermille,
            int antennaHealthPermille,
            int powerUnitHealthPermille,
            int consoleHealthPermille,
            boolean showRange,
            UUID ownerUuid,
            String ownerTeamName) {
        /**
         * Null team names become the empty string, so null and the empty string compare equal in
         * the jamming fingerprint.
         */
        public StationSnapshot {
            ownerTeamName = ownerTeamName == null ? "" : ownerTeamName;
        }

        private JammingFingerprint jammingFingerprint() {
            return new JammingFingerprint(mode, powerPercent, rangeBlocks, ownerUuid, ownerTeamName);
        }
    }

    /**
     * Holds the shared immutable empty result returned by querySegment's early exits.
     */
    private static final class ListHolder {
        private static final Collection<StationSnapshot> EMPTY = List.of();
    }
}
