/*
 * Every fourth server tick, the tick handler builds a list of up to 24 nearby controllable drones
 * for each player on the server's player list who is not in a remote view, sends it, and records
 * the drone UUIDs that went out in LAST_VISIBLE. That record decides two things on the next pass:
 * whether an empty list must still be sent to clear the client, and which drones are new and so
 * need a full visual snapshot. A kill or discard of a listed drone triggers an immediate resend to
 * the affected players. Logout and server stop drop the records, and stop also resets the tick
 * counter.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.LongRangeDroneVisibilityS2CPacket;
import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewMotionSanitizer;
import net.vallavia.mhwarfare.modules.drones.remoteview.api.RemoteViewSnapshotProvider;
import net.vallavia.mhwarfare.modules.drones.world.DroneChunkLoadingManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Periodically sends each player the nearest loaded controllable drones in their level that are
 * eligible for long-range visibility, and clears that list while the player is in a remote view.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LongRangeDroneVisibilityServer {
    /**
     * Maps a player UUID to the drone UUIDs in the last non-empty list sent to that player; a
     * missing key means the last list sent was empty or none was ever sent.
     */
    private static final Map<UUID, Set<UUID>> LAST_VISIBLE = new HashMap<>();
    /**
     * Counts END-phase ticks only, and sets both the 4-tick send cadence and the 20-tick snapshot
     * refresh.
     */
    private static long serverTickCounter;

    private LongRangeDroneVisibilityServer() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        serverTickCounter++;
        // Sends happen on ticks 4, 8, 12 and so on; ticks 20, 40 and so on also refresh snapshots,
        // so every fifth send carries full visual state.
        if (serverTickCounter % 4L != 0L) {
            return;
        }
        MinecraftServer server = event.getServer();
        // One snapshot of loaded drones is shared by every player on this tick.
        List<Entity> loadedDrones = DroneChunkLoadingManager.loadedDronesSnapshot();
        boolean refreshVisualState = serverTickCounter % 20L == 0L;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player == null || player.m_213877_()) {
                continue;
            }
            if (DroneViewSessionManager.isRemoteViewActive(player)) {
                // Removing the record means the empty list goes out only on the first tick in
                // remote view, and on return every drone counts as new and gets a snapshot.
                Set<UUID> previous = LAST_VISIBLE.remove(player.m_20148_());
                if (previous != null && !previous.isEmpty()) {
                    ModNetworking.sendToPlayer(player,
                            new LongRangeDroneVisibilityS2CPacket(
                                    player.m_284548_().m_46472_().m_135782_(), List.of()));
                }
                continue;
            }
            sendForPlayer(player, loadedDrones, refreshVisualState);
        }
    }

    private static void sendForPlayer(
            ServerPlayer player,
            List<Entity> loadedDrones,
            boolean refreshVisualState) {
        UUID playerUuid = player.m_20148_();
        // The empty default makes every drone new for a player with no record.
        Set<UUID> previous = LAST_VISIBLE.getOrDefault(playerUuid, Set.of());
        List<Candidate> candidates = new ArrayList<>();
        for (Entity drone : loadedDrones) {
            // Only drones in the player's own level that the resolver reports as controllable are
            // considered, and the m_213877_ and m_6084_ results can also exclude a drone.
            if (drone == null || drone.m_213877_() || !drone.m_6084_()
                    || drone.m_9236_() != player.m_284548_()
                    || !DroneEntityResolver.isControllableDrone(drone)) {
                continue;
            }
            String typeId = DroneEntityResolver.typeId(drone);
            double distanceSquared = player.m_20280_(drone);
            // The allowed range is decided per drone type id, on the squared distance.
            if (!LongRangeDroneVisibilityPolicy.eligibleDistance(typeId, distanceSquared)) {
                continue;
            }
            ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(drone.m_6095_());
            // A drone whose entity type has no registry key is skipped, since each entry carries
            // that key.
            if (entityTypeId == null) {
                continue;
            }
            candidates.add(new Candidate(drone, entityTypeId, distanceSquared));
        }
        // Sorting nearest first makes the cap keep the closest drones; with 30 candidates, the 6
        // farthest are dropped.
        candidates.sort(Comparator.comparingDouble(Candidate::distanceSquared));
        if (candidates.size() > 24) {
            candidates = new ArrayList<>(candidates.subList(0, 24));
        }
        List<LongRangeDroneVisibilityS2CPacket.Entry> entries = new ArrayList<>(candidates.size());
        Set<UUID> current = new HashSet<>();
        for (Candidate candidate : candidates) {
            Entity drone = candidate.drone;
            current.add(drone.m_20148_());
            CompoundTag snapshot = null;
            // A snapshot is built only on refresh ticks or for a drone missing from the previous
            // list; otherwise the entry carries motion and rotation with a null snapshot.
            if ((refreshVisualState || !previous.contains(drone.m_20148_()))
                    && drone instanceof RemoteViewSnapshotProvider provider) {
                snapshot = provider.createRemoteViewSnapshot();
                // A snapshot for which m_128456_ returns true is sent as null.
                if (snapshot != null && snapshot.m_128456_()) {
                    snapshot = null;
                }
            }
            entries.add(new LongRangeDroneVisibilityS2CPacket.Entry(
                    candidate.entityTypeId,
                    drone.m_19879_(),
                    drone.m_20148_(),
                    drone.m_20182_(),
                    RemoteViewMotionSanitizer.visualVelocity(drone),
                    drone.m_146908_(),
                    drone.m_146909_(),
                    DroneEntityResolver.rollDegrees(drone),
                    snapshot));
        }
        // If previous was {A} and A left range, one empty packet goes out and the record is
        // removed, so later ticks return here without sending.
        if (entries.isEmpty() && previous.isEmpty()) {
            return;
        }
        ModNetworking.sendToPlayer(player,
                new LongRangeDroneVisibilityS2CPacket(player.m_284548_().m_46472_().m_135782_(), entries));
        if (current.isEmpty()) {
            // Storing nothing for an empty list is what lets the early return suppress repeated
            // empty packets.
            LAST_VISIBLE.remove(playerUuid);
        } else {
            // Set.copyOf stores an unmodifiable copy, so the record cannot be changed through
            // current.
            LAST_VISIBLE.put(playerUuid, Set.copyOf(current));
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        // Only controllable drones for which m_213877_ is already true get here; sendForPlayer
        // skips such drones, so the resend leaves this one out even if the loaded snapshot still
        // holds it.
        if (entity == null || !DroneEntityResolver.isControllableDrone(entity)
                || !entity.m_213877_()) {
            return;
        }
        Entity.RemovalReason reason = entity.m_146911_();
        // Other removal reasons are left to the next periodic send.
        if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) {
            return;
        }
        UUID droneUuid = entity.m_20148_();
        MinecraftServer server = level.m_7654_();
        List<Entity> loadedDrones = DroneChunkLoadingManager.loadedDronesSnapshot();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players with no record were never sent this drone, and players in a remote view
            // already hold an empty list.
            Set<UUID> previous = LAST_VISIBLE.get(player.m_20148_());
            if (previous != null && previous.contains(droneUuid)
                    && !player.m_213877_()
                    && !DroneViewSessionManager.isRemoteViewActive(player)) {
                // Resend the list at once so the removed drone disappears from this player's view.
                sendForPlayer(player, loadedDrones, true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_VISIBLE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // A restarted server begins with no stale records and its tick cadence counted from zero.
        LAST_VISIBLE.clear();
        serverTickCounter = 0L;
    }

    /**
     * Pairs a drone with its registry key and its squared distance to the player, for sorting and
     * the 24 cap.
     */
    private record Candidate(Entity drone, ResourceLocation entityTypeId, double distanceSquared) {
    }
}
