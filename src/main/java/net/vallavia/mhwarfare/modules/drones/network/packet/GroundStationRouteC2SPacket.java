/*
 * Carries a ground-station route edit from the client to the server and applies it to a Sych1 or
 * FP1 drone. decode reads the fields back in the same order encode writes them, and handle defers
 * the work to handleServer. handleServer checks the player's GroundStationMenu and finds the
 * drone, then answers REQUEST_SYNC at once. For other actions it requires a command signal and a
 * jamming check before dispatching to handleSych1 or handleFp1. Each dispatched edit ends with
 * sendSnapshot, which sends the drone's current route back to that player as a
 * GroundStationRouteSyncS2CPacket.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.autopilot.Sych1RouteAutopilot;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1FlightMode;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1GroundStationFlightAltitude;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1RouteData;
import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingControl;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.NetworkEvent;

/**
 * Every component is encoded whatever the action, and encode calls ordinal() or id() on command
 * and fp1MissionMode, so the client must fill waypoint, command and fp1MissionMode with non-null
 * values even for actions that ignore them.
 */
public record GroundStationRouteC2SPacket(Action action, UUID droneId, String dimension, BlockPos waypoint,
                                          DroneRouteData.MissionCommand command, FP1MissionMode fp1MissionMode, int radiusBlocks,
                                          int waitSeconds, int targetSpeed) {
    /**
     * Ordinals are the ids sent on the wire, so reordering or inserting constants changes what the
     * other side decodes; the ordinal also feeds the 256 + ordinal value given to the jamming
     * check.
     */
    public enum Action {
        REQUEST_SYNC,
        ADD_WAYPOINT,
        REMOVE_LAST,
        CLEAR,
        TOGGLE_AUTOPILOT,
        SET_FP1_MISSION_MODE,
        SET_STRIKE_POINT
    }

    /**
     * Field order here must match decode exactly; the dimension string is written with a limit of
     * 128, and the waypoint goes through GroundStationRoutePositionCodec as three ints.
     */
    public static void encode(GroundStationRouteC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.action.ordinal());
        buffer.m_130077_(packet.droneId);
        buffer.m_130072_(packet.dimension, 128);
        GroundStationRoutePositionCodec.write(buffer, packet.waypoint);
        buffer.m_130130_(packet.command.ordinal());
        buffer.m_130130_(packet.fp1MissionMode.id());
        buffer.m_130130_(packet.radiusBlocks);
        buffer.m_130130_(packet.waitSeconds);
        buffer.m_130130_(packet.targetSpeed);
    }

    public static GroundStationRouteC2SPacket decode(FriendlyByteBuf buffer) {
        // The action id is passed through Mth with 0 and the last Action ordinal as bounds before
        // it selects a constant from Action.values().
        int actionId = Mth.m_14045_(buffer.m_130242_(), 0, Action.values().length - 1);
        // MissionCommand.fromId and FP1MissionMode.fromId turn the ids back into constants, while
        // radius, wait and speed are passed on as sent.
        return new GroundStationRouteC2SPacket(
                Action.values()[actionId],
                buffer.m_130259_(),
                buffer.m_130136_(128),
                GroundStationRoutePositionCodec.read(buffer),
                DroneRouteData.MissionCommand.fromId(buffer.m_130242_()),
                FP1MissionMode.fromId(buffer.m_130242_()),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_());
    }

    public static void handle(GroundStationRouteC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is looked up inside the queued task, and the packet is marked handled whether
        // or not handleServer later acts on it.
        context.enqueueWork(() -> handleServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleServer(GroundStationRouteC2SPacket packet, ServerPlayer player) {
        // Edits are accepted only while the sender's f_36096_ is a GroundStationMenu; the menu
        // then finds the drone from the packet's id and dimension, and a packet naming a drone it
        // cannot find is dropped.
        if (player == null || !(player.f_36096_ instanceof GroundStationMenu menu)) {
            return;
        }
        Entity drone = menu.findServerRouteDrone(player, packet.droneId, packet.dimension);
        if (drone == null) {
            return;
        }
        // Sync requests skip the signal and jamming checks, so a player can still view a route
        // they cannot edit right now.
        if (packet.action == Action.REQUEST_SYNC) {
            sendSnapshot(player, drone);
            return;
        }
        if (!menu.hasRouteCommandSignal(player, drone)) {
            return;
        }
        // The jamming check gets 256 plus the action ordinal as its third argument, e.g. 259 for
        // CLEAR; a refused command does not just vanish but triggers the drone's critical failsafe
        // with the player's current jamming state.
        if (!DroneJammingControl.shouldDeliverGroundStationCommand(
                player, drone.m_20148_(), 256 + packet.action.ordinal())) {
            DroneJammingControl.applyCriticalFailsafe(
                    drone, DroneJammingControl.controlJamming(player, drone.m_20148_()));
            return;
        }

        // Only Sych1Entity and FP1Entity drones are edited; a drone of any other type returns here
        // without a snapshot.
        if (drone instanceof Sych1Entity sych1) {
            handleSych1(packet, sych1);
        } else if (drone instanceof FP1Entity fp1) {
            handleFp1(packet, fp1);
        } else {
            return;
        }
        // The snapshot is sent even when the type handler returned early, e.g. for a rejected
        // waypoint, so the client's view is reset to the server's route.
        sendSnapshot(player, drone);
    }

    /**
     * Applies one route edit to a Sych1; SET_FP1_MISSION_MODE and SET_STRIKE_POINT fall to the
     * empty default and change nothing.
     */
    private static void handleSych1(GroundStationRouteC2SPacket packet, Sych1Entity drone) {
        switch (packet.action) {
            case ADD_WAYPOINT -> {
                BlockPos position = packet.waypoint;
                if (packet.command == DroneRouteData.MissionCommand.LAND) {
                    // Landing points snap to the surface, which requires the target chunk to be loaded.
                    if (!(drone.m_9236_() instanceof ServerLevel level)
                            || !level.m_7232_(SectionPos.m_123171_(position.m_123341_()),
                            SectionPos.m_123171_(position.m_123343_()))) {
                        return;
                    }
                    // The client's Y is replaced by that column's WORLD_SURFACE height, so a LAND
                    // point requested at Y 80 is stored at the surface height instead.
                    position = new BlockPos(
                            position.m_123341_(),
                            level.m_6924_(Heightmap.Types.WORLD_SURFACE, position.m_123341_(), position.m_123343_()),
                            position.m_123343_());
                }
                // Validation runs after the surface snap, so it judges the height that will be
                // stored, not the one requested.
                if (!validWaypoint(drone, position)) {
                    return;
                }
                // Radius, wait and speed go into the mission point straight from the packet.
                DroneRouteData.addMissionPoint(drone, new DroneRouteData.MissionPoint(
                        position.m_7949_(), packet.command, packet.radiusBlocks, packet.waitSeconds,
                        packet.targetSpeed));
            }
            case REMOVE_LAST -> {
                // Removing or clearing points first disengages the autopilot, so it is not left
                // running against an index that may no longer exist.
                Sych1RouteAutopilot.disengage(drone);
                DroneRouteData.removeLastWaypoint(drone);
            }
            case CLEAR -> {
                Sych1RouteAutopilot.disengage(drone);
                DroneRouteData.clear(drone);
            }
            case TOGGLE_AUTOPILOT -> {
                // Toggling off disengages the autopilot; toggling on restarts from the first point
                // and switches to ACROBAT flight mode, and it is ignored when the route is empty.
                if (DroneRouteData.isEnabled(drone)) {
                    Sych1RouteAutopilot.disengage(drone);
                } else if (!DroneRouteData.getMissionPoints(drone).isEmpty()) {
                    DroneRouteData.setActiveIndex(drone, 0);
                    DroneRouteData.setEnabled(drone, true);
                    Sych1FlightPhysics.setFlightMode(drone, Sych1FlightMode.ACROBAT);
                }
            }
            default -> {
            }
        }
    }

    /**
     * FP1 waypoints store only a position and a radius; the packet's command, wait and speed are
     * not used on this path.
     */
    private static void handleFp1(GroundStationRouteC2SPacket packet, FP1Entity drone) {
        switch (packet.action) {
            case ADD_WAYPOINT -> {
                BlockPos position = packet.waypoint;
                // The exact FP1Entity class and the Geran2, Geran3 and UJ25 types in FLIGHT mode
                // get the platform altitude check. Every other case, including STRIKE_POINT mode,
                // uses the generic bounds check.
                boolean valid = FP1RouteData.getMissionMode(drone) == FP1MissionMode.FLIGHT
                        && (drone.getClass() == FP1Entity.class
                        || drone instanceof Geran2Entity
                        || drone instanceof Geran3Entity
                        || drone instanceof UJ25Entity)
                        ? validHeavyFlightWaypoint(drone, position)
                        : validWaypoint(drone, position);
                if (!valid) {
                    return;
                }
                FP1RouteData.addWaypoint(drone, position.m_7949_(), packet.radiusBlocks);
            }
            case REMOVE_LAST -> {
                // In STRIKE_POINT mode with a strike point set, REMOVE_LAST removes that point
                // first, and only once it is gone do further presses remove flight waypoints.
                if (FP1RouteData.getMissionMode(drone) == FP1MissionMode.STRIKE_POINT
                        && FP1RouteData.getStrikePoint(drone) != null) {
                    FP1RouteData.clearStrikePoint(drone);
                } else {
                    FP1RouteData.removeLastWaypoint(drone);
                }
            }
            case CLEAR -> {
                // After the full clear the mode is set back to STRIKE_POINT so the drone stays in
                // it; in other modes only the flight route is cleared.
                if (FP1RouteData.getMissionMode(drone) == FP1MissionMode.STRIKE_POINT) {
                    FP1RouteData.clear(drone);
                    FP1RouteData.setMissionMode(drone, FP1MissionMode.STRIKE_POINT);
                } else {
                    FP1RouteData.clearFlightRoute(drone);
                }
            }
            // Unlike Sych1, enabling here needs no waypoints and does not reset the active index.
            case TOGGLE_AUTOPILOT -> FP1RouteData.setEnabled(drone, !FP1RouteData.isEnabled(drone));
            case SET_FP1_MISSION_MODE -> FP1RouteData.setMissionMode(drone, packet.fp1MissionMode);
            case SET_STRIKE_POINT -> {
                // Strike points use the generic bounds check whatever the platform.
                if (!validWaypoint(drone, packet.waypoint)) {
                    return;
                }
                FP1RouteData.setStrikePoint(drone, packet.waypoint.m_7949_());
            }
            default -> {
            }
        }
    }

    /**
     * Accepts a position whose Y is at least two above m_141937_() and below m_151558_() minus
     * two, and that m_61937_ accepts. For example, with bounds of -64 and 320, Y -62 and 317 pass,
     * while -63 and 318 fail.
     */
    private static boolean validWaypoint(Entity drone, BlockPos position) {
        return position != null
                // Y values are absolute Minecraft coordinates, not hard-coded altitudes.
                && position.m_123342_() >= drone.m_9236_().m_141937_() + 2
                && position.m_123342_() < drone.m_9236_().m_151558_() - 2
                && drone.m_9236_().m_6857_().m_61937_(position);
    }

    /**
     * Keeps the same lower floor as validWaypoint but hands the upper limit to
     * FP1GroundStationFlightAltitude's per-platform rule, with one flag per heavy type; a plain
     * FP1Entity passes all three flags as false.
     */
    private static boolean validHeavyFlightWaypoint(FP1Entity drone, BlockPos position) {
        return position != null
                && FP1GroundStationFlightAltitude.isValidForPlatform(
                position.m_123342_(),
                drone.m_9236_().m_141937_() + 2,
                drone instanceof Geran2Entity,
                drone instanceof UJ25Entity,
                drone instanceof Geran3Entity)
                && drone.m_9236_().m_6857_().m_61937_(position);
    }

    /**
     * Reads the enabled state, active index and points from the store that matches the drone type;
     * Sych1 drones send FLIGHT mode and no strike point as fixed defaults, and drones of other
     * types send nothing.
     */
    private static void sendSnapshot(ServerPlayer player, Entity drone) {
        boolean enabled;
        int activeIndex;
        List<DroneRouteData.MissionPoint> waypoints;
        FP1MissionMode fp1MissionMode = FP1MissionMode.FLIGHT;
        BlockPos fp1StrikePoint = null;
        if (drone instanceof Sych1Entity sych1) {
            enabled = DroneRouteData.isEnabled(sych1);
            activeIndex = DroneRouteData.getActiveIndex(sych1);
            waypoints = DroneRouteData.getMissionPoints(sych1);
        } else if (drone instanceof FP1Entity fp1) {
            enabled = FP1RouteData.isEnabled(fp1);
            activeIndex = FP1RouteData.getActiveIndex(fp1);
            waypoints = FP1RouteData.getMissionPoints(fp1);
            fp1MissionMode = FP1RouteData.getMissionMode(fp1);
            fp1StrikePoint = FP1RouteData.getStrikePoint(fp1);
        } else {
            return;
        }
        ModNetworking.sendToPlayer(player, new GroundStationRouteSyncS2CPacket(
                drone.m_20148_(), enabled, activeIndex, waypoints,
                fp1MissionMode, fp1StrikePoint));
    }

}
