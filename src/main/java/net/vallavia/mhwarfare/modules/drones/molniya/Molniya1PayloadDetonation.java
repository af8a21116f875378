package net.vallavia.mhwarfare.modules.drones.molniya;

import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Detonates the fitted warhead through the ordnance system and removes the drone.
 */
public final class Molniya1PayloadDetonation {
    private Molniya1PayloadDetonation() {
    }

    /** False when nothing detonated: client side, removed drone, or no allowed payload. */
    public static boolean detonate(Molniya1Entity drone, OrdnanceBurstGeometry geometry) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_()) {
            return false;
        }
        OrdnanceDefinition definition = Molniya1Payloads.definition(drone.getPayloadStack());
        if (definition == null) {
            return false;
        }
        Vec3 origin = drone.m_20182_().m_82520_(0, drone.m_20206_() * 0.45, 0);
        DroneGlassBlastService.shatter(level, origin, DroneGlassBlastProfile.fromOrdnance(definition));
        double radius = definition.detonation().blastRadiusBlocks();
        // Station damage is 14 x (base + blast), clamped to 650..2600 per mille, as for the Wild Hornets.
        int stationDamagePermille = Mth.m_14045_((int) Math.round((definition.damage().baseDamage() + definition.damage().blastDamage()) * 14.0), 650, 2600);
        EwStationBlastDamage.apply(level, drone, origin, radius, stationDamagePermille);
        OrdnanceDetonationService.detonate(level, drone, origin, definition, drone.getOwnerUUID(), geometry);
        drone.m_146870_();
        return true;
    }
}
