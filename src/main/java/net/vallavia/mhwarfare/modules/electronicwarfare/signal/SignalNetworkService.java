/*
 * Keeps a per-server registry of signal nodes and, on a throttled tick, rebuilds each owned
 * drone's control link from its owner. For each drone it chooses between the direct route and the
 * strongest eligible relay carrier. Each update runs in a fixed order: register players as nodes,
 * prune inactive nodes, rebuild the per-dimension relay cache, recompute drone links and jamming
 * snapshots, then drop links that no drone references. Links persist across updates so the
 * previous value can feed smoothing and route hysteresis, while the other per-drone maps are
 * rebuilt from scratch each time. On a slower interval, snapshot packets go to the drones'
 * connected owners; passive analog scans and the public queries read the same maps.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.ElectronicWarfareNetwork;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.SignalLinkSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingChannel;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwJammingService;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Server-side owner of registered signal nodes, route selection, relay
 * budgets, drone link filtering, and owner-targeted snapshot synchronization.
 * One instance exists per server. Void-returning mutation paths are no-ops for
 * null input; queries return Optional, an empty collection, a NONE snapshot, or
 * zero for missing data.
 */
public final class SignalNetworkService {
    /**
     * Used only by clear, to log how much state is being discarded.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Blend weight passed to SignalLink.smooth each recalculation, mixing the newly selected link
     * with the one stored from the previous update.
     */
    private static final double SMOOTHING_ALPHA = 0.28D;
    /**
     * Hysteresis for route switching, used by selectRoute. With direct at 60%, a direct-routed
     * drone moves to a relay only once the relay reaches 63%.
     */
    private static final double ENTER_RELAY_MARGIN_PERCENT = 3.0D;
    /**
     * Once relayed, the drone stays on the relay while relay + 1.5 >= direct. With direct at 60%,
     * it stays down to 58.5%, so strengths between 58.5% and 63% keep whichever route was already
     * in use.
     */
    private static final double EXIT_RELAY_MARGIN_PERCENT = 1.5D;
    /**
     * Weak keys let a discarded server be collected along with its service. The explicit
     * synchronized blocks in get and remove make computeIfAbsent and remove-then-clear atomic
     * against each other.
     */
    private static final Map<MinecraftServer, SignalNetworkService> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final MinecraftServer server;
    /**
     * Every registered node, keyed by its own id; players and drones share this map.
     */
    private final Map<UUID, SignalNode> nodes = new HashMap<>();
    /**
     * Owned drone control links use the key (owner id, drone id). Unlike the derived maps below,
     * entries survive recalculation, so the previous link can drive smoothing and hysteresis;
     * pruneOrphanedLinks removes the stale ones.
     */
    private final Map<SignalLinkKey, SignalLink> links = new HashMap<>();
    /**
     * Drone id to the key of its control link, rebuilt each recalculation. pruneOrphanedLinks uses
     * it to decide which links survive, and syncOwnedDroneLinks uses it to decide which owners get
     * packets.
     */
    private final Map<UUID, SignalLinkKey> droneControlLinks = new HashMap<>();
    /**
     * Holds only drones whose smoothed link reports a RELAY route with a candidate relay;
     * syncOwnedDroneLinks reads it for the leg details.
     */
    private final Map<UUID, RelaySelection> selectedRelayRoutes = new HashMap<>();
    /**
     * Per-drone jamming from the last recalculation; a missing entry reads as
     * DroneJammingSnapshot.NONE.
     */
    private final Map<UUID, DroneJammingSnapshot> droneJamming = new HashMap<>();
    /**
     * Per-dimension lists of relay carriers that reported operational at the last rebuild, sorted
     * by entity UUID and wrapped unmodifiable.
     */
    private final Map<ResourceKey<Level>, List<Sych1Entity>> operationalRelaysByDimension = new HashMap<>();
    /**
     * Relay entity UUID to the number of drones routed through it, counted while drones are
     * processed in id order. The relayMaxConnections cap therefore gives relays to lower drone ids
     * first.
     */
    private final Map<UUID, Integer> relayConnectionCounts = new HashMap<>();

    /**
     * Long.MIN_VALUE means never run, so the first tick after construction or clear always updates
     * and syncs.
     */
    private long lastUpdateGameTime = Long.MIN_VALUE;
    private long lastClientSyncGameTime = Long.MIN_VALUE;

    /**
     * Private, so instances come only from get and exist once per server key.
     */
    private SignalNetworkService(MinecraftServer server) {
        this.server = server;
    }

    /**
     * The null check matters because WeakHashMap accepts a null key and would otherwise cache a
     * service with no server.
     */
    public static SignalNetworkService get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(server, SignalNetworkService::new);
        }
    }

    /**
     * After removal, a later get for the same server builds a fresh, empty service.
     */
    public static void remove(MinecraftServer server) {
        if (server == null) {
            return;
        }
        synchronized (INSTANCES) {
            SignalNetworkService service = INSTANCES.remove(server);
            if (service != null) {
                service.clear();
            }
        }
    }

    /**
     * A node whose id is already present replaces the earlier node under that id; nodes without an
     * id are ignored.
     */
    public void registerNode(SignalNode node) {
        if (node == null || node.getSignalNodeId() == null) {
            return;
        }
        nodes.put(node.getSignalNodeId(), node);
    }

    public void unregisterNode(UUID nodeId, SignalNodeUnregisterReason reason) {
        if (nodeId == null) {
            return;
        }
        // The node is read before removal so an owned drone's owner can be told its link is
        // unavailable.
        SignalNode removedNode = nodes.get(nodeId);
        if (removedNode instanceof OwnedSignalNode owned
                && removedNode.getSignalNodeType() == SignalNodeType.DRONE) {
            sendUnavailableToOwner(nodeId, owned.getSignalOwnerId());
        }
        nodes.remove(nodeId);
        droneControlLinks.remove(nodeId);
        selectedRelayRoutes.remove(nodeId);
        droneJamming.remove(nodeId);
        // Removes every link touching the node in either role. Removing an owner's player node
        // therefore drops the control links of that owner's drones, which the next recalculation
        // recreates as disconnected.
        links.entrySet().removeIf(entry -> entry.getKey().sourceNodeId().equals(nodeId)
                || entry.getKey().targetNodeId().equals(nodeId));
    }

    /**
     * A null id finds nothing in the HashMap and yields an empty Optional.
     */
    public Optional<SignalNode> getNode(UUID nodeId) {
        return Optional.ofNullable(nodes.get(nodeId));
    }

    public Optional<SignalLink> getLink(UUID sourceNodeId, UUID targetNodeId) {
        if (sourceNodeId == null || targetNodeId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(links.get(new SignalLinkKey(sourceNodeId, targetNodeId)));
    }

    /**
     * Resolves in two steps, drone to key to link; either step missing gives empty.
     */
    public Optional<SignalLink> getDroneControlLink(UUID droneNodeId) {
        SignalLinkKey key = droneControlLinks.get(droneNodeId);
        return key == null ? Optional.empty() : Optional.ofNullable(links.get(key));
    }

    public DroneJammingSnapshot getDroneJammingSnapshot(UUID droneNodeId) {
        return droneNodeId == null
                ? DroneJammingSnapshot.NONE
                : droneJamming.getOrDefault(droneNodeId, DroneJammingSnapshot.NONE);
    }

    /**
     * Copies the values so callers can iterate while later ticks mutate the map.
     */
    public Collection<SignalLink> snapshotLinks() {
        return Collections.unmodifiableList(new ArrayList<>(links.values()));
    }

    /**
     * Returns the cached unmodifiable list itself, which reflects the last tick's rebuild rather
     * than the carriers' current state.
     */
    public Collection<Sych1Entity> snapshotOperationalSychRelays(ResourceKey<Level> dimension) {
        List<Sych1Entity> relays = operationalRelaysByDimension.get(dimension);
        return relays == null ? List.of() : relays;
    }

    public int getRelayConnectionCount(UUID relayEntityId) {
        // Counts come from the last recalculation and are zero for relays carrying no drone.
        return relayEntityId == null ? 0 : relayConnectionCounts.getOrDefault(relayEntityId, 0);
    }

    public int getRegisteredNodeCount() {
        return nodes.size();
    }

    /**
     * relayAssignments sums the per-relay counts, which equals the number of drones routed through
     * any relay.
     */
    public Diagnostics diagnostics() {
        int operationalRelays = 0;
        for (List<Sych1Entity> relays : operationalRelaysByDimension.values()) {
            operationalRelays += relays.size();
        }
        return new Diagnostics(
                nodes.size(),
                links.size(),
                droneControlLinks.size(),
                selectedRelayRoutes.size(),
                operationalRelays,
                relayConnectionCounts.values().stream().mapToInt(Integer::intValue).sum(),
                droneJamming.size(),
                lastUpdateGameTime,
                lastClientSyncGameTime
        );
    }

    /**
     * Uses jamming snapshots from the last recalculation, so results lag by up to one update
     * interval. A drone counts when any of its three channels reaches 1%.
     */
    public int countJammedDroneTargets(ResourceKey<Level> dimension, Vec3 stationCenter, double rangeBlocks) {
        if (dimension == null || stationCenter == null || rangeBlocks <= 0.0D) {
            return 0;
        }
        // Compares squared distances; with range 16, rangeSquared is 256, and a drone exactly 16
        // blocks away is counted because the test is "not greater than".
        double rangeSquared = rangeBlocks * rangeBlocks;
        int count = 0;
        for (SignalNode node : nodes.values()) {
            if (node.getSignalNodeType() == SignalNodeType.DRONE
                    && dimension.equals(node.getSignalDimension())
                    && !(node.getSignalPosition().m_82557_(stationCenter) > rangeSquared)
                    && getDroneJammingSnapshot(node.getSignalNodeId()).maximumPercent() >= 1.0D) {
                count++;
            }
        }
        return count;
    }

    public void tick() {
        // One game-time source drives both the update throttle and the sync throttle.
        long gameTime = server.m_129783_().m_46467_();
        int updateInterval = MHWarfareConfig.SERVER.ewSignalUpdateIntervalTicks.get();
        // With interval 5 and an update at 100, ticks 101–104 return early and 105 runs; an
        // interval of zero or less lets every tick run.
        if (lastUpdateGameTime != Long.MIN_VALUE && gameTime - lastUpdateGameTime < updateInterval) {
            return;
        }
        lastUpdateGameTime = gameTime;

        // Players go first so owners exist as nodes before links are computed. Pruning precedes
        // the relay cache so removed drones cannot serve as relays, and pruneOrphanedLinks must
        // follow recalculation because it reads the freshly rebuilt droneControlLinks.
        synchronizePlayers();
        pruneInactiveNodes();
        rebuildOperationalRelayCache();
        recalculateOwnedDroneLinks(gameTime);
        pruneOrphanedLinks();

        // Sync is only checked on ticks that pass the update throttle, so its period rounds up to
        // a multiple of the update interval. With update 5 and sync 12, syncs happen at 100 and
        // then 115.
        if (lastClientSyncGameTime == Long.MIN_VALUE
                || gameTime - lastClientSyncGameTime >= MHWarfareConfig.SERVER.ewClientSyncIntervalTicks.get()) {
            lastClientSyncGameTime = gameTime;
            syncOwnedDroneLinks();
        }
    }

    private void synchronizePlayers() {
        // A player whose id is held by a non-player node, or by no node, gets a new
        // PlayerSignalNode; an existing PlayerSignalNode is kept as-is.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            SignalNode existing = nodes.get(player.m_20148_());
            if (!(existing instanceof PlayerSignalNode)) {
                registerNode(new PlayerSignalNode(player));
            }
        }
    }

    private void pruneInactiveNodes() {
        // Ids are gathered first because unregisterNode removes from nodes, which cannot be
        // modified while its entry set is being iterated.
        ArrayList<UUID> removed = new ArrayList<>();
        for (Map.Entry<UUID, SignalNode> entry : nodes.entrySet()) {
            if (!entry.getValue().isSignalNodeActive()) {
                removed.add(entry.getKey());
            }
        }
        removed.forEach(id -> unregisterNode(id, SignalNodeUnregisterReason.INACTIVE_PRUNE));
    }

    private void rebuildOperationalRelayCache() {
        // Rebuilt from scratch each update, so a carrier that stops being operational drops out by
        // the next tick.
        operationalRelaysByDimension.clear();
        for (SignalNode node : nodes.values()) {
            if (node instanceof DroneSignalNode droneNode
                    && droneNode.getDroneEntity() instanceof Sych1Entity carrier
                    && carrier.isRelayOperational()) {
                operationalRelaysByDimension
                        .computeIfAbsent(carrier.m_9236_().m_46472_(), ignored -> new ArrayList<>())
                        .add(carrier);
            }
        }
        for (Map.Entry<ResourceKey<Level>, List<Sych1Entity>> entry : operationalRelaysByDimension.entrySet()) {
            // Sorting by UUID makes findBestRelay's iteration order stable. Its strict comparison
            // keeps the first of equally strong candidates, so the lowest carrier UUID wins ties.
            entry.getValue().sort(Comparator.comparing(EntityId::of));
            // Wrapped so snapshotOperationalSychRelays can hand out the list without copying it.
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
    }

    private void recalculateOwnedDroneLinks(long gameTime) {
        // Only derived maps are cleared; links is kept so previous values remain available for
        // smoothing and hysteresis.
        droneControlLinks.clear();
        selectedRelayRoutes.clear();
        droneJamming.clear();
        relayConnectionCounts.clear();

        ArrayList<SignalNode> ownedDrones = new ArrayList<>();
        for (SignalNode node : nodes.values()) {
            if (node instanceof OwnedSignalNode && node.getSignalNodeType() == SignalNodeType.DRONE) {
                ownedDrones.add(node);
            }
        }
        // The fixed order makes relay-capacity assignment repeatable across ticks.
        ownedDrones.sort(Comparator.comparing(SignalNode::getSignalNodeId));

        for (SignalNode node : ownedDrones) {
            OwnedSignalNode owned = (OwnedSignalNode) node;
            UUID ownerId = owned.getSignalOwnerId();
            // An owned drone without an owner gets no control-link entry, so its old link is
            // dropped by pruneOrphanedLinks.
            if (ownerId == null) {
                continue;
            }
            SignalLinkKey key = new SignalLinkKey(ownerId, node.getSignalNodeId());
            droneControlLinks.put(node.getSignalNodeId(), key);

            SignalNode owner = nodes.get(ownerId);
            // When the owner is not a registered node, the link becomes disconnected without
            // smoothing and the drone gets no jamming and no relay.
            if (owner == null) {
                links.put(key, SignalLink.disconnected(ownerId, node.getSignalNodeId(), gameTime));
                droneJamming.put(node.getSignalNodeId(), DroneJammingSnapshot.NONE);
                continue;
            }

            double directControlJamming = evaluateLeg(owner, node, EwJammingChannel.CONTROL).percent();
            double directEnvironmentLoss = SignalEnvironmentLoss.evaluatePercent(
                    server,
                    owner.getSignalDimension(),
                    owner.getSignalPosition(),
                    node.getSignalPosition()
            );
            Entity targetEntity = node instanceof DroneSignalNode droneNode ? droneNode.getDroneEntity() : null;
            // NaN is passed as the range limit when the drone node carries no entity.
            double directMaximumRange = targetEntity == null
                    ? Double.NaN
                    : DroneSignalRangePolicy.directMaximumBlocks(targetEntity);
            SignalLink direct = SignalCalculator.calculateDirect(
                    owner,
                    node,
                    directControlJamming,
                    directEnvironmentLoss,
                    directMaximumRange,
                    gameTime
            );
            // The direct link is handed in so the selection can record it for the relayed packet.
            RelaySelection relay = findBestRelay(owner, node, ownerId, direct, gameTime);

            SignalLink previous = links.get(key);
            // Route choice depends on the previous link's route type; smoothing then blends the
            // choice with that previous link.
            SignalLink selected = selectRoute(previous, direct, relay);
            SignalLink filtered = SignalLink.smooth(previous, selected, SMOOTHING_ALPHA);
            links.put(key, filtered);

            RelaySelection activeRelay = null;
            // A relay is recorded and counted only when the smoothed link itself reports RELAY.
            // The count increment happens before later drones are processed, so a relay filled
            // here is skipped for them.
            if (filtered.routeType() == SignalRouteType.RELAY && relay != null) {
                activeRelay = relay.withFinalLink(filtered);
                selectedRelayRoutes.put(node.getSignalNodeId(), activeRelay);
                UUID relayEntityId = relay.relayNode().getCarrier().m_20148_();
                relayConnectionCounts.merge(relayEntityId, 1, Integer::sum);
            }

            droneJamming.put(node.getSignalNodeId(), calculateJammingSnapshot(owner, node, activeRelay));
        }
    }

    /**
     * Scans the owner's dimension for carriers with the same owner and spare capacity, computes
     * both legs' jamming, environment loss and range limits, and keeps the connected candidate
     * with the highest final strength. Returns null when none qualify.
     */
    private RelaySelection findBestRelay(
            SignalNode owner,
            SignalNode target,
            UUID ownerId,
            SignalLink direct,
            long gameTime
    ) {
        RelaySelection best = null;
        int maximumConnections = MHWarfareConfig.SERVER.relayMaxConnections.get();
        for (Sych1Entity carrier : snapshotOperationalSychRelays(owner.getSignalDimension())) {
            // A carrier whose owner UUID is null never matches. With relayMaxConnections 2, a
            // carrier already serving two drones this update is skipped.
            if (!ownerId.equals(carrier.getOwnerUUID())
                    || relayConnectionCounts.getOrDefault(carrier.m_20148_(), 0) >= maximumConnections) {
                continue;
            }
            Sych1RelaySignalNode relayNode = new Sych1RelaySignalNode(carrier);
            double firstJamming = evaluateLeg(owner, relayNode, EwJammingChannel.CONTROL).percent();
            double secondJamming = evaluateLeg(relayNode, target, EwJammingChannel.CONTROL).percent();
            double firstEnvironment = SignalEnvironmentLoss.evaluatePercent(
                    server,
                    owner.getSignalDimension(),
                    owner.getSignalPosition(),
                    relayNode.getSignalPosition()
            );
            double secondEnvironment = SignalEnvironmentLoss.evaluatePercent(
                    server,
                    owner.getSignalDimension(),
                    relayNode.getSignalPosition(),
                    target.getSignalPosition()
            );
            Entity targetEntity = target instanceof DroneSignalNode droneNode ? droneNode.getDroneEntity() : null;
            // The upstream limit depends only on the carrier. The downstream and end-to-end limits
            // need the drone entity and are NaN without one.
            double firstLegMaximum = DroneSignalRangePolicy.relayUpstreamMaximumBlocks(carrier);
            double secondLegMaximum = targetEntity == null
                    ? Double.NaN
                    : DroneSignalRangePolicy.relayDownstreamMaximumBlocks(relayNode, targetEntity);
            double endpointMaximum = targetEntity == null
                    ? Double.NaN
                    : DroneSignalRangePolicy.relayedMaximumBlocks(targetEntity);
            SignalCalculator.RelayCalculation calculation = SignalCalculator.calculateRelayed(
                    owner,
                    relayNode,
                    target,
                    firstJamming,
                    secondJamming,
                    firstEnvironment,
                    secondEnvironment,
                    firstLegMaximum,
                    secondLegMaximum,
                    endpointMaximum,
                    gameTime
            );
            SignalLink finalLink = calculation.finalLink();
            if (!finalLink.isConnected()) {
                continue;
            }
            RelaySelection selection = new RelaySelection(
                    relayNode,
                    calculation.firstLeg(),
                    calculation.secondLeg(),
                    direct,
                    finalLink
            );
            // The strict comparison keeps the earlier candidate on equal strength.
            if (best == null || selection.finalLink().strengthPercent() > best.finalLink().strengthPercent()) {
                best = selection;
            }
        }
        return best;
    }

    /**
     * Returns the direct link unless a connected relay passes the hysteresis test against the
     * previous route type. With direct 60 and relay 61, a direct-routed drone stays direct, while
     * a relayed drone keeps the relay.
     */
    private SignalLink selectRoute(SignalLink previous, SignalLink direct, RelaySelection relay) {
        if (relay == null || !relay.finalLink().isConnected()) {
            return direct;
        }
        double relayStrength = relay.finalLink().strengthPercent();
        double directStrength = direct.strengthPercent();
        boolean wasRelayed = previous != null && previous.routeType() == SignalRouteType.RELAY;
        if (wasRelayed) {
            return relayStrength + EXIT_RELAY_MARGIN_PERCENT >= directStrength ? relay.finalLink() : direct;
        }
        return relayStrength >= directStrength + ENTER_RELAY_MARGIN_PERCENT ? relay.finalLink() : direct;
    }

    /**
     * Builds per-channel jamming along the route actually used. For relayed drones, both legs are
     * combined per channel. The station count is the largest over the three channels, not their
     * sum.
     */
    private DroneJammingSnapshot calculateJammingSnapshot(SignalNode owner, SignalNode target, RelaySelection relay) {
        if (relay == null) {
            EwJammingService.JammingExposure control = evaluateLeg(owner, target, EwJammingChannel.CONTROL);
            EwJammingService.JammingExposure video = evaluateLeg(owner, target, EwJammingChannel.VIDEO);
            EwJammingService.JammingExposure telemetry = evaluateLeg(owner, target, EwJammingChannel.TELEMETRY);
            return new DroneJammingSnapshot(
                    control.percent(),
                    video.percent(),
                    telemetry.percent(),
                    Math.max(control.stationCount(), Math.max(video.stationCount(), telemetry.stationCount()))
            );
        }
        JammingPath control = evaluateRelayed(owner, relay.relayNode(), target, EwJammingChannel.CONTROL);
        JammingPath video = evaluateRelayed(owner, relay.relayNode(), target, EwJammingChannel.VIDEO);
        JammingPath telemetry = evaluateRelayed(owner, relay.relayNode(), target, EwJammingChannel.TELEMETRY);
        return new DroneJammingSnapshot(
                control.percent(),
                video.percent(),
                telemetry.percent(),
                Math.max(control.stationCount(), Math.max(video.stationCount(), telemetry.stationCount()))
        );
    }

    private EwJammingService.JammingExposure evaluateLeg(SignalNode source, SignalNode target, EwJammingChannel channel) {
        // Endpoints in different dimensions report no exposure rather than a cross-dimension
        // evaluation.
        if (source == null || target == null
                || !source.getSignalDimension().equals(target.getSignalDimension())) {
            return EwJammingService.JammingExposure.NONE;
        }
        // Resolves who owns each end. An owned node gives its owner id, and an OPERATOR node gives
        // its own id. Any other source gives null, while any other target falls back to the
        // source's owner.
        UUID sourceOwner = source instanceof OwnedSignalNode ownedSource
                ? ownedSource.getSignalOwnerId()
                : source.getSignalNodeType() == SignalNodeType.OPERATOR ? source.getSignalNodeId() : null;
        UUID targetOwner = target instanceof OwnedSignalNode ownedTarget
                ? ownedTarget.getSignalOwnerId()
                : target.getSignalNodeType() == SignalNodeType.OPERATOR ? target.getSignalNodeId() : sourceOwner;
        return EwJammingService.evaluate(
                server,
                source.getSignalDimension(),
                source.getSignalPosition(),
                target.getSignalPosition(),
                channel,
                EwJammingService.subjectFor(server, sourceOwner),
                EwJammingService.subjectFor(server, targetOwner)
        );
    }

    /**
     * Each leg is evaluated separately. Their percents go through EwJammingService.combinePercent,
     * and the station count is the larger of the two legs.
     */
    private JammingPath evaluateRelayed(SignalNode source, SignalNode relay, SignalNode target, EwJammingChannel channel) {
        EwJammingService.JammingExposure first = evaluateLeg(source, relay, channel);
        EwJammingService.JammingExposure second = evaluateLeg(relay, target, channel);
        return new JammingPath(
                EwJammingService.combinePercent(first.percent(), second.percent()),
                Math.max(first.stationCount(), second.stationCount())
        );
    }

    /**
     * Sends one packet per tracked drone to its owner. The owner is looked up by the link key's
     * source id, which recalculation always sets to the owner id.
     */
    private void syncOwnedDroneLinks() {
        for (Map.Entry<UUID, SignalLinkKey> entry : droneControlLinks.entrySet()) {
            UUID droneId = entry.getKey();
            SignalLinkKey key = entry.getValue();
            ServerPlayer owner = server.m_6846_().m_11259_(key.sourceNodeId());
            // Owners not found on the server, or whose f_8906_ is null, get no packet this round.
            if (owner == null || owner.f_8906_ == null) {
                continue;
            }
            SignalLink link = links.get(key);
            SignalNode source = nodes.get(key.sourceNodeId());
            SignalNode target = nodes.get(key.targetNodeId());
            // A tracked drone whose link or either endpoint is missing is reported as unavailable
            // rather than skipped.
            if (link == null || source == null || target == null) {
                ElectronicWarfareNetwork.sendToPlayer(owner, SignalLinkSnapshotS2CPacket.unavailable(droneId));
                continue;
            }
            DroneJammingSnapshot jamming = getDroneJammingSnapshot(droneId);
            RelaySelection relay = selectedRelayRoutes.get(droneId);
            SignalLinkSnapshotS2CPacket packet;
            // The relayed packet needs both a RELAY route and a recorded selection; otherwise the
            // direct form is sent.
            if (link.routeType() == SignalRouteType.RELAY && relay != null) {
                packet = SignalLinkSnapshotS2CPacket.fromRelayed(
                        link,
                        source,
                        relay.relayNode(),
                        target,
                        relay.firstLeg(),
                        relay.secondLeg(),
                        relay.directLink(),
                        jamming,
                        channelSnapshots(link, source, target, relay)
                );
            } else {
                packet = SignalLinkSnapshotS2CPacket.from(link, source, target, jamming,
                        channelSnapshots(link, source, target, null));
            }
            ElectronicWarfareNetwork.sendToPlayer(owner, packet);
        }
    }

    /**
     * Per-role view of a drone's link for the owner's HUD. CONTROL is the smoothed control link
     * itself; the other RF roles are computed over the same route with their own range, jamming
     * channel and transport resilience. Non-RF transports (satellite, fiber, none) read as a
     * stable local link, or LOST for none. Null when the target is not a drone entity, which the
     * packet turns into unavailable channels.
     */
    private DroneChannelBundleSnapshot channelSnapshots(SignalLink link, SignalNode owner, SignalNode target,
                                                        RelaySelection relay) {
        // Only drone nodes with a live entity have a link bundle to describe.
        if (!(target instanceof DroneSignalNode droneNode) || droneNode.getDroneEntity() == null) {
            return null;
        }
        Entity entity = droneNode.getDroneEntity();
        DroneLinkBundle bundle = DroneSignalProfiles.linkBundleFor(entity);
        // An RF control channel reuses the smoothed control link itself, so the HUD shows the link
        // used for routing.
        SignalChannelSnapshot control = bundle.control().transport().usesRadioFrequency()
                ? SignalChannelSnapshot.from(bundle.control(), link)
                : SignalChannelSnapshot.stableLocal(bundle.control());
        // Navigation is always reported as stable local, whatever its transport.
        return new DroneChannelBundleSnapshot(
                control,
                channelSnapshot(owner, target, relay, entity, bundle.video(), EwJammingChannel.VIDEO, link.calculatedAtGameTime()),
                channelSnapshot(owner, target, relay, entity, bundle.telemetry(), EwJammingChannel.TELEMETRY, link.calculatedAtGameTime()),
                SignalChannelSnapshot.stableLocal(bundle.navigation()),
                bundle.defaultSensor());
    }

    /**
     * Recomputes one RF role over the route the control link chose, using the profile's jamming
     * adjustment and resilience-scaled range. Non-RF transports short-circuit to a stable local
     * snapshot. Relayed results report only the final link.
     */
    private SignalChannelSnapshot channelSnapshot(SignalNode owner, SignalNode target, RelaySelection relay, Entity entity,
                                                  SignalChannelProfile profile, EwJammingChannel jammingChannel, long gameTime) {
        if (!profile.transport().usesRadioFrequency()) {
            return SignalChannelSnapshot.stableLocal(profile);
        }
        SignalRole role = profile.role();
        if (relay == null) {
            return SignalChannelSnapshot.from(profile, SignalCalculator.calculateDirect(
                    owner,
                    target,
                    profile.effectiveJammingPercent(evaluateLeg(owner, target, jammingChannel).percent()),
                    environmentLoss(entity, profile, owner, target),
                    SignalPropagationResilience.maximumRangeBlocks(entity, profile,
                            DroneSignalRangePolicy.directMaximumBlocks(entity, role)),
                    gameTime));
        }
        Sych1RelaySignalNode relayNode = relay.relayNode();
        return SignalChannelSnapshot.from(profile, SignalCalculator.calculateRelayed(
                owner,
                relayNode,
                target,
                profile.effectiveJammingPercent(evaluateLeg(owner, relayNode, jammingChannel).percent()),
                profile.effectiveJammingPercent(evaluateLeg(relayNode, target, jammingChannel).percent()),
                environmentLoss(null, profile, owner, relayNode),
                environmentLoss(entity, profile, relayNode, target),
                DroneSignalRangePolicy.relayUpstreamMaximumBlocks(relayNode.getCarrier()),
                SignalPropagationResilience.maximumRangeBlocks(entity, profile,
                        DroneSignalRangePolicy.relayDownstreamMaximumBlocks(relayNode, entity, role)),
                DroneSignalRangePolicy.relayedMaximumBlocks(entity),
                gameTime).finalLink());
    }

    /**
     * Raw loss between the two node positions, in the source node's dimension, adjusted by the
     * entity's resilience for this profile.
     */
    private double environmentLoss(Entity entity, SignalChannelProfile profile, SignalNode from, SignalNode to) {
        return SignalPropagationResilience.environmentLossPercent(entity, profile, SignalEnvironmentLoss.evaluatePercent(
                server, from.getSignalDimension(), from.getSignalPosition(), to.getSignalPosition()));
    }

    /**
     * Passive listen by a player's receiver on one band: every registered drone in the player's
     * dimension whose video channel is interceptable analog on that band, heard at the player's
     * position with the video channel's range, jamming and resilience. Sources heard at zero
     * strength are left out.
     */
    public List<PassiveAnalogReception> scanPassiveAnalogVideo(ServerPlayer player, SignalFrequencyBand band) {
        if (player == null || band == null || band == SignalFrequencyBand.NONE) {
            return List.of();
        }
        // A player who is not yet registered gets a temporary node that is used for this scan and
        // not stored.
        SignalNode receiver = nodes.get(player.m_20148_());
        if (!(receiver instanceof PlayerSignalNode)) {
            receiver = new PlayerSignalNode(player);
        }
        // Game time comes from the player's own level and stamps every result.
        long gameTime = player.m_284548_().m_46467_();
        ArrayList<PassiveAnalogReception> found = new ArrayList<>();
        for (SignalNode node : nodes.values()) {
            // Skips non-drone nodes, drones without an entity, inactive drones, and drones in
            // other dimensions.
            if (!(node instanceof DroneSignalNode droneNode)
                    || droneNode.getDroneEntity() == null
                    || !node.isSignalNodeActive()
                    || !receiver.getSignalDimension().equals(node.getSignalDimension())) {
                continue;
            }
            Entity entity = droneNode.getDroneEntity();
            SignalChannelProfile video = DroneSignalProfiles.linkBundleFor(entity).video();
            if (!video.interceptableVideo() || video.frequencyBand() != band) {
                continue;
            }
            // Computed with the drone as source and the player as target, as a one-way video
            // reception at the player's position.
            SignalLink link = SignalCalculator.calculateDirect(
                    node,
                    receiver,
                    video.effectiveJammingPercent(evaluateLeg(node, receiver, EwJammingChannel.VIDEO).percent()),
                    environmentLoss(entity, video, node, receiver),
                    SignalPropagationResilience.maximumRangeBlocks(entity, video,
                            DroneSignalRangePolicy.directMaximumBlocks(entity, SignalRole.VIDEO)),
                    gameTime);
            // Sources heard at zero strength or less are left out of the result.
            if (link.strengthPercent() <= 0.0D) {
                continue;
            }
            found.add(new PassiveAnalogReception(
                    node.getSignalNodeId(),
                    band,
                    video.channel(),
                    link.strengthPercent(),
                    link.interferencePercent(),
                    link.packetLossPercent(),
                    node.getSignalPosition().m_82557_(receiver.getSignalPosition()),
                    gameTime));
        }
        return found;
    }

    /**
     * A null owner id or an owner without a connection is silently ignored.
     */
    private void sendUnavailableToOwner(UUID droneId, UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if (owner != null && owner.f_8906_ != null) {
            ElectronicWarfareNetwork.sendToPlayer(owner, SignalLinkSnapshotS2CPacket.unavailable(droneId));
        }
    }

    /**
     * Keeps only links that are some drone's current control key and whose drone is still
     * registered. A link whose owner has gone but whose drone remains is kept in its disconnected
     * state.
     */
    private void pruneOrphanedLinks() {
        links.entrySet().removeIf(entry -> {
            SignalLinkKey key = entry.getKey();
            // containsValue scans every tracked drone for each link, so cost grows with links
            // times drones.
            boolean trackedDroneLink = droneControlLinks.containsValue(key);
            return !trackedDroneLink || !nodes.containsKey(key.targetNodeId());
        });
    }

    /**
     * Resets every map and both clocks, so the next tick behaves like a first run.
     */
    private void clear() {
        if (!nodes.isEmpty() || !links.isEmpty()) {
            LOGGER.debug("Clearing EW signal service: {} nodes, {} links", nodes.size(), links.size());
        }
        nodes.clear();
        links.clear();
        droneControlLinks.clear();
        selectedRelayRoutes.clear();
        droneJamming.clear();
        operationalRelaysByDimension.clear();
        relayConnectionCounts.clear();
        lastUpdateGameTime = Long.MIN_VALUE;
        lastClientSyncGameTime = Long.MIN_VALUE;
    }

    /**
     * Supplies the UUID key for the carrier sort comparator.
     */
    private static final class EntityId {
        private static UUID of(Sych1Entity entity) {
            return entity.m_20148_();
        }
    }

    /**
     * One intercepted analog video source as heard by a passive receiver at sampledGameTime.
     */
    public record PassiveAnalogReception(
            UUID sourceId,
            SignalFrequencyBand band,
            int channel,
            double strengthPercent,
            double interferencePercent,
            double packetLossPercent,
            double distanceSquared,
            long sampledGameTime
    ) {
    }

    /**
     * Ordered pair: (owner, drone) and (drone, owner) are different keys.
     */
    private record SignalLinkKey(UUID sourceNodeId, UUID targetNodeId) {
    }

    /**
     * Combined jamming over one route for a single channel, with the largest station count seen on
     * any leg.
     */
    private record JammingPath(double percent, int stationCount) {
    }

    /**
     * A chosen relay route with both raw legs, the direct link it was compared against, and the
     * final link.
     */
    private record RelaySelection(
            Sych1RelaySignalNode relayNode,
            SignalLink firstLeg,
            SignalLink secondLeg,
            SignalLink directLink,
            SignalLink finalLink
    ) {
        /**
         * Replaces only the final link, so the smoothed value is stored while the raw legs stay
         * for the packet.
         */
        private RelaySelection withFinalLink(SignalLink smoothedFinalLink) {
            return new RelaySelection(relayNode, firstLeg, secondLeg, directLink, smoothedFinalLink);
        }
    }

    /**
     * Counts taken at call time, plus the two clocks; the clocks read Long.MIN_VALUE before the
     * first update.
     */
    public record Diagnostics(
            int registeredNodes,
            int links,
            int controlledDrones,
            int relayRoutes,
            int operationalRelays,
            int relayAssignments,
            int jammingSnapshots,
            long lastUpdateGameTime,
            long lastClientSyncGameTime
    ) {
    }
}
