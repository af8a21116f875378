/*
 * Simulates infantry bullets on the server as queued shots, and lets each shot advance only
 * through chunks it holds under this class's chunk leases. Each tick's END phase runs the whole
 * pipeline. It drops stale projectile leases, recounts cold chunks, builds each shot's chunk
 * corridor and ranks the shots. It then reserves and requests leases, prefetches corridor cells
 * round robin under per-tick admission budgets, and steps the shots with hitscan contact, surface
 * response and tracer frames. All state is static and shared: the PENDING queue, the per-level
 * LEASES maps, the REQUIRED set rebuilt every tick, and counters reset at tick START. Entity
 * projectiles draw on the same lease pool through projectileReady, and pending shots are written
 * to BulletSavedData on save, unload and stop, then restored on level load.
 */
package net.vallavia.mhwarfare.modules.weapons.damage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberCableSavedData;
import net.vallavia.mhwarfare.modules.weapons.ballistics.BallisticEnvironment;
import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletPhysics;
import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletPresentation;
import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletSavedData;
import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletSurfaceContact;
import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletTerrainReadiness;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.ballistics.TracerFrame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare")
public final class InfantryShotTraversal {
    /**
     * Gate for new shots: it accepts while fewer than EMERGENCY_MAX_PENDING shots are queued, and
     * otherwise sends the player the terrain_busy message and refuses.
     */
    public static boolean canAccept(ServerPlayer player) {
        if (PENDING.size() < EMERGENCY_MAX_PENDING) return true;
        player.m_5661_(Component.m_237115_("message.mhwarfare.weapon.terrain_busy"), true);
        return false;
    }

    /**
     * Hard cap on queued shots; load also uses it to cap how many saved shots are restored per
     * level.
     */
    private static final int EMERGENCY_MAX_PENDING = 8192;
    /**
     * MAX_LEASES is both the floor of the lease budget and the cap on ticking (distance > 0)
     * leases. MAX_ADMISSIONS caps ticket admissions per tick, and MAX_STEPS caps substeps per tick
     * across all shots. MAX_BULLET_LEASES is the budget ceiling, MAX_PREFETCH caps prefetch
     * admissions per tick, and CORRIDOR_CELLS limits each per-shot cell set.
     */
    private static final int MAX_LEASES = 64, MAX_ADMISSIONS = 12, MAX_STEPS = 8192, MAX_BULLET_LEASES = 192, MAX_PREFETCH = 8, CORRIDOR_CELLS = 96;
    /**
     * Ticks an ownerless, warm, distance-0 lease stays available before it may be trimmed.
     */
    private static final int WARM_TICKS = 6;
    /**
     * Margin in blocks added around a path before it is converted to chunk cells, so a path
     * grazing a chunk edge also covers the neighbour.
     */
    private static final double BULLET_TERRAIN_HALO = 0.0625;
    /**
     * Runway horizon: 0.05 s is eight substeps of 0.00625 s, which is the most advance can cover
     * in one tick.
     */
    private static final double BULLET_RUNWAY_SECONDS = 0.05;
    /**
     * Cold leases are capped at 48 in total, and only 32 cold distance-0 requests may be in
     * flight. That leaves 16 cold slots for immediate acquisitions. MAX_AGE (400 ticks) serves
     * both as the wait timeout and as the grace period for requested cold leases.
     */
    private static final int MAX_COLD = 48, COLD_RESERVE = 16, MAX_COLD_IN_FLIGHT = MAX_COLD - COLD_RESERVE, MAX_AGE = 400, TICKET_DISTANCE = 2, BULLET_TICKET_DISTANCE = 0;
    /**
     * Tickets are keyed by the chunk's long key; renew re-adds them every tick while a lease stays
     * requested.
     */
    private static final TicketType<Long> SHOT_TICKET = TicketType.m_9465_("mhwarfare:infantry_shot", Long::compareTo, 40);
    /**
     * Levels whose saved data is marked dirty every tick; the set compares levels by identity.
     */
    private static final Set<ServerLevel> WORLDS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * FIFO of live shots; tick rotates it by taking shots from the front and re-adding unfinished
     * ones at the back.
     */
    private static final ArrayDeque<Shot> PENDING = new ArrayDeque<>();
    /**
     * Per level, maps each chunk key to its Lease; removeLease drops a level's map once it becomes
     * empty.
     */
    private static final Map<ServerLevel, Map<Long, Lease>> LEASES = new IdentityHashMap<>();
    /**
     * Chunk cells that reclaimSpeculative must not evict this tick; the END phase clears the set
     * and then rebuilds it from shot windows.
     */
    private static final Map<ServerLevel, Set<Long>> REQUIRED = new IdentityHashMap<>();
    /**
     * Level time of the last wait warning per level, used to rate-limit reportLongWait.
     */
    private static final Map<ServerLevel, Long> LAST_WAIT_REPORT = new IdentityHashMap<>();
    /**
     * One lease owner per projectile entity, compared by identity and capped at 256 entries in
     * projectileReady.
     */
    private static final Map<Entity, ProjectileLease> PROJECTILES = new IdentityHashMap<>();
    /**
     * Smoothed number of ticks a cold chunk took to load, per level. It defaults to 4 and is
     * clamped to 1..26 in refreshColdLoads.
     */
    private static final Map<ServerLevel, Double> LOAD_LATENCY = new IdentityHashMap<>();
    /**
     * The START phase resets admissions and steps. refreshColdLoads recounts coldCount and
     * coldInFlight each tick, and the lease code adjusts them incrementally in between.
     */
    private static int admissions, steps, leaseBudget = MAX_LEASES, coldCount, coldInFlight;
    /**
     * Increasing counter: it stamps lastService on a shot and also rotates the starting shot for
     * prefetch.
     */
    private static long serviceOrder;
    /**
     * Set by stop so that Save events during shutdown do not overwrite the checkpoint already
     * written; load clears it.
     */
    private static boolean stopping;

    private InfantryShotTraversal() { }

    /**
     * For a unit direction, the launch speed equals the muzzle speed plus the player's motion
     * times 20, which converts per-tick motion to per-second. For example, muzzle 800 with 0.1 of
     * forward motion gives 802. The capture supplier lets the saved data snapshot this level's
     * pending shots.
     */
    static void submit(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 direction, CartridgeProfile profile) {
        if (!canAccept(player)) return;
        WORLDS.add(level);
        BulletSavedData.get(level).capture = () -> snapshot(level);
        BulletSavedData.get(level).m_77762_();
        PENDING.addLast(new Shot(level, player.m_20148_(), profile, new BulletPhysics.State(vector(origin), vector(direction.m_82490_(BallisticEnvironment.muzzleSpeed(profile)).m_82549_(player.m_20184_().m_82490_(20D))))));
    }
    private static BulletPhysics.Vector vector(Vec3 input) { return new BulletPhysics.Vector(input.f_82479_, input.f_82480_, input.f_82481_); }
    private static Vec3 vector(BulletPhysics.Vector input) { return new Vec3(input.x(), input.y(), input.z()); }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Budgets reset at START; every other phase runs the full pipeline below.
        if (event.phase == TickEvent.Phase.START) { admissions = 0; steps = 0; return; }
        // A projectile lease is dropped once its entity's removal check passes, or once
        // projectileReady has not refreshed seen for more than 40 ticks.
        var projectileLeases = PROJECTILES.entrySet().iterator();
        while (projectileLeases.hasNext()) {
            var entry = projectileLeases.next();
            var lease = entry.getValue();
            if (entry.getKey().m_213877_() || lease.level.m_46467_() - lease.seen > 40L) { release(lease); projectileLeases.remove(); }
        }
        REQUIRED.clear();
        // Cold counts are refreshed before corridors are built, so reservation sees chunks that
        // finished loading since the last tick.
        refreshColdLoads();
        for (Shot shot : PENDING) prepareCorridor(shot);
        // The budget depends on the runway sets that prepareCorridor just rebuilt, so this call
        // must come after the corridor loop.
        updateLeaseLimit();
        trimWarmLeases();
        // Shots whose current step is still loading are served first, then shots
        // with ready terrain, then recently started work, then everything else.
        for (Shot shot : PENDING) {
            shot.scheduled = false;
            // Priority 2 means the shot holds leases and started work under 200 ticks ago.
            // terrainReady is false for an empty required set, so a shot in backoff never ranks as
            // 1.
            shot.priority = shot.loadingWindow ? 0 : terrainReady(shot, shot.required) ? 1 : shot.held.isEmpty() || shot.workStartedAt < 0 || shot.level.m_46467_() - shot.workStartedAt >= 200 ? 3 : 2;
            // Cells that are still loading are protected before any reservation, so a later
            // reclaim cannot evict them.
            if (shot.loadingWindow) REQUIRED.computeIfAbsent(shot.level, unused -> new HashSet<>()).addAll(shot.required);
        }
        var groups = new ArrayList<>(PENDING);
        // Within one priority, the shot served least recently (lowest lastService) goes first.
        groups.sort(Comparator.comparingInt((Shot shot) -> shot.priority).thenComparingLong(shot -> shot.lastService));
        for (Shot shot : groups) {
            if (shot.level.m_46467_() < shot.retryAfter) continue;
            // On failure the shot gives up every lease it holds and its work clock restarts, which
            // puts it at priority 3 next tick.
            if (reserveWindow(shot, shot.required)) {
                shot.scheduled = true;
                if (shot.workStartedAt < 0L) shot.workStartedAt = shot.level.m_46467_();
                shot.loadingWindow = !terrainReady(shot, shot.required);
                REQUIRED.computeIfAbsent(shot.level, unused -> new HashSet<>()).addAll(shot.required);
            }
            else { release(shot); shot.loadingWindow = false; shot.workStartedAt = -1L; }
        }
        // Required windows are all reserved in the previous loop before any runway is reserved.
        // This keeps one shot's runway from taking a slot another shot needs for its next substep.
        // Request passes follow each reserve pass.
        for (Shot shot : groups) if (shot.scheduled) requestReserved(shot, shot.required);
        for (Shot shot : groups) if (shot.scheduled && reserveWindow(shot, shot.runway)) REQUIRED.computeIfAbsent(shot.level, unused -> new HashSet<>()).addAll(shot.runway);
        for (Shot shot : groups) if (shot.scheduled) requestReserved(shot, shot.runway);
        // Every requested lease has its ticket re-added; renew returns early for leases already
        // renewed this tick.
        for (var entry : LEASES.entrySet()) for (Lease lease : entry.getValue().values()) if (lease.requested) renew(entry.getKey(), lease);
        int beforePrefetch = admissions;
        // Rotating the starting shot spreads prefetch admissions across shots over successive
        // ticks.
        int start = groups.isEmpty() ? 0 : Math.floorMod(serviceOrder++, groups.size());
        List<Iterator<Long>> cursors = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) cursors.add(groups.get((start + i) % groups.size()).corridor.iterator());
        // Breadth-first over shots: depth d takes the d-th corridor cell of every shot in turn. It
        // stops after 8 prefetch admissions or 12 admissions in total this tick. With three shots,
        // the order is each shot's first cell, then each shot's second cell.
        for (int depth = 0; depth < CORRIDOR_CELLS && admissions - beforePrefetch < MAX_PREFETCH && admissions < MAX_ADMISSIONS; depth++) for (int i = 0; i < groups.size() && admissions - beforePrefetch < MAX_PREFETCH && admissions < MAX_ADMISSIONS; i++) {
            Shot shot = groups.get((start + i) % groups.size());
            Iterator<Long> cursor = cursors.get(i);
            if (!shot.scheduled || !cursor.hasNext()) continue;
            long key = cursor.next();
            // Prefetch is best-effort and leaves the last eight lease slots free;
            // a skipped corridor cell is reserved again when a step needs it.
            Map<Long, Lease> shotLeases = LEASES.get(shot.level);
            // acquire with immediate=false may not reclaim other leases, and it obeys the 32
            // cold-in-flight cap instead of 48.
            if (leaseCount() < leaseLimit() - 8 || shotLeases != null && shotLeases.containsKey(key)) acquire(shot, new ChunkPos(key), 0, false);
        }
        // The count is taken first, so each shot is advanced at most once per tick even though
        // unfinished shots are re-appended.
        int count = PENDING.size();
        for (int i = 0; i < count; i++) {
            Shot shot = PENDING.removeFirst();
            // Tracer samples are per tick; the first sample at frameTime 0 records where the shot
            // started this tick.
            shot.samples.clear(); shot.frameTime = 0; shot.sample();
            boolean done = advance(shot);
            // A tracer frame is sent only while the shot is within its burnout distance or some
            // sample still glows. The done flag lets the presentation end the trail.
            if (shot.profile.tracer() && (shot.distance <= shot.burnout || shot.samples.stream().anyMatch(sample -> sample.glow() > 0))) BulletPresentation.frame(shot.level, new TracerFrame(shot.id, shot.level.m_46467_(), shot.profile.pistol(), done, shot.samples));
            if (done) release(shot); else PENDING.addLast(shot);
            // When the step budget runs out, the shots not yet advanced stay at the front of the
            // queue, so they are served first next tick.
            if (steps >= MAX_STEPS) break;
        }
        // A second trim removes leases that finished shots released this tick.
        trimWarmLeases();
        BulletPresentation.flush();
        for (ServerLevel world : WORLDS) BulletSavedData.get(world).m_77762_();
    }

    /**
     * Returns true when the shot is finished: it leaves the world bounds, hits an entity, or stops
     * at a surface. One tick is up to 8 passes of 0.00625 s. A pass can split into up to 4 pieces
     * when a hit or a penetration exit consumes part of its time.
     */
    private static boolean advance(Shot shot) {
        if (shot.level.m_46467_() < shot.retryAfter) return false;
        // A shot that got no window this tick only accumulates stall time for logging.
        if (!shot.scheduled) {
            if (shot.stalledSince < 0L) shot.stalledSince = shot.level.m_46467_();
            reportLongWait(shot); return false;
        }
        // Wind is sampled once per tick at the shot's starting position.
        BulletPhysics.Vector wind = BallisticEnvironment.wind(shot.level, shot.state.position());
        for (int pass = 0; pass < 8 && steps < MAX_STEPS; pass++) {
            double remaining = 0.00625;
            for (int assetPass = 0; remaining > 1.0E-9 && assetPass < 4; assetPass++) {
                // Steps are counted per piece. Returning false mid-pass keeps the current state,
                // and the shot resumes from there next tick.
                if (steps++ >= MAX_STEPS) return false;
                Vec3 start = vector(shot.state.position());
                boolean assetContinuation = shot.penetrationExit != null;
                // Inside a penetration, the bullet moves straight at constant velocity, and dt is
                // cut to the time needed to reach the exit. For example, an exit 0.5 blocks away
                // at speed 500 gives dt 0.001. The 1.0E-3 floor avoids dividing by zero speed.
                double dt = assetContinuation ? Math.min(remaining, start.m_82554_(shot.penetrationExit) / Math.max(1.0E-3, shot.state.velocity().speed())) : remaining;
                BulletPhysics.State candidate = assetContinuation ? new BulletPhysics.State(shot.state.position().add(shot.state.velocity().scale(dt)), shot.state.velocity()) : BulletPhysics.step(shot.parameters, shot.state, dt, shot.level.m_5736_(), wind);
                Vec3 end = vector(candidate.position());
                // The shot is also finished on a non-finite position, on a horizontal coordinate
                // beyond 2.9999984E7, or on falling more than 64 below the level's lower limit.
                if (!Double.isFinite(end.f_82479_) || !Double.isFinite(end.f_82480_) || !Double.isFinite(end.f_82481_) || Math.abs(end.f_82479_) > 2.9999984E7 || Math.abs(end.f_82481_) > 2.9999984E7 || end.f_82480_ < shot.level.m_141937_() - 64) return true;
                // Terrain is checked only for the cells this exact piece crosses; the state stays
                // unchanged until they are ready.
                if (!windowReady(shot, start, end, BULLET_TERRAIN_HALO, false)) {
                    if (shot.stalledSince < 0L) shot.stalledSince = shot.level.m_46467_();
                    reportLongWait(shot);
                    if (shot.waitSince < 0L) shot.waitSince = shot.level.m_46467_();
                    if (shot.level.m_46467_() - shot.waitSince > MAX_AGE) {
                        // After a long wait, give up the held corridor and retry later.
                        release(shot); shot.loadingWindow = false; shot.retryAfter = shot.level.m_46467_() + 20L; shot.waitSince = -1L;
                    }
                    return false;
                }
                // A successful step clears every wait marker and moves the shot behind its peers
                // of equal priority.
                shot.waitSince = -1L; shot.stalledSince = -1L; shot.loadingWindow = false; shot.lastService = ++serviceOrder;
                if (assetContinuation) {
                    shot.move(candidate, dt, wind); remaining -= dt;
                    // The exit counts as reached within 1.0E-4 blocks, since the squared distance
                    // is compared with 1.0E-8.
                    if (end.m_82557_(shot.penetrationExit) < 1.0E-8) shot.penetrationExit = null;
                    continue;
                }
                ServerPlayer shooter = shot.level.m_7654_().m_6846_().m_11259_(shot.owner);
                // The contact radius is half the bullet diameter; the shooter is looked up by
                // owner UUID on every step.
                var hit = InfantryHitscan.contact(shot.level, shooter, start, end, shot.age < 0.25D, shot.parameters.diameter() * 0.5D);
                Vec3 fiberEnd = hit.hit() ? hit.point() : end;
                // Fiber cables are severed only along the part of the segment actually flown,
                // which ends at the hit point when there is one.
                FiberCableSavedData.get(shot.level).severProjectile(shot.level, start, fiberEnd, shot.parameters.diameter() * 0.5D);
                if (!hit.hit()) { shot.move(candidate, dt, wind); remaining -= dt; }
                else {
                    // Progress is the fraction of the segment flown before contact, and velocity
                    // is interpolated linearly by it. For example, a hit 3 blocks into a 12-block
                    // segment gives 0.25: 75% of the start velocity plus 25% of the candidate's.
                    double progress = Math.min(1.0, start.m_82554_(hit.point()) / Math.max(1.0E-12, start.m_82554_(end)));
                    BulletPhysics.Vector hitVelocity = shot.state.velocity().scale(1.0 - progress).add(candidate.velocity().scale(progress));
                    // An entity hit applies its contact, moves the shot to the hit point and
                    // always ends the shot.
                    if (hit.entityHit() != null) {
                        InfantryHitscan.applyContact(shot.level, shooter, start, end, 0F, shot.profile, shot.parameters, shot.state.velocity().speed(), candidate.velocity().speed(), hit);
                        shot.move(new BulletPhysics.State(vector(hit.point()), hitVelocity), dt * progress, wind);
                        return true;
                    }
                    shot.move(new BulletPhysics.State(vector(hit.point()), hitVelocity), dt * progress, wind);
                    remaining -= dt * progress;
                    BulletPresentation.impact(shot.level, shooter, hit.blockHit(), shot.glow() > 0);
                    BulletSurfaceContact.Result contact = BulletSurfaceContact.resolve(shot.level, hit.blockHit(), shot.parameters, vector(hitVelocity), shot.profile.armorFraction);
                    // A surface that neither deflects nor is penetrated stops the bullet at the
                    // hit point.
                    if (!contact.response().ricochet() && !contact.response().penetrates()) return true;
                    if (contact.response().penetrates()) shot.penetrationExit = contact.exit();
                    Vec3 resume = hit.point();
                    // A ricochet resumes 0.002 blocks out along the struck face's normal, so the
                    // next piece does not start inside the surface.
                    if (contact.response().ricochet()) resume = resume.m_82549_(Vec3.m_82528_(hit.blockHit().m_82434_().m_122436_()).m_82490_(0.002));
                    // The new state continues with the time left in the same pass.
                    shot.state = new BulletPhysics.State(vector(resume), contact.response().velocity()); shot.sample();
                }
            }
        }
        // All 8 passes completed, so the shot covered a full tick and continues next tick.
        return false;
    }

    /**
     * Keeps chunks around an entity projectile leased with distance-2 tickets. It returns false
     * until they are ready. Levels that are not server levels are always ready.
     */
    public static boolean projectileReady(Entity entity, Vec3 velocity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return true;
        ProjectileLease lease = PROJECTILES.get(entity);
        if (lease == null) {
            // Beyond 256 tracked projectiles, the new entity is discarded instead of getting a
            // lease.
            if (PROJECTILES.size() >= 256) { entity.m_146870_(); return false; }
            lease = new ProjectileLease(level);
            PROJECTILES.put(entity, lease);
        }
        lease.seen = level.m_46467_();
        // The lease radius covers this tick's travel plus a fixed margin.
        double radius = Math.max(12D, velocity.m_82553_() + 2D) + 8D;
        if (!Double.isFinite(radius) || radius > 128D) {
            // A non-finite or oversized radius would request an unbounded lease
            // set, so the projectile is discarded instead.
            release(lease); entity.m_146870_(); return false;
        }
        Vec3 start = entity.m_20182_();
        // removeIf keeps only the held keys outside the square around the projectile, and those
        // are released.
        Set<Long> obsolete = new HashSet<>(lease.held);
        obsolete.removeIf(key -> {
            // Chunk keys pack x in the low 32 bits and z in the high 32 bits.
            int x = (int) (long) key;
            int z = (int) (key >> 32);
            return x >= (int) Math.floor((start.f_82479_ - radius) / 16D)
                && x <= (int) Math.floor((start.f_82479_ + radius) / 16D)
                && z >= (int) Math.floor((start.f_82481_ - radius) / 16D)
                && z <= (int) Math.floor((start.f_82481_ + radius) / 16D);
        });
        releaseKeys(lease, obsolete);
        // Passing start as both ends makes the window a square of the given radius around the
        // projectile.
        boolean ready = windowReady(lease, start, start, radius, true);
        if (ready) lease.waitSince = -1L;
        else if (lease.waitSince < 0L) lease.waitSince = level.m_46467_();
        else if (level.m_46467_() - lease.waitSince > MAX_AGE) { release(lease); PROJECTILES.remove(entity); entity.m_146870_(); }
        return ready;
    }

    /**
     * Covers the chunk rectangle of the segment's bounding box grown by halo, and stops adding
     * once the set reaches limit. For example, x from 15.99 to 16.5 with halo 0.0625 spans chunks
     * floor(15.9275/16)=0 to floor(16.5625/16)=1.
     */
    private static void addCells(Set<Long> cells, Vec3 start, Vec3 end, double halo, int limit) {
        int minX = (int) Math.floor((Math.min(start.f_82479_, end.f_82479_) - halo) / 16D);
        int maxX = (int) Math.floor((Math.max(start.f_82479_, end.f_82479_) + halo) / 16D);
        int minZ = (int) Math.floor((Math.min(start.f_82481_, end.f_82481_) - halo) / 16D);
        int maxZ = (int) Math.floor((Math.max(start.f_82481_, end.f_82481_) + halo) / 16D);
        for (int x = minX; x <= maxX && cells.size() < limit; x++) for (int z = minZ; z <= maxZ && cells.size() < limit; z++) cells.add(ChunkPos.m_45589_(x, z));
    }

    private static void addSweptCells(Set<Long> cells, Vec3 start, Vec3 delta, double halo, int limit) {
        // The path is split into pieces of about 8 horizontal blocks, at most 64, so a diagonal
        // path covers a band instead of its whole bounding rectangle. A 100-block move gives
        // ceil(12.5) = 13 pieces.
        int segments = Math.max(1, Math.min(64, (int) Math.ceil(Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_) / 8D)));
        for (int segment = 0; segment < segments && cells.size() < limit; segment++) {
            Vec3 from = start.m_82549_(delta.m_82490_((double) segment / segments));
            Vec3 to = start.m_82549_(delta.m_82490_((double) (segment + 1) / segments));
            addCells(cells, from, to, halo, limit);
        }
    }

    private static void prepareCorridor(Shot shot) {
        // During retry backoff all sets stay empty, and the held leases are left alone.
        shot.required.clear(); shot.runway.clear(); shot.corridor.clear(); shot.sweepScratch.clear();
        if (shot.level.m_46467_() < shot.retryAfter) return;
        Vec3 start = vector(shot.state.position()), velocity = vector(shot.state.velocity());
        // The required cells cover the next substep; the 50 ms runway and the
        // latency-scaled sweep are prefetch horizons.
        addSweptCells(shot.required, start, velocity.m_82490_(0.00625), BULLET_TERRAIN_HALO, CORRIDOR_CELLS);
        addSweptCells(shot.runway, start, velocity.m_82490_(BULLET_RUNWAY_SECONDS), BULLET_TERRAIN_HALO, CORRIDOR_CELLS);
        shot.corridor.addAll(shot.required); shot.corridor.addAll(shot.runway);
        double latency = LOAD_LATENCY.getOrDefault(shot.level, 4D);
        // The sweep horizon grows with the measured load latency and is clamped to 0.4..1.5 s. The
        // default 4 ticks gives 0.4 s, and 10 ticks gives 0.7 s.
        double horizon = Math.max(0.4D, Math.min(1.5D, latency * 0.05D + 0.2D));
        addSweptCells(shot.sweepScratch, start, velocity.m_82490_(horizon), BULLET_TERRAIN_HALO, CORRIDOR_CELLS);
        // The corridor is insertion-ordered as required, runway, then sweep, so prefetch reaches
        // the nearest cells first.
        shot.corridor.addAll(shot.sweepScratch);
        // Leases no longer on any horizon are released, which lets them idle out.
        Set<Long> obsolete = new HashSet<>(shot.held); obsolete.removeAll(shot.corridor); releaseKeys(shot, obsolete);
    }

    /**
     * Returns true only when every cell of the window is acquired and its terrain reports ready.
     * All cells are still acquired after the first failure, so their tickets are requested in the
     * same call.
     */
    private static boolean windowReady(LeaseOwner owner, Vec3 start, Vec3 end, double halo, boolean projectile) {
        Set<Long> cells = owner.windowScratch; cells.clear();
        addCells(cells, start, end, halo, Integer.MAX_VALUE);
        // A shot must reserve the missing cells first, and gives up as soon as reservation fails.
        if (owner instanceof Shot shot && !shot.held.containsAll(cells) && !reserveWindow(shot, cells)) return false;
        // For projectiles, newly required cells can raise the lease budget at once.
        if (REQUIRED.computeIfAbsent(owner.level, unused -> new HashSet<>()).addAll(cells) && !(owner instanceof Shot)) updateLeaseLimit();
        boolean ready = true;
        for (long key : cells) {
            ChunkPos pos = new ChunkPos(key);
            boolean acquired = acquire(owner, pos, projectile ? TICKET_DISTANCE : BULLET_TICKET_DISTANCE, true);
            if (!(acquired && BulletTerrainReadiness.ready(owner.level, pos.f_45578_, pos.f_45579_)) && ready) {
                ready = false;
                if (owner instanceof Shot shot) {
                    // Only the first blocking cell is recorded. Its reason is capacity or
                    // admission when acquire failed, terrain when the chunk lookup returns null,
                    // and entities otherwise.
                    shot.blockedChunk = key;
                    shot.waitReason = !acquired ? (leaseCount() >= leaseLimit() ? "capacity" : "admission")
                        : owner.level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null ? "terrain" : "entities";
                }
            }
        }
        return ready;
    }

    private static boolean terrainReady(LeaseOwner owner, Set<Long> cells) {
        // An empty set is not ready, so a shot with no corridor never ranks as terrain-ready.
        if (cells.isEmpty()) return false;
        for (long key : cells) { ChunkPos pos = new ChunkPos(key); if (!BulletTerrainReadiness.ready(owner.level, pos.f_45578_, pos.f_45579_)) return false; }
        return true;
    }

    /**
     * Reserves distance-0 leases for cells without a ticket request yet; requestReserved and renew
     * issue the tickets later. Newly needed cold cells may not push the cold total past MAX_COLD.
     */
    private static boolean reserveWindow(Shot shot, Set<Long> cells) {
        int missing = 0, newCold = 0;
        long firstMissing = 0, firstCold = 0;
        Map<Long, Lease> level = LEASES.getOrDefault(shot.level, Map.of());
        for (long key : cells) {
            if (level.containsKey(key)) continue;
            if (missing++ == 0) firstMissing = key;
            ChunkPos pos = new ChunkPos(key);
            if (shot.level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null && newCold++ == 0) firstCold = key;
        }
        if (newCold > 0 && coldCount + newCold > MAX_COLD) { shot.blockedChunk = firstCold; shot.waitReason = "cold_budget"; return false; }
        // Each reclaim evicts one other lease while protecting these cells, and the loop runs
        // until the missing cells fit the budget.
        while (missing > 0 && leaseCount() + missing > leaseLimit()) if (!reclaimSpeculative(cells, shot.level)) { shot.blockedChunk = firstMissing; shot.waitReason = "capacity"; return false; }
        for (long key : cells) {
            Lease lease = LEASES.computeIfAbsent(shot.level, unused -> new HashMap<>()).get(key);
            if (lease == null) {
                lease = new Lease(new ChunkPos(key), BULLET_TICKET_DISTANCE); lease.cold = shot.level.m_7726_().m_7131_(lease.pos.f_45578_, lease.pos.f_45579_) == null;
                if (lease.cold) coldCount++;
                LEASES.get(shot.level).put(key, lease);
            }
            if (shot.held.add(key)) lease.owners.add(shot);
            // The idle deadline is pinned at its maximum while the lease is reserved.
            lease.idleUntil = Long.MAX_VALUE;
        }
        return true;
    }

    /**
     * Tickets go only to leases that already exist; renew may defer them under the admission or
     * cold-in-flight caps.
     */
    private static void requestReserved(Shot shot, Set<Long> cells) {
        Map<Long, Lease> level = LEASES.get(shot.level);
        if (level == null) return;
        for (long key : cells) { Lease lease = level.get(key); if (lease != null) renew(shot.level, lease); }
    }

    /**
     * Returns whether the lease has a ticket requested. Ticking leases are capped at MAX_LEASES.
     * New cold or ticking leases cost an admission, and only immediate callers may reclaim a slot
     * when the budget is full.
     */
    private static boolean acquire(LeaseOwner owner, ChunkPos pos, int distance, boolean immediate) {
        long key = pos.m_45588_();
        Map<Long, Lease> level = LEASES.computeIfAbsent(owner.level, unused -> new HashMap<>());
        Lease lease = level.get(key);
        if (distance > 0 && (lease == null || lease.distance == 0) && tickingLeaseCount() >= MAX_LEASES) return false;
        if (lease == null) {
            boolean cold = owner.level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null;
            if ((cold || distance > 0) && admissions >= MAX_ADMISSIONS) return false;
            if (distance == 0 && cold && coldCount >= (immediate ? MAX_COLD : MAX_COLD_IN_FLIGHT)) return false;
            if (leaseCount() >= leaseLimit() && (!immediate || !reclaimSpeculative(Set.of(key), owner.level))) return false;
            // Looked up again because the reclaim above may have removed this level's map once it
            // became empty.
            level = LEASES.computeIfAbsent(owner.level, unused -> new HashMap<>());
            level.put(key, lease = new Lease(pos, distance)); lease.cold = cold; if (cold) coldCount++;
        }
        if (owner.held.add(key)) lease.owners.add(owner); lease.idleUntil = Long.MAX_VALUE;
        if (distance > lease.distance) {
            if (admissions >= MAX_ADMISSIONS) return false;
            // The new, larger ticket is added before the old one is removed, so the chunk stays
            // held through the change.
            owner.level.m_7726_().addRegionTicket(SHOT_TICKET, pos, distance, key, true);
            admissions++;
            if (lease.requested) owner.level.m_7726_().removeRegionTicket(SHOT_TICKET, pos, lease.distance, key, lease.distance > 0);
            lease.distance = distance; lease.requested = true; lease.renewed = owner.level.m_46467_();
        }
        renew(owner.level, lease);
        return lease.requested;
    }

    /**
     * A null protected level matches no level, so nothing is protected.
     */
    private static boolean reclaimSpeculative() { return reclaimSpeculative(Set.of(), null); }
    /**
     * Evicts one distance-0 lease that is not protected, not in REQUIRED, and not a cold request
     * younger than MAX_AGE. Ownerless leases are preferred, and among those the earliest idle
     * deadline. Returns false when none qualifies.
     */
    private static boolean reclaimSpeculative(Set<Long> protectedKeys, ServerLevel protectedLevel) {
        Lease selected = null; ServerLevel selectedLevel = null;
        for (var levelEntry : LEASES.entrySet()) for (Lease lease : levelEntry.getValue().values()) {
            if (lease.distance > 0 || levelEntry.getKey() == protectedLevel && protectedKeys.contains(lease.pos.m_45588_()) || REQUIRED.getOrDefault(levelEntry.getKey(), Set.of()).contains(lease.pos.m_45588_()) || lease.cold && lease.requested && levelEntry.getKey().m_46467_() - lease.requestedAt < MAX_AGE) continue;
            if (selected == null || lease.owners.isEmpty() && !selected.owners.isEmpty() || lease.owners.isEmpty() && selected.owners.isEmpty() && lease.idleUntil < selected.idleUntil) { selected = lease; selectedLevel = levelEntry.getKey(); }
        }
        if (selected == null) return false;
        removeLease(selectedLevel, selected); return true;
    }

    /**
     * Removes ownerless leases in levels with no pending shots or past their idle deadline, then
     * reclaims until within budget. The collections are copied because removeLease mutates the
     * maps.
     */
    private static void trimWarmLeases() {
        Set<ServerLevel> active = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Shot shot : PENDING) active.add(shot.level);
        for (var levelEntry : new ArrayList<>(LEASES.entrySet())) for (Lease lease : new ArrayList<>(levelEntry.getValue().values()))
            if (lease.owners.isEmpty() && (!active.contains(levelEntry.getKey()) || levelEntry.getKey().m_46467_() >= lease.idleUntil)) removeLease(levelEntry.getKey(), lease);
        while (leaseCount() > leaseLimit() && reclaimSpeculative()) { }
    }

    /**
     * Removes the ticket if one was requested, detaches the lease from every owner and drops an
     * empty level map.
     */
    private static void removeLease(ServerLevel level, Lease lease) {
        long key = lease.pos.m_45588_();
        if (lease.requested) level.m_7726_().removeRegionTicket(SHOT_TICKET, lease.pos, lease.distance, key, lease.distance > 0);
        if (lease.cold) coldCount--;
        for (LeaseOwner owner : lease.owners) owner.held.remove(key);
        lease.owners.clear();
        Map<Long, Lease> leases = LEASES.get(level);
        if (leases != null) { leases.remove(key); if (leases.isEmpty()) LEASES.remove(level); }
    }

    private static void reportLongWait(Shot shot) {
        long now = shot.level.m_46467_();
        // Logs only after 40 ticks of stall, at most once per 200 ticks per level. The default
        // lets the first report through.
        if (now - shot.stalledSince < 40L || now - LAST_WAIT_REPORT.getOrDefault(shot.level, now - 200L) < 200L) return;
        LAST_WAIT_REPORT.put(shot.level, now);
        ChunkPos pos = new ChunkPos(shot.blockedChunk);
        // pending counts this shot too, because tick removes it from the queue while advancing it.
        MHWarfare.LOGGER.warn("[MH Ballistics] wait={}ticks reason={} chunk={},{} shot={} profile={} held={} leases={} pending={} coldReserved={} coldInFlight={} coldReservationLimit={} coldInFlightLimit={}", now - shot.stalledSince, shot.waitReason, pos.f_45578_, pos.f_45579_, shot.id, shot.profile, shot.held.size(), leaseCount(), PENDING.size() + 1, coldCount, coldInFlight, MAX_COLD, MAX_COLD_IN_FLIGHT);
    }

    /**
     * Recounts the cold counters from scratch. When a requested cold distance-0 lease has loaded,
     * the elapsed ticks feed an average of 0.8 old plus 0.2 new. For example, old 4 and 14 ticks
     * give 6.0.
     */
    private static void refreshColdLoads() {
        coldCount = 0; coldInFlight = 0;
        for (var levelEntry : LEASES.entrySet()) for (Lease lease : levelEntry.getValue().values()) {
            boolean cold = levelEntry.getKey().m_7726_().m_7131_(lease.pos.f_45578_, lease.pos.f_45579_) == null;
            if (lease.cold && !cold && lease.requested && lease.distance == 0) {
                double latency = Math.max(1L, levelEntry.getKey().m_46467_() - lease.requestedAt);
                double old = LOAD_LATENCY.getOrDefault(levelEntry.getKey(), 4D);
                LOAD_LATENCY.put(levelEntry.getKey(), Math.max(1D, Math.min(26D, old * 0.8D + latency * 0.2D)));
            }
            // An ownerless lease that just warmed may linger at most WARM_TICKS more ticks.
            if (lease.cold && !cold && lease.owners.isEmpty()) lease.idleUntil = Math.min(lease.idleUntil, levelEntry.getKey().m_46467_() + WARM_TICKS);
            lease.cold = cold; if (cold) { coldCount++; if (lease.requested && lease.distance == 0) coldInFlight++; }
        }
    }

    /**
     * Re-adds the ticket at most once per tick. The first request of a cold or ticking lease costs
     * an admission, and cold distance-0 requests are limited to MAX_COLD_IN_FLIGHT. A warm
     * distance-0 first request is free.
     */
    private static void renew(ServerLevel level, Lease lease) {
        if (lease.renewed == level.m_46467_()) return;
        if (!lease.requested) {
            boolean immediate = lease.cold || lease.distance > 0;
            if (immediate && admissions >= MAX_ADMISSIONS) return;
            if (lease.cold && lease.distance == 0 && coldInFlight >= MAX_COLD_IN_FLIGHT) return;
            if (immediate) admissions++; if (lease.cold && lease.distance == 0) coldInFlight++;
            lease.requested = true; lease.requestedAt = level.m_46467_();
        }
        level.m_7726_().addRegionTicket(SHOT_TICKET, lease.pos, lease.distance, lease.pos.m_45588_(), lease.distance > 0);
        lease.renewed = level.m_46467_();
    }

    static boolean chunkReady(ServerLevel level, int x, int z) { return BulletTerrainReadiness.ready(level, x, z); }

    private static int leaseCount() { int total = 0; for (var level : LEASES.values()) total += level.size(); return total; }
    private static int tickingLeaseCount() { int total = 0; for (var level : LEASES.values()) for (Lease lease : level.values()) if (lease.distance > 0) total++; return total; }
    private static int leaseLimit() { return leaseBudget; }

    /**
     * Budget = clamp(cells + 32, 64, 192). Cells are the per-level union of pending runways and
     * REQUIRED, plus ticking leases outside REQUIRED. For example, 100 cells give 132 and 10 cells
     * give 64.
     */
    private static void updateLeaseLimit() {
        Map<ServerLevel, Set<Long>> required = new IdentityHashMap<>();
        for (Shot shot : PENDING) required.computeIfAbsent(shot.level, unused -> new HashSet<>()).addAll(shot.runway);
        for (var entry : REQUIRED.entrySet()) required.computeIfAbsent(entry.getKey(), unused -> new HashSet<>()).addAll(entry.getValue());
        int activeShotCells = 0;
        for (Set<Long> cells : required.values()) activeShotCells += cells.size();
        for (var levelEntry : LEASES.entrySet()) for (Lease lease : levelEntry.getValue().values()) if (lease.distance > 0 && !REQUIRED.getOrDefault(levelEntry.getKey(), Set.of()).contains(lease.pos.m_45588_())) activeShotCells++;
        leaseBudget = Math.min(MAX_BULLET_LEASES, Math.max(MAX_LEASES, activeShotCells + 32));
    }

    private static void release(LeaseOwner owner) {
        // held is copied because releasing keys mutates it.
        releaseKeys(owner, new HashSet<>(owner.held));
    }

    private static void releaseKeys(LeaseOwner owner, Set<Long> keys) {
        Map<Long, Lease> level = LEASES.get(owner.level);
        if (level != null) for (long key : keys) {
            Lease lease = level.get(key);
            if (lease != null && lease.owners.remove(owner) && lease.owners.isEmpty()) {
                // The last owner leaving keeps a distance-0 lease idle: 400 ticks if a cold load
                // is in flight, so it is not wasted, or 6 ticks otherwise. Ticking leases are
                // removed at once.
                if (lease.distance == 0) lease.idleUntil = owner.level.m_46467_() + (lease.cold && lease.requested ? MAX_AGE : WARM_TICKS);
                else removeLease(owner.level, lease);
            }
        }
        owner.held.removeAll(keys);
    }

    /**
     * Returns value when it is finite and within [min, max], and fallback otherwise.
     */
    private static double finite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) && value >= min && value <= max ? value : fallback;
    }

    private static ListTag snapshot(ServerLevel level) {
        ListTag out = new ListTag();
        for (Shot shot : PENDING) if (shot.level == level) out.add(shot.save());
        return out;
    }

    private static void checkpoint(ServerLevel level) {
        BulletSavedData data = BulletSavedData.get(level);
        data.bullets = snapshot(level);
        data.m_77762_();
    }

    @SubscribeEvent public static void save(LevelEvent.Save event) { if (!stopping && event.getLevel() instanceof ServerLevel level) checkpoint(level); }
    /**
     * WORLDS.add is false for a level already registered, so saved shots are restored only on its
     * first load.
     */
    @SubscribeEvent public static void load(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        stopping = false;
        if (!WORLDS.add(level)) return;
        BulletSavedData.get(level).capture = () -> snapshot(level);
        ListTag list = BulletSavedData.get(level).bullets;
        for (int i = 0; i < Math.min(list.size(), EMERGENCY_MAX_PENDING); i++) {
            CompoundTag tag = list.m_128728_(i);
            if (!tag.m_128403_("Owner")) continue;
            var position = new BulletPhysics.Vector(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
            var velocity = new BulletPhysics.Vector(tag.m_128459_("Vx"), tag.m_128459_("Vy"), tag.m_128459_("Vz"));
            // Entries with a non-finite position or velocity, or a speed above 2000, are skipped.
            if (!Double.isFinite(position.speed()) || !Double.isFinite(velocity.speed()) || velocity.speed() > 2000D) continue;
            Shot shot = new Shot(level, tag.m_128342_("Owner"), CartridgeProfile.byId(tag.m_128451_("Profile")), new BulletPhysics.State(position, velocity));
            shot.age = Double.isFinite(tag.m_128459_("Age")) ? Math.max(0D, tag.m_128459_("Age")) : 0D;
            shot.distance = Double.isFinite(tag.m_128459_("Distance")) ? Math.max(0D, tag.m_128459_("Distance")) : 0D;
            if (tag.m_128403_("Id")) shot.id = tag.m_128342_("Id");
            if (tag.m_128441_("Ignition")) {
                shot.ignition = finite(tag.m_128459_("Ignition"), 0D, 200D, shot.ignition);
                shot.burnout = finite(tag.m_128459_("Burnout"), 110D, 850D, shot.burnout);
            }
            // Mass and drag outside their ranges fall back to the profile's own parameters.
            if (tag.m_128441_("Mass")) shot.parameters = new BulletPhysics.Parameters(finite(tag.m_128459_("Mass"), 0.002D, 0.01D, shot.parameters.mass()), shot.profile.diameter, finite(tag.m_128459_("Drag"), 0.5D, 2D, shot.parameters.dragScale()), shot.profile.pistol());
            if (tag.m_128441_("ExitX")) {
                Vec3 exit = new Vec3(tag.m_128459_("ExitX"), tag.m_128459_("ExitY"), tag.m_128459_("ExitZ"));
                // The saved exit is kept only within 4 blocks of the position (16 squared).
                if (Double.isFinite(exit.m_82556_()) && exit.m_82557_(vector(position)) <= 16D) shot.penetrationExit = exit;
            }
            ListTag heard = tag.m_128437_("Heard", 10);
            for (int h = 0; h < Math.min(heard.size(), 256); h++) if (heard.m_128728_(h).m_128403_("Player")) shot.heard.add(heard.m_128728_(h).m_128342_("Player"));
            PENDING.addLast(shot);
        }
    }
    /**
     * Removes this level's shots, projectile leases and remaining tickets, then recomputes the
     * budget without them.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!stopping) checkpoint(level);
        BulletSavedData.get(level).capture = null;
        var shots = PENDING.iterator();
        while (shots.hasNext()) { Shot shot = shots.next(); if (shot.level == level) { release(shot); shots.remove(); } }
        PROJECTILES.entrySet().removeIf(entry -> {
            if (entry.getValue().level != level) return false;
            release(entry.getValue());
            return true;
        });
        Map<Long, Lease> levelLeases = LEASES.get(level);
        if (levelLeases != null) for (Lease lease : new ArrayList<>(levelLeases.values())) removeLease(level, lease);
        REQUIRED.remove(level); LAST_WAIT_REPORT.remove(level); LOAD_LATENCY.remove(level); WORLDS.remove(level); updateLeaseLimit();
    }
    /**
     * Checkpoints every level, including ones known only from pending shots, before anything is
     * released. The flag then keeps later Save events from overwriting that checkpoint.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        Set<ServerLevel> worlds = Collections.newSetFromMap(new IdentityHashMap<>());
        worlds.addAll(WORLDS); for (Shot shot : PENDING) worlds.add(shot.level);
        for (ServerLevel level : worlds) { checkpoint(level); BulletSavedData.get(level).capture = null; }
        stopping = true; BulletPresentation.clear();
        for (Shot shot : PENDING) release(shot);
        for (ProjectileLease lease : PROJECTILES.values()) release(lease);
        for (var levelEntry : new ArrayList<>(LEASES.entrySet())) for (Lease lease : new ArrayList<>(levelEntry.getValue().values())) removeLease(levelEntry.getKey(), lease);
        PROJECTILES.clear(); PENDING.clear(); LEASES.clear(); REQUIRED.clear(); LAST_WAIT_REPORT.clear(); WORLDS.clear(); admissions = 0; steps = 0; leaseBudget = MAX_LEASES; coldCount = 0; coldInFlight = 0; serviceOrder = 0L; LOAD_LATENCY.clear();
    }

    /**
     * One lease per level and chunk key. Distance 0 marks bullet leases and larger distances mark
     * ticking ones. renewed is the tick the ticket was last re-added, idleUntil stays at its
     * maximum while pinned, and requestedAt feeds latency and the cold grace period.
     */
    private static final class Lease {
        final ChunkPos pos;
        int distance;
        long renewed = Long.MIN_VALUE;
        long idleUntil = Long.MAX_VALUE;
        long requestedAt;
        boolean requested;
        boolean cold;
        final Set<LeaseOwner> owners = Collections.newSetFromMap(new IdentityHashMap<>());
        Lease(ChunkPos pos, int distance) {
            this.pos = pos;
            this.distance = distance;
        }
    }

    /**
     * held mirrors lease.owners from the owner's side; windowScratch is reused by every
     * windowReady call.
     */
    private static class LeaseOwner {
        final ServerLevel level;
        final Set<Long> held = new HashSet<>();
        final Set<Long> windowScratch = new LinkedHashSet<>();

        LeaseOwner(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * seen is the last tick projectileReady ran for this lease; waitSince marks the start of the
     * current unready period.
     */
    private static final class ProjectileLease extends LeaseOwner {
        long seen, waitSince = -1L;

        ProjectileLease(ServerLevel level) {
            super(level);
        }
    }

    private static final class Shot extends LeaseOwner {
        final UUID owner;
        final CartridgeProfile profile;
        BulletPhysics.State state;
        UUID id = UUID.randomUUID();
        BulletPhysics.Parameters parameters;
        double ignition, burnout;
        Vec3 penetrationExit;
        /**
         * Insertion-ordered, so prefetch cursors follow path order.
         */
        final Set<Long> corridor = new LinkedHashSet<>(), required = new LinkedHashSet<>(), runway = new LinkedHashSet<>(), sweepScratch = new LinkedHashSet<>();
        final Set<UUID> heard = new HashSet<>();
        final List<TracerFrame.Sample> samples = new ArrayList<>();
        double frameTime, age, distance;
        /**
         * waitSince drives the MAX_AGE timeout, stalledSince drives logging, retryAfter is the
         * backoff end, and lastService orders shots of equal priority.
         */
        long waitSince = -1L, retryAfter, stalledSince = -1L, blockedChunk, lastService;
        long workStartedAt = -1L;
        String waitReason = "none";
        boolean scheduled, loadingWindow;
        int priority;

        /**
         * The ignition distance is drawn from the level's random source when the shot is created.
         */
        Shot(ServerLevel level, UUID owner, CartridgeProfile profile, BulletPhysics.State state) { super(level); this.owner = owner; this.profile = profile; this.state = state; parameters = BallisticEnvironment.parameters(profile); ignition = BallisticEnvironment.ignition(profile, level.f_46441_.m_188500_()); burnout = BallisticEnvironment.burnout(profile); }
        float glow() { return BallisticEnvironment.glow(profile.tracer(), distance, ignition, burnout); }
        /**
         * frameTime is in ticks and clamped to 1 for the sample; at most 96 samples are kept per
         * tick.
         */
        void sample() { if (!profile.tracer() || samples.size() >= 96) return; samples.add(new TracerFrame.Sample((float) Math.min(1D, frameTime), state.position(), glow())); }
        void move(BulletPhysics.State candidate, double dt, BulletPhysics.Vector wind) {
            double length = InfantryShotTraversal.vector(candidate.position()).m_82554_(InfantryShotTraversal.vector(state.position()));
            // Adds a sample at each glow boundary this move crosses, interpolated by distance. For
            // example, distance 100, length 12 and ignition 105 give fraction 5/12. The cap of 95
            // leaves room for the closing sample().
            if (profile.tracer() && length > 1.0E-9) for (double boundary : new double[]{ignition, ignition + 2D, burnout - 15D, burnout}) {
                if (boundary > distance && boundary < distance + length && samples.size() < 95) {
                    double fraction = (boundary - distance) / length;
                    BulletPhysics.Vector point = state.position().scale(1D - fraction).add(candidate.position().scale(fraction));
                    samples.add(new TracerFrame.Sample((float) Math.min(1D, frameTime + dt * 20D * fraction), point, BallisticEnvironment.glow(true, boundary, ignition, burnout)));
                }
            }
            // Passes the bullet's airspeed relative to the wind.
            BulletPresentation.crack(level, owner, heard, InfantryShotTraversal.vector(state.position()), InfantryShotTraversal.vector(candidate.position()), state.velocity().add(wind.scale(-1D)).speed());
            distance += length; age += dt; frameTime += dt * 20D; state = candidate; sample();
        }
        /**
         * Writes the keys that load reads back, with the exit and heard list as optional parts.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Owner", owner); tag.m_128405_("Profile", profile.id); tag.m_128347_("X", state.position().x()); tag.m_128347_("Y", state.position().y()); tag.m_128347_("Z", state.position().z()); tag.m_128347_("Vx", state.velocity().x()); tag.m_128347_("Vy", state.velocity().y()); tag.m_128347_("Vz", state.velocity().z()); tag.m_128347_("Age", age); tag.m_128347_("Distance", distance); tag.m_128362_("Id", id); tag.m_128347_("Mass", parameters.mass()); tag.m_128347_("Drag", parameters.dragScale()); tag.m_128347_("Ignition", ignition); tag.m_128347_("Burnout", burnout);
            if (penetrationExit != null) { tag.m_128347_("ExitX", penetrationExit.f_82479_); tag.m_128347_("ExitY", penetrationExit.f_82480_); tag.m_128347_("ExitZ", penetrationExit.f_82481_); }
            ListTag heardList = new ListTag(); for (UUID player : heard) { CompoundTag h = new CompoundTag(); h.m_128362_("Player", player); heardList.add(h); } tag.m_128365_("Heard", heardList);
            return tag;
        }
    }
}
