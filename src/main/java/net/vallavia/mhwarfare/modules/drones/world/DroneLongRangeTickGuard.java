package net.vallavia.mhwarfare.modules.drones.world;

import java.util.IdentityHashMap;
import java.util.Map;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.server.DroneEntityResolver;
import net.minecraft.world.entity.Entity;

/**
 * Server-side idempotency guard for drone long-range keep-alive.
 *
 * <p>Records the game tick in which each drone was last simulated on the server, so that a drone
 * is advanced at most once per game tick, and whether that step was a generation-free or heavy
 * lightweight continuity step.
 */
public final class DroneLongRangeTickGuard {

    /**
     * Keys are compared by object identity, not equals(). Entries stay until forget or clear, so
     * each map holds its drone until one of those is called.
     */
    private static final Map<Entity, Long> LAST_SERVER_SIMULATION_GAME_TIME = new IdentityHashMap<>();
    private static final Map<Entity, Long> LAST_GENERATION_FREE_GAME_TIME = new IdentityHashMap<>();
    private static final Map<Entity, Long> LAST_HEAVY_LIGHTWEIGHT_CONTINUITY_GAME_TIME =
            new IdentityHashMap<>();

    private DroneLongRangeTickGuard() {}

    /**
     * Marks the drone as simulated for the current server tick. Client-side drones are always
     * allowed.
     *
     * @return {@code false} if the drone is null or a simulation has already been accounted for
     *         this same tick
     */
    public static boolean beginServerSimulation(final Entity drone) {
        // A null drone is never recorded and is never reported as simulated.
        if (drone == null) {
            return false;
        }
        // Drones with f_46443_ set always pass and are never written to the maps, so any number of
        // calls in one tick returns true.
        if (drone.m_9236_().f_46443_) {
            return true;
        }
        final long gameTime = drone.m_9236_().m_46467_();
        final Long previous = LAST_SERVER_SIMULATION_GAME_TIME.get(drone);
        // The Long is unboxed against the primitive, so tick values are compared numerically and
        // not by reference. A second call in the same tick returns false.
        if (previous != null && previous == gameTime) {
            return false;
        }
        // An entry from an earlier tick is overwritten, so each map keeps one value per drone.
        LAST_SERVER_SIMULATION_GAME_TIME.put(drone, gameTime);
        return true;
    }


    /**
     * Advances a controllable server-side drone that has not been simulated yet in the current
     * game tick.
     *
     * @return whether the drone counts as simulated for this tick afterwards
     */
    public static boolean forceServerTickIfNeeded(final Entity drone) {
        // A removed drone, a drone with f_46443_ set, or one that DroneEntityResolver rejects is
        // never advanced here.
        if (drone == null || drone.m_9236_().f_46443_ || drone.m_213877_()
                || !DroneEntityResolver.isControllableDrone(drone)) {
            return false;
        }
        final long gameTime = drone.m_9236_().m_46467_();
        if (wasSimulatedAt(drone, gameTime)) {
            return false;
        }

        // An Alexa drone that fails both continuity checks and is not flight-released falls
        // through to the loaded-envelope full step below.
        if (drone instanceof AlexaSpatiumEntity alexa) {
            if (AlexaSpatiumGenerationFreeFlightPolicy.canAdvance(alexa)
                    && alexa.tickGenerationFreeHighAltitudeContinuity()) {
                // The continuity step already advanced the drone; it is not ticked again here.
                LAST_GENERATION_FREE_GAME_TIME.put(drone, gameTime);
                // The generation-free mark is written even if the step did not record this tick.
                // The return value comes only from the simulation map.
                return wasSimulatedAt(drone, gameTime);
            }
            if (alexa.isFlightReleased()) {
                // A released Alexa drone never reaches the full step. If its missed-loaded
                // continuity fails, nothing runs this tick.
                if (alexa.tickMissedLoadedCollisionContinuity()) {
                    return wasSimulatedAt(drone, gameTime);
                }
                return false;
            }
        }

        if (drone instanceof FP1Entity heavy
                && HeavyDroneGenerationFreeCruisePolicy.canAdvance(heavy.isFlightReleased(),
                heavy.isHeavyLaunchLocked(), heavy.isCrashed(), heavy.getAutopilotPhase())) {
            // This is sampled before the continuity step, because the step moves the drone.
            // Sampling afterwards would judge its new state instead.
            final boolean loadedEnvelopeBefore =
                    DroneGenerationFreeCruiseMotion.hasLoadedCollisionEnvelope(drone, drone.m_20184_());
            if (heavy.tickGenerationFreeCruiseContinuity()) {
                // Only counts as generation-free if the collision envelope was not loaded beforehand.
                LAST_HEAVY_LIGHTWEIGHT_CONTINUITY_GAME_TIME.put(drone, gameTime);
                if (!loadedEnvelopeBefore) {
                    LAST_GENERATION_FREE_GAME_TIME.put(drone, gameTime);
                }
                return wasSimulatedAt(drone, gameTime);
            }
            return false;
        }

        // A full entity tick is only run when the collision envelope along the motion is loaded.
        if (!DroneGenerationFreeCruiseMotion.hasLoadedCollisionEnvelope(drone, drone.m_20184_())) {
            return false;
        }

        // The result depends on this step itself recording the tick in the simulation map. A step
        // that does not record reports false even though it ran.
        drone.m_8119_();
        return wasSimulatedAt(drone, gameTime);
    }

    /**
     * Unlike beginServerSimulation, this returns false for drones with f_46443_ set.
     */
    public static boolean wasSimulatedThisTick(final Entity drone) {
        return drone != null && !drone.m_9236_().f_46443_
                && wasSimulatedAt(drone, drone.m_9236_().m_46467_());
    }

    public static boolean wasGenerationFreeThisTick(final Entity drone) {
        if (drone == null || drone.m_9236_().f_46443_) {
            return false;
        }
        final Long previous = LAST_GENERATION_FREE_GAME_TIME.get(drone);
        // Only an entry from the current tick counts, so a stale entry reads as false without any
        // cleanup.
        return previous != null && previous == drone.m_9236_().m_46467_();
    }


    public static boolean wasHeavyLightweightContinuityThisTick(final Entity drone) {
        if (drone == null || drone.m_9236_().f_46443_) {
            return false;
        }
        final Long previous = LAST_HEAVY_LIGHTWEIGHT_CONTINUITY_GAME_TIME.get(drone);
        return previous != null && previous == drone.m_9236_().m_46467_();
    }

    public static void forget(final Entity drone) {
        // All three maps must be cleared together. Otherwise a leftover entry could still match a
        // later tick of the same object.
        if (drone != null) {
            LAST_SERVER_SIMULATION_GAME_TIME.remove(drone);
            LAST_GENERATION_FREE_GAME_TIME.remove(drone);
            LAST_HEAVY_LIGHTWEIGHT_CONTINUITY_GAME_TIME.remove(drone);
        }
    }

    /**
     * Drops every tracked drone reference.
     */
    public static void clear() {
        LAST_SERVER_SIMULATION_GAME_TIME.clear();
        LAST_GENERATION_FREE_GAME_TIME.clear();
        LAST_HEAVY_LIGHTWEIGHT_CONTINUITY_GAME_TIME.clear();
    }

    private static boolean wasSimulatedAt(final Entity drone, final long gameTime) {
        final Long previous = LAST_SERVER_SIMULATION_GAME_TIME.get(drone);
        return previous != null && previous == gameTime;
    }
}
