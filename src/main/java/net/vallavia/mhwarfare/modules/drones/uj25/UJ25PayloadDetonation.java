/*
 * Detonates a UJ-25 strike charge, judging liveness by the damage controller's payload authority.
 * When the charge is live and the aircraft is in a ServerLevel, it looks up the charge definition
 * by id. At one shared center it then calls the glass-shatter service, applies station blast
 * damage and runs the ordnance detonation, and only after that calls m_146870_ on the aircraft.
 * Both public entry points share one resolver and differ only in when liveness is sampled.
 */
package net.vallavia.mhwarfare.modules.drones.uj25;

import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Detonates the UJ-25 strike charge only while its payload is live. */
public final class UJ25PayloadDetonation {
    /**
     * Authority must be strictly above this value; exactly 0.055 counts as spent.
     */
    private static final double LIVE_PAYLOAD_AUTHORITY_THRESHOLD = 0.055D;

    private UJ25PayloadDetonation() {
    }

    public static boolean hasLivePayload(UJ25Entity aircraft) {
        return aircraft != null && !aircraft.m_213877_()
                && UJ25DamageController.payloadAuthority(aircraft) > LIVE_PAYLOAD_AUTHORITY_THRESHOLD;
    }

    public static boolean detonate(UJ25Entity aircraft, OrdnanceBurstGeometry geometry) {
        return detonateResolved(aircraft, geometry, hasLivePayload(aircraft));
    }

    /**
     * Same detonation path, but the caller supplies payload liveness captured before the lethal hit.
     */
    public static boolean detonateFromLethalDamage(UJ25Entity aircraft, OrdnanceBurstGeometry geometry,
            boolean payloadWasLiveBeforeHit) {
        // The flag is used as given and authority is not reread here, so the outcome follows the
        // value sampled before the hit.
        return detonateResolved(aircraft, geometry, payloadWasLiveBeforeHit);
    }

    private static boolean detonateResolved(UJ25Entity aircraft, OrdnanceBurstGeometry geometry, boolean payloadLiveAtTrigger) {
        // Any failed check returns false with no effects applied and the aircraft untouched.
        if (!payloadLiveAtTrigger || aircraft == null || aircraft.m_213877_()
                || !(aircraft.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        OrdnanceDefinition definition = OrdnanceDefinitionManager.getOrBuiltIn(
                "mhwarfare:uj_25_gameplay_strike_charge");
        Vec3 center = aircraft.m_20191_().m_82399_();
        DroneGlassBlastService.shatter(level, center, DroneGlassBlastProfile.fromOrdnance(definition));
        // Damage is round((baseDamage + blastDamage) × 14), passed to Mth.m_14045_ with 800 and
        // 3200; for example, 60 + 100 gives 2240.
        EwStationBlastDamage.apply(level, aircraft, center, definition.detonation().blastRadiusBlocks(),
                Mth.m_14045_((int) Math.round(
                        (definition.damage().baseDamage() + definition.damage().blastDamage()) * 14.0D), 800, 3200));
        OrdnanceDetonationService.detonate(level, aircraft, center, definition, aircraft.getOwnerUUID(), geometry);
        // Comes after all three effects, each of which takes the aircraft and its center as
        // inputs.
        aircraft.m_146870_();
        return true;
    }
}
