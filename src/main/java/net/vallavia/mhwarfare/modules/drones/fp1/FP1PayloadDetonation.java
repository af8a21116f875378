/*
 * The caller samples hasLivePayload before applying a hit and passes the result into
 * detonateFromLethalDamage. hasLivePayload multiplies the structural authority of the structure
 * and payload mount by the weaker of the payload-mount and warhead component authorities.
 * detonateFromLethalDamage then runs a terrain-free airburst and the visual effects, and reports
 * whether the aircraft ended up with m_213877_ true.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneComponentV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageMathV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DroneDamageSystemV2;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

/**
 * Payload detonation on lethal damage for legacy payload platforms (plain FP1 and Geran-2).
 *
 * Whether the payload is live must be sampled before the lethal hit; if it was, the lethal
 * damage triggers an airburst detonation instead of a plain destruction.
 */
public final class FP1PayloadDetonation {
    /**
     * The product must exceed this: mechanical 0.5 with packaged 0.1 gives 0.05, which is not
     * live, while packaged 0.2 gives 0.1, which is.
     */
    private static final double LIVE_PAYLOAD_AUTHORITY_THRESHOLD = 0.055D;

    private FP1PayloadDetonation() {
    }

    public static boolean hasLivePayload(final FP1Entity drone) {
        if (!isLegacyPayloadPlatform(drone)) {
            return false;
        }

        final double mechanical = DronePhysicalDamageSystem.authority(
                drone,
                DronePhysicalPart.STRUCTURE,
                DronePhysicalPart.PAYLOAD_MOUNT
        );
        final double packaged = Math.min(
                componentAuthority(drone, DroneComponentV2.PAYLOAD_MOUNT),
                componentAuthority(drone, DroneComponentV2.WARHEAD)
        );

        return Mth.m_14008_(mechanical * packaged, 0.0D, 1.0D) > LIVE_PAYLOAD_AUTHORITY_THRESHOLD;
    }

    /**
     * @return {@code true} when the detonation removed the aircraft.
     */
    public static boolean detonateFromLethalDamage(final FP1Entity drone, final boolean payloadWasLiveBeforeHit) {
        // The platform and level checks are repeated after the hit, because the drone may have
        // been removed or may never have qualified.
        if (!payloadWasLiveBeforeHit
                || !isLegacyPayloadPlatform(drone)
                || !(drone.m_9236_() instanceof ServerLevel)
                || drone.m_213877_()) {
            return false;
        }

        FP1ImpactExplosionService.detonateAirburst(drone);
        FP1HeavyImpactEffects.detonateVisualOnly(drone);
        return drone.m_213877_();
    }

    private static boolean isLegacyPayloadPlatform(final FP1Entity drone) {
        // Exact class equality excludes every subclass of FP1Entity, while any Geran2Entity
        // instance qualifies through instanceof.
        return drone != null && !drone.m_213877_() && (drone.getClass() == FP1Entity.class
                || drone instanceof Geran2Entity);
    }

    private static double componentAuthority(final FP1Entity drone, final DroneComponentV2 component) {
        return DroneDamageMathV2.authority(DroneDamageSystemV2.condition(drone, component), 0.0D);
    }
}
