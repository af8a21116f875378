/*
 * Handles a player's use of a drone launch rail on the server: loading one of three drone types
 * onto it, launching the loaded drone, and unloading it back into an item. A rail counts as loaded
 * when findLoadedDrone finds a live, launch-locked drone near the rail that stores this rail's
 * position. The rail block entity's loaded flag only mirrors that for display. It is set after a
 * successful spawn and cleared by clearLoadedVisual. Each public method returns true only when its
 * action went through, and otherwise usually tells the player why.
 */
package net.vallavia.mhwarfare.modules.drones.launch;

import java.util.Comparator;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.block.DroneLaunchRailBlock;
import net.vallavia.mhwarfare.modules.drones.blockentity.DroneLaunchRailBlockEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.physics.HornetFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.physics.LancetFlightPhysics;
import net.vallavia.mhwarfare.modules.drones.physics.Molniya1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class DroneLaunchRailSupport {
    /**
     * Half-extents added around the rail's one-block box. With 4.2 and 1.8 the search volume is
     * 9.4 blocks across on X and Z and 4.6 blocks tall, centred on the rail block.
     */
    private static final double SEARCH_RADIUS_XZ = 4.2D;
    private static final double SEARCH_RADIUS_Y = 1.8D;

    private DroneLaunchRailSupport() {
    }

    /**
     * Spawns an unarmed Molniya-1 at the rail's loaded position, aligned to the rail facing, owned
     * by the player and bound to this rail. It returns false without a message on a non-rail
     * block, an empty frame stack or a failed entity creation. It returns false with an action-bar
     * notice if the rail already holds a drone.
     */
    public static boolean tryLoadMolniya1(ServerLevel level, BlockPos railPos, BlockState railState, Player player, ItemStack frameStack) {
        if (!(railState.m_60734_() instanceof DroneLaunchRailBlock) || frameStack.m_41619_()) {
            return false;
        }
        if (findLoadedDrone(level, railPos) != null) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.occupied")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        Molniya1Entity drone = ModEntities.MOLNIYA_1.get().m_20615_(level);
        if (drone == null) {
            return false;
        }
        Direction facing = railState.m_61143_(DroneLaunchRailBlock.FACING);
        // The anchor comes from the rail block. Hornet and Lancet use their own anchor methods
        // because each type sits at its own spot.
        Vec3 anchor = DroneLaunchRailBlock.loadedDronePosition(railPos, facing);
        drone.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        Molniya1FlightPhysics.alignToLaunchRail(drone, facing);
        // Zero velocity, so the drone starts at rest on its anchor.
        drone.m_20256_(Vec3.f_82478_);
        drone.setFrameStack(frameStack);
        drone.setOwnerUUID(player.m_20148_());
        drone.setArmed(false);
        // Recording the rail position is what lets findLoadedDrone match this drone to the rail
        // later.
        drone.setLaunchRail(railPos, facing);
        // If the level refuses the entity, this returns before flagging the rail or consuming the
        // frame, so a failed spawn costs the player nothing.
        if (!level.m_7967_(drone)) {
            return false;
        }
        if (level.m_7702_(railPos) instanceof DroneLaunchRailBlockEntity rail) {
            rail.setLoaded(true);
        }
        // Creative players keep their frame item; anyone else spends one.
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
        player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.loaded")
                .m_130940_(ChatFormatting.GREEN), true);
        return true;
    }

    /**
     * Same sequence as tryLoadMolniya1 but for a Hornet, with its own anchor, alignment and
     * messages. It also sends a chat line carrying the new drone's UUID.
     */
    public static boolean tryLoadHornet(ServerLevel level, BlockPos railPos, BlockState railState, Player player, ItemStack frameStack) {
        if (!(railState.m_60734_() instanceof DroneLaunchRailBlock) || frameStack.m_41619_()) {
            return false;
        }
        if (findLoadedDrone(level, railPos) != null) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.occupied")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        HornetEntity drone = ModEntities.HORNET.get().m_20615_(level);
        if (drone == null) {
            return false;
        }
        Direction facing = railState.m_61143_(DroneLaunchRailBlock.FACING);
        Vec3 anchor = DroneLaunchRailBlock.loadedHornetPosition(railPos, facing);
        drone.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        HornetFlightPhysics.alignToLaunchRail(drone, facing);
        drone.m_20256_(Vec3.f_82478_);
        drone.setFrameStack(frameStack);
        drone.setOwnerUUID(player.m_20148_());
        drone.setArmed(false);
        drone.setLaunchRail(railPos, facing);
        if (!level.m_7967_(drone)) {
            return false;
        }
        if (level.m_7702_(railPos) instanceof DroneLaunchRailBlockEntity rail) {
            rail.setLoaded(true);
        }
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
        player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.loaded_hornet")
                .m_130940_(ChatFormatting.GREEN), true);
        // The UUID belongs to the spawned entity, so it is only reported once the spawn has
        // succeeded.
        sendDeploymentUuidMessage(player, "message.mhwarfare.hornet.deployed", drone.m_20148_());
        return true;
    }

    /**
     * Lancet counterpart of tryLoadHornet. It differs only in entity type, anchor, physics
     * alignment and message keys.
     */
    public static boolean tryLoadLancet(ServerLevel level, BlockPos railPos, BlockState railState, Player player, ItemStack frameStack) {
        if (!(railState.m_60734_() instanceof DroneLaunchRailBlock) || frameStack.m_41619_()) {
            return false;
        }
        if (findLoadedDrone(level, railPos) != null) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.occupied")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        LancetEntity drone = ModEntities.LANCET.get().m_20615_(level);
        if (drone == null) {
            return false;
        }
        Direction facing = railState.m_61143_(DroneLaunchRailBlock.FACING);
        Vec3 anchor = DroneLaunchRailBlock.loadedLancetPosition(railPos, facing);
        drone.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        LancetFlightPhysics.alignToLaunchRail(drone, facing);
        drone.m_20256_(Vec3.f_82478_);
        drone.setFrameStack(frameStack);
        drone.setOwnerUUID(player.m_20148_());
        drone.setArmed(false);
        drone.setLaunchRail(railPos, facing);
        if (!level.m_7967_(drone)) {
            return false;
        }
        if (level.m_7702_(railPos) instanceof DroneLaunchRailBlockEntity rail) {
            rail.setLoaded(true);
        }
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
        player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.loaded_lancet")
                .m_130940_(ChatFormatting.GREEN), true);
        sendDeploymentUuidMessage(player, "message.mhwarfare.lancet.deployed", drone.m_20148_());
        return true;
    }

    /**
     * Sends a chat message, not an action-bar one, whose argument is the UUID in aqua and
     * underlined. Clicking the UUID copies its text to the clipboard, and hovering over it shows a
     * copy hint.
     */
    private static void sendDeploymentUuidMessage(Player player, String translationKey, UUID uuid) {
        String value = uuid.toString();
        Component copyableUuid = Component.m_237113_(value)
                .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237115_("message.mhwarfare.copy_uuid"))));
        player.m_5661_(Component.m_237110_(translationKey, copyableUuid)
                .m_130940_(ChatFormatting.GREEN), false);
    }

    /**
     * Checks run in order: rail block, a loaded drone present, ownership by the player, and flight
     * readiness. Every failure after the first sends an action-bar notice and returns false. Only
     * after all checks pass does the rail start its launch animation and the type-specific physics
     * prepare a launch along the rail's facing.
     */
    public static boolean tryLaunchLoadedDrone(ServerLevel level, BlockPos railPos, BlockState railState, Player player) {
        if (!(railState.m_60734_() instanceof DroneLaunchRailBlock)) {
            return false;
        }
        Entity drone = findLoadedDrone(level, railPos);
        if (drone == null) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.empty")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return false;
        }
        // Ownership is read through each drone's own type; a drone of none of the three types
        // counts as not owned.
        boolean owned = drone instanceof Molniya1Entity molniya
                ? molniya.isOwnedBy(player)
                : drone instanceof HornetEntity hornet
                        ? hornet.isOwnedBy(player)
                        : drone instanceof LancetEntity lancet && lancet.isOwnedBy(player);
        if (!owned) {
            // The Molniya-1 key is the fallback for any drone that is neither a Hornet nor a
            // Lancet.
            player.m_5661_(Component.m_237115_(drone instanceof HornetEntity
                            ? "message.mhwarfare.hornet.not_owner"
                            : drone instanceof LancetEntity
                                    ? "message.mhwarfare.lancet.not_owner"
                                    : "message.mhwarfare.molniya_1.not_owner")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        boolean flightReady = drone instanceof Molniya1Entity molniya1
                ? molniya1.isFlightReady()
                : drone instanceof HornetEntity hornet
                        ? hornet.isFlightReady()
                        : drone instanceof LancetEntity lancet && lancet.isFlightReady();
        if (!flightReady) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.not_ready")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        Direction facing = railState.m_61143_(DroneLaunchRailBlock.FACING);
        if (level.m_7702_(railPos) instanceof DroneLaunchRailBlockEntity rail) {
            rail.startLaunchAnimation();
        }
        if (drone instanceof Molniya1Entity molniya) {
            Molniya1FlightPhysics.prepareRailLaunch(molniya, facing);
        } else if (drone instanceof HornetEntity hornet) {
            HornetFlightPhysics.prepareRailLaunch(hornet, facing);
        } else if (drone instanceof LancetEntity lancet) {
            LancetFlightPhysics.prepareRailLaunch(lancet, facing);
        } else {
            return false;
        }
        player.m_5661_(Component.m_237115_(drone instanceof HornetEntity
                        ? "message.mhwarfare.drone_launch_rail.launched_hornet"
                        : drone instanceof LancetEntity
                                ? "message.mhwarfare.drone_launch_rail.launched_lancet"
                                : "message.mhwarfare.drone_launch_rail.launched")
                .m_130940_(ChatFormatting.GREEN), true);
        return true;
    }

    /**
     * Removes the loaded drone and hands its frame item to the player. Unlike the load and launch
     * methods, it does not check the block type and relies on findLoadedDrone alone.
     */
    public static boolean tryUnloadLoadedDrone(ServerLevel level, BlockPos railPos, Player player) {
        Entity drone = findLoadedDrone(level, railPos);
        if (drone == null) {
            player.m_5661_(Component.m_237115_("message.mhwarfare.drone_launch_rail.empty")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return false;
        }

        boolean owned = drone instanceof Molniya1Entity molniya
                ? molniya.isOwnedBy(player)
                : drone instanceof HornetEntity hornet
                        ? hornet.isOwnedBy(player)
                        : drone instanceof LancetEntity lancet && lancet.isOwnedBy(player);
        if (!owned) {
            player.m_5661_(Component.m_237115_(drone instanceof HornetEntity
                            ? "message.mhwarfare.hornet.not_owner"
                            : drone instanceof LancetEntity
                                    ? "message.mhwarfare.lancet.not_owner"
                                    : "message.mhwarfare.molniya_1.not_owner")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // The frame is copied before the drone is discarded, so the item given out is separate
        // from the entity's stack. An unknown drone type yields the empty stack.
        ItemStack frameStack = drone instanceof Molniya1Entity molniya1
                ? molniya1.getFrameStack().m_41777_()
                : drone instanceof HornetEntity hornet
                        ? hornet.getFrameStack().m_41777_()
                        : drone instanceof LancetEntity lancet
                                ? lancet.getFrameStack().m_41777_()
                                : ItemStack.f_41583_;
        // A drone with no stored frame cannot be turned back into an item, so it is left on the
        // rail.
        if (frameStack.m_41619_()) {
            player.m_5661_(Component.m_237115_(drone instanceof HornetEntity
                            ? "message.mhwarfare.hornet.recovery_unavailable"
                            : drone instanceof LancetEntity
                                    ? "message.mhwarfare.lancet.recovery_unavailable"
                                    : "message.mhwarfare.molniya_1.recovery_unavailable")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // Creative players get nothing back. Otherwise the frame goes into the inventory, and if
        // it cannot be added it is dropped at the player.
        if (!player.m_150110_().f_35937_ && !player.m_150109_().m_36054_(frameStack)) {
            player.m_36176_(frameStack, false);
        }
        // The display flag is cleared together with discarding the drone, so the rail model and
        // the occupancy search agree that the rail is empty.
        clearLoadedVisual(level, railPos);
        drone.m_146870_();
        player.m_5661_(Component.m_237115_(drone instanceof HornetEntity
                        ? "message.mhwarfare.drone_launch_rail.unloaded_hornet"
                        : drone instanceof LancetEntity
                                ? "message.mhwarfare.drone_launch_rail.unloaded_lancet"
                                : "message.mhwarfare.drone_launch_rail.unloaded")
                .m_130940_(ChatFormatting.GREEN), true);
        return true;
    }

    /**
     * Only resets the block entity's loaded flag and never touches a drone. It does nothing if the
     * block entity is missing or of another type.
     */
    public static void clearLoadedVisual(ServerLevel level, BlockPos railPos) {
        if (level.m_7702_(railPos) instanceof DroneLaunchRailBlockEntity rail) {
            rail.setLoaded(false);
        }
    }

    /**
     * Returns the drone bound to this rail, or null. A candidate must be in the search box, not
     * removed, a Molniya-1, Hornet or Lancet, launch-locked, and store exactly railPos as its
     * rail. If several match, the smallest squared distance to the rail block's centre wins: a
     * drone 1 block away (1) beats one 2 blocks away (4).
     */
    @Nullable
    private static Entity findLoadedDrone(ServerLevel level, BlockPos railPos) {
        AABB search = new AABB(railPos).m_82377_(SEARCH_RADIUS_XZ, SEARCH_RADIUS_Y, SEARCH_RADIUS_XZ);
        return level.m_6249_((Entity) null, search, entity -> !entity.m_213877_()
                && (entity instanceof Molniya1Entity molniya
                        && molniya.isLaunchLocked()
                        && railPos.equals(molniya.getLaunchRailPos())
                        || entity instanceof HornetEntity hornet
                        && hornet.isLaunchLocked()
                        && railPos.equals(hornet.getLaunchRailPos())
                        || entity instanceof LancetEntity lancet
                        && lancet.isLaunchLocked()
                        && railPos.equals(lancet.getLaunchRailPos())))
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.m_20238_(Vec3.m_82512_(railPos))))
                .orElse(null);
    }
}
