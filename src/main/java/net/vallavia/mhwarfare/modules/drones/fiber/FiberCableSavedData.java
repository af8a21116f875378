/*
 * Keeps, per level, the fiber cables that tether drones to their owning players, saves and reloads
 * them, and files every cable segment in a 16-block XZ grid so spatial queries only look at nearby
 * segments. connect creates a cable, advance extends it on each drone update, and tick settles all
 * paths under a shared work budget and deletes cables whose removal time has passed;
 * traceProjectile, severProjectile and canCut find segments through the grid. Whenever a segment's
 * endpoints change, reindex is called so the cells map and each cable's indexed map agree, while
 * worldNodes tracks the node total against a cap. Severing schedules deletion 1200 game ticks
 * later instead of removing the cable at once. Probe answers collision, lava and support questions
 * against the level and refuses to answer for unloaded chunks.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FiberCableSavedData extends SavedData {
    public static final String NAME = "mhwarfare_fiber_cables";
    /**
     * Caps the cable count in connect and in load.
     */
    private static final int MAX_CABLES = 64;
    /**
     * Caps the node total across all cables; connect and advance keep 8 nodes of headroom, sever
     * needs 2.
     */
    private static final int MAX_WORLD_NODES = 120_000;
    /**
     * Names the span between nodes index and index + 1 of the cable keyed by cableId, which is the
     * drone's UUID.
     */
    public record Segment(UUID cableId, int index) {}
    /**
     * shotFraction runs from 0 at the shot's start to 1 at its end, and point is the position on
     * the shot at that fraction.
     */
    public record ProjectileHit(UUID cableId, int segment, Vec3 point, double shotFraction) {}
    public static final class Cable {
        /**
         * removeAt is the game time at which tick deletes the cable; 0 means no deletion is
         * scheduled yet.
         */
        public final UUID droneId, ownerId; public final FiberCablePath path; public long removeAt;
        /**
         * Maps each segment index to the grid keys it is currently filed under, so reindex and
         * tick can take it out of exactly those buckets.
         */
        final Map<Integer, Set<Long>> indexed = new HashMap<>();
        public Cable(UUID drone, UUID owner, FiberCablePath path) { droneId = drone; ownerId = owner; this.path = path; }
    }
    /**
     * Keyed by drone UUID; insertion order fixes both save order and the rotation order tick uses.
     */
    public final Map<UUID, Cable> cables = new LinkedHashMap<>();
    /**
     * Maps a grid key to the segments whose XZ bounding box overlaps that 16-block cell.
     */
    private final Map<Long, Set<Segment>> cells = new HashMap<>();
    /**
     * settleCursor picks the cable tick starts with and advances on every tick.
     */
    private int worldNodes, settleCursor;

    /**
     * Fetches this level's instance from its data storage under NAME, loading it or creating an
     * empty one as needed.
     */
    public static FiberCableSavedData get(ServerLevel level) { return level.m_8895_().m_164861_(FiberCableSavedData::load, FiberCableSavedData::new, NAME); }
    public Cable get(UUID drone) { return cables.get(drone); }

    /**
     * A drone that is already tethered gets its existing cable back unchanged; null means a check
     * failed: caps reached, different level, drone not owned by the player, player state, squared
     * distance over 36 (beyond 6 blocks) or an empty spool.
     */
    public Cable connect(Khizhak13Entity drone, ServerPlayer player) {
        Cable current = get(drone.m_20148_()); if (current != null) return current; if (cables.size() >= MAX_CABLES || worldNodes + 8 > MAX_WORLD_NODES || player.m_284548_() != drone.m_9236_() || !drone.isOwnedBy(player) || !player.m_6084_() || player.m_5833_() || player.m_20280_(drone) > 36
                || FiberSpoolData.remaining(drone.getFrameStack()) <= 0) return null;
        Vec3 from = playerAnchor(player);
        Vec3 to = drone.fiberExitPosition();

        Probe probe = new Probe(player.m_284548_());
        // move returns null for unloaded chunks and stops short of the target on a block hit, so
        // the cable is only laid along a clear straight line; a squared gap up to 1e-3 still
        // counts as reaching the drone.
        Vec3 blocked = probe.move(from, to);
        if (blocked == null || blocked.m_82557_(to) > 1e-3) return null;
        FiberCablePath path = new FiberCablePath();
        // The path is given the spool's remaining length as its limit.
        path.connect(from, to, FiberSpoolData.remaining(drone.getFrameStack()));
        Cable cable = new Cable(drone.m_20148_(), player.m_20148_(), path);
        cables.put(cable.droneId, cable);
        worldNodes += path.nodes.size();
        int lavaSegment = -1;
        // Every segment is filed before any sever, and only the first segment found in lava is
        // remembered.
        for (int i = 0; i < path.nodes.size() - 1; i++) {
            reindex(cable, i);
            if (lavaSegment < 0 && probe.destructive(path.nodes.get(i).point, path.nodes.get(i + 1).point)) lavaSegment = i;
        }
        // Cutting happens after indexing because sever's openCut reindexes segments that must
        // already be filed.
        if (lavaSegment >= 0) sever(player.m_284548_(), cable, lavaSegment);
        m_77762_(); return cable;
    }
    /**
     * Anchors at 0.46 of the player's height above the feet, e.g. 0.828 blocks for a
     * 1.8-block-tall player.
     */
    public static Vec3 playerAnchor(ServerPlayer player) { return player.m_20182_().m_82520_(0, player.m_20206_() * 0.46, 0); }

    public void advance(ServerLevel level, Khizhak13Entity drone) {
        Cable cable = get(drone.m_20148_()); if (cable == null) return;
        // Only intact cables are extended; a severed one is still pushed to the drone at the end.
        if (cable.path.intact()) {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cable.ownerId);
            // An owner who is offline, dead, spectating or in another level cuts the cable at
            // segment 0, the player end.
            if (owner == null || !owner.m_6084_() || owner.m_5833_() || owner.m_284548_() != level) sever(level, cable, 0);
            else {
            int before = cable.path.nodes.size();
            // With no node headroom left the cable is cut at its last segment, before - 2, which
            // is the drone end: n nodes give segments 0 to n - 2.
            if (worldNodes + 8 > MAX_WORLD_NODES) sever(level, cable, before - 2);
            else {
            Probe probe = new Probe(level);
            int[] lavaSegment = {-1};
            // The callback runs per changed segment index, refiling it and noting the first
            // segment that now touches lava.
            cable.path.advance(playerAnchor(owner), drone.fiberExitPosition(), i -> {
                reindex(cable, i); if (lavaSegment[0] < 0 && segmentDestructive(cable, i, probe)) lavaSegment[0] = i;
            });
            // The net change can be negative when the path drops nodes.
            worldNodes += cable.path.nodes.size() - before;
            // A break reported by the path itself takes priority over a lava contact.
            if (!cable.path.intact()) sever(level, cable, cable.path.severedSegment);
            else if (lavaSegment[0] >= 0) sever(level, cable, lavaSegment[0]);
            }
            }
            m_77762_();
        }
        drone.synchronizeFiber(cable);
    }

    /**
     * breakAt runs on every call, but only the first sever opens the cut and schedules deletion,
     * so repeated cuts never push removeAt later.
     */
    public void sever(ServerLevel level, Cable cable, int index) {
        cable.path.breakAt(index);
        if (cable.removeAt == 0) {
            int before = cable.path.nodes.size();
            // openCut adds nodes, so it is skipped when two more would exceed the node cap.
            if (worldNodes + 2 <= MAX_WORLD_NODES) cable.path.openCut(i -> reindex(cable, i));
            worldNodes += cable.path.nodes.size() - before;
            // 1200 ticks is one minute at the normal 20 ticks per second.
            cable.removeAt = level.m_46467_() + 1_200;
        }
        // The drone is only updated when it is currently loaded in this level.
        if (level.m_8791_(cable.droneId) instanceof Khizhak13Entity drone) drone.synchronizeFiber(cable);
        m_77762_();
    }
    /**
     * Cuts at the drone-end segment when the drone goes away.
     */
    public void removed(ServerLevel level, UUID drone) { Cable cable = get(drone); if (cable != null) sever(level, cable, cable.path.nodes.size() - 2); }

    public boolean canCut(ServerPlayer player, UUID cableId, int index) {
        // The player must be alive, not spectating, sneaking, and have no container open other
        // than their own inventory menu.
        if (!player.m_6084_() || player.m_5833_() || !player.m_6144_() || player.f_36096_ != player.f_36095_) return false;
        Cable cable = get(cableId);
        // Only intact cables can be cut, and index must name an existing segment.
        if (cable == null || !cable.path.intact() || index < 0 || index + 1 >= cable.path.nodes.size()) return false;

        Vec3 eye = player.m_146892_();
        // pick gives the aimed point on this segment from the eye and look direction; null rejects
        // the cut.
        Vec3 point = FiberCableAim.pick(eye, player.m_20154_(), cable.path.nodes.get(index).point, cable.path.nodes.get(index + 1).point);
        if (point == null) return false;
        // The aimed point must be reachable from the eye without a block in between.
        Vec3 visible = new Probe(player.m_284548_()).move(eye, point);
        return visible != null && visible.m_82557_(point) < 1e-3;
    }

    /**
     * Returns the hit that comes earliest along the shot, or null for no cables, non-finite input,
     * a negative radius or a zero-length shot.
     */
    public ProjectileHit traceProjectile(Vec3 from, Vec3 to, double projectileRadius) {
        if (cables.isEmpty()) return null;
        if (!FiberCablePath.finite(from) || !FiberCablePath.finite(to) || !Double.isFinite(projectileRadius) || projectileRadius < 0) return null;
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1e-12) return null;
        // Cable radius 0.009 plus the projectile radius capped at 0.05; e.g. a radius of 0.2 gives
        // 0.059.
        double hitRadius = 0.009 + Math.min(0.05, projectileRadius);
        Vec3 center = from.m_82549_(to).m_82490_(0.5);
        // The grid is XZ only, so the search radius is half the shot's horizontal length plus
        // margins; a shot from (0,0,0) to (30,5,40) has horizontal length 50 and searches 25.079
        // blocks around (15,2.5,20).
        double horizontalHalf = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_) * 0.5;
        ProjectileHit best = null;
        for (Segment candidate : nearby(center, horizontalHalf + hitRadius + 0.02)) {
            Cable cable = get(candidate.cableId());
            int index = candidate.index();
            // Segments found through the grid can be stale after a cut or path change, so they are
            // checked again before measuring.
            if (cable == null || !cable.path.intact() || index < 0 || index + 1 >= cable.path.nodes.size()) continue;
            Vec3 a = cable.path.nodes.get(index).point;
            Vec3 b = cable.path.nodes.get(index + 1).point;
            SegmentDistance distance = segmentDistance(from, to, a, b);
            // Among segments within hitRadius, the one reached at the smallest shot fraction wins.
            if (distance.distanceSqr <= hitRadius * hitRadius
                    && (best == null || distance.firstFraction < best.shotFraction())) {
                best = new ProjectileHit(candidate.cableId(), index,
                        from.m_165921_(to, distance.firstFraction), distance.firstFraction);
            }
        }
        return best;
    }

    public ProjectileHit severProjectile(ServerLevel level, Vec3 from, Vec3 to, double projectileRadius) {
        ProjectileHit hit = traceProjectile(from, to, projectileRadius);
        if (hit == null) return null;
        Cable cable = get(hit.cableId());
        // Rechecked because traceProjectile only considered intact cables but the result is acted
        // on here.
        if (cable == null || !cable.path.intact()) return null;
        sever(level, cable, hit.segment());
        return hit;
    }

    private record SegmentDistance(double distanceSqr, double firstFraction) {}

    // Closest points between segments p1-q1 and p2-q2; firstFraction is the parameter along the first segment.
    private static SegmentDistance segmentDistance(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.m_82546_(p1), d2 = q2.m_82546_(p2), r = p1.m_82546_(p2);
        double a = d1.m_82526_(d1), e = d2.m_82526_(d2), f = d2.m_82526_(r), s, t;
        // Both segments shrunk to points: the distance is just between their starts.
        if (a <= 1e-12 && e <= 1e-12) return new SegmentDistance(p1.m_82557_(p2), 0);
        // Only the first is a point, so the second segment's parameter is p1's projection onto it,
        // clamped.
        if (a <= 1e-12) { s = 0; t = clamp01(f / e); }
        else {
            double c = d1.m_82526_(r);
            if (e <= 1e-12) { t = 0; s = clamp01(-c / a); }
            else {
                double b = d1.m_82526_(d2), denominator = a * e - b * b;
                // Near-parallel segments have no unique closest pair, so s falls back to 0 and t
                // follows from it. Example: p1 (0,0,0), q1 (2,0,0), p2 (1,1,0), q2 (1,-1,0) give
                // a=4, e=4, b=0, c=-2, f=2, so s=0.5, t=0.5 and distance 0 at (1,0,0).
                s = Math.abs(denominator) > 1e-12 ? clamp01((b * f - c * e) / denominator) : 0;
                t = (b * s + f) / e;
                // When t leaves [0,1] it is clamped and s is recomputed for that fixed end of the
                // second segment.
                if (t < 0) { t = 0; s = clamp01(-c / a); }
                else if (t > 1) { t = 1; s = clamp01((b - c) / a); }
            }
        }
        Vec3 first = p1.m_82549_(d1.m_82490_(s)), second = p2.m_82549_(d2.m_82490_(t));
        return new SegmentDistance(first.m_82557_(second), s);
    }
    private static double clamp01(double value) { return Math.max(0, Math.min(1, value)); }
    /**
     * Rejects stale indexes and broken paths before asking the probe.
     */
    private static boolean segmentDestructive(Cable cable, int index, FiberCablePath.CollisionProbe probe) {
        return cable != null && cable.path.intact() && index >= 0 && index + 1 < cable.path.nodes.size()
                && probe.destructive(cable.path.nodes.get(index).point, cable.path.nodes.get(index + 1).point);
    }

    /**
     * Covers the square of cells around center in XZ, ignoring height; the LinkedHashSet removes
     * segments filed in several cells, and collection stops at 8192 results.
     */
    public Set<Segment> nearby(Vec3 center, double radius) {
        Set<Segment> out = new LinkedHashSet<>(); int minX = cell(center.f_82479_ - radius), maxX = cell(center.f_82479_ + radius), minZ = cell(center.f_82481_ - radius), maxZ = cell(center.f_82481_ + radius);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) { Set<Segment> found = cells.get(key(x, z)); if (found != null) for (Segment segment : found) { out.add(segment); if (out.size() >= 8192) return out; } }
        return out;
    }
    /**
     * Floor division keeps negative coordinates in the right cell: -0.5 maps to -1 and 31.9 to 1.
     */
    private static int cell(double coordinate) { return (int) Math.floor(coordinate / 16.0); }
    // Packs a 16-block grid cell's x and z into one long.
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    /**
     * Files the segment under every cell its XZ bounding box overlaps.
     */
    private void reindex(Cable cable, int index) {
        if (index < 0 || index + 1 >= cable.path.nodes.size()) return;
        Vec3 a = cable.path.nodes.get(index).point, b = cable.path.nodes.get(index + 1).point;
        Set<Long> fresh = new HashSet<>();
        int minX = cell(Math.min(a.f_82479_, b.f_82479_)), maxX = cell(Math.max(a.f_82479_, b.f_82479_)), minZ = cell(Math.min(a.f_82481_, b.f_82481_)), maxZ = cell(Math.max(a.f_82481_, b.f_82481_));
        // A segment spanning more than five cells on either axis returns here without touching the
        // index, so any earlier filing stays as it was.
        if (maxX - minX > 4 || maxZ - minZ > 4) return;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) fresh.add(key(x, z));
        // Unchanged coverage needs no bucket edits.
        Set<Long> previous = cable.indexed.get(index); if (fresh.equals(previous)) return;
        Segment segment = new Segment(cable.droneId, index);
        // Takes the segment out of its old buckets and drops buckets left empty, keeping cells
        // from growing.
        if (previous != null) for (long k : previous) { Set<Segment> bucket = cells.get(k); if (bucket != null) { bucket.remove(segment); if (bucket.isEmpty()) cells.remove(k); } }
        for (long k : fresh) cells.computeIfAbsent(k, ignored -> new LinkedHashSet<>()).add(segment);
        cable.indexed.put(index, fresh);
    }

    public void tick(ServerLevel level) {
        if (cables.isEmpty()) return;
        // The copy lets the removal loop delete from cables while iterating; floorMod keeps the
        // start index valid even after settleCursor overflows negative.
        List<Cable> active = new ArrayList<>(cables.values()); Probe probe = new Probe(level); int remainingWork = 512, start = Math.floorMod(settleCursor++, active.size());
        for (int n = 0; n < active.size(); n++) {
            // Each cable's share is the unused budget divided by the cables left, so unused work
            // flows on: with 3 cables the first gets 170, and if it spends 100 the second gets 412
            // / 2 = 206.
            Cable c = active.get((start + n) % active.size()); int share = remainingWork / (active.size() - n);
            int[] lavaSegment = {-1};
            remainingWork -= c.path.settle(probe, share, level.m_46467_(), i -> { reindex(c, i); if (lavaSegment[0] < 0 && segmentDestructive(c, i, probe)) lavaSegment[0] = i; });
            // A lava segment found by the path's own sweep takes priority over one found through
            // the callback.
            int sweptLavaSegment = c.path.takeEnvironmentalSever();
            if (c.path.intact() && sweptLavaSegment >= 0) sever(level, c, sweptLavaSegment);
            else if (c.path.intact() && lavaSegment[0] >= 0) sever(level, c, lavaSegment[0]);
        }
        // Removal unfiles every indexed segment, then drops the cable and its nodes from the
        // total.
        for (Cable c : active) if (c.removeAt > 0 && level.m_46467_() >= c.removeAt) {
            for (Map.Entry<Integer, Set<Long>> entry : c.indexed.entrySet()) { Segment segment = new Segment(c.droneId, entry.getKey()); for (long key : entry.getValue()) { Set<Segment> bucket = cells.get(key); if (bucket != null) { bucket.remove(segment); if (bucket.isEmpty()) cells.remove(key); } } }
            cables.remove(c.droneId); worldNodes -= c.path.nodes.size();
        }
        // Marks the data for saving on every tick that has cables.
        m_77762_();
    }

    private static final class Probe implements FiberCablePath.CollisionProbe {
        private final ServerLevel level;
        Probe(ServerLevel level) { this.level = level; }
        /**
         * Every 16-block column the segment's XZ box touches must have its chunk loaded; spans
         * over five cells per axis count as not loaded.
         */
        private boolean loaded(Vec3 from, Vec3 to) {
            int minX = cell(Math.min(from.f_82479_, to.f_82479_)), maxX = cell(Math.max(from.f_82479_, to.f_82479_)), minZ = cell(Math.min(from.f_82481_, to.f_82481_)), maxZ = cell(Math.max(from.f_82481_, to.f_82481_));
            if (maxX - minX > 4 || maxZ - minZ > 4) return false;
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) if (!level.m_46805_(new BlockPos(x * 16, 0, z * 16))) return false;
            return true;
        }
        @Override public Vec3 move(Vec3 from, Vec3 to) { if (!loaded(from, to)) return null;

            // Clips against block collision shapes only; fluids are ignored here and handled by
            // the lava checks.
            BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            // On a hit, stop slightly off the struck face.
            return hit.m_6662_() == HitResult.Type.MISS ? to : hit.m_82450_().m_82520_(hit.m_82434_().m_122429_() * 0.018, hit.m_82434_().m_122430_() * 0.018, hit.m_82434_().m_122431_() * 0.018);

        }
        /**
         * Unloaded chunks never count as lava.
         */
        @Override public boolean destructive(Vec3 from, Vec3 to) { return loaded(from, to) && touchesLava(from, to); }
        private boolean touchesLava(Vec3 from, Vec3 to) {
            // Matches the cable radius used for projectile hits.
            double radius = 0.009;
            int minX = (int) Math.floor(Math.min(from.f_82479_, to.f_82479_) - radius), maxX = (int) Math.floor(Math.max(from.f_82479_, to.f_82479_) + radius),
                    minY = (int) Math.floor(Math.min(from.f_82480_, to.f_82480_) - radius), maxY = (int) Math.floor(Math.max(from.f_82480_, to.f_82480_) + radius),
                    minZ = (int) Math.floor(Math.min(from.f_82481_, to.f_82481_) - radius), maxZ = (int) Math.floor(Math.max(from.f_82481_, to.f_82481_) + radius);
            long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
            // Larger boxes are sampled instead; a segment crossing 7 blocks on each axis covers
            // 343 blocks and goes to sampledLava.
            if (volume > 256) return sampledLava(from, to, radius);
            for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
                BlockPos pos = new BlockPos(x, y, z); FluidState fluid = level.m_6425_(pos);
                if (!fluid.m_205070_(FluidTags.f_13132_)) continue;
                // The lava box uses the fluid's actual height, grown by the cable radius on all
                // sides.
                double height = fluid.m_76155_(level, pos); if (height <= 0) continue;
                AABB lava = new AABB(x, y, z, x + 1.0, y + height, z + 1.0).m_82400_(radius);
                if (segmentIntersectsBox(from, to, lava)) return true;
            }
            return false;
        }
        private boolean sampledLava(Vec3 from, Vec3 to, double radius) {
            // Samples every 0.2 blocks, at most 256 steps; a 10-block segment gives 50 steps, 51
            // points, each checked at its center and six offsets of the cable radius.
            double length = from.m_82554_(to); int steps = Math.max(1, Math.min(256, (int) Math.ceil(length / 0.2)));
            Vec3[] offsets = {Vec3.f_82478_, new Vec3(radius, 0, 0), new Vec3(-radius, 0, 0), new Vec3(0, radius, 0),
                    new Vec3(0, -radius, 0), new Vec3(0, 0, radius), new Vec3(0, 0, -radius)};
            for (int i = 0; i <= steps; i++) { Vec3 point = from.m_165921_(to, (double) i / steps);
                for (Vec3 offset : offsets) if (level.m_6425_(BlockPos.m_274446_(point.m_82549_(offset))).m_205070_(FluidTags.f_13132_)) return true; }
            return false;
        }
        /**
         * Slab test: the parameter range [0,1] is narrowed by each axis and the segment misses
         * when it becomes empty.
         */
        private static boolean segmentIntersectsBox(Vec3 from, Vec3 to, AABB box) {
            Vec3 delta = to.m_82546_(from); double tMin = 0, tMax = 1;
            double[] start = {from.f_82479_, from.f_82480_, from.f_82481_}, d = {delta.f_82479_, delta.f_82480_, delta.f_82481_},
                    min = {box.f_82288_, box.f_82289_, box.f_82290_}, max = {box.f_82291_, box.f_82292_, box.f_82293_};
            for (int axis = 0; axis < 3; axis++) {
                // A segment with no movement on an axis must already lie within that axis's slab.
                if (Math.abs(d[axis]) < 1e-12) { if (start[axis] < min[axis] || start[axis] > max[axis]) return false; continue; }
                double a = (min[axis] - start[axis]) / d[axis], b = (max[axis] - start[axis]) / d[axis];
                if (a > b) { double swap = a; a = b; b = swap; }
                tMin = Math.max(tMin, a); tMax = Math.min(tMax, b);
                if (tMin > tMax) return false;
            }
            return true;
        }
        /**
         * A point in an unloaded chunk counts as supported; otherwise it is supported when a
         * 0.06-block move in any of the six directions is blocked or lands in an unloaded chunk.
         */
        @Override public boolean supported(Vec3 point) { if (!level.m_46805_(BlockPos.m_274446_(point))) return true;

            for (Direction direction : Direction.values()) {
                Vec3 to = point.m_82520_(direction.m_122429_() * 0.06, direction.m_122430_() * 0.06, direction.m_122431_() * 0.06);
                Vec3 end = move(point, to); if (end == null || end.m_82557_(to) > 1e-6) return true;
            }
            return false;

        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        for (Cable cable : cables.values()) {
            CompoundTag tag = new CompoundTag(); tag.m_128362_("Drone", cable.droneId); tag.m_128362_("Owner", cable.ownerId);
            tag.m_128347_("Remaining", cable.path.remaining); tag.m_128347_("Paid", cable.path.paid);
            tag.m_128347_("Debt", cable.path.payoutDebt);
            tag.m_128347_("Tension", cable.path.tension); tag.m_128347_("BendWear", cable.path.bendWear);
            tag.m_128347_("Bend", cable.path.bend); tag.m_128405_("Break", cable.path.severedSegment); tag.m_128356_("RemoveAt", cable.removeAt);
            ListTag nodes = new ListTag(); for (FiberCablePath.Node node : cable.path.nodes) {
                CompoundTag point = new CompoundTag(); point.m_128347_("X", node.point.f_82479_); point.m_128347_("Y", node.point.f_82480_); point.m_128347_("Z", node.point.f_82481_);
                point.m_128347_("Rest", node.rest); point.m_128379_("Contact", node.contact); nodes.add(point);
            }
            tag.m_128365_("Nodes", nodes); list.add(tag);
        }
        root.m_128365_("Cables", list); return root;
    }

    public static FiberCableSavedData load(CompoundTag root) {
        // Type 10 reads only compound entries; at most MAX_CABLES entries are considered, and ones
        // without both UUIDs are skipped.
        FiberCableSavedData data = new FiberCableSavedData(); ListTag list = root.m_128437_("Cables", 10);
        for (int i = 0; i < Math.min(MAX_CABLES, list.size()); i++) {
            CompoundTag tag = list.m_128728_(i); if (!tag.m_128403_("Drone") || !tag.m_128403_("Owner")) continue;
            FiberCablePath path = new FiberCablePath();
            // safe clamps each value into its range, so corrupt numbers become bounded ones
            // instead of rejecting the cable.
            path.remaining = safe(tag.m_128459_("Remaining"), 20000.0); path.paid = safe(tag.m_128459_("Paid"), 20000.0);
            path.payoutDebt = safe(tag.m_128459_("Debt"), 100); path.tension = safe(tag.m_128459_("Tension"), 1.5);
            path.bendWear = safe(tag.m_128459_("BendWear"), 1); path.bend = safe(tag.m_128459_("Bend"), 1);
            path.severedSegment = tag.m_128441_("Break") ? tag.m_128451_("Break") : -1;
            // Skips cables with fewer than 2 or more than 24000 nodes, ones that would pass the
            // node cap, or a break index that names no segment.
            ListTag nodes = tag.m_128437_("Nodes", 10); if (nodes.size() < 2 || nodes.size() > 24_000 || data.worldNodes + nodes.size() > MAX_WORLD_NODES
                    || path.severedSegment < -1 || path.severedSegment >= nodes.size() - 1) continue;
            boolean valid = true;
            for (int n = 0; n < nodes.size(); n++) {
                CompoundTag p = nodes.m_128728_(n); Vec3 point = new Vec3(p.m_128459_("X"), p.m_128459_("Y"), p.m_128459_("Z"));
                // Neighbouring nodes over 64 blocks apart reject the whole cable, except across
                // the severed segment, where the ends may lie far apart.
                if (!FiberCablePath.finite(point) || (n > 0 && n - 1 != path.severedSegment && point.m_82557_(path.nodes.get(n - 1).point) > 64.0 * 64.0)) { valid = false; break; }
                path.nodes.add(new FiberCablePath.Node(point, safe(p.m_128459_("Rest"), 64), p.m_128471_("Contact")));
            }
            if (!valid) continue; path.restoreEndpoint();
            Cable cable = new Cable(tag.m_128342_("Drone"), tag.m_128342_("Owner"), path); cable.removeAt = Math.max(0, tag.m_128454_("RemoveAt"));
            // A duplicate drone UUID keeps the first cable; only accepted cables add nodes and get
            // filed in the grid.
            if (data.cables.putIfAbsent(cable.droneId, cable) != null) continue; data.worldNodes += path.nodes.size(); for (int n = 0; n < path.nodes.size() - 1; n++) data.reindex(cable, n);
        }
        return data;
    }
    /**
     * Clamps into [0, maximum] and turns NaN or infinity into 0; e.g. safe(-3, 100) is 0 and
     * safe(250, 100) is 100.
     */
    private static double safe(double value, double maximum) { return Double.isFinite(value) ? Math.max(0, Math.min(maximum, value)) : 0; }
}
