/*
 * Static helpers that connect heavy strike launcher blocks to drone entities of the FP-1 family.
 * They load a frame item as a spawned entity mounted on the launcher, start engines, release
 * drones under booster power, and turn a loaded drone back into items. They also keep the
 * launcher's stored drone UUID in step with the world. The launcher block entity holds the only
 * shared state: a loaded-drone UUID and an optional legacy booster. findLoadedFP1 resolves that
 * UUID, falls back to a nearby search, and rewrites the UUID when the fallback finds a drone. A
 * launch requires, in order: a matching owner, an installed booster, an engine in IDLE or RUNNING,
 * and for Geran-3 and UJ-25 a successful prepareLauncherRelease; only then come release, booster
 * consumption, clearing the launcher and starting the booster.
 */
package net.vallavia.mhwarfare.modules.drones.launch;

import java.util.Comparator;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.block.HeavyStrikeLauncherBlock;
import net.vallavia.mhwarfare.modules.drones.blockentity.HeavyStrikeLauncherBlockEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1Data;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1EngineState;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2Data;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3Data;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25Data;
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

/**
 * Has no per-instance state; every method takes the level and position it works on, so occupancy
 * persists only in the launcher block entity.
 */
public final class HeavyStrikeLauncherSupport {
    /**
     * Half-extents passed when growing the launcher's block box for the fallback search; a drone
     * mounted farther out than this box is not found when the stored UUID fails to resolve.
     */
    private static final double SEARCH_RADIUS_XZ = 5.5D;
    private static final double SEARCH_RADIUS_Y = 3.5D;
    /**
     * Booster duration in ticks for any drone that is not UJ-25, Geran-3 or Geran-2; Geran-2 uses
     * 46, while UJ-25 (48) and Geran-3 (64) use literals inside boosterTicks.
     */
    private static final int BOOST_TICKS = 34;
    private static final int GERAN_2_BOOST_TICKS = 46;
    /**
     * Speeds handed to releaseForLaunch along the launch direction; UJ-25 (0.90) and Geran-3
     * (0.68) use inline literals in releaseSpeed instead of constants.
     */
    private static final double FP1_RELEASE_SPEED = 0.48D;
    private static final double GERAN_2_RELEASE_SPEED = 0.43D;

    private HeavyStrikeLauncherSupport() {
    }

    /**
     * Spawns a new FP-1 entity from one frame item and mounts it on the launcher. It returns false
     * without touching the item if the block entity is missing, the stack is empty, the launcher
     * is occupied, the entity type yields null, or the level refuses the spawn.
     */
    public static boolean tryLoadFP1(ServerLevel level, BlockPos launcherPos, BlockState launcherState, Player player, ItemStack frameStack) {
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        if (launcher == null || frameStack.m_41619_()) {
            return false;
        }
        // Occupancy is checked two ways, a mounted drone resolved by findLoadedFP1 or the
        // launcher's own report, and either one alone blocks a second load; findLoadedFP1 may also
        // rewrite the stored UUID here.
        if (findLoadedFP1(level, launcherPos) != null || launcher.hasLoadedDrone()) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.occupied", ChatFormatting.RED);
            return false;
        }

        FP1Entity drone = ModEntities.FP_1.get().m_20615_(level);
        if (drone == null) {
            return false;
        }

        // Before spawning, the drone is placed at the per-facing anchor, yawed to the facing, set
        // to pitch -14, roll 0 and zero velocity, so it enters the world already seated on the
        // rail.
        Direction facing = launcherState.m_61143_(HeavyStrikeLauncherBlock.FACING);
        Vec3 anchor = HeavyStrikeLauncherBlock.loadedDronePosition(launcherPos, facing);
        drone.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        drone.m_146922_(facing.m_122435_());
        drone.m_146926_(-14.0F);
        drone.setRollDegrees(0.0F);
        drone.m_20256_(Vec3.f_82478_);
        drone.setOwnerUUID(player.m_20148_());
        drone.setFrameStack(frameStack);
        // Fuel is read from the frame item, so the entity starts with the fuel the item recorded;
        // saveFuelToFrame writes it back when the drone is unloaded or dropped.
        drone.setFuelFraction(FP1Data.fuelFraction(frameStack));
        drone.mountToHeavyLauncher(launcherPos, facing);
        // The launcher UUID is stored only after the level accepts the entity, so a refused spawn
        // leaves the launcher empty and the item unconsumed.
        if (!level.m_7967_(drone)) {
            return false;
        }

        launcher.setLoadedDroneUUID(drone.m_20148_());
        // Only this FP-1 loader moves a block-stored legacy booster onto the new airframe;
        // migrateLegacyBooster returns early for the other drone types anyway.
        migrateLegacyBooster(level, launcherPos, launcher, drone);
        // One frame item is removed only when this ability flag on the player is false; otherwise
        // the stack is left as it was.
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
        tell(player, "message.mhwarfare.heavy_strike_launcher.loaded", ChatFormatting.GREEN);
        return true;
    }

    /**
     * Same sequence as tryLoadFP1 but with the Geran-2 entity type, anchor, fuel data and message,
     * and without legacy booster migration.
     */
    public static boolean tryLoadGeran2(ServerLevel level, BlockPos launcherPos, BlockState launcherState, Player player, ItemStack frameStack) {
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        if (launcher == null || frameStack.m_41619_()) {
            return false;
        }
        if (findLoadedFP1(level, launcherPos) != null || launcher.hasLoadedDrone()) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.occupied", ChatFormatting.RED);
            return false;
        }

        Geran2Entity drone = ModEntities.GERAN_2.get().m_20615_(level);
        if (drone == null) {
            return false;
        }

        Direction facing = launcherState.m_61143_(HeavyStrikeLauncherBlock.FACING);
        Vec3 anchor = HeavyStrikeLauncherBlock.loadedGeran2Position(launcherPos, facing);
        drone.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        drone.m_146922_(facing.m_122435_());
        drone.m_146926_(-14.0F);
        drone.setRollDegrees(0.0F);
        drone.m_20256_(Vec3.f_82478_);
        drone.setOwnerUUID(player.m_20148_());
        drone.setFrameStack(frameStack);
        drone.setFuelFraction(Geran2Data.fuelFraction(frameStack));
        drone.mountToHeavyLauncher(launcherPos, facing);
        if (!level.m_7967_(drone)) {
            return false;
        }

        launcher.setLoadedDroneUUID(drone.m_20148_());
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
        tell(player, "message.mhwarfare.heavy_strike_launcher.geran_2_loaded", ChatFormatting.GREEN);
        return true;
    }

    /**
     * Same sequence as tryLoadGeran2 with the Geran-3 entity type, anchor, fuel data and message.
     */
    public static boolean tryLoadGeran3(ServerLevel level, BlockPos launcherPos, BlockState launcherState, Player player, ItemStack frameStack) {
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        if (launcher == null || frameStack.m_41619_()) {
            return false;
        }
        if (findLoadedFP1(level, launcherPos) != null || launcher.hasLoadedDrone()) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.occupied", ChatFormatting.RED);
            return false;
        }

        Geran3Entity drone = ModEntities.GERAN_3.get().m_20615_(level);
        if (drone == null) {
            return false;
        }

        Direction facing = launcherState.m_61143_(HeavyStrikeLauncherBlock.FACING);
        Vec3 anchor = HeavyStrikeLauncherBlock.loadedGeran3Position(launcherPos, facing);
        drone.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        drone.m_146922_(facing.m_122435_());
        drone.m_146926_(-14.0F);
        drone.setRollDegrees(0.0F);
        drone.m_20256_(Vec3.f_82478_);
        drone.setOwnerUUID(player.m_20148_());
        drone.setFrameStack(frameStack);
        drone.setFuelFraction(Geran3Data.fuelFraction(frameStack));
        drone.mountToHeavyLauncher(launcherPos, facing);
        if (!level.m_7967_(drone)) {
            return false;
        }

        launcher.setLoadedDroneUUID(drone.m_20148_());
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
        tell(player, "message.mhwarfare.heavy_strike_launcher.geran_3_loaded", ChatFormatting.GREEN);
        return true;
    }

    /**
     * Same sequence as tryLoadGeran2 with the UJ-25 entity type, anchor, fuel data and message.
     */
    public static boolean tryLoadUJ25(ServerLevel level, BlockPos launcherPos, BlockState launcherState, Player player, ItemStack frameStack) {
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        if (launcher == null || frameStack.m_41619_()) {
            return false;
        }
        if (findLoadedFP1(level, launcherPos) != null || launcher.hasLoadedDrone()) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.occupied", ChatFormatting.RED);
            return false;
        }

        UJ25Entity drone = ModEntities.UJ_25.get().m_20615_(level);
        if (drone == null) {
            return false;
        }

        Direction facing = launcherState.m_61143_(HeavyStrikeLauncherBlock.FACING);
        Vec3 anchor = HeavyStrikeLauncherBlock.loadedUJ25Position(launcherPos, facing);
        drone.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        drone.m_146922_(facing.m_122435_());
        drone.m_146926_(-14.0F);
        drone.setRollDegrees(0.0F);
        drone.m_20256_(Vec3.f_82478_);
        drone.setOwnerUUID(player.m_20148_());
        drone.setFrameStack(frameStack);
        drone.setFuelFraction(UJ25Data.fuelFraction(frameStack));
        drone.mountToHeavyLauncher(launcherPos, facing);
        if (!level.m_7967_(drone)) {
            return false;
        }

        launcher.setLoadedDroneUUID(drone.m_20148_());
        if (!player.m_150110_().f_35937_) {
            frameStack.m_41774_(1);
        }
        tell(player, "message.mhwarfare.heavy_strike_launcher.uj_25_loaded", ChatFormatting.GREEN);
        return true;
    }

    /**
     * Moves the loaded drone one stage forward per use: the first successful call only starts the
     * engine, calls while it is starting report waiting, and a call with the engine IDLE or
     * RUNNING launches. False is returned only for hard failures: nothing loaded, wrong owner, no
     * booster, engine refusal, an unhandled engine state, or a refused release.
     */
    public static boolean tryAdvanceLaunch(ServerLevel level, BlockPos launcherPos, BlockState launcherState, Player player) {
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        FP1Entity drone = findLoadedFP1(level, launcherPos);
        if (launcher == null || drone == null) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.empty", ChatFormatting.YELLOW);
            return false;
        }
        if (!drone.isOwnedBy(player)) {
            tell(player, notOwnerKey(drone), ChatFormatting.RED);
            return false;
        }

        // Migration runs before the booster check, so a booster still stored on the block counts
        // as installed on an FP-1.
        migrateLegacyBooster(level, launcherPos, launcher, drone);
        if (!drone.hasInstalledLaunchBooster()) {
            tell(player, boosterRequiredKey(drone), ChatFormatting.RED);
            return false;
        }

        // First use starts the engine; a later use launches once it is idle or running.
        FP1EngineState state = drone.getEngineState();
        // STOPPING is grouped with OFF here, so using the launcher during spin-down requests the
        // engine on again; tryRemoteEngineToggle instead treats STOPPING as unavailable.
        if (state == FP1EngineState.OFF || state == FP1EngineState.STOPPING || state == FP1EngineState.FUEL_STARVED) {
            if (!drone.requestEngineOn(true)) {
                tell(player, engineUnavailableKey(drone), ChatFormatting.RED);
                return false;
            }
            tell(player, "message.mhwarfare.heavy_strike_launcher.engine_prepare", ChatFormatting.YELLOW);
            return true;
        }
        // Waiting results return true here, whereas tryRemoteLaunch returns false for the same
        // states.
        if (state == FP1EngineState.STARTING) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.engine_wait", ChatFormatting.YELLOW);
            return true;
        }
        if (state != FP1EngineState.IDLE && state != FP1EngineState.RUNNING) {
            tell(player, engineUnavailableKey(drone), ChatFormatting.RED);
            return false;
        }
        // Geran-3 and UJ-25 must also pass their own release preparation; a false result counts as
        // still warming up, returns true and leaves the drone mounted so a later use retries.
        if (drone instanceof Geran3Entity geran3 && !geran3.prepareLauncherRelease()) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.engine_wait", ChatFormatting.YELLOW);
            return true;
        }
        if (drone instanceof UJ25Entity uj25 && !uj25.prepareLauncherRelease()) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.engine_wait", ChatFormatting.YELLOW);
            return true;
        }

        Direction facing = launcherState.m_61143_(HeavyStrikeLauncherBlock.FACING);
        Vec3 direction = HeavyStrikeLauncherBlock.launchDirection(facing);
        // If releaseForLaunch refuses, nothing is consumed and the launcher still records the
        // drone.
        if (!drone.releaseForLaunch(direction, releaseSpeed(drone))) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.not_ready", ChatFormatting.RED);
            return false;
        }

        // After a successful release the booster item is removed from the airframe, launcher
        // occupancy is cleared, and the booster runs for the per-type tick count. For example, a
        // Geran-2 is released at 0.43 and boosted for 46 ticks, while a plain FP-1 gets 0.48 and
        // 34.
        drone.consumeInstalledLaunchBooster();
        launcher.clearLoadedDrone();
        drone.startLaunchBooster(boosterTicks(drone));
        tell(player, launchedKey(drone), ChatFormatting.GREEN);
        return true;
    }

    /**
     * Toggles the engine of a mounted drone from a remote command. OFF or FUEL_STARVED requests a
     * start, IDLE or RUNNING requests a stop (the stop request's result is ignored), and STARTING
     * reports waiting. Any other state, STOPPING included, is refused with the unavailable
     * message.
     */
    public static boolean tryRemoteEngineToggle(ServerLevel level, FP1Entity drone, Player player) {
        if (!validateRemoteLauncherCommand(level, drone, player)) {
            return false;
        }

        FP1EngineState state = drone.getEngineState();
        if (state == FP1EngineState.OFF || state == FP1EngineState.FUEL_STARVED) {
            if (!drone.requestEngineOn(true)) {
                tell(player, engineUnavailableKey(drone), ChatFormatting.RED);
                return false;
            }
            tell(player, engineStartingKey(drone), ChatFormatting.YELLOW);
            return true;
        }
        if (state == FP1EngineState.IDLE || state == FP1EngineState.RUNNING) {
            drone.requestEngineOn(false);
            tell(player, engineStoppingKey(drone), ChatFormatting.YELLOW);
            return true;
        }
        if (state == FP1EngineState.STARTING) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.engine_wait", ChatFormatting.YELLOW);
            return true;
        }

        tell(player, engineUnavailableKey(drone), ChatFormatting.RED);
        return false;
    }

    /**
     * Remote counterpart of the launch branch of tryAdvanceLaunch: it never starts the engine, and
     * waiting states return false, so the caller can tell that no launch happened.
     */
    public static boolean tryRemoteLaunch(ServerLevel level, FP1Entity drone, Player player) {
        if (!validateRemoteLauncherCommand(level, drone, player)) {
            return false;
        }

        // validateRemoteLauncherCommand has already checked these conditions, but the launcher
        // state is fetched again here because its facing sets the launch direction.
        BlockPos launcherPos = drone.getHeavyLauncherPos();
        if (launcherPos == null) {
            return false;
        }
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        BlockState launcherState = level.m_8055_(launcherPos);
        if (launcher == null || !(launcherState.m_60734_() instanceof HeavyStrikeLauncherBlock)) {
            tell(player, remoteLauncherRequiredKey(drone), ChatFormatting.RED);
            return false;
        }
        // This is a reference comparison: the launch goes ahead only if the launcher resolves to
        // this exact entity, not just some drone mounted there.
        FP1Entity loaded = findLoadedFP1(level, launcherPos);
        if (loaded != drone) {
            tell(player, remoteLauncherRequiredKey(drone), ChatFormatting.RED);
            return false;
        }

        migrateLegacyBooster(level, launcherPos, launcher, drone);
        if (!drone.hasInstalledLaunchBooster()) {
            tell(player, boosterRequiredKey(drone), ChatFormatting.RED);
            return false;
        }

        FP1EngineState engineState = drone.getEngineState();
        if (engineState == FP1EngineState.STARTING) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.engine_wait", ChatFormatting.YELLOW);
            return false;
        }
        if (engineState != FP1EngineState.IDLE && engineState != FP1EngineState.RUNNING) {
            tell(player, remoteEngineNotReadyKey(drone), ChatFormatting.RED);
            return false;
        }
        if (drone instanceof Geran3Entity geran3 && !geran3.prepareLauncherRelease()) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.engine_wait", ChatFormatting.YELLOW);
            return false;
        }
        if (drone instanceof UJ25Entity uj25 && !uj25.prepareLauncherRelease()) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.engine_wait", ChatFormatting.YELLOW);
            return false;
        }

        Direction facing = launcherState.m_61143_(HeavyStrikeLauncherBlock.FACING);
        Vec3 direction = HeavyStrikeLauncherBlock.launchDirection(facing);
        if (!drone.releaseForLaunch(direction, releaseSpeed(drone))) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.not_ready", ChatFormatting.RED);
            return false;
        }

        drone.consumeInstalledLaunchBooster();
        launcher.clearLoadedDrone();
        drone.startLaunchBooster(boosterTicks(drone));
        tell(player, remoteLaunchedKey(drone), ChatFormatting.GREEN);
        return true;
    }

    /**
     * Accepts only a drone owned by the player that passes the entity check, is launch-locked, has
     * not been released for flight, and is the very entity its launcher resolves as loaded. A null
     * drone fails silently; a drone owned by someone else gets the not-owner message; every later
     * failure reports that a launcher is required.
     */
    private static boolean validateRemoteLauncherCommand(ServerLevel level, FP1Entity drone, Player player) {
        if (drone == null || drone.m_213877_() || !drone.isOwnedBy(player)) {
            if (drone != null && !drone.isOwnedBy(player)) {
                tell(player, notOwnerKey(drone), ChatFormatting.RED);
            }
            return false;
        }
        if (drone.isFlightReleased() || !drone.isHeavyLaunchLocked() || drone.getHeavyLauncherPos() == null) {
            tell(player, remoteLauncherRequiredKey(drone), ChatFormatting.RED);
            return false;
        }

        BlockPos launcherPos = drone.getHeavyLauncherPos();
        BlockState launcherState = level.m_8055_(launcherPos);
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        // findLoadedFP1 can rewrite the launcher's stored UUID as a side effect, even when this
        // comparison then fails.
        if (!(launcherState.m_60734_() instanceof HeavyStrikeLauncherBlock) || launcher == null || findLoadedFP1(level, launcherPos) != drone) {
            tell(player, remoteLauncherRequiredKey(drone), ChatFormatting.RED);
            return false;
        }
        return true;
    }

    /**
     * Turns a loaded drone back into its frame item for the owner. It is refused while the engine
     * is STARTING, IDLE, RUNNING or STOPPING, so OFF, FUEL_STARVED and any other state reach the
     * unload.
     */
    public static boolean tryUnload(ServerLevel level, BlockPos launcherPos, Player player) {
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        FP1Entity drone = findLoadedFP1(level, launcherPos);
        // Returns false with no message when nothing is loaded, unlike tryAdvanceLaunch, which
        // reports an empty launcher.
        if (launcher == null || drone == null) {
            return false;
        }
        if (!drone.isOwnedBy(player)) {
            tell(player, notOwnerKey(drone), ChatFormatting.RED);
            return false;
        }
        FP1EngineState state = drone.getEngineState();
        if (state == FP1EngineState.STARTING || state == FP1EngineState.IDLE || state == FP1EngineState.RUNNING || state == FP1EngineState.STOPPING) {
            tell(player, "message.mhwarfare.heavy_strike_launcher.stop_engine_first", ChatFormatting.RED);
            return false;
        }

        // Migration runs first, so a legacy booster on the block leaves inside the returned frame
        // item rather than staying on the launcher.
        migrateLegacyBooster(level, launcherPos, launcher, drone);
        ItemStack frame = drone.getFrameStack().m_41777_();
        // The current fuel is written into the frame before it is handed over, so fuel spent while
        // mounted is kept on the item.
        saveFuelToFrame(frame, drone);
        giveOrDrop(player, frame);
        // The booster visual is discarded before the drone entity, and the launcher slot is
        // cleared last.
        drone.discardLaunchBoosterVisual();
        drone.m_146870_();
        launcher.clearLoadedDrone();
        tell(player, unloadedKey(drone), ChatFormatting.GREEN);
        return true;
    }

    /**
     * Empties the launcher at its position with no owner or engine checks. A mounted, unreleased
     * drone becomes its frame item with fuel saved, and the entity is discarded. A legacy booster
     * still on the block is dropped separately. Occupancy is cleared whenever the block entity
     * exists.
     */
    public static void dropLoadedContents(ServerLevel level, BlockPos launcherPos) {
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        if (launcher == null) {
            return;
        }

        FP1Entity drone = findLoadedFP1(level, launcherPos);
        // A drone already released for flight is left untouched. For a mounted FP-1, migration
        // puts a legacy booster inside the dropped frame, or drops it directly if the airframe
        // already has one.
        if (drone != null && !drone.isFlightReleased()) {
            migrateLegacyBooster(level, launcherPos, launcher, drone);
            ItemStack frame = drone.getFrameStack().m_41777_();
            saveFuelToFrame(frame, drone);
            // Only a non-empty frame is dropped, but the entity is discarded either way.
            if (!frame.m_41619_()) {
                Block.m_49840_(level, launcherPos, frame);
            }
            drone.discardLaunchBoosterVisual();
            drone.m_146870_();
        }
        if (launcher.hasLegacyBooster()) {
            ItemStack legacy = launcher.takeLegacyBooster();
            if (!legacy.m_41619_()) {
                Block.m_49840_(level, launcherPos, legacy);
            }
        }

        launcher.clearLoadedDrone();
    }

    /**
     * Resolves the launcher's drone in two stages. The stored UUID is accepted only if that entity
     * is still mounted on this exact position, which also resets the launcher's missing-drone
     * validation. Otherwise the nearest mounted drone in the search box is taken and its UUID
     * stored. If neither finds a drone it returns null without clearing the stored UUID; clearing
     * is left to reconcileLoadedDroneOccupancy.
     */
    @Nullable
    public static FP1Entity findLoadedFP1(ServerLevel level, BlockPos launcherPos) {
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        if (launcher != null && launcher.getLoadedDroneUUID() != null) {
            Entity exact = level.m_8791_(launcher.getLoadedDroneUUID());
            if (isMountedOnLauncher(exact, launcherPos)) {
                launcher.resetLoadedDroneValidation();
                return (FP1Entity) exact;
            }
        }

        // Stored UUID did not resolve; look for a drone mounted on this launcher nearby.
        FP1Entity fallback = findNearbyMountedDrone(level, launcherPos);
        // With no block entity the fallback search still runs and can return a drone, but nothing
        // is recorded.
        if (fallback != null && launcher != null) {
            launcher.setLoadedDroneUUID(fallback.m_20148_());
        }
        return fallback;
    }

    /**
     * Keeps the stored UUID consistent with the world. No UUID, or a UUID that resolves to a drone
     * mounted here, resets validation. A different mounted drone nearby takes over the slot,
     * without resetting validation. Otherwise the slot is cleared as described below.
     */
    public static void reconcileLoadedDroneOccupancy(ServerLevel level, BlockPos launcherPos, HeavyStrikeLauncherBlockEntity launcher) {
        if (level == null || launcher == null) {
            return;
        }
        UUID storedUuid = launcher.getLoadedDroneUUID();
        if (storedUuid == null) {
            launcher.resetLoadedDroneValidation();
            return;
        }

        Entity exact = level.m_8791_(storedUuid);
        if (isMountedOnLauncher(exact, launcherPos)) {
            launcher.resetLoadedDroneValidation();
            return;
        }

        FP1Entity fallback = findNearbyMountedDrone(level, launcherPos);
        if (fallback != null) {
            launcher.setLoadedDroneUUID(fallback.m_20148_());
            return;
        }

        // A loaded entity that is no longer mounted clears at once; an unloaded one only after the grace ticks.
        if (exact != null || launcher.noteMissingLoadedDroneTick()) {
            launcher.clearLoadedDrone();
        }
    }

    /**
     * Clears the launcher at the drone's own recorded launcher position, but only when the stored
     * UUID equals this drone's, so a launcher already holding a different drone keeps it.
     */
    public static void clearOccupancyForTerminalRemoval(ServerLevel level, FP1Entity drone) {
        if (level == null || drone == null) {
            return;
        }
        BlockPos launcherPos = drone.getHeavyLauncherPos();
        if (launcherPos == null) {
            return;
        }
        HeavyStrikeLauncherBlockEntity launcher = launcher(level, launcherPos);
        if (launcher == null) {
            return;
        }
        UUID storedUuid = launcher.getLoadedDroneUUID();
        if (storedUuid != null && storedUuid.equals(drone.m_20148_())) {
            launcher.clearLoadedDrone();
        }
    }

    /**
     * All four conditions must hold: an FP1Entity or subclass, passing the entity check,
     * launch-locked, and locked to exactly this position. A null entity fails the instanceof test.
     */
    private static boolean isMountedOnLauncher(@Nullable Entity entity, BlockPos launcherPos) {
        return entity instanceof FP1Entity fp1
            && !fp1.m_213877_()
            && fp1.isHeavyLaunchLocked()
            && launcherPos.equals(fp1.getHeavyLauncherPos());
    }

    @Nullable
    private static FP1Entity findNearbyMountedDrone(ServerLevel level, BlockPos launcherPos) {
        // The search box is the launcher's block box grown by 5.5 on X and Z and 3.5 on Y; matches
        // must also pass isMountedOnLauncher.
        AABB search = new AABB(launcherPos).m_82377_(SEARCH_RADIUS_XZ, SEARCH_RADIUS_Y, SEARCH_RADIUS_XZ);
        // Among the matches, the one closest to a point derived from the launcher position wins;
        // no match yields null.
        return level.m_6443_(FP1Entity.class, search, drone -> isMountedOnLauncher(drone, launcherPos)).stream()
            .min(Comparator.comparingDouble(drone -> drone.m_20238_(Vec3.m_82512_(launcherPos))))
            .orElse(null);
    }

    // Moves a booster stored on the launcher block onto the FP-1 airframe; other drone types are left alone.
    private static void migrateLegacyBooster(ServerLevel level, BlockPos launcherPos, HeavyStrikeLauncherBlockEntity launcher, FP1Entity drone) {
        // Geran-2, Geran-3 and UJ-25 return before the booster is taken, so for them a
        // block-stored booster stays on the launcher.
        if (drone instanceof Geran2Entity || drone instanceof Geran3Entity || drone instanceof UJ25Entity) {
            return;
        }
        if (!launcher.hasLegacyBooster()) {
            return;
        }
        ItemStack legacy = launcher.takeLegacyBooster();
        if (legacy.m_41619_()) {
            return;
        }
        // If the airframe already carries a booster, the booster taken from the block is dropped
        // at the launcher rather than replacing the installed one.
        if (drone.hasInstalledLaunchBooster()) {
            Block.m_49840_(level, launcherPos, legacy);
            return;
        }
        // The booster is written into the stack obtained from the frame, and that stack is set
        // back on the drone, so the change reaches the entity through setFrameStack.
        ItemStack frame = drone.getFrameStack().m_41777_();
        FP1Data.setLaunchBooster(frame, legacy);
        drone.setFrameStack(frame);
    }

    @Nullable
    private static HeavyStrikeLauncherBlockEntity launcher(ServerLevel level, BlockPos pos) {
        // Returns null when the position has no block entity or one of another type; callers treat
        // that as no launcher.
        return level.m_7702_(pos) instanceof HeavyStrikeLauncherBlockEntity launcher ? launcher : null;
    }

    private static void giveOrDrop(Player player, ItemStack stack) {
        // Null and empty stacks are ignored, so callers need not check what they hand over.
        if (stack == null || stack.m_41619_()) {
            return;
        }
        // If the inventory add reports failure, the stack goes to the player's drop call instead,
        // so the item is not lost.
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * Each type writes fuel through its own data class, matching the fuelFraction read in its
     * loader. The tests run UJ-25, then Geran-3, then Geran-2, and anything else uses FP1Data, so
     * a drone matching several tests takes the first.
     */
    private static void saveFuelToFrame(ItemStack frame, FP1Entity drone) {
        if (drone instanceof UJ25Entity) {
            UJ25Data.setFuelFraction(frame, drone.getFuelFraction());
        } else if (drone instanceof Geran3Entity) {
            Geran3Data.setFuelFraction(frame, drone.getFuelFraction());
        } else if (drone instanceof Geran2Entity) {
            Geran2Data.setFuelFraction(frame, drone.getFuelFraction());
        } else {
            FP1Data.setFuelFraction(frame, drone.getFuelFraction());
        }
    }

    /**
     * Uses the same test order as saveFuelToFrame: UJ-25 gives 0.90, Geran-3 0.68, Geran-2 0.43,
     * and any other drone 0.48.
     */
    private static double releaseSpeed(FP1Entity drone) {
        return drone instanceof UJ25Entity ? 0.90D
            : drone instanceof Geran3Entity ? 0.68D : (drone instanceof Geran2Entity ? GERAN_2_RELEASE_SPEED : FP1_RELEASE_SPEED);
    }

    /**
     * Using the same order, UJ-25 gets 48 ticks, Geran-3 64, Geran-2 46 and any other drone 34.
     */
    private static int boosterTicks(FP1Entity drone) {
        return drone instanceof UJ25Entity ? 48 : drone instanceof Geran3Entity ? 64 : (drone instanceof Geran2Entity ? GERAN_2_BOOST_TICKS : BOOST_TICKS);
    }

    /**
     * Every key selector below uses the UJ-25, Geran-3, Geran-2 test order and falls back to the
     * plain FP-1 key.
     */
    private static String boosterRequiredKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.heavy_strike_launcher.uj_25_booster_required"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.heavy_strike_launcher.geran_3_booster_required"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.heavy_strike_launcher.geran_2_booster_required"
                : "message.mhwarfare.heavy_strike_launcher.booster_required_on_drone");
    }

    private static String launchedKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.heavy_strike_launcher.uj_25_launched"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.heavy_strike_launcher.geran_3_launched"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.heavy_strike_launcher.geran_2_launched"
                : "message.mhwarfare.heavy_strike_launcher.launched");
    }

    private static String unloadedKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.heavy_strike_launcher.uj_25_unloaded"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.heavy_strike_launcher.geran_3_unloaded"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.heavy_strike_launcher.geran_2_unloaded"
                : "message.mhwarfare.heavy_strike_launcher.unloaded_airframe");
    }

    /**
     * ground_station keys are used by the remote command paths; the launcher interaction paths use
     * heavy_strike_launcher keys.
     */
    private static String remoteLauncherRequiredKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.ground_station.uj_25_launcher_required"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.ground_station.geran_3_launcher_required"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.ground_station.geran_2_launcher_required"
                : "message.mhwarfare.ground_station.fp1_launcher_required");
    }

    private static String remoteEngineNotReadyKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.ground_station.uj_25_engine_not_ready"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.ground_station.geran_3_engine_not_ready"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.ground_station.geran_2_engine_not_ready"
                : "message.mhwarfare.ground_station.fp1_engine_not_ready");
    }

    private static String remoteLaunchedKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.ground_station.uj_25_remote_launched"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.ground_station.geran_3_remote_launched"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.ground_station.geran_2_remote_launched"
                : "message.mhwarfare.ground_station.fp1_remote_launched");
    }

    private static String notOwnerKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.uj_25.not_owner"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.geran_3.not_owner"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.geran_2.not_owner"
                : "message.mhwarfare.fp_1.not_owner");
    }

    private static String engineUnavailableKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.uj_25.engine_unavailable"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.geran_3.engine_unavailable"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.geran_2.engine_unavailable"
                : "message.mhwarfare.fp_1.engine_unavailable");
    }

    private static String engineStartingKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.uj_25.engine_starting"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.geran_3.engine_starting"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.geran_2.engine_starting"
                : "message.mhwarfare.fp_1.engine_starting");
    }

    private static String engineStoppingKey(FP1Entity drone) {
        return drone instanceof UJ25Entity
            ? "message.mhwarfare.uj_25.engine_stopping"
            : drone instanceof Geran3Entity
                ? "message.mhwarfare.geran_3.engine_stopping"
            : (drone instanceof Geran2Entity
                ? "message.mhwarfare.geran_2.engine_stopping"
                : "message.mhwarfare.fp_1.engine_stopping");
    }

    private static void tell(Player player, String key, ChatFormatting color) {
        // Wraps the key as a component styled with the colour and sends it with the boolean flag
        // set to true, the same way for every message in this class.
        player.m_5661_(Component.m_237115_(key).m_130940_(color), true);
    }
}
