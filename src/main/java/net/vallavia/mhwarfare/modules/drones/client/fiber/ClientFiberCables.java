/*
 * Keeps and draws the client's copy of fiber cables sent by the server, and finds which cable the
 * player is aiming at. accept only stores the newest snapshot; the end-of-tick handler commits it,
 * so every segment blends from where it was on screen toward its new endpoints over a few ticks.
 * Unbroken segments are also kept in a size-bounded per-cable route cache, so they can still be
 * drawn when missing from the current snapshot. That cache is purged when a cable breaks or is not
 * refreshed for 40 ticks. The render handler turns both sources into camera-sorted spans, merging
 * far ones, and meshes them with fog pushed out.
 */
package net.vallavia.mhwarfare.modules.drones.client.fiber;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.client.effects.DroneAttitudeSmoother;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.visibility.LongRangeDroneVisibilityPresentationMath;
import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableAim;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCablePath;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberMountGeometry;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered for the client only; tick and render are the static event handlers, while accept and
 * pick are called from elsewhere.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT)
public final class ClientFiberCables {
    /**
     * Spans whose closest point to the camera lies beyond this many blocks are dropped; the
     * squared form below avoids square roots in the hot loops.
     */
    public static final double LONG_RANGE_RENDER_DISTANCE = 2640.0;
    private static final double LONG_RANGE_RENDER_DISTANCE_SQR = LONG_RANGE_RENDER_DISTANCE * LONG_RANGE_RENDER_DISTANCE;
    /**
     * Upper bound on ROUTE_CACHE entries; the least recently refreshed segment is evicted first.
     */
    private static final int MAX_CACHED_SEGMENTS = 2_816;
    /**
     * After sorting nearest first, only this many spans are meshed per frame.
     */
    private static final int MAX_RENDER_SPANS = 512;
    /**
     * A cable whose segments were last cached more than 40 ticks ago is purged in tick.
     */
    private static final int CACHE_STALE_TICKS = 40;
    /**
     * Squared gap of 0.75 blocks; neighbouring spans whose joint is wider than this are never
     * merged.
     */
    private static final double ROUTE_JOIN_EPSILON_SQR = 0.75 * 0.75;

    /**
     * The index is the segment's position along its cable, so index + 1 also names the node at a
     * segment's end.
     */
    private record Key(UUID cable, int index) {
    }

    /**
     * oldA and oldB are where the segment was drawn when it was committed, and target holds the
     * snapshot endpoints it blends toward. snapshotTick is the receive time used to age broken
     * segments.
     */
    private record Visual(
            Vec3 oldA,
            Vec3 oldB,
            FiberCableSnapshotS2CPacket.Segment target,
            long snapshotTick
    ) {
    }

    /**
     * Snapshot endpoints of an unbroken segment, used when no live visual exists for it.
     */
    private record CachedSpan(Vec3 a, Vec3 b) {
    }

    /**
     * Mutable holder reused by appendSimplifiedRoute; two instances are swapped instead of
     * allocating one per span.
     */
    private static final class ResolvedRouteSpan {
        int index;
        Vec3 a;
        Vec3 b;
    }

    /**
     * distanceSqr is the squared distance from the camera to the span's closest point and serves
     * as the sort key.
     */
    private record DrawSpan(
            Vec3 a,
            Vec3 b,
            float opacity,
            boolean broken,
            double distanceSqr
    ) {
    }

    /**
     * Current blend state, rebuilt in full by each commit.
     */
    private static final Map<Key, Visual> SEGMENTS = new LinkedHashMap<>();
    /**
     * Insertion order doubles as recency, because cacheRouteSegment removes a key before putting
     * it back; the head of the iteration is the eviction candidate.
     */
    private static final LinkedHashMap<Key, CachedSpan> ROUTE_CACHE = new LinkedHashMap<>();
    /**
     * Per-cable routes ordered by index, sharing CachedSpan instances with ROUTE_CACHE; both maps
     * must be changed together.
     */
    private static final Map<UUID, TreeMap<Integer, CachedSpan>> ROUTES = new LinkedHashMap<>();
    private static final Map<UUID, Long> CABLE_LAST_SEEN = new HashMap<>();
    /**
     * Level the stored state belongs to; any change of level clears everything.
     */
    private static ClientLevel world;
    /**
     * Time of the last accepted packet; more than 20 ticks without one makes pick return null,
     * hasLongRangeVisuals false, and tick clear the state.
     */
    private static long receivedTick;
    private static long committedTick;
    /**
     * Length of the current blend in ticks, reset by every commit.
     */
    private static double blendTicks = 5.0;
    /**
     * Only the newest packet is kept, so one that arrives before the next commit replaces an
     * uncommitted older one.
     */
    private static FiberCableSnapshotS2CPacket pending;

    /**
     * Private buffer source, flushed at the end of each render call, so cable vertices never wait
     * on another batch.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(4_096));
    private static final ResourceLocation MATERIAL =
            new ResourceLocation("mhwarfare", "textures/misc/fiber_material.png");

    private ClientFiberCables() {
    }

    /**
     * Returns the nearest unbroken segment whose aim hit lies within 3 blocks of the eye and is
     * not hidden by a block, or null when the data belongs to another level or is over 20 ticks
     * old.
     */
    public static FiberCableSnapshotS2CPacket.Segment pick(Vec3 eye, Vec3 look) {
        if (world == null || normalLevel() != world
                || world.m_46467_() - receivedTick > 20L) {
            return null;
        }
        FiberCableSnapshotS2CPacket.Segment best = null;
        // Squared distance, so only hits closer than 3 blocks count; each accepted hit lowers the
        // bar for later segments.
        double bestDistance = 9.0;
        for (Visual visual : SEGMENTS.values()) {
            FiberCableSnapshotS2CPacket.Segment segment = visual.target;
            if (segment.broken()) continue;
            // Tests the target endpoints rather than blended ones; with partial 1 the anchors snap
            // to the players' and drone's current positions when they can be found.
            Vec3 hit = FiberCableAim.pick(eye, look,
                    playerAnchor(segment.anchorA(), segment.a(), segment.a(), 1f),
                    droneAnchor(segment.cable(), segment.anchorB(), segment.b(), 1f));
            if (hit == null) continue;
            double distance = hit.m_82557_(eye);
            if (distance >= bestDistance) continue;
            // A ray from the eye to the hit that misses, or stops within about 0.03 blocks of the
            // hit, means the cable itself is visible.
            BlockHitResult blockHit = world.m_45547_(new ClipContext(eye, hit,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    Minecraft.m_91087_().f_91074_));
            if (blockHit.m_6662_() == HitResult.Type.MISS
                    || blockHit.m_82450_().m_82557_(hit) <= 1.0e-3) {
                bestDistance = distance;
                best = segment;
            }
        }
        return best;
    }

    /**
     * The local player's level when it is a ClientLevel, otherwise null; the anchor lookups also
     * consult Minecraft's rendered level, since an entity may be found in only one of them.
     */
    private static ClientLevel normalLevel() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_9236_() instanceof ClientLevel level ? level : null;
    }

    /**
     * Packets for any other dimension are ignored; a level switch clears old state before the
     * packet is stored for the next tick's commit.
     */
    public static void accept(FiberCableSnapshotS2CPacket packet) {
        ClientLevel level = normalLevel();
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) {
            return;
        }
        if (world != level) {
            clearVisualState();
            world = level;
        }
        pending = packet;
        receivedTick = level.m_46467_();
    }

    /**
     * Leaves world and the tick counters alone; callers assign world themselves.
     */
    private static void clearVisualState() {
        SEGMENTS.clear();
        ROUTE_CACHE.clear();
        ROUTES.clear();
        CABLE_LAST_SEEN.clear();
        pending = null;
    }

    /**
     * Linear scan over ROUTE_CACHE, so a purge costs up to the cache bound.
     */
    private static void purgeCachedCable(UUID cable) {
        ROUTE_CACHE.entrySet().removeIf(entry -> entry.getKey().cable().equals(cable));
        ROUTES.remove(cable);
        CABLE_LAST_SEEN.remove(cable);
    }

    /**
     * Refreshes one segment in both route maps and stamps its cable as seen. If the cache then
     * exceeds 2816 entries, the oldest entries are popped and removed from their route, and a
     * route left empty is dropped. Eviction does not touch CABLE_LAST_SEEN; the stale sweep
     * handles that later.
     */
    private static void cacheRouteSegment(FiberCableSnapshotS2CPacket.Segment segment, long now) {
        Key key = new Key(segment.cable(), segment.index());
        CachedSpan cached = new CachedSpan(segment.a(), segment.b());
        ROUTE_CACHE.remove(key);
        ROUTE_CACHE.put(key, cached);
        ROUTES.computeIfAbsent(segment.cable(), ignored -> new TreeMap<>())
                .put(segment.index(), cached);
        CABLE_LAST_SEEN.put(segment.cable(), now);
        while (ROUTE_CACHE.size() > MAX_CACHED_SEGMENTS) {
            Iterator<Map.Entry<Key, CachedSpan>> oldest = ROUTE_CACHE.entrySet().iterator();
            if (!oldest.hasNext()) break;
            Map.Entry<Key, CachedSpan> eldest = oldest.next();
            oldest.remove();
            TreeMap<Integer, CachedSpan> route = ROUTES.get(eldest.getKey().cable());
            if (route == null) continue;
            route.remove(eldest.getKey().index());
            if (route.isEmpty()) {
                ROUTES.remove(eldest.getKey().cable());
            }
        }
    }

    /**
     * Decides in render whether fog is extended; requires cached routes plus a packet received
     * within 20 ticks.
     */
    public static boolean hasLongRangeVisuals() {
        return world != null && !ROUTE_CACHE.isEmpty()
                && world.m_46467_() - receivedTick <= 20L;
    }

    /**
     * Linear blend fraction clamped to 0..1; for example, committed at 100 with blendTicks 6, a
     * time of 103.5 gives 3.5 / 6 ≈ 0.58.
     */
    private static double alpha(double tick) {
        return Math.max(0.0, Math.min(1.0, (tick - committedTick) / blendTicks));
    }

    /**
     * previousAlpha is taken before committedTick moves, so the nodes captured below are exactly
     * where segments appear on screen right now.
     */
    private static void commit(FiberCableSnapshotS2CPacket packet) {
        long now = world.m_46467_();
        double previousAlpha = alpha(now);
        Set<UUID> brokenCables = new HashSet<>();
        for (FiberCableSnapshotS2CPacket.Segment segment : packet.segments()) {
            if (segment.broken()) {
                brokenCables.add(segment.cable());
            }
        }
        // Purging before caching lets unbroken segments of a just-broken cable in this same packet
        // re-enter the cache.
        for (UUID cable : brokenCables) {
            purgeCachedCable(cable);
        }
        for (FiberCableSnapshotS2CPacket.Segment segment : packet.segments()) {
            if (!segment.broken()) {
                cacheRouteSegment(segment, now);
            }
        }

        // A start node per existing segment, plus an end node under index + 1 only where no
        // segment starts there, so a shared joint takes the following segment's start.
        Map<Key, Vec3> previousNodes = new HashMap<>();
        Map<UUID, Boolean> previousBroken = new HashMap<>();
        Map<Key, Vec3> incomingStarts = new HashMap<>();
        for (Map.Entry<Key, Visual> entry : SEGMENTS.entrySet()) {
            Visual v = entry.getValue();
            // When a cable has several segments, the last one visited sets its broken flag.
            previousBroken.put(entry.getKey().cable(), v.target.broken());
            previousNodes.put(entry.getKey(), v.oldA.m_165921_(v.target.a(), previousAlpha));
        }
        for (Map.Entry<Key, Visual> entry : SEGMENTS.entrySet()) {
            Visual v = entry.getValue();
            Key k = entry.getKey();
            previousNodes.putIfAbsent(new Key(k.cable(), k.index() + 1),
                    v.oldB.m_165921_(v.target.b(), previousAlpha));
        }
        // Incoming start points, used to see whether a new segment's end still meets its
        // successor.
        for (FiberCableSnapshotS2CPacket.Segment s : packet.segments()) {
            incomingStarts.put(new Key(s.cable(), s.index()), s.a());
        }

        Map<Key, Visual> next = new LinkedHashMap<>();
        for (FiberCableSnapshotS2CPacket.Segment s : packet.segments()) {
            Key key = new Key(s.cable(), s.index());
            Visual before = SEGMENTS.get(key);
            Key endKey = new Key(s.cable(), s.index() + 1);
            // A cable whose broken state flipped snaps to its new endpoints instead of blending;
            // an unseen cable defaults to no reset.
            boolean reset = previousBroken.getOrDefault(s.cable(), s.broken()) != s.broken();
            Vec3 following = incomingStarts.get(endKey);
            Vec3 oldA = reset ? s.a() : previousNodes.getOrDefault(key, s.a());
            // If no successor exists, or it starts within 1e-4 blocks of this end, the end blends
            // from the shared node so joined segments move together; otherwise it blends from its
            // own last drawn end, or starts at the target when the segment is new.
            Vec3 oldB = reset ? s.b() : following == null || following.m_82557_(s.b()) < 1.0e-8
                    ? previousNodes.getOrDefault(endKey, s.b())
                    : before == null ? s.b()
                    : before.oldB.m_165921_(before.target.b(), previousAlpha);
            next.put(key, new Visual(oldA, oldB, s, receivedTick));
        }
        // The blend lasts about as long as the gap between commits: 3 ticks apart gives 4 + 1 = 5,
        // and 20 apart gives 8 + 1 = 9.
        blendTicks = Math.max(4L, Math.min(8L, now - committedTick)) + 1L;
        SEGMENTS.clear();
        SEGMENTS.putAll(next);
        committedTick = now;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (normalLevel() != world || world != null
                && world.m_46467_() - receivedTick > 20L) {
            clearVisualState();
            world = normalLevel();
        }
        if (world != null && !CABLE_LAST_SEEN.isEmpty()) {
            long now = world.m_46467_();
            // Keys are collected first because purgeCachedCable edits CABLE_LAST_SEEN, which would
            // break a live stream over it.
            List<UUID> stale = CABLE_LAST_SEEN.entrySet().stream()
                    .filter(entry -> now - entry.getValue() > CACHE_STALE_TICKS)
                    .map(Map.Entry::getKey)
                    .toList();
            for (UUID cable : stale) {
                purgeCachedCable(cable);
            }
        }
        if (pending != null) {
            commit(pending);
            pending = null;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || world == null || mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().equals(world.m_46472_())
                || SEGMENTS.isEmpty() && ROUTE_CACHE.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick();
        // Adding the partial tick keeps the blend smooth between ticks.
        double alpha = alpha((double) world.m_46467_() + partial);
        Vec3 eye = event.getCamera().m_90583_();
        List<DrawSpan> spans = collectDrawSpans(eye, partial, alpha);
        if (spans.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        VertexConsumer buffer = BUFFERS.m_6299_(RenderType.m_110473_(MATERIAL));
        // Fog values are saved, extended only for long-range data with the camera in clear air,
        // and restored in finally even if meshing throws.
        float vanillaFogStart = RenderSystem.getShaderFogStart();
        float vanillaFogEnd = RenderSystem.getShaderFogEnd();
        boolean extendFog = hasLongRangeVisuals()
                && event.getCamera().m_167685_() == FogType.NONE;
        if (extendFog) {
            LongRangeDroneVisibilityPresentationMath.FogEnvelope fog =
                    LongRangeDroneVisibilityPresentationMath.extendedProxyFog(
                            vanillaFogStart, vanillaFogEnd);
            RenderSystem.setShaderFogStart(fog.startBlocks());
            RenderSystem.setShaderFogEnd(fog.endBlocks());
        }
        try {
            for (DrawSpan span : spans) {
                Vec3 midpoint = span.a().m_165921_(span.b(), 0.5);
                BlockPos block = BlockPos.m_274446_(midpoint);
                // Light is sampled at the block holding the span's midpoint, and is 0 for an
                // unloaded position.
                int light = mc.f_91073_.m_46805_(block)
                        ? LevelRenderer.m_109541_(mc.f_91073_, block)
                        : 0;
                float brightness = span.broken() ? 0.36f : 0.64f;
                // Endpoints are made camera-relative; the mesh callback's shade scales a base
                // brightness that is darker for broken spans.
                FiberCableMesh.span(span.a().m_82546_(eye), span.b().m_82546_(eye),
                        (point, shade, normal, u, v) -> vertex(buffer, pose, point,
                                brightness * shade, light, span.opacity(), normal, u, v));
            }
        } finally {
            BUFFERS.m_109911_();
            if (extendFog) {
                RenderSystem.setShaderFogStart(vanillaFogStart);
                RenderSystem.setShaderFogEnd(vanillaFogEnd);
            }
        }
    }

    /**
     * Broken segments are drawn one by one with fading opacity; unbroken ones are only indexed
     * here, then drawn through ROUTES so cached spans missing from the snapshot still appear. The
     * result is sorted nearest first and copied when cut to 512.
     */
    private static List<DrawSpan> collectDrawSpans(Vec3 eye, float partial, double alpha) {
        List<DrawSpan> out = new ArrayList<>(MAX_RENDER_SPANS + 32);
        Map<UUID, Map<Integer, Visual>> liveByCable = new HashMap<>();
        for (Map.Entry<Key, Visual> entry : SEGMENTS.entrySet()) {
            Key key = entry.getKey();
            Visual visual = entry.getValue();
            FiberCableSnapshotS2CPacket.Segment target = visual.target();
            if (!target.broken()) {
                liveByCable.computeIfAbsent(key.cable(), ignored -> new HashMap<>())
                        .put(key.index(), visual);
                continue;
            }
            Vec3 a = visual.oldA().m_165921_(target.a(), alpha);
            Vec3 b = visual.oldB().m_165921_(target.b(), alpha);
            double distanceSqr = FiberCablePath.closest(eye, a, b).m_82557_(eye);
            // Age in ticks counted from 1200 minus the remaining ticks, plus ticks since receipt;
            // remainingTicks 1100 and 10 ticks later give an age of 110.
            float opacity = SpentCasingMath.alpha(1_200 - target.remainingTicks()
                    + world.m_46467_() - visual.snapshotTick() + partial);
            if (opacity > 0f && distanceSqr <= LONG_RANGE_RENDER_DISTANCE_SQR) {
                out.add(new DrawSpan(a, b, opacity, true, distanceSqr));
            }
        }

        for (Map.Entry<UUID, TreeMap<Integer, CachedSpan>> cableRoute : ROUTES.entrySet()) {
            appendSimplifiedRoute(out, cableRoute.getKey(), cableRoute.getValue(),
                    liveByCable.get(cableRoute.getKey()), eye, partial, alpha);
        }
        out.sort(Comparator.comparingDouble(DrawSpan::distanceSqr));
        if (out.size() > MAX_RENDER_SPANS) {
            return new ArrayList<>(out.subList(0, MAX_RENDER_SPANS));
        }
        return out;
    }

    /**
     * Walks one cable in index order and greedily joins consecutive spans into straight lines,
     * allowing more joins farther from the camera. A join stops at an index gap, a joint wider
     * than 0.75 blocks, a bend over 15 degrees, a merged span out of range, or a joint straying
     * past the distance tolerance. Spans beyond render distance are skipped outright.
     */
    private static void appendSimplifiedRoute(
            List<DrawSpan> out,
            UUID cable,
            TreeMap<Integer, CachedSpan> route,
            Map<Integer, Visual> live,
            Vec3 eye,
            float partial,
            double alpha
    ) {
        Iterator<Map.Entry<Integer, CachedSpan>> iterator = route.entrySet().iterator();
        if (!iterator.hasNext()) return;
        ResolvedRouteSpan current = new ResolvedRouteSpan();
        ResolvedRouteSpan next = new ResolvedRouteSpan();
        resolveRouteSpan(current, cable, iterator.next(), live, partial, alpha);
        boolean haveCurrent = true;
        while (haveCurrent) {
            Vec3 start = current.a;
            Vec3 end = current.b;
            int lastIndex = current.index;
            double distanceSqr = FiberCablePath.closest(eye, start, end).m_82557_(eye);
            if (distanceSqr > LONG_RANGE_RENDER_DISTANCE_SQR) {
                if (iterator.hasNext()) {
                    resolveRouteSpan(current, cable, iterator.next(), live, partial, alpha);
                } else {
                    haveCurrent = false;
                }
                continue;
            }
            // Counts the first span too; at 600 blocks up to 4 spans become one line.
            int maxMerge = mergeLimit(Math.sqrt(distanceSqr));
            Vec3 previousDirection = safeDirection(start, end);
            boolean pendingNext = false;
            for (int merged = 1; merged < maxMerge && iterator.hasNext(); merged++) {
                resolveRouteSpan(next, cable, iterator.next(), live, partial, alpha);
                if (next.index != lastIndex + 1 || end.m_82557_(next.a) > ROUTE_JOIN_EPSILON_SQR) {
                    pendingNext = true;
                    break;
                }
                Vec3 nextDirection = safeDirection(next.a, next.b);
                // cos(15 degrees): stop merging at sharper bends
                if (previousDirection != null && nextDirection != null
                        && previousDirection.m_82526_(nextDirection) < 0.9659258262890683) {
                    pendingNext = true;
                    break;
                }
                Vec3 candidateEnd = next.b;
                double candidateDistance = FiberCablePath.closest(eye, start, candidateEnd)
                        .m_82557_(eye);
                if (candidateDistance > LONG_RANGE_RENDER_DISTANCE_SQR) {
                    pendingNext = true;
                    break;
                }
                double tolerance = mergeDeviationTolerance(Math.sqrt(candidateDistance));
                // Only the newest joint is measured against the line from start to the candidate
                // end; earlier joints are not rechecked.
                if (distanceToSegment(next.a, start, candidateEnd) > tolerance) {
                    pendingNext = true;
                    break;
                }
                end = candidateEnd;
                lastIndex = next.index;
                // A zero-length span keeps the previous direction for the next bend test.
                previousDirection = nextDirection == null ? previousDirection : nextDirection;
            }
            double finalDistanceSqr = FiberCablePath.closest(eye, start, end).m_82557_(eye);
            if (finalDistanceSqr <= LONG_RANGE_RENDER_DISTANCE_SQR) {
                out.add(new DrawSpan(start, end, 1f, false, finalDistanceSqr));
            }
            // The rejected span was already taken from the iterator, so it becomes the next
            // starting span by swapping holders.
            if (pendingNext) {
                ResolvedRouteSpan swap = current;
                current = next;
                next = swap;
            } else if (iterator.hasNext()) {
                resolveRouteSpan(current, cable, iterator.next(), live, partial, alpha);
            } else {
                haveCurrent = false;
            }
        }
    }

    /**
     * Uses the blended live position with entity anchors when an unbroken visual exists, otherwise
     * the cached snapshot endpoints.
     */
    private static void resolveRouteSpan(
            ResolvedRouteSpan out,
            UUID cable,
            Map.Entry<Integer, CachedSpan> entry,
            Map<Integer, Visual> live,
            float partial,
            double alpha
    ) {
        out.index = entry.getKey();
        Visual visual = live == null ? null : live.get(entry.getKey());
        if (visual == null || visual.target().broken()) {
            CachedSpan cached = entry.getValue();
            out.a = cached.a();
            out.b = cached.b();
            return;
        }
        FiberCableSnapshotS2CPacket.Segment target = visual.target();
        out.a = playerAnchor(target.anchorA(),
                visual.oldA().m_165921_(target.a(), alpha), target.a(), partial);
        out.b = droneAnchor(cable, target.anchorB(),
                visual.oldB().m_165921_(target.b(), alpha), partial);
    }

    /**
     * 1 means no merging within 192 blocks; the bound grows to 12 spans past 1024 blocks.
     */
    private static int mergeLimit(double distance) {
        if (distance <= 192.0) return 1;
        if (distance <= 512.0) return 2;
        if (distance <= 1_024.0) return 4;
        return 12;
    }

    /**
     * Allowed sideways deviation in blocks of a skipped joint, looser with distance.
     */
    private static double mergeDeviationTolerance(double distance) {
        if (distance <= 512.0) return 0.035;
        if (distance <= 1_024.0) return 0.075;
        return 0.18;
    }

    /**
     * Null for spans shorter than about 1e-6 blocks, which makes the bend test skip them.
     */
    private static Vec3 safeDirection(Vec3 a, Vec3 b) {
        Vec3 delta = b.m_82546_(a);
        return delta.m_82556_() < 1.0e-12 ? null : delta.m_82541_();
    }

    private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
        return Math.sqrt(FiberCablePath.closest(point, a, b).m_82557_(point));
    }

    /**
     * A negative id means no player anchor. Otherwise the player is found in the stored level,
     * then the rendered one, and its interpolated position raised by 0.46 of its height is used.
     * That position only counts if it lies within 4 blocks of the packet position.
     */
    private static Vec3 playerAnchor(int id, Vec3 fallback, Vec3 packetPosition, float partial) {
        if (id < 0) return fallback;
        Entity entity = world == null ? null : world.m_6815_(id);
        if (!(entity instanceof Player)) {
            ClientLevel rendered = Minecraft.m_91087_().f_91073_;
            entity = rendered == null ? null : rendered.m_6815_(id);
        }
        if (entity instanceof Player player) {
            Vec3 position = player.m_20318_(partial)
                    .m_82520_(0, player.m_20206_() * 0.46, 0);
            if (position.m_82557_(packetPosition) <= 16.0) return position;
        }
        return fallback;
    }

    /**
     * Accepts only a Khizhak13Entity whose UUID equals the cable id, looked up in the rendered
     * level first, then the stored one. Its interpolated position plus the view-model correction
     * plus the mount offset gives the cable end, matching where the drone model is drawn.
     */
    private static Vec3 droneAnchor(
            UUID cable,
            int id,
            Vec3 fallback,
            float partial
    ) {
        if (id < 0) return fallback;
        ClientLevel rendered = Minecraft.m_91087_().f_91073_;
        Entity entity = rendered == null ? null : rendered.m_6815_(id);
        if (!(entity instanceof Khizhak13Entity)
                || !cable.equals(entity.m_20148_())) {
            entity = world == null ? null : world.m_6815_(id);
        }
        if (entity instanceof Khizhak13Entity drone && cable.equals(drone.m_20148_())) {
            // Yaw, pitch and roll are interpolated, then routed through RemoteViewClientEngine so
            // they agree with the remote-view pose.
            float yaw = RemoteViewClientEngine.resolvePrimaryViewYaw(drone, partial,
                    Mth.m_14189_(partial, drone.f_19859_, drone.m_146908_()));
            float pitch = RemoteViewClientEngine.resolvePrimaryViewPitch(drone, partial,
                    Mth.m_14189_(partial, drone.f_19860_, drone.m_146909_()));
            float roll = RemoteViewClientEngine.resolvePrimaryViewRoll(drone, partial,
                    DroneAttitudeSmoother.smoothRoll(drone, drone.getRollDegrees(), partial,
                            0.46f));
            Vec3 origin = new Vec3(
                    Mth.m_14139_(partial, drone.f_19790_, drone.m_20185_()),
                    Mth.m_14139_(partial, drone.f_19791_, drone.m_20186_()),
                    Mth.m_14139_(partial, drone.f_19792_, drone.m_20189_()));
            return origin.m_82549_(RemoteViewClientEngine
                            .getPrimaryViewModelCorrection(drone, partial))
                    .m_82549_(FiberMountGeometry.offset(
                            FiberSpoolData.kilometers(drone.getFrameStack()),
                            false,
                            yaw,
                            pitch,
                            roll));
        }
        return fallback;
    }

    /**
     * Positions go through the pose matrix and normals through its normal matrix; the colour is a
     * warm tint of the shade, with no overlay.
     */
    private static void vertex(VertexConsumer buffer, PoseStack pose, Vec3 p, float shade,
            int light, float opacity, Vec3 normal, float u, float v) {
        buffer.m_252986_(pose.m_85850_().m_252922_(), (float) p.f_82479_,
                        (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(shade * 0.94f, shade, shade * 0.87f, opacity)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_,
                        (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
    }
}
