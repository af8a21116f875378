/*
 * Computes a radio signal strength from 0 to 1000 permille between a speaking and a listening
 * player, either direct or through the strongest usable relay drone, and caches each result per
 * speaker/listener pair. calculateRoute checks the shared CACHE, then falls through to
 * calculateUncached. That method scores the direct path with calculateDirect and each relay with
 * calculateRelayCandidate. Both reduce to calculateLeg for path loss and applyJamming for
 * interference. Every access to CACHE, a plain HashMap, happens inside a synchronized static
 * method or a private helper called from one. The relayed flag of the previous cached route feeds
 * the hysteresis in the relay choice.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalProfile;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.Sych1RelaySignalNode;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingChannel;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingService;
import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;
import net.vallavia.mhwarfare.modules.voice.radio.RadioConstants;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RadioSignalCalculator {

    /**
     * A cached route younger than 260 ms is returned as is. Older entries are recalculated but
     * still read first, so their relayed flag can drive hysteresis.
     */
    private static final long CACHE_LIFETIME_NANOS = TimeUnit.MILLISECONDS.toNanos(260L);
    /**
     * cleanup drops entries older than 5 s, but it only runs once the cache holds more than 512
     * entries.
     */
    private static final long ENTRY_EXPIRY_NANOS = TimeUnit.SECONDS.toNanos(5L);
    /**
     * When the previous route was direct, a relay must beat the direct signal by at least 30
     * permille to be chosen.
     */
    private static final int RELAY_ENTER_MARGIN_PERMILLE = 30;
    /**
     * When the previous route was relayed, the relay is kept as long as it is no more than 15
     * permille below the direct signal.
     */
    private static final int RELAY_EXIT_MARGIN_PERMILLE = 15;
    private static final int RELAY_PROCESSING_DELAY_TICKS = 2;
    /**
     * The relay signal is the weaker leg times 0.94; for example, legs of 700 and 500 give
     * round(500 × 0.94) = 470.
     */
    private static final double RELAY_EFFICIENCY = 0.94D;

    /**
     * Keys include antenna buckets, so antenna damage across a bucket boundary misses the old
     * entry instead of serving a stale signal.
     */
    private static final Map<PairKey, CachedRoute> CACHE = new HashMap<>();

    private RadioSignalCalculator() {
    }

    /**
     * Same as calculateRoute, including its caching, but returns only the final signal strength.
     */
    public static synchronized int calculate(ServerPlayer speaker, ServerPlayer listener) {
        return calculateRoute(speaker, listener).signalPermille();
    }

    /**
     * Returns a disconnected route when either player is null, when the speaker's m_20194_ is
     * null, or when the two players' m_284548_ values differ.
     */
    public static synchronized RadioSignalRoute calculateRoute(ServerPlayer speaker, ServerPlayer listener) {
        if (speaker == null || listener == null || speaker.m_20194_() == null
                || speaker.m_284548_() != listener.m_284548_()) {
            return RadioSignalRoute.disconnected();
        }

        long now = System.nanoTime();
        ItemStack speakerStack = RadioEquipmentApi.getEquippedRadio(speaker);
        ItemStack listenerStack = RadioEquipmentApi.getEquippedRadio(listener);
        int speakerAntenna = RadioItemData.getAntennaHealthPermille(speakerStack);
        int listenerAntenna = RadioItemData.getAntennaHealthPermille(listenerStack);
        // Antenna health is bucketed by 25 permille: 0–24 fall in bucket 0, 975–999 in bucket 39,
        // and 1000 in bucket 40. Damage smaller than a bucket step reuses the cached route.
        PairKey key = new PairKey(
                speaker.m_20148_(),
                listener.m_20148_(),
                speakerAntenna / 25,
                listenerAntenna / 25
        );

        CachedRoute cached = CACHE.get(key);
        if (cached != null && now - cached.calculatedAtNanos <= CACHE_LIFETIME_NANOS) {
            return cached.route;
        }

        // A stale entry under the same key still reports whether the last route was relayed. After
        // a key change there is no entry, and the previous route counts as direct.
        boolean previousRouteRelayed = cached != null && cached.route.relayed();
        RadioSignalRoute route = calculateUncached(speaker, listener, speakerStack, listenerStack, previousRouteRelayed);
        CACHE.put(key, new CachedRoute(route, now));
        // cleanup removes only entries older than 5 s, so the map can stay above 512 when all
        // entries are recent.
        if (CACHE.size() > 512) {
            cleanup(now);
        }
        return route;
    }

    /**
     * Decides whether a voice packet is discarded for weak signal. Signals of 120 or more are
     * never dropped.
     */
    public static boolean shouldDropVeryWeakPacket(UUID listener, int sequence, int baseSignalPermille) {
        if (baseSignalPermille >= 120) {
            return false;
        }

        // For example, a signal of 60 gives a weakness of 0.5 and a drop rate of 340 permille; a
        // signal of 0 or below gives the maximum of 680.
        double weaknessRatio = 1.0D - Pcm16AudioMath.clamp(baseSignalPermille / 120.0D, 0.0D, 1.0D);
        int dropPermille = (int) Math.round(weaknessRatio * 680.0D);
        // Deterministic per-listener/sequence bucket so the same packet is dropped consistently
        int hash = listener.hashCode();
        hash = 31 * hash + sequence;
        hash ^= hash >>> 16;
        // floorMod keeps the bucket within 0–999 even when the mixed hash is negative.
        int bucket = Math.floorMod(hash, 1000);
        return bucket < dropPermille;
    }

    /**
     * Removes every cached pair in which the player is either the speaker or the listener.
     */
    public static synchronized void removePlayer(UUID playerId) {
        CACHE.keySet().removeIf(key -> key.speakerId.equals(playerId) || key.listenerId.equals(playerId));
    }

    public static synchronized void clearAll() {
        CACHE.clear();
    }

    private static RadioSignalRoute calculateUncached(
            ServerPlayer speaker,
            ServerPlayer listener,
            ItemStack speakerStack,
            ItemStack listenerStack,
            boolean previousRouteRelayed
    ) {
        // If either stack fails the m_41619_ check, the route is disconnected before any relay is
        // scanned.
        if (speakerStack.m_41619_() || listenerStack.m_41619_()) {
            return RadioSignalRoute.disconnected();
        }

        int directPermille = calculateDirect(speaker, listener, speakerStack, listenerStack);
        RelayCandidate bestCandidate = null;
        // Because the comparison is strictly greater, ties keep the earlier relay from the
        // snapshot. Relays scoring null or zero never become candidates.
        for (Sych1Entity relay : SignalNetworkService.get(speaker.m_20194_()).snapshotOperationalSychRelays(speaker.m_284548_().m_46472_())) {
            RelayCandidate candidate = calculateRelayCandidate(speaker, listener, speakerStack, listenerStack, relay);
            if (candidate == null || candidate.finalSignalPermille <= 0) {
                continue;
            }
            if (bestCandidate == null || candidate.finalSignalPermille > bestCandidate.finalSignalPermille) {
                bestCandidate = candidate;
            }
        }

        // With no usable relay, the direct signal is returned even if it is zero.
        if (bestCandidate == null) {
            return RadioSignalRoute.direct(directPermille);
        }

        // Hysteresis: easier to stay on a relay than to switch onto one
        boolean chooseRelay = previousRouteRelayed
                ? bestCandidate.finalSignalPermille + RELAY_EXIT_MARGIN_PERMILLE >= directPermille
                : bestCandidate.finalSignalPermille >= directPermille + RELAY_ENTER_MARGIN_PERMILLE;

        if (!chooseRelay) {
            return RadioSignalRoute.direct(directPermille);
        }

        // The relayed route also carries the direct signal and both legs, so callers can compare
        // them.
        return new RadioSignalRoute(
                bestCandidate.finalSignalPermille,
                true,
                bestCandidate.relay.m_20148_(),
                directPermille,
                bestCandidate.firstLegPermille,
                bestCandidate.secondLegPermille,
                RELAY_PROCESSING_DELAY_TICKS
        );
    }

    /**
     * The direct range is limited by the weaker of the two radios. The antenna factor is the
     * geometric mean of both antenna multipliers; for example, 1.0 and 0.64 give 0.8.
     */
    private static int calculateDirect(ServerPlayer speaker, ServerPlayer listener, ItemStack speakerStack, ItemStack listenerStack) {
        double speakerRange = RadioItemData.effectiveRangeBlocks(speakerStack);
        double listenerRange = RadioItemData.effectiveRangeBlocks(listenerStack);
        double allowedRange = Math.min(speakerRange, listenerRange);
        double antennaMultiplier = Math.sqrt(
                RadioConstants.antennaSignalMultiplier(RadioItemData.getAntennaHealthPermille(speakerStack))
                        * RadioConstants.antennaSignalMultiplier(RadioItemData.getAntennaHealthPermille(listenerStack))
        );

        Vec3 start = speaker.m_146892_();
        Vec3 end = listener.m_146892_();
        // Each end counts as covered when the level's m_45527_ check fails for the block given by
        // m_7494_ of that player's m_20183_.
        int baseSignal = calculateLeg(
                speaker.m_284548_(),
                speaker,
                start,
                end,
                allowedRange,
                antennaMultiplier,
                !speaker.m_284548_().m_45527_(speaker.m_20183_().m_7494_()),
                !listener.m_284548_().m_45527_(listener.m_20183_().m_7494_())
        );
        // Jamming is evaluated over the same segment, with both players as subjects, and its
        // percent is applied after path loss.
        return applyJamming(baseSignal, EwJammingService.evaluate(
                speaker.m_20194_(),
                speaker.m_284548_().m_46472_(),
                start,
                end,
                EwJammingChannel.RADIO,
                EwJammingService.subjectFor(speaker.m_20194_(), speaker.m_20148_()),
                EwJammingService.subjectFor(speaker.m_20194_(), listener.m_20148_())
        ).percent());
    }

    /**
     * Scores one relay as two legs, speaker to relay and relay to listener. Returns null when the
     * relay is not operational, is at the connection cap, or either leg ends at zero.
     */
    private static RelayCandidate calculateRelayCandidate(
            ServerPlayer speaker,
            ServerPlayer listener,
            ItemStack speakerStack,
            ItemStack listenerStack,
            Sych1Entity relay
    ) {
        if (relay == null || !relay.isRelayOperational()) {
            return null;
        }
        // A relay whose connection count has already reached the configured maximum is not
        // offered.
        if (SignalNetworkService.get(speaker.m_20194_()).getRelayConnectionCount(relay.m_20148_()) >= MHWarfareConfig.SERVER.relayMaxConnections.get()) {
            return null;
        }

        Sych1RelaySignalNode relayNode = new Sych1RelaySignalNode(relay);
        SignalProfile profile = relayNode.getSignalProfile();
        // The relay can only use the smaller of its transmit and receive ranges.
        double relayRange = Math.min(profile.transmitRangeBlocks(), profile.receiveRangeBlocks());
        // Maps antenna health from 0–1 onto 0.18–1.0, so a fully damaged relay antenna still
        // passes 18%; a health of 0.5 gives 0.59.
        double relayAntenna = 0.18D + 0.82D * Pcm16AudioMath.clamp(profile.antennaHealth(), 0.0D, 1.0D);
        Vec3 relayPos = relay.m_20182_().m_82520_(0.0D, 0.65D, 0.0D);
        // Uses the same covered test as for players, applied to the block at the raised relay
        // point, which sits 0.65 above m_20182_.
        boolean relayCovered = !((ServerLevel) relay.m_9236_()).m_45527_(
                BlockPos.m_274561_(relayPos.f_82479_, relayPos.f_82480_, relayPos.f_82481_).m_7494_()
        );

        double speakerRange = RadioItemData.effectiveRangeBlocks(speakerStack);
        // The first-leg antenna factor is the geometric mean of the speaker's antenna multiplier
        // and the relay's antenna factor.
        double speakerMultiplier = Math.sqrt(
                RadioConstants.antennaSignalMultiplier(RadioItemData.getAntennaHealthPermille(speakerStack))
                        * relayAntenna
        );
        Vec3 speakerPos = speaker.m_146892_();
        // The leg range is the geometric mean of the two ranges; for example, 400 and 100 give 200
        // blocks.
        int firstLeg = calculateLeg(
                speaker.m_284548_(),
                speaker,
                speakerPos,
                relayPos,
                Math.sqrt(speakerRange * relayRange),
                speakerMultiplier,
                !speaker.m_284548_().m_45527_(speaker.m_20183_().m_7494_()),
                relayCovered
        );
        // The first leg is jammed with the speaker and the relay owner as subjects.
        firstLeg = applyJamming(firstLeg, EwJammingService.evaluate(
                speaker.m_20194_(),
                speaker.m_284548_().m_46472_(),
                speakerPos,
                relayPos,
                EwJammingChannel.RADIO,
                EwJammingService.subjectFor(speaker.m_20194_(), speaker.m_20148_()),
                EwJammingService.subjectFor(speaker.m_20194_(), relay.getOwnerUUID())
        ).percent());
        // Returning early skips the second raycast and jamming evaluation for a relay that cannot
        // be reached.
        if (firstLeg <= 0) {
            return null;
        }

        double listenerRange = RadioItemData.effectiveRangeBlocks(listenerStack);
        double listenerMultiplier = Math.sqrt(
                relayAntenna * RadioConstants.antennaSignalMultiplier(RadioItemData.getAntennaHealthPermille(listenerStack))
        );
        Vec3 listenerPos = listener.m_146892_();
        // The second leg is traced in the listener's level and clipped against the listener
        // entity.
        int secondLeg = calculateLeg(
                listener.m_284548_(),
                listener,
                relayPos,
                listenerPos,
                Math.sqrt(relayRange * listenerRange),
                listenerMultiplier,
                relayCovered,
                !listener.m_284548_().m_45527_(listener.m_20183_().m_7494_())
        );
        secondLeg = applyJamming(secondLeg, EwJammingService.evaluate(
                listener.m_20194_(),
                listener.m_284548_().m_46472_(),
                relayPos,
                listenerPos,
                EwJammingChannel.RADIO,
                EwJammingService.subjectFor(listener.m_20194_(), relay.getOwnerUUID()),
                EwJammingService.subjectFor(listener.m_20194_(), listener.m_20148_())
        ).percent());
        if (secondLeg <= 0) {
            return null;
        }

        // The clamp is a guard; both legs are already within 0–1000.
        int combined = (int) Math.round(Math.min(firstLeg, secondLeg) * RELAY_EFFICIENCY);
        return new RelayCandidate(relay, firstLeg, secondLeg, Math.max(0, Math.min(1000, combined)));
    }

    /**
     * Zero at or beyond range. Otherwise the signal is (1 − d/range)^0.65 times the antenna factor
     * clamped to 1.25, minus building and cover losses, plus an altitude bonus. For example, d =
     * 50, range = 100 and antenna 0.8 give about 0.637 × 0.8 ≈ 510 permille before losses.
     */
    private static int calculateLeg(
            ServerLevel level,
            Entity blockClipEntity,
            Vec3 start,
            Vec3 end,
            double allowedRange,
            double antennaMultiplier,
            boolean startCovered,
            boolean endCovered
    ) {
        // A non-positive range returns zero before the distance division below.
        if (allowedRange <= 0.0D) {
            return 0;
        }

        double distance = start.m_82554_(end);
        if (distance >= allowedRange) {
            return 0;
        }

        double distanceLoss = 1.0D - (distance / allowedRange);
        double signal = Math.pow(Pcm16AudioMath.clamp(distanceLoss, 0.0D, 1.0D), 0.65D);
        signal *= Pcm16AudioMath.clamp(antennaMultiplier, 0.0D, 1.25D);

        // A blocked line applies the configured building loss fraction once.
        if (isLineBlocked(level, blockClipEntity, start, end)) {
            signal *= 1.0D - MHWarfareConfig.SERVER.ewBuildingSignalLoss.get();
        }
        // Cover loss applies once per covered end, so two covered ends compound; a loss of 0.3
        // leaves 0.7 × 0.7 = 0.49.
        double coveredLoss = MHWarfareConfig.SERVER.ewTerrainSignalLoss.get();
        if (startCovered) {
            signal *= 1.0D - coveredLoss;
        }
        if (endCovered) {
            signal *= 1.0D - coveredLoss;
        }

        // An average height above 110 adds up to 18%, reached at 227; an average of 175 adds 10%.
        double averageY = (start.f_82480_ + end.f_82480_) * 0.5D;
        if (averageY > 110.0D) {
            signal *= 1.0D + Math.min(0.18D, (averageY - 110.0D) / 650.0D);
        }

        // The bonus can push the signal past 1.0, but the clamp caps the result at 1000.
        return (int) Math.round(Pcm16AudioMath.clamp(signal, 0.0D, 1.0D) * 1000.0D);
    }

    /**
     * Non-positive signal or jamming returns the signal floored at zero. Jamming of 80% or more
     * cuts the signal to zero. Otherwise the signal is scaled by 1 − 0.92 × ratio; for example,
     * 50% jamming turns 600 into 324.
     */
    private static int applyJamming(int signalPermille, double jammingPercent) {
        if (signalPermille <= 0 || jammingPercent <= 0.0D) {
            return Math.max(0, signalPermille);
        }

        double ratio = Pcm16AudioMath.clamp(jammingPercent / 100.0D, 0.0D, 1.0D);
        if (ratio >= 0.80D) {
            return 0;
        }
        double multiplier = 1.0D - (ratio * 0.92D);
        return (int) Math.round(Pcm16AudioMath.clamp(signalPermille * multiplier, 0.0D, 1000.0D));
    }

    /**
     * Raycasts block colliders and ignores fluids. Blocks within 1.25 of either end are not
     * counted, so cover right beside a player or relay is not treated as a building.
     */
    private static boolean isLineBlocked(ServerLevel level, Entity entity, Vec3 start, Vec3 end) {
        HitResult hit = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity
        ));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }

        double fromStart = hit.m_82450_().m_82554_(start);
        double fromEnd = hit.m_82450_().m_82554_(end);
        if (fromStart <= 1.25D && fromEnd > 1.25D) {
            // The first hit is beside the start; cast again from past that zone to find obstacles beyond it.
            Vec3 resume = start.m_82549_(end.m_82546_(start).m_82490_(1.25D / start.m_82554_(end)));
            HitResult next = level.m_45547_(new ClipContext(resume, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // A second hit counts only if it also lies more than 1.25 from the end.
            return next.m_6662_() == HitResult.Type.BLOCK && next.m_82450_().m_82554_(end) > 1.25D;
        }
        // The first hit counts only when it is clear of both end zones; a hit near the end alone
        // never blocks.
        return fromStart > 1.25D && fromEnd > 1.25D;
    }

    private static void cleanup(long now) {
        Iterator<Map.Entry<PairKey, CachedRoute>> iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PairKey, CachedRoute> entry = iterator.next();
            // Ages are compared by nanoTime difference, which stays correct if the counter wraps.
            if (now - entry.getValue().calculatedAtNanos > ENTRY_EXPIRY_NANOS) {
                iterator.remove();
            }
        }
    }

    /**
     * The key is directional, so A speaking to B and B speaking to A are cached separately.
     */
    private record PairKey(UUID speakerId, UUID listenerId, int speakerAntennaBucket, int listenerAntennaBucket) {
    }

    private record CachedRoute(RadioSignalRoute route, long calculatedAtNanos) {
    }

    /**
     * Holds both legs so the chosen route can report them alongside the combined value.
     */
    private record RelayCandidate(
            Sych1Entity relay,
            int firstLegPermille,
            int secondLegPermille,
            int finalSignalPermille
    ) {
    }
}
