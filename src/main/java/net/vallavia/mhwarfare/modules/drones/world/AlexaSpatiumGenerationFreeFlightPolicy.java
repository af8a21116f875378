/*
 * Reads the Alexa entity's flight flags, position and requested movement, plus the server level's
 * sea level and build height. It passes them to the pure math helper to decide whether
 * generation-free travel may continue. Non-server levels, null inputs and non-finite values are
 * rejected first.
 */
package net.vallavia.mhwarfare.modules.drones.world;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft-facing admission policy for Alexa's generation-free travel.
 */
public final class AlexaSpatiumGenerationFreeFlightPolicy {
    private AlexaSpatiumGenerationFreeFlightPolicy() {
    }

    /**
     * With no movement given, the entity's current velocity is used. A null entity gets a zero
     * vector and is then rejected by the overload.
     */
    public static boolean canAdvance(AlexaSpatiumEntity alexa) {
        return canAdvance(alexa, alexa == null ? Vec3.f_82478_ : alexa.m_20184_());
    }

    public static boolean canAdvance(AlexaSpatiumEntity alexa, Vec3 requestedMovement) {
        if (alexa == null || !(alexa.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // These checks repeat the helper's flag checks and also reject non-finite horizontal
        // components, which the helper never receives.
        if (alexa.m_213877_()
            || !alexa.m_6084_()
            || !alexa.isFlightReleased()
            || alexa.isJetCatapultLocked()
            || alexa.isCrashed()
            || requestedMovement == null
            || !Double.isFinite(requestedMovement.f_82479_)
            || !Double.isFinite(requestedMovement.f_82480_)
            || !Double.isFinite(requestedMovement.f_82481_)
            || !Double.isFinite(alexa.m_20186_())) {
            return false;
        }

        // Only the vertical movement reaches the helper. With sea level 63 and build top 320, the
        // floor is max(223, 336) = 336.
        return AlexaSpatiumGenerationFreeFlightMath.canAdvance(
            alexa.isFlightReleased(),
            alexa.isJetCatapultLocked(),
            alexa.isCrashed(),
            alexa.m_213877_(),
            alexa.m_6084_(),
            alexa.m_20186_(),
            requestedMovement.f_82480_,
            level.m_5736_(),
            level.m_151558_()
        );
    }

    /**
     * A null level gives positive infinity, so no height can ever reach the floor.
     */
    public static double entryFloor(ServerLevel level) {
        return level == null
            ? Double.POSITIVE_INFINITY
            : AlexaSpatiumGenerationFreeFlightMath.entryFloor(
                level.m_5736_(), level.m_151558_()
            );
    }
}
