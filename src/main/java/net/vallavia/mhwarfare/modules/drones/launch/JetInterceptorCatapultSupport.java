/*
 * Server-side helpers that bind a jet interceptor catapult to the aircraft mounted on it and carry
 * out player requests against that aircraft. The launcher block entity stores only the loaded
 * aircraft's UUID. findLoadedAircraft resolves that UUID on every call, and when the stored entity
 * is gone or no longer mounted it searches a box around the launcher and rebinds to the closest
 * mounted aircraft. The pre-spool, stop, release, unload and status requests all start from that
 * lookup; all but status check ownership, and engine readiness is judged by
 * JetInterceptorCatapultLaunchMath. reconcileLoadedAircraftOccupancy and dropLoadedContents keep
 * the stored UUID in step with the world.
 */
package net.vallavia.mhwarfare.modules.drones.launch;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.block.JetInterceptorCatapultBlock;
import net.vallavia.mhwarfare.modules.drones.blockentity.JetInterceptorCatapultBlockEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class JetInterceptorCatapultSupport {
    /**
     * Half-extents added around the launcher's one-block box, so the search covers 1 + 2 × 7.5 =
     * 16 blocks across and 1 + 2 × 3.5 = 8 blocks tall.
     */
    private static final double SEARCH_RADIUS_XZ = 7.5;
    private static final double SEARCH_RADIUS_Y = 3.5;

    private JetInterceptorCatapultSupport() {
    }

    /**
     * Binds the aircraft only if it is mounted on this launcher. Returns false when there is no
     * launcher block entity, the aircraft is not mounted, or a different aircraft is already bound
     * and still mounted here. A stale binding whose entity is gone, removed or dismounted is
     * overwritten, and rebinding the same aircraft returns true.
     */
    public static boolean bindMountedAircraft(ServerLevel level, BlockPos launcherPos, Entity aircraft) {
        JetInterceptorCatapultBlockEntity launcher = launcher(level, launcherPos);
        if (launcher == null || !isMountedOnLauncher(aircraft, launcherPos)) {
            return false;
        }
        UUID current = launcher.getLoadedAircraftUUID();
        // A matching UUID counts as a rebind, so only a different aircraft that is still mounted
        // can block the bind.
        if (current != null && !current.equals(aircraft.m_20148_())) {
            Entity existing = level.m_8791_(current);
            if (isMountedOnLauncher(existing, launcherPos)) {
                return false;
            }
        }
        launcher.setLoadedAircraftUUID(aircraft.m_20148_());
        return true;
    }

    /**
     * Passes a fixed 0.84 to the aircraft's pre-spool request, and fails with a message when the
     * launcher is empty, the player is not the owner, or the aircraft refuses.
     */
    public static boolean requestEnginePreSpool(ServerLevel level, BlockPos launcherPos, Player player) {
        Entity entity = findLoadedAircraft(level, launcherPos);
        if (!(entity instanceof JetCatapultCompatibleAircraft compatibleAircraft)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.empty", ChatFormatting.YELLOW);
            return false;
        }
        if (!compatibleAircraft.isOwnedBy(player)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.not_owner", ChatFormatting.RED);
            return false;
        }
        if (!compatibleAircraft.requestJetCatapultPreSpool(0.84D)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.engine_unavailable", ChatFormatting.RED);
            return false;
        }
        // Readiness is read after the request, so an engine that is already spooled reports ready
        // at once and a cold one reports starting; both cases return true.
        if (JetInterceptorCatapultLaunchMath.engineReady(compatibleAircraft.isJetCatapultEngineRunning(), compatibleAircraft.jetCatapultEngineSpool())) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.engine_ready", ChatFormatting.GREEN);
        } else {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.engine_starting", ChatFormatting.YELLOW);
        }
        return true;
    }

    public static boolean requestEngineStop(ServerLevel level, BlockPos launcherPos, Player player) {
        Entity entity = findLoadedAircraft(level, launcherPos);
        if (!(entity instanceof JetCatapultCompatibleAircraft compatibleAircraft)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.empty", ChatFormatting.YELLOW);
            return false;
        }
        if (!compatibleAircraft.isOwnedBy(player)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.not_owner", ChatFormatting.RED);
            return false;
        }
        if (!compatibleAircraft.requestJetCatapultEngineStop()) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.engine_unavailable", ChatFormatting.RED);
            return false;
        }
        tell(player, "message.mhwarfare.engine_stopping", ChatFormatting.YELLOW);
        return true;
    }

    /**
     * Checks run in a fixed order: loaded aircraft, owner, then a readiness gate that uses the
     * aircraft's own mount check for this position. Only after that is the launcher block's type
     * confirmed, and the launch vector is taken from its FACING property.
     */
    public static boolean requestRelease(ServerLevel level, BlockPos launcherPos, BlockState launcherState, Player player) {
        Entity entity = findLoadedAircraft(level, launcherPos);
        if (!(entity instanceof JetCatapultCompatibleAircraft compatibleAircraft)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.empty", ChatFormatting.YELLOW);
            return false;
        }
        if (!compatibleAircraft.isOwnedBy(player)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.not_owner", ChatFormatting.RED);
            return false;
        }
        if (!JetInterceptorCatapultLaunchMath.releaseAllowed(
                compatibleAircraft.isMountedToJetCatapult(launcherPos),
                compatibleAircraft.isJetCatapultEngineRunning(),
                compatibleAircraft.jetCatapultEngineSpool()
        )) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.engine_not_ready", ChatFormatting.YELLOW);
            return false;
        }
        // When the state is not a catapult block, the method returns false without sending a
        // message.
        if (!(launcherState.m_60734_() instanceof JetInterceptorCatapultBlock)) {
            return false;
        }
        Direction facing = launcherState.m_61143_(JetInterceptorCatapultBlock.FACING);
        Vec3 direction = JetInterceptorCatapultBlock.launchDirection(facing);
        if (!compatibleAircraft.releaseFromJetCatapult(direction)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.release_blocked", ChatFormatting.RED);
            return false;
        }
        // The binding is cleared only after a successful release, so a blocked release leaves the
        // aircraft bound.
        JetInterceptorCatapultBlockEntity launcher = launcher(level, launcherPos);
        if (launcher != null) {
            launcher.clearLoadedAircraft();
        }
        tell(player, "message.mhwarfare.jet_interceptor_catapult.released", ChatFormatting.GREEN);
        return true;
    }

    /**
     * Turns the owner's parked aircraft back into its recovery item. Unlike the other requests, an
     * empty launcher returns false silently.
     */
    public static boolean tryUnload(ServerLevel level, BlockPos launcherPos, Player player) {
        Entity entity = findLoadedAircraft(level, launcherPos);
        if (!(entity instanceof JetCatapultCompatibleAircraft compatibleAircraft)) {
            return false;
        }
        if (!compatibleAircraft.isOwnedBy(player)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.not_owner", ChatFormatting.RED);
            return false;
        }
        // The engine must be off and the spool at most 0.05: a spool of 0.04 passes, while 0.06
        // blocks the unload even with the engine stopped.
        if (compatibleAircraft.isJetCatapultEngineRunning() || compatibleAircraft.jetCatapultEngineSpool() > 0.05D) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.stop_engine_first", ChatFormatting.YELLOW);
            return false;
        }
        ItemStack recovery = compatibleAircraft.jetCatapultRecoveryStack();
        // An empty recovery stack fails before the entity is removed, so the aircraft is never
        // discarded without an item to show for it.
        if (recovery.m_41619_()) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.unload_failed", ChatFormatting.RED);
            return false;
        }
        // The stack is offered to the player's inventory first; if that call reports failure, the
        // player drops it instead.
        if (!player.m_36356_(recovery.m_41777_())) {
            player.m_36176_(recovery.m_41777_(), false);
        }
        entity.m_146870_();
        JetInterceptorCatapultBlockEntity launcher = launcher(level, launcherPos);
        if (launcher != null) {
            launcher.clearLoadedAircraft();
        }
        tell(player, "message.mhwarfare.jet_interceptor_catapult.unloaded", ChatFormatting.GREEN);
        return true;
    }

    /**
     * There is no ownership check, so any player can query the launcher. Three states are
     * reported: ready, running but not yet ready, or mounted with the engine off.
     */
    public static void reportStatus(ServerLevel level, BlockPos launcherPos, Player player) {
        Entity entity = findLoadedAircraft(level, launcherPos);
        if (!(entity instanceof JetCatapultCompatibleAircraft compatibleAircraft)) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.empty", ChatFormatting.YELLOW);
            return;
        }
        if (JetInterceptorCatapultLaunchMath.engineReady(compatibleAircraft.isJetCatapultEngineRunning(), compatibleAircraft.jetCatapultEngineSpool())) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.engine_ready", ChatFormatting.GREEN);
        } else if (compatibleAircraft.isJetCatapultEngineRunning()) {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.engine_starting", ChatFormatting.YELLOW);
        } else {
            tell(player, "message.mhwarfare.jet_interceptor_catapult.mounted", ChatFormatting.AQUA);
        }
    }

    /**
     * Keeps the launcher's binding in line with the world. With nothing bound, it adopts the
     * nearest mounted aircraft. A bound aircraft that is still mounted resets the launcher's
     * validation state. Otherwise it tries another mounted aircraft before considering a clear.
     */
    public static void reconcileLoadedAircraftOccupancy(ServerLevel level, BlockPos launcherPos, JetInterceptorCatapultBlockEntity launcher) {
        if (launcher == null) {
            return;
        }
        UUID loaded = launcher.getLoadedAircraftUUID();
        if (loaded == null) {
            Entity nearby = findNearbyMountedAircraft(level, launcherPos);
            if (nearby != null) {
                launcher.setLoadedAircraftUUID(nearby.m_20148_());
            }
            return;
        }
        // The lookup can return null when no entity with that UUID is present in the level. That
        // null is what separates the two clearing cases below.
        Entity existing = level.m_8791_(loaded);
        if (isMountedOnLauncher(existing, launcherPos)) {
            launcher.resetLoadedAircraftValidation();
            return;
        }
        Entity nearby = findNearbyMountedAircraft(level, launcherPos);
        if (nearby != null) {
            launcher.setLoadedAircraftUUID(nearby.m_20148_());
            return;
        }
        // A loaded entity that left the launcher clears at once; an unloaded one only after the launcher gives up on it
        if (existing != null || launcher.noteMissingLoadedAircraftTick()) {
            launcher.clearLoadedAircraft();
        }
    }

    /**
     * Unlike tryUnload, this checks neither owner nor engine. The recovery item drops at the
     * launcher position, the aircraft is discarded, and the binding is cleared even when no
     * aircraft was found.
     */
    public static void dropLoadedContents(ServerLevel level, BlockPos launcherPos) {
        Entity entity = findLoadedAircraft(level, launcherPos);
        if (entity instanceof JetCatapultCompatibleAircraft compatibleAircraft) {
            ItemStack recovery = compatibleAircraft.jetCatapultRecoveryStack();
            if (!recovery.m_41619_()) {
                Block.m_49840_(level, launcherPos, recovery.m_41777_());
            }
            entity.m_146870_();
        }
        JetInterceptorCatapultBlockEntity launcher = launcher(level, launcherPos);
        if (launcher != null) {
            launcher.clearLoadedAircraft();
        }
    }

    /**
     * Returns the stored aircraft while it is still mounted here, refreshing its validation.
     * Otherwise it returns the nearest mounted aircraft in the search box, which also becomes the
     * new binding. When neither is found it returns null and leaves any stale UUID stored.
     */
    public static @Nullable Entity findLoadedAircraft(ServerLevel level, BlockPos launcherPos) {
        JetInterceptorCatapultBlockEntity launcher = launcher(level, launcherPos);
        if (launcher != null && launcher.getLoadedAircraftUUID() != null) {
            Entity loaded = level.m_8791_(launcher.getLoadedAircraftUUID());
            if (isMountedOnLauncher(loaded, launcherPos)) {
                launcher.resetLoadedAircraftValidation();
                return loaded;
            }
        }
        Entity nearby = findNearbyMountedAircraft(level, launcherPos);
        if (nearby != null && launcher != null) {
            launcher.setLoadedAircraftUUID(nearby.m_20148_());
        }
        return nearby;
    }

    private static boolean isMountedOnLauncher(@Nullable Entity entity, BlockPos launcherPos) {
        // Null-safe, because instanceof is false for null. Removed entities never count as
        // mounted.
        return entity instanceof JetCatapultCompatibleAircraft aircraft && !entity.m_213877_() && aircraft.isMountedToJetCatapult(launcherPos);
    }

    private static @Nullable Entity findNearbyMountedAircraft(ServerLevel level, BlockPos launcherPos) {
        AABB search = new AABB(launcherPos).m_82377_(SEARCH_RADIUS_XZ, SEARCH_RADIUS_Y, SEARCH_RADIUS_XZ);
        // Only entities mounted on this exact launcher position pass the filter. The closest one
        // to the launcher block's centre, by squared distance, is chosen.
        List<Entity> aircraft = level.m_6443_(Entity.class, search, entity -> isMountedOnLauncher(entity, launcherPos));
        return aircraft.stream()
                .min(Comparator.comparingDouble(entity -> entity.m_20238_(Vec3.m_82512_(launcherPos))))
                .orElse(null);
    }

    private static @Nullable JetInterceptorCatapultBlockEntity launcher(ServerLevel level, BlockPos pos) {
        // Null when the block entity at pos is missing or of another type, which every caller
        // checks before using it.
        return level.m_7702_(pos) instanceof JetInterceptorCatapultBlockEntity launcher ? launcher : null;
    }

    private static void tell(Player player, String key, ChatFormatting style) {
        // Sends the translated key in the given colour, with the boolean argument set to true.
        player.m_5661_(Component.m_237115_(key).m_130940_(style), true);
    }
}
