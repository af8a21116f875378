/*
 * Opens the ground station screen for a player and builds the list of drones it shows. `open` asks
 * `GroundStationMapService` to prewarm the map and reads the station's saved link and hide sets.
 * It then builds one immutable drone list and uses it both for the server-side `GroundStationMenu`
 * and for the extra data written to the client. That list puts the station's linked drones first,
 * in link order, then the player's other owned drones in the order `findOwnedDrones` sorts them;
 * hidden drones are left out and the total is capped.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.world.DroneChunkLoadingManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;

public final class GroundStationAccess {
    private GroundStationAccess() {
    }

    public static void open(ServerPlayer player, BlockPos stationPos) {
        GroundStationMapService.schedulePrewarm(player.m_284548_(), stationPos);

        GroundStationDroneListData listData = GroundStationDroneListData.get(player.m_284548_());
        // The list is captured by both the menu provider and the buffer writer below, so the
        // server menu and the client receive the same entries in the same order.
        List<Entity> drones = buildStationList(player, stationPos, listData);

        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("screen.mhwarfare.ground_station.title");
            }

            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player menuPlayer) {
                return new GroundStationMenu(containerId, inventory, drones, stationPos);
            }
        };

        // Each drone takes three entries after the position and count: its UUID, its type id, and
        // its level's dimension id as a string. Whatever reads this buffer on the client must read
        // the fields in exactly this order.
        NetworkHooks.openScreen(player, provider, buffer -> {
            buffer.m_130064_(stationPos);
            buffer.m_130130_(drones.size());
            for (Entity drone : drones) {
                buffer.m_130077_(drone.m_20148_());
                buffer.m_130070_(DroneEntityResolver.typeId(drone));
                buffer.m_130070_(drone.m_9236_().m_46472_().m_135782_().toString());
            }
        });
    }

    private static List<Entity> buildStationList(ServerPlayer player,
                                                 BlockPos stationPos,
                                                 GroundStationDroneListData listData) {
        // These drones are already sorted by `findOwnedDrones`, and `LinkedHashMap` keeps that
        // order for the fallback pass below.
        List<Entity> owned = findOwnedDrones(player);
        Map<UUID, Entity> byUuid = new LinkedHashMap<>();
        for (Entity drone : owned) {
            byUuid.put(drone.m_20148_(), drone);
        }

        LinkedHashMap<UUID, Entity> ordered = new LinkedHashMap<>();
        // A linked UUID is dropped when it is not among the loaded drones the player owns. A
        // linked drone that is not loaded, or belongs to someone else, therefore never appears
        // here.
        for (UUID linkedUuid : listData.getLinked(stationPos)) {
            Entity linked = byUuid.get(linkedUuid);
            if (linked == null) {
                continue;
            }
            if (listData.isHidden(stationPos, linkedUuid)) {
                continue;
            }
            ordered.put(linkedUuid, linked);
        }

        // `putIfAbsent` leaves linked drones where the first pass placed them. For example, with
        // links [B] and owned drones [A, B, C], the result is [B, A, C].
        for (Entity drone : owned) {
            UUID uuid = drone.m_20148_();
            if (listData.isHidden(stationPos, uuid)) {
                continue;
            }
            ordered.putIfAbsent(uuid, drone);
        }

        // The station list shows at most 120 drones
        List<Entity> result = new ArrayList<>(ordered.values());
        // Truncation keeps the head of the list, so linked drones are the last to be cut.
        if (result.size() > 120) {
            return List.copyOf(result.subList(0, 120));
        }

        return List.copyOf(result);
    }

    public static List<Entity> findOwnedDrones(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // Without a server there is nothing to scan, so the result is an empty list.
        if (server == null) {
            return List.of();
        }

        List<Entity> drones = new ArrayList<>();
        for (Entity entity : DroneChunkLoadingManager.loadedDronesSnapshot()) {
            // Only entities whose level is a `ServerLevel` belonging to this player's server are
            // kept.
            if (!(entity.m_9236_() instanceof ServerLevel lvl) || lvl.m_7654_() != server) {
                continue;
            }
            if (!DroneEntityResolver.isControllableDrone(entity) || entity.m_213877_()) {
                continue;
            }
            if (!DroneEntityResolver.isOwnedBy(entity, player)) {
                continue;
            }
            drones.add(entity);
        }

        // Drones in the player's level sort first (key 0, against 1 for other levels), nearest
        // first by `m_20280_`. Drones in other levels all share `Double.MAX_VALUE` there, so they
        // fall through to type id and then UUID string, which makes the order deterministic.
        drones.sort(
                Comparator.comparingInt((Entity entity) -> entity.m_9236_() == player.m_9236_() ? 0 : 1)
                        .thenComparingDouble((Entity entity) -> entity.m_9236_() == player.m_9236_() ? player.m_20280_(entity) : Double.MAX_VALUE)
                        .thenComparing(DroneEntityResolver::typeId)
                        .thenComparing(entity -> entity.m_20148_().toString())
        );

        return List.copyOf(drones);
    }
}
