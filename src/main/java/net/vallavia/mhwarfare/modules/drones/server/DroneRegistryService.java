/*
 * Server-side entry points for the drone registry menu: synchronizeLoaded pushes loaded
 * controllable drones into DroneRegistrySavedData, snapshots merges the stored records with live
 * entities into status rows, and open sends those rows to the client along with the menu. forget
 * and connect handle menu actions, and both read or change the saved registry. connect binds the
 * controller item chosen by DroneControllerAllocator either to the live drone or, when the drone
 * is not loaded, to its stored record. open runs synchronizeLoaded before it builds rows, so
 * loaded drones show their latest positions.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.vallavia.mhwarfare.modules.drones.menu.DroneRegistryMenu;
import net.vallavia.mhwarfare.modules.drones.world.DroneChunkLoadingManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteAccess;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public final class DroneRegistryService {
    /**
     * The check runs after each added row, so at most 128 rows are kept; records later in the
     * type-then-UUID order are dropped, and this cut happens before the status sort.
     */
    private static final int MAX_MENU_ENTRIES = 128;

    private DroneRegistryService() {
    }

    public static void synchronizeLoaded(MinecraftServer server) {
        if (server == null) {
            return;
        }
        DroneRegistrySavedData data = DroneRegistrySavedData.get(server);
        for (Entity entity : DroneChunkLoadingManager.loadedDronesSnapshot()) {
            // Only entities that pass the m_213877_ check, belong to this server and are
            // controllable get registered; forgotten drones are still skipped inside
            // registerOrUpdate.
            if (entity != null
                    && !entity.m_213877_()
                    && entity.m_9236_().m_7654_() == server
                    && DroneEntityResolver.isControllableDrone(entity)) {
                data.registerOrUpdate(entity);
            }
        }
    }

    public static void open(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        synchronizeLoaded(player.m_20194_());
        // Rows are computed once and captured by both the menu factory and the buffer writer, so
        // the server menu and the client payload describe the same list.
        List<DroneRegistrySnapshot> snapshots = snapshots(player);
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("screen.mhwarfare.drone_registry.title");
            }

            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player menuPlayer) {
                return new DroneRegistryMenu(containerId, inventory, snapshots);
            }
        };
        // The count comes first, then per row the UUID, type (at most 32 chars), status, dimension
        // (at most 128 chars) and three ints; the reading side must consume fields in this same
        // order.
        NetworkHooks.openScreen(player, provider, (FriendlyByteBuf buffer) -> {
            buffer.m_130130_(snapshots.size());
            for (DroneRegistrySnapshot snapshot : snapshots) {
                buffer.m_130077_(snapshot.droneUuid());
                buffer.m_130072_(snapshot.typeId(), 32);
                buffer.m_130068_(snapshot.status());
                buffer.m_130072_(snapshot.dimension(), 128);
                buffer.writeInt(snapshot.x());
                buffer.writeInt(snapshot.y());
                buffer.writeInt(snapshot.z());
            }
        });
    }

    public static List<DroneRegistrySnapshot> snapshots(ServerPlayer player) {
        DroneRegistrySavedData data = DroneRegistrySavedData.get(player.m_20194_());
        List<DroneRegistrySnapshot> result = new ArrayList<>();
        for (DroneRegistrySavedData.StoredDrone stored : data.entries(player.m_20148_())) {
            // Types the handheld controller cannot drive are left out before any entity lookup.
            if (!RemoteControllerItem.isHandheldControllerTypeSupported(stored.typeId())) {
                continue;
            }
            Entity entity = DroneEntityResolver.find(player.m_20194_(), stored.droneUuid());
            // A loaded drone that the handheld controller cannot support is also left out.
            if (entity != null && !RemoteControllerItem.isHandheldControllerSupported(entity)) {
                continue;
            }
            // A loaded drone owned by the player gives a live row and refreshes its stored record
            // as a side effect; a drone that is missing or not owned by the player falls back to
            // the stored data with OFFLINE.
            if (entity != null && DroneEntityResolver.isOwnedBy(entity, player)) {
                data.registerOrUpdate(entity);
                DroneRegistryStatus status = availability(player, entity);
                result.add(new DroneRegistrySnapshot(
                        entity.m_20148_(),
                        DroneEntityResolver.typeId(entity),
                        status,
                        DroneEntityResolver.dimension(entity).toString(),
                        entity.m_146903_(),
                        entity.m_146904_(),
                        entity.m_146907_()));
            } else {
                result.add(new DroneRegistrySnapshot(
                        stored.droneUuid(),
                        stored.typeId(),
                        DroneRegistryStatus.OFFLINE,
                        stored.dimension(),
                        stored.x(),
                        stored.y(),
                        stored.z()));
            }
            if (result.size() >= MAX_MENU_ENTRIES) {
                break;
            }
        }
        // Final order is status group (usable, degraded, offline), then type id, then UUID;
        // List.copyOf returns an unmodifiable copy.
        result.sort(Comparator
                .comparingInt((DroneRegistrySnapshot value) -> statusOrder(value.status()))
                .thenComparing(DroneRegistrySnapshot::typeId)
                .thenComparing(DroneRegistrySnapshot::droneUuid));
        return List.copyOf(result);
    }

    /**
     * Fiber drones are rated by fiber state alone, and FIBER_BROKEN takes precedence over
     * ownership and dimension. Other drones are OUT_OF_RANGE when in another dimension or when the
     * signal route reports a definite false; an empty route result counts as ACTIVE.
     */
    private static DroneRegistryStatus availability(ServerPlayer player, Entity entity) {
        if (entity instanceof Khizhak13Entity fiber) {
            if (fiber.isFiberBroken()) {
                return DroneRegistryStatus.FIBER_BROKEN;
            }
            return fiber.isOwnedBy(player)
                    && fiber.m_9236_() == player.m_284548_()
                    && fiber.isFiberLinked()
                    ? DroneRegistryStatus.FIBER_CONNECTED
                    : DroneRegistryStatus.FIBER_DISCONNECTED;
        }
        if (entity.m_9236_() != player.m_284548_()) {
            return DroneRegistryStatus.OUT_OF_RANGE;
        }
        Optional<Boolean> routed = SignalRouteAccess.isOwnedDroneLinkConnected(player, entity.m_20148_());
        if (routed.isPresent() && !routed.get()) {
            return DroneRegistryStatus.OUT_OF_RANGE;
        }
        return DroneRegistryStatus.ACTIVE;
    }

    /**
     * The switch expression has no default, so adding a status without a case here fails to
     * compile.
     */
    private static int statusOrder(DroneRegistryStatus status) {
        return switch (status) {
            case ACTIVE, FIBER_CONNECTED -> 0;
            case OUT_OF_RANGE, FIBER_DISCONNECTED, FIBER_BROKEN -> 1;
            case OFFLINE -> 2;
        };
    }

    /**
     * Reopens the menu afterwards so the client gets a fresh list without the forgotten drone.
     */
    public static void forget(ServerPlayer player, UUID droneUuid) {
        if (player == null || droneUuid == null || player.m_20194_() == null) {
            return;
        }
        DroneRegistrySavedData.get(player.m_20194_()).forget(player.m_20148_(), droneUuid);
        player.m_5661_(Component.m_237115_("message.mhwarfare.drone_registry.forgotten").m_130940_(ChatFormatting.YELLOW), true);
        open(player);
    }

    /**
     * Checks run in this order: a stored record exists, its type is supported, a controller is
     * available, and the live drone, if loaded, is supported and owned. The no-controller and
     * not-owner failures only message the player, while the others also reopen the menu.
     */
    public static void connect(ServerPlayer player, UUID droneUuid) {
        if (player == null || droneUuid == null || player.m_20194_() == null) {
            return;
        }
        DroneRegistrySavedData data = DroneRegistrySavedData.get(player.m_20194_());
        DroneRegistrySavedData.StoredDrone stored = data.find(player.m_20148_(), droneUuid);
        if (stored == null) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.drone_registry.missing").m_130940_(ChatFormatting.RED), true);
            open(player);
            return;
        }
        if (!RemoteControllerItem.isHandheldControllerTypeSupported(stored.typeId())) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.remote.heavy_ground_station_only").m_130940_(ChatFormatting.YELLOW), true);
            open(player);
            return;
        }
        // A controller is selected before the entity lookup, so a player with no controller gets
        // no_controller even for a drone whose live entity would be rejected.
        ItemStack controller = DroneControllerAllocator.select(player, droneUuid);
        if (controller == null) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.drone_registry.no_controller").m_130940_(ChatFormatting.RED), true);
            return;
        }
        Entity drone = DroneEntityResolver.find(player.m_20194_(), droneUuid);
        if (drone != null && !RemoteControllerItem.isHandheldControllerSupported(drone)) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.remote.heavy_ground_station_only").m_130940_(ChatFormatting.YELLOW), true);
            open(player);
            return;
        }
        if (drone != null && !DroneEntityResolver.isOwnedBy(drone, player)) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.remote.not_owner").m_130940_(ChatFormatting.RED), true);
            return;
        }
        if (drone != null) {
            // restore refreshes the stored record from the live entity before the controller is
            // bound.
            data.restore(drone);
            RemoteControllerItem.bindToDrone(controller, drone);
            synchronizeControllerInventory(player);
            player.m_5661_(Component.m_237110_("message.mhwarfare.drone_registry.connected", droneUuid.toString()).m_130940_(ChatFormatting.GREEN), true);
            // The binding and the connected message stand even if control cannot be opened; only a
            // warning follows.
            if (!DroneControlAccess.open(player, drone)) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.drone_registry.control_unavailable").m_130940_(ChatFormatting.YELLOW), true);
            }
        } else {
            // Drone is not loaded: bind the controller to the stored record instead
            RemoteControllerItem.bindToRecord(controller, stored.droneUuid(), stored.dimension(), stored.typeId());
            synchronizeControllerInventory(player);
            player.m_6915_();
            player.m_5661_(Component.m_237110_("message.mhwarfare.drone_registry.bound_offline", droneUuid.toString()).m_130940_(ChatFormatting.YELLOW), true);
        }
    }

    /**
     * Runs after each binding in connect, on both the live and the offline path, so the changed
     * controller stack is pushed through the inventory and the f_36095_ menu.
     */
    private static void synchronizeControllerInventory(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

}
