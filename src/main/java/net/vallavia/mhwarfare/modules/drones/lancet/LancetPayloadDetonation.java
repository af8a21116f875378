/*
 * Sets off the Lancet's strike charge on the server. It loads the charge's ordnance definition by
 * id, then shatters glass, deals damage to EW stations and runs the general ordnance detonation,
 * all at one point. Finally it removes the drone.
 */
package net.vallavia.mhwarfare.modules.drones.lancet;

import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Detonates the Lancet's gameplay strike charge and removes the drone. */
public final class LancetPayloadDetonation {
    private LancetPayloadDetonation() { }

    public static boolean detonate(LancetEntity drone, OrdnanceBurstGeometry burstGeometry) {
        // Returns false with no effects on the client, for a drone that is already removed, or
        // when there is no payload. Because the drone is removed at the end, a second call also
        // returns false.
        if (!(drone.m_9236_() instanceof ServerLevel level)
                || drone.m_213877_()
                || !drone.hasPayload()) {
            return false;
        }
        OrdnanceDefinition payload = OrdnanceDefinitionManager
                .getOrBuiltIn("mhwarfare:lancet_gameplay_strike_charge");
        // The blast is centred 45% of the drone's height above its position.
        Vec3 detonationPoint = drone.m_20182_().m_82520_(0.0, drone.m_20206_() * 0.45, 0.0);
        DroneGlassBlastService.shatter(level, detonationPoint,
                DroneGlassBlastProfile.fromOrdnance(payload));
        EwStationBlastDamage.apply(level, drone, detonationPoint,
                payload.detonation().blastRadiusBlocks(),
                Mth.m_14045_((int) Math.round((payload.damage().baseDamage()
                        + payload.damage().blastDamage()) * 14.0), 650, 2600));
        OrdnanceDetonationService.detonate(level, drone, detonationPoint, payload,
                drone.getOwnerUUID(), burstGeometry);
        // Removal comes after all three effects, so the drone is still present while each of them
        // runs.
        drone.m_146870_();
        return true;
    }
}
