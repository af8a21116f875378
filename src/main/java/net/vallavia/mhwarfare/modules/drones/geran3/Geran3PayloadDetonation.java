/*
 * Decides whether a Geran3Entity's payload counts as live and, if it does, detonates the
 * "mhwarfare:geran_3_gameplay_strike_charge" ordnance at the aircraft's position. Both public
 * entry points go through detonateResolved. detonate samples liveness at call time.
 * detonateFromLethalDamage takes a flag the caller sampled before the killing hit, because payload
 * authority may already have dropped by then. A detonation applies glass shattering, then
 * EW-station blast damage, then the ordnance detonation itself, and only then calls m_146870_ on
 * the aircraft.
 */
package net.vallavia.mhwarfare.modules.drones.geran3;

import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Detonates the payload only for aircraft whose payload authority is above the live threshold. */
public final class Geran3PayloadDetonation {
    /**
     * Payload authority must be strictly above this value to count as live, so an authority of
     * exactly 0.055 is not live.
     */
    private static final double LIVE_PAYLOAD_AUTHORITY_THRESHOLD = 0.055D;

    private Geran3PayloadDetonation() {
    }

    /**
     * Returns false for a null aircraft, for one where m_213877_ is true, or when authority is at
     * or below the threshold.
     */
    public static boolean hasLivePayload(Geran3Entity aircraft) {
        return aircraft != null
                && !aircraft.m_213877_()
                && Geran3DamageController.payloadAuthority(aircraft) > LIVE_PAYLOAD_AUTHORITY_THRESHOLD;
    }

    public static boolean detonate(Geran3Entity aircraft, OrdnanceBurstGeometry geometry) {
        return detonateResolved(aircraft, geometry, hasLivePayload(aircraft));
    }

    /**
     * Uses the payload liveness sampled before the lethal hit instead of the
     * current payload authority.
     */
    public static boolean detonateFromLethalDamage(Geran3Entity aircraft,
                                                   OrdnanceBurstGeometry geometry,
                                                   boolean payloadWasLiveBeforeHit) {
        return detonateResolved(aircraft, geometry, payloadWasLiveBeforeHit);
    }

    private static boolean detonateResolved(Geran3Entity aircraft,
                                            OrdnanceBurstGeometry geometry,
                                            boolean payloadLiveAtTrigger) {
        // Returns false with no side effects unless the flag is true, the aircraft exists,
        // m_213877_ is false and its level is a ServerLevel. The pattern variable level is then
        // shared by all three effects below.
        if (!payloadLiveAtTrigger || aircraft == null || aircraft.m_213877_() || !(aircraft.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        OrdnanceDefinition definition = OrdnanceDefinitionManager.getOrBuiltIn(
                "mhwarfare:geran_3_gameplay_strike_charge");
        // One centre point is computed once, so the glass, EW and ordnance effects all act on the
        // same position.
        Vec3 center = aircraft.m_20191_().m_82399_();
        DroneGlassBlastService.shatter(level, center, DroneGlassBlastProfile.fromOrdnance(definition));
        EwStationBlastDamage.apply(level,
                aircraft,
                center,
                definition.detonation().blastRadiusBlocks(),
                Mth.m_14045_((int) Math.round((definition.damage().baseDamage()
                        + definition.damage().blastDamage()) * 14D), 1_000, 4_000));
        OrdnanceDetonationService.detonate(level,
                aircraft,
                center,
                definition,
                aircraft.getOwnerUUID(),
                geometry);
        aircraft.m_146870_();
        return true;
    }
}
