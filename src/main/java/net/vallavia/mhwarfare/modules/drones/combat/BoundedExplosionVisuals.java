/*
 * Spawns explosion particle effects and manages lingering smoke clouds that creep along terrain or
 * rise as a hot plume. Each lingering cloud is tracked per level by UUID in ACTIVE_SMOKE, and
 * clouds that qualify for terrain flow also get a SmokeFlowState in SMOKE_FLOW. Spawning and
 * tracking fill these maps, and cleanup empties them of dead or expired clouds. The ticking
 * methods gather observer positions, pick a distance-based update rate for each cloud, and move
 * due clouds with collision probes. Every cloud is stamped with a persisted hard-expiry tick so
 * that reloaded clouds still end.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BoundedExplosionVisuals {
    /**
     * Entity tag that marks a cloud as lingering smoke, used to re-find clouds after loading and
     * to drop UUIDs whose entity no longer carries it.
     */
    private static final String SMOKE_TAG = "mhwarfare_bounded_explosion_smoke";
    /**
     * Extra tag for clouds that follow terrain; only clouds with it are moved by the tick methods.
     */
    private static final String TERRAIN_FLOW_TAG = "mhwarfare_terrain_following_smoke";
    private static final String SMOKE_EXPIRY_TICK_TAG =
            "MHWarfareBoundedSmokeExpiryTick";
    /**
     * Lingering durations are clamped to at most 220 ticks; adding the 20-tick grace gives the
     * 240-tick hard age cap.
     */
    private static final int MAX_LINGERING_DURATION_TICKS = 220;
    private static final int HARD_EXPIRY_GRACE_TICKS = 20;
    private static final int HARD_MAX_SMOKE_AGE_TICKS =
            MAX_LINGERING_DURATION_TICKS + HARD_EXPIRY_GRACE_TICKS;
    /**
     * Radius within which clouds count as nearby for the admission budget; compared squared (24 ×
     * 24 = 576).
     */
    private static final double LOCAL_SMOKE_RADIUS_BLOCKS = 24.0;
    private static final int SURFACE_SEARCH_DEPTH_BLOCKS = 3;
    private static final int FLOW_SUPPORT_SEARCH_DEPTH_BLOCKS = 5;
    /**
     * Probe box around a candidate position: 0.24 blocks wide, reaching 0.08 below and 0.20 above
     * the point.
     */
    private static final double FLOW_PROBE_HALF_WIDTH = 0.12;
    private static final double FLOW_PROBE_BELOW = 0.08;
    private static final double FLOW_PROBE_ABOVE = 0.20;

    /**
     * Per-level FIFO of tracked cloud UUIDs. The weak keys let an entry go once nothing else
     * references the level.
     */
    private static final Map<ServerLevel, Deque<UUID>> ACTIVE_SMOKE = new WeakHashMap<>();
    /**
     * Per-level flow state for terrain-following clouds, keyed by cloud UUID; cleanup removes a
     * level's map once it is empty.
     */
    private static final Map<ServerLevel, Map<UUID, SmokeFlowState>> SMOKE_FLOW =
            new WeakHashMap<>();

    private BoundedExplosionVisuals() {
    }

    /**
     * Returns the count passed to m_8767_, or 0 when the input is invalid or no solid surface lies
     * within reach below the origin. The radius is clamped to 1–12. For radius 5, spread is 1.1,
     * the vertical spread is min(0.52, 0.29) = 0.29 and the speed is 0.22. For radius 20, the
     * clamp gives 12 and spread caps at 2.45.
     */
    public static int spawnSurfaceDebris(ServerLevel level, Vec3 origin, float visualRadius) {
        if (level == null || origin == null || !isFinite(origin)) {
            return 0;
        }

        SurfaceSample sample = findNearbySurface(level, origin);
        if (sample == null) {
            return 0;
        }

        float safeRadius = Math.max(1.0F, Math.min(12.0F, visualRadius));
        int count = ExplosionVisualBudgetMath.surfaceDebrisCount(safeRadius);
        double spread = Math.max(0.45, Math.min(2.45, safeRadius * 0.22));
        // The emission height is at least 0.02 above the surface block's top, so debris is not
        // emitted inside the ground when the origin sits low.
        level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, sample.state()),
                origin.f_82479_,
                Math.max(origin.f_82480_, sample.position().m_123342_() + 1.02),
                origin.f_82481_,
                count,
                spread,
                Math.min(0.52, 0.18 + safeRadius * 0.022),
                spread,
                0.18 + safeRadius * 0.008
        );
        return count;
    }

    /**
     * Lobe layout is derived from the seed, the radius and 70, so the same seed always gives the
     * same shape. The returned total is the sum of both particle counts across all lobes.
     */
    public static int spawnIrregularAirburstSmoke(
            ServerLevel level,
            Vec3 origin,
            float visualRadius,
            long visualSeed
    ) {
        if (level == null || origin == null || !isFinite(origin)) {
            return 0;
        }

        IrregularAirburstSmokeMath.Lobe[] lobes =
                IrregularAirburstSmokeMath.lobes(visualSeed, visualRadius, 70);
        int emitted = 0;
        for (IrregularAirburstSmokeMath.Lobe lobe : lobes) {
            double x = origin.f_82479_ + lobe.offsetX();
            double y = origin.f_82480_ + lobe.offsetY();
            double z = origin.f_82481_ + lobe.offsetZ();

            if (lobe.smokeCount() > 0) {
                level.m_8767_(
                        ParticleTypes.f_123755_,
                        x,
                        y,
                        z,
                        lobe.smokeCount(),
                        lobe.spreadXZ(),
                        lobe.spreadY(),
                        lobe.spreadXZ(),
                        lobe.speed()
                );
                emitted += lobe.smokeCount();
            }

            if (lobe.cloudCount() > 0) {
                // The second particle kind sits 0.08 lower, spreads 12% wider and 12% flatter, and
                // moves 35% faster than the first, so the two layers do not coincide.
                level.m_8767_(
                        ParticleTypes.f_123796_,
                        x,
                        y - 0.08,
                        z,
                        lobe.cloudCount(),
                        lobe.spreadXZ() * 1.12,
                        lobe.spreadY() * 0.88,
                        lobe.spreadXZ() * 1.12,
                        lobe.speed() * 1.35
                );
                emitted += lobe.cloudCount();
            }
        }
        return emitted;
    }

    /**
     * Returns false without spawning when the input is invalid, the budget refuses, or m_7967_
     * rejects the cloud. Only on success is the UUID tracked, and possibly given flow state.
     */
    public static boolean spawnLingeringSmoke(
            ServerLevel level,
            Vec3 origin,
            ParticleOptions particle,
            int durationTicks,
            float radius,
            float radiusPerTick
    ) {
        if (level == null || origin == null || !isFinite(origin) || particle == null) {
            return false;
        }

        Deque<UUID> active = ACTIVE_SMOKE.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        // Cleanup runs first, so the total and nearby counts used by the budget include only live,
        // unexpired clouds.
        cleanup(level, active);
        int nearby = 0;
        double localRadiusSqr = LOCAL_SMOKE_RADIUS_BLOCKS * LOCAL_SMOKE_RADIUS_BLOCKS;
        for (UUID uuid : active) {
            Entity entity = level.m_8791_(uuid);
            if (entity instanceof AreaEffectCloud cloud
                    && !cloud.m_213877_()
                    && cloud.m_20182_().m_82557_(origin) <= localRadiusSqr) {
                nearby++;
            }
        }
        // Admission is decided by ExplosionVisualBudgetMath from the level-wide count and the
        // count within 24 blocks.
        if (!ExplosionVisualBudgetMath.admitLingeringSmoke(active.size(), nearby)) {
            return false;
        }

        AreaEffectCloud smoke = new AreaEffectCloud(level, origin.f_82479_, origin.f_82480_, origin.f_82481_);
        smoke.m_20049_(SMOKE_TAG);
        smoke.m_19724_(particle);
        smoke.m_19740_(0);
        // Durations are clamped to 20–220 ticks, for example 300 becomes 220. The radius is
        // clamped to 0.65–4.0. The per-tick radius change is clamped to [-0.06, 0], so a positive
        // value such as 0.01 becomes 0 and the cloud can only shrink or hold.
        int safeDuration = Math.max(20,
                Math.min(MAX_LINGERING_DURATION_TICKS, durationTicks));
        smoke.m_19734_(safeDuration);
        smoke.m_19712_(Math.max(0.65F, Math.min(4.0F, radius)));
        smoke.m_19738_(Math.max(-0.06F, Math.min(0.0F, radiusPerTick)));
        // Stamped before m_7967_ so the deadline, now + duration + 20, already exists when the
        // entity enters the level.
        stampHardExpiry(level, smoke, safeDuration);
        if (!level.m_7967_(smoke)) {
            return false;
        }
        if (!active.contains(smoke.m_20148_())) {
            active.addLast(smoke.m_20148_());
        }

        // Terrain flow is enabled only if a support surface exists and its hover height is at most
        // maxSurfaceRiseBlocks above the origin and no more than 4.5 blocks below it. Otherwise
        // the cloud lingers in place, though it is still tracked for budget and expiry.
        SurfaceSample support =
                findFlowSupport(level, origin.f_82479_, origin.f_82480_, origin.f_82481_);
        if (support != null) {
            double target = support.topY() + TerrainAwareSmokeFlowMath.surfaceHoverBlocks();
            double delta = target - origin.f_82480_;
            if (delta <= TerrainAwareSmokeFlowMath.maxSurfaceRiseBlocks()
                    && delta >= -4.5) {
                smoke.m_20049_(TERRAIN_FLOW_TAG);
                SMOKE_FLOW
                        .computeIfAbsent(level, ignored -> new HashMap<>())
                        .put(smoke.m_20148_(), SmokeFlowState.create(
                                smoke.m_20148_(), smoke.m_20186_()));
            }
        }
        return true;
    }

    /**
     * Same as spawnLingeringSmoke with the particle fixed to f_123777_.
     */
    public static boolean spawnLingeringCosySmoke(
            ServerLevel level,
            Vec3 origin,
            int durationTicks,
            float radius,
            float radiusPerTick
    ) {
        return spawnLingeringSmoke(
                level,
                origin,
                ParticleTypes.f_123777_,
                durationTicks,
                radius,
                radiusPerTick
        );
    }

    /**
     * True whenever any UUID is tracked for the level, including entries not yet cleaned and
     * clouds without the terrain-flow tag.
     */
    public static boolean hasActiveTerrainAwareSmoke(ServerLevel level) {
        Deque<UUID> active = level == null ? null : ACTIVE_SMOKE.get(level);
        return active != null && !active.isEmpty();
    }

    /**
     * Re-registers a smoke-tagged cloud, for example after it has been loaded again. It backfills
     * a missing expiry stamp and adds the UUID only once. putIfAbsent keeps any existing flow
     * state, unlike spawning, which replaces it.
     */
    public static void trackLoadedSmoke(ServerLevel level, AreaEffectCloud cloud) {
        if (level == null
                || cloud == null
                || cloud.m_213877_()
                || !cloud.m_19880_().contains(SMOKE_TAG)) {
            return;
        }
        ensureHardExpiry(level, cloud);
        Deque<UUID> active = ACTIVE_SMOKE.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        if (!active.contains(cloud.m_20148_())) {
            active.addLast(cloud.m_20148_());
        }
        if (cloud.m_19880_().contains(TERRAIN_FLOW_TAG)) {
            SMOKE_FLOW
                    .computeIfAbsent(level, ignored -> new HashMap<>())
                    .putIfAbsent(cloud.m_20148_(),
                            SmokeFlowState.create(cloud.m_20148_(), cloud.m_20186_()));
        }
    }

    /**
     * Scans every entity m_8583_ yields and re-tracks each live smoke-tagged cloud. The count is
     * taken before tracking, so it returns how many were not tracked already.
     */
    public static int reconcileLoadedSmoke(ServerLevel level) {
        if (level == null) {
            return 0;
        }

        Deque<UUID> active = ACTIVE_SMOKE.computeIfAbsent(level, ignored -> new ArrayDeque<>());
        int recovered = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof AreaEffectCloud cloud
                    && !cloud.m_213877_()
                    && cloud.m_19880_().contains(SMOKE_TAG)) {
                boolean known = active.contains(cloud.m_20148_());
                trackLoadedSmoke(level, cloud);
                if (!known) {
                    recovered++;
                }
            }
        }
        return recovered;
    }

    /**
     * Observers are every listed player standing in this level, plus any drone view entity in this
     * level. A view entity counts even when its player is in another level.
     */
    public static void tickTerrainAwareSmoke(ServerLevel level) {
        if (level == null) {
            return;
        }
        List<Vec3> observers = new ArrayList<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_284548_() == level) {
                observers.add(player.m_20182_());
            }
            Entity remoteView = DroneViewSessionManager.getViewEntity(player);
            if (remoteView != null
                    && !remoteView.m_213877_()
                    && remoteView.m_9236_() == level) {
                observers.add(remoteView.m_20182_());
            }
        }
        tickTerrainAwareSmoke(level, observers);
    }

    /**
     * Moves due terrain-flow clouds. Clouds farther from every observer update less often and test
     * fewer directions, with no observers meaning infinite distance. The flow map is read only
     * after cleanup, because cleanup may drop the level's map.
     */
    public static void tickTerrainAwareSmoke(
            ServerLevel level,
            List<Vec3> observerPositions
    ) {
        if (level == null) {
            return;
        }
        Deque<UUID> active = ACTIVE_SMOKE.get(level);
        if (active == null || active.isEmpty()) {
            return;
        }
        cleanup(level, active);
        Map<UUID, SmokeFlowState> states = SMOKE_FLOW.get(level);
        if (states == null || states.isEmpty()) {
            return;
        }

        int activeSmokeCount = active.size();
        long gameTime = level.m_46467_();
        for (UUID uuid : active) {
            Entity entity = level.m_8791_(uuid);
            if (!(entity instanceof AreaEffectCloud cloud)
                    || cloud.m_213877_()
                    || !cloud.m_19880_().contains(TERRAIN_FLOW_TAG)) {
                continue;
            }
            SmokeFlowState state = states.get(uuid);
            // Flow state can be missing for a tagged cloud, so it is rebuilt using the cloud's
            // current height as its origin.
            if (state == null) {
                state = SmokeFlowState.create(uuid, cloud.m_20186_());
                states.put(uuid, state);
            }
            double observerDistanceSqr =
                    nearestObserverDistanceSqr(cloud.m_20182_(), observerPositions);
            int updateInterval = SmokeFlowLodMath.updateIntervalTicks(observerDistanceSqr);
            // The phase seed offsets each cloud's due ticks, so clouds sharing an interval do not
            // all update on the same tick.
            if (!SmokeFlowLodMath.isDue(
                    gameTime,
                    state.phaseSeed,
                    updateInterval
            )) {
                continue;
            }
            int candidateLimit = SmokeFlowLodMath.candidateLimit(
                    observerDistanceSqr,
                    activeSmokeCount,
                    TerrainAwareSmokeFlowMath.candidateCount()
            );
            advanceTerrainSmoke(level, cloud, state, candidateLimit);
        }
    }

    /**
     * One movement step: the plume phase while plumeActive holds for the logical age, otherwise
     * the terrain crawl. Only the first passing candidate is applied, and each failed update turns
     * the heading 90° after two in a row.
     */
    private static void advanceTerrainSmoke(
            ServerLevel level,
            AreaEffectCloud cloud,
            SmokeFlowState flow,
            int candidateLimit
    ) {
        Vec3 current = cloud.m_20182_();
        if (!isFinite(current)) {
            return;
        }

        // Logical age follows the cloud's own tick count divided into update intervals, so ticks
        // skipped by distance-based throttling still age it. The max keeps it from ever going
        // backward.
        flow.ageUpdates = Math.max(
                flow.ageUpdates + 1,
                SmokeFlowLodMath.logicalAgeUpdates(
                        cloud.f_19797_,
                        TerrainAwareSmokeFlowMath.updateIntervalTicks()
                )
        );
        if (VerticalHotPlumeMath.plumeActive(flow.ageUpdates)) {
            // With the full candidate budget the three-argument overload is used, which passes
            // candidateCount and behaves the same.
            if (candidateLimit >= TerrainAwareSmokeFlowMath.candidateCount()) {
                advanceVerticalPlume(level, cloud, flow);
            } else {
                advanceVerticalPlume(level, cloud, flow, candidateLimit);
            }
            return;
        }

        double step = TerrainAwareSmokeFlowMath.horizontalStepBlocks();
        // At least one candidate is always tried, even when the limit is 0, and never more than
        // candidateCount.
        for (int candidate = 0;
             candidate < Math.min(TerrainAwareSmokeFlowMath.candidateCount(), Math.max(1, candidateLimit));
             candidate++) {
            double angle = TerrainAwareSmokeFlowMath.candidateAngle(
                    flow.headingRadians,
                    candidate
            );
            double dirX = Math.cos(angle);
            double dirZ = Math.sin(angle);
            double sampleX = current.f_82479_ + dirX * step;
            double sampleZ = current.f_82481_ + dirZ * step;
            // Support is sampled one step ahead at the current height, and the step is rejected
            // when the hover height there is a change the flow math does not accept.
            SurfaceSample support = findFlowSupport(level, sampleX, current.f_82480_, sampleZ);
            if (support == null) {
                continue;
            }

            double targetY = support.topY()
                    + TerrainAwareSmokeFlowMath.surfaceHoverBlocks();
            double surfaceDelta = targetY - current.f_82480_;
            if (!TerrainAwareSmokeFlowMath.acceptsSurfaceDelta(surfaceDelta)) {
                continue;
            }

            double horizontalScale =
                    TerrainAwareSmokeFlowMath.horizontalScale(surfaceDelta);
            double nextX = current.f_82479_ + dirX * step * horizontalScale;
            double nextZ = current.f_82481_ + dirZ * step * horizontalScale;
            double nextY = current.f_82480_
                    + TerrainAwareSmokeFlowMath.verticalStep(surfaceDelta);

            // When the moved probe is blocked, a rising step may still go straight up in place if
            // that spot is free. Descending or level steps move on to the next direction.
            if (!isSmokeProbeFree(level, cloud, nextX, nextY, nextZ)) {
                if (surfaceDelta <= 0.0
                        || !isSmokeProbeFree(level, cloud, current.f_82479_, nextY, current.f_82481_)) {
                    continue;
                }
                nextX = current.f_82479_;
                nextZ = current.f_82481_;
            }

            cloud.m_6034_(nextX, nextY, nextZ);
            cloud.m_20256_(Vec3.f_82478_);
            // The new heading keeps the chosen direction plus a small sinusoidal wobble, so
            // successive steps curve slightly.
            flow.headingRadians = TerrainAwareSmokeFlowMath.wrapRadians(
                    angle + flow.gentleTurn(level.m_46467_())
            );
            flow.stuckUpdates = 0;
            return;
        }

        // With no passable direction, the cloud at least eases toward its hover height. Two stuck
        // updates rotate the heading by π/2, so 0 becomes about 1.571.
        settleVertically(level, cloud);
        flow.stuckUpdates++;
        if (flow.stuckUpdates >= 2) {
            flow.headingRadians = TerrainAwareSmokeFlowMath.wrapRadians(
                    flow.headingRadians + Math.PI * 0.5
            );
            flow.stuckUpdates = 0;
        }
    }

    private static void advanceVerticalPlume(
            ServerLevel level,
            AreaEffectCloud cloud,
            SmokeFlowState flow
    ) {
        advanceVerticalPlume(
                level,
                cloud,
                flow,
                TerrainAwareSmokeFlowMath.candidateCount()
        );
    }

    /**
     * Rising first tries a drift offset along heading plus sway, then straight up. The rise is
     * capped at originY plus maxRiseAboveOriginBlocks. Once rising stops or is blocked, the cloud
     * spreads sideways at its current height.
     */
    private static void advanceVerticalPlume(
            ServerLevel level,
            AreaEffectCloud cloud,
            SmokeFlowState flow,
            int candidateLimit
    ) {
        Vec3 current = cloud.m_20182_();
        if (!isFinite(current)) {
            return;
        }

        double sway = VerticalHotPlumeMath.swayRadians(
                flow.phaseSeed,
                flow.ageUpdates
        );
        double driftAngle =
                TerrainAwareSmokeFlowMath.wrapRadians(flow.headingRadians + sway);
        double dirX = Math.cos(driftAngle);
        double dirZ = Math.sin(driftAngle);
        double drift = VerticalHotPlumeMath.openAirDriftPerUpdate();

        if (VerticalHotPlumeMath.canContinueRising(current.f_82480_, flow.originY)) {
            double rise = VerticalHotPlumeMath.riseStep(flow.ageUpdates);
            // The min clamps the step so the plume never overshoots its ceiling, even when
            // riseStep is larger than the remaining gap.
            double nextY = Math.min(
                    current.f_82480_ + rise,
                    flow.originY
                            + VerticalHotPlumeMath.maxRiseAboveOriginBlocks()
            );
            if (isSmokeProbeFree(
                    level,
                    cloud,
                    current.f_82479_ + dirX * drift,
                    nextY,
                    current.f_82481_ + dirZ * drift
            )) {
                cloud.m_6034_(
                        current.f_82479_ + dirX * drift,
                        nextY,
                        current.f_82481_ + dirZ * drift
                );
                cloud.m_20256_(Vec3.f_82478_);
                flow.headingRadians = TerrainAwareSmokeFlowMath.wrapRadians(
                        driftAngle + flow.gentleTurn(level.m_46467_())
                );
                flow.stuckUpdates = 0;
                return;
            }
            if (isSmokeProbeFree(level, cloud, current.f_82479_, nextY, current.f_82481_)) {
                cloud.m_6034_(current.f_82479_, nextY, current.f_82481_);
                cloud.m_20256_(Vec3.f_82478_);
                flow.headingRadians = TerrainAwareSmokeFlowMath.wrapRadians(
                        driftAngle + flow.gentleTurn(level.m_46467_())
                );
                flow.stuckUpdates = 0;
                return;
            }
        }

        // Ceiling spread keeps the height unchanged and tries candidate directions in the same
        // order as the terrain crawl.
        double spread = VerticalHotPlumeMath.ceilingSpreadStepBlocks();
        for (int candidate = 0;
             candidate < Math.min(TerrainAwareSmokeFlowMath.candidateCount(), Math.max(1, candidateLimit));
             candidate++) {
            double angle = TerrainAwareSmokeFlowMath.candidateAngle(
                    flow.headingRadians,
                    candidate
            );
            double nextX = current.f_82479_ + Math.cos(angle) * spread;
            double nextZ = current.f_82481_ + Math.sin(angle) * spread;
            if (!isSmokeProbeFree(level, cloud, nextX, current.f_82480_, nextZ)) {
                continue;
            }
            cloud.m_6034_(nextX, current.f_82480_, nextZ);
            cloud.m_20256_(Vec3.f_82478_);
            flow.headingRadians = TerrainAwareSmokeFlowMath.wrapRadians(
                    angle + flow.gentleTurn(level.m_46467_())
            );
            flow.stuckUpdates = 0;
            return;
        }

        flow.stuckUpdates++;
        if (flow.stuckUpdates >= 2) {
            flow.headingRadians = TerrainAwareSmokeFlowMath.wrapRadians(
                    flow.headingRadians + Math.PI * 0.5
            );
            flow.stuckUpdates = 0;
        }
    }

    /**
     * Returns the smallest squared distance to a finite observer. Returns positive infinity for an
     * invalid position, an empty or null list, or when every observer is non-finite.
     */
    private static double nearestObserverDistanceSqr(
            Vec3 position,
            List<Vec3> observerPositions
    ) {
        if (position == null
                || !isFinite(position)
                || observerPositions == null
                || observerPositions.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        double nearest = Double.POSITIVE_INFINITY;
        for (Vec3 observer : observerPositions) {
            if (observer == null || !isFinite(observer)) {
                continue;
            }
            nearest = Math.min(nearest, position.m_82557_(observer));
        }
        return nearest;
    }

    /**
     * Moves one vertical step toward the hover height above the support under the cloud. It skips
     * changes below 1.0E-4 and blocked spots.
     */
    private static void settleVertically(ServerLevel level, AreaEffectCloud cloud) {
        Vec3 current = cloud.m_20182_();
        SurfaceSample support =
                findFlowSupport(level, current.f_82479_, current.f_82480_, current.f_82481_);
        if (support == null) {
            return;
        }

        double targetY = support.topY()
                + TerrainAwareSmokeFlowMath.surfaceHoverBlocks();
        double deltaY = targetY - current.f_82480_;
        if (!TerrainAwareSmokeFlowMath.acceptsSurfaceDelta(deltaY)) {
            return;
        }

        double nextY = current.f_82480_ + TerrainAwareSmokeFlowMath.verticalStep(deltaY);
        if (Math.abs(nextY - current.f_82480_) < 1.0E-4
                || !isSmokeProbeFree(level, cloud, current.f_82479_, nextY, current.f_82481_)) {
            return;
        }

        cloud.m_6034_(current.f_82479_, nextY, current.f_82481_);
        cloud.m_20256_(Vec3.f_82478_);
    }

    /**
     * An unloaded probe area counts as blocked, so clouds never step into unloaded chunks.
     * m_45756_ decides collisions for the box.
     */
    private static boolean isSmokeProbeFree(
            ServerLevel level,
            AreaEffectCloud cloud,
            double x,
            double y,
            double z
    ) {
        AABB probe = new AABB(
                x - FLOW_PROBE_HALF_WIDTH,
                y - FLOW_PROBE_BELOW,
                z - FLOW_PROBE_HALF_WIDTH,
                x + FLOW_PROBE_HALF_WIDTH,
                y + FLOW_PROBE_ABOVE,
                z + FLOW_PROBE_HALF_WIDTH
        );
        if (!isProbeAreaLoaded(level, probe)) {
            return false;
        }
        return level.m_45756_(cloud, probe);
    }

    /**
     * Checks the four bottom corners of the probe at the probe's lowest block height; every one
     * must pass m_46805_.
     */
    private static boolean isProbeAreaLoaded(ServerLevel level, AABB probe) {
        int minX = (int) Math.floor(probe.f_82288_);
        int maxX = (int) Math.floor(probe.f_82291_);
        int minZ = (int) Math.floor(probe.f_82290_);
        int maxZ = (int) Math.floor(probe.f_82293_);
        int y = (int) Math.floor(probe.f_82289_);
        return level.m_46805_(new BlockPos(minX, y, minZ))
                && level.m_46805_(new BlockPos(minX, y, maxZ))
                && level.m_46805_(new BlockPos(maxX, y, minZ))
                && level.m_46805_(new BlockPos(maxX, y, maxZ));
    }

    /**
     * Scans one block column downward from floor(referenceY + maxSurfaceRiseBlocks) to
     * floor(referenceY) − 5. It skips positions outside the build height or unloaded, air, blocks
     * holding fluid, invisible blocks and empty collision shapes. The first hit whose top is not
     * above the rise limit is returned.
     */
    private static SurfaceSample findFlowSupport(
            ServerLevel level,
            double x,
            double referenceY,
            double z
    ) {
        BlockPos chunkProbe = BlockPos.m_274561_(x, referenceY, z);
        if (!level.m_46805_(chunkProbe)) {
            return null;
        }

        int startY = (int) Math.floor(referenceY
                + TerrainAwareSmokeFlowMath.maxSurfaceRiseBlocks());
        int minimumY = (int) Math.floor(referenceY)
                - FLOW_SUPPORT_SEARCH_DEPTH_BLOCKS;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        for (int y = startY; y >= minimumY; y--) {
            pos.m_122178_(blockX, y, blockZ);
            if (level.m_151570_(pos) || !level.m_46805_(pos)) {
                continue;
            }

            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()
                    || !state.m_60819_().m_76178_()
                    || state.m_60799_() == RenderShape.INVISIBLE) {
                continue;
            }

            VoxelShape collision = state.m_60812_(level, pos);
            if (collision.m_83281_()) {
                continue;
            }

            // The top uses the collision shape's height, so a block at y = 63 whose shape tops out
            // at 0.5 gives 63.5.
            double topY = pos.m_123342_() + collision.m_83297_(Direction.Axis.Y);
            if (!(topY > referenceY + TerrainAwareSmokeFlowMath.maxSurfaceRiseBlocks())) {
                return new SurfaceSample(pos.m_7949_(), state, topY);
            }
        }
        return null;
    }

    /**
     * Drops UUIDs whose entity is missing, not a cloud, removed or untagged. It ends and drops
     * clouds past their hard expiry, and removes their flow state with them.
     */
    private static void cleanup(ServerLevel level, Deque<UUID> active) {
        Map<UUID, SmokeFlowState> flowStates = SMOKE_FLOW.get(level);
        active.removeIf(uuid -> {
            Entity entity = level.m_8791_(uuid);
            AreaEffectCloud cloud = entity instanceof AreaEffectCloud smoke ? smoke : null;
            boolean stale = cloud == null || cloud.m_213877_()
                    || !cloud.m_19880_().contains(SMOKE_TAG);
            if (!stale && hardExpiryReached(level, cloud)) {
                cloud.m_146870_();
                stale = true;
            }
            if (stale && flowStates != null) {
                flowStates.remove(uuid);
            }
            return stale;
        });
        if (flowStates != null && flowStates.isEmpty()) {
            SMOKE_FLOW.remove(level);
        }
    }

    /**
     * Persists the deadline as the current game time plus the duration clamped to 1–220, plus 20
     * grace ticks.
     */
    private static void stampHardExpiry(
            ServerLevel level,
            AreaEffectCloud cloud,
            int durationTicks
    ) {
        int safeDuration = Math.max(
                1,
                Math.min(MAX_LINGERING_DURATION_TICKS, durationTicks)
        );
        cloud.getPersistentData().m_128356_(
                SMOKE_EXPIRY_TICK_TAG,
                level.m_46467_() + safeDuration + (long) HARD_EXPIRY_GRACE_TICKS
        );
    }

    /**
     * Backfills a stamp only when none exists. The remaining time is m_19748_ minus the age
     * f_19797_, clamped to 1–220. For example, 220 − 50 = 170 gives now + 190, and a negative
     * remainder gives now + 21.
     */
    private static void ensureHardExpiry(ServerLevel level, AreaEffectCloud cloud) {
        if (cloud.getPersistentData().m_128441_(SMOKE_EXPIRY_TICK_TAG)) {
            return;
        }
        int remaining = Math.max(
                1,
                Math.min(
                        MAX_LINGERING_DURATION_TICKS,
                        cloud.m_19748_() - cloud.f_19797_
                )
        );
        stampHardExpiry(level, cloud, remaining);
    }

    /**
     * A cloud expires at its stamped deadline or once its age reaches 240 ticks, whichever comes
     * first.
     */
    private static boolean hardExpiryReached(
            ServerLevel level,
            AreaEffectCloud cloud
    ) {
        ensureHardExpiry(level, cloud);
        long deadline = cloud.getPersistentData().m_128454_(SMOKE_EXPIRY_TICK_TAG);
        return level.m_46467_() >= deadline
                || cloud.f_19797_ >= HARD_MAX_SMOKE_AGE_TICKS;
    }

    /**
     * Looks at the block containing a point 0.2 above the origin and up to three blocks below it.
     * It returns the first solid, fluid-free, visible block, with a flat top assumed at its y + 1.
     */
    private static SurfaceSample findNearbySurface(ServerLevel level, Vec3 origin) {
        BlockPos start = BlockPos.m_274561_(
                origin.f_82479_,
                origin.f_82480_ + 0.2,
                origin.f_82481_
        );
        for (int depth = 0; depth <= SURFACE_SEARCH_DEPTH_BLOCKS; depth++) {
            BlockPos pos = start.m_6625_(depth);
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()
                    || !state.m_60819_().m_76178_()
                    || state.m_60799_() == RenderShape.INVISIBLE) {
                continue;
            }
            if (state.m_60812_(level, pos).m_83281_()) {
                continue;
            }
            return new SurfaceSample(pos, state, pos.m_123342_() + 1.0);
        }
        return null;
    }

    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    private record SurfaceSample(BlockPos position, BlockState state, double topY) {
    }

    /**
     * Mutable movement state for one cloud. Its heading and seed come from the cloud's UUID, and
     * its originY is the base height of the rise cap.
     */
    private static final class SmokeFlowState {
        private double headingRadians;
        private final long phaseSeed;
        private final double originY;
        private int stuckUpdates;
        private int ageUpdates;

        private SmokeFlowState(double headingRadians, long phaseSeed, double originY) {
            this.headingRadians = headingRadians;
            this.phaseSeed = phaseSeed;
            this.originY = originY;
        }

        private static SmokeFlowState create(UUID uuid, double originY) {
            // Derive a stable per-cloud seed and initial heading from the entity UUID.
            long seed = uuid.getMostSignificantBits()
                    ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 17);
            // The low 16 bits map to [0, 1], so 32768 gives about 0.5 and a starting heading near
            // π.
            double unit = (seed & 0xFFFFL) / 65535.0;
            return new SmokeFlowState(
                    TerrainAwareSmokeFlowMath.wrapRadians(unit * Math.PI * 2.0),
                    seed,
                    Double.isFinite(originY) ? originY : 0.0
            );
        }

        /**
         * The wobble is at most 0.018 rad, with a period of about 2π / 0.055 ≈ 114 ticks. With a
         * time of 100 and seed bits of 0, the phase is 5.5 and the turn is about −0.0127.
         */
        private double gentleTurn(long gameTime) {
            double phase = (gameTime + (phaseSeed & 1023L)) * 0.055;
            return Math.sin(phase) * 0.018;
        }
    }
}
