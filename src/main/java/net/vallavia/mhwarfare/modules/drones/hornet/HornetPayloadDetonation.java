/*
 * Detonates a Hornet's payload on the server, then removes the drone. Glass shattering, station
 * blast damage and the ordnance detonation all run from one shared origin.
 */
package net.vallavia.mhwarfare.modules.drones.hornet;

import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class HornetPayloadDetonation {
    private HornetPayloadDetonation() {
    }

    /**
     * Returns false and does nothing when not on the server, when m_213877_() is true, or without
     * a payload. Otherwise the origin sits 0.45 of the drone's m_20206_() above its position.
     */
    public static boolean detonate(HornetEntity drone, OrdnanceBurstGeometry geometry) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_() || !drone.hasPayload()) {
            return false;
        }
        OrdnanceDefinition definition = OrdnanceDefinitionManager.getOrBuiltIn(
                "mhwarfare:hornet_gameplay_strike_charge"
        );
        Vec3 origin = drone.m_20182_().m_82520_(0.0, drone.m_20206_() * 0.45, 0.0);
        DroneGlassBlastService.shatter(level, origin, DroneGlassBlastProfile.fromOrdnance(definition));
        // Station damage is 14 times base plus blast damage, rounded and clamped to [650, 2600]. A
        // sum of 100 gives 1400, while 30 gives 420 and is raised to 650, and 200 gives 2800 and
        // is cut to 2600.
        int damage = Mth.m_14045_(
                (int) Math.round((definition.damage().baseDamage() + definition.damage().blastDamage()) * 14.0),
                650,
                2600
        );
        EwStationBlastDamage.apply(
                level, drone, origin,
                definition.detonation().blastRadiusBlocks(), damage
        );
        OrdnanceDetonationService.detonate(
                level, drone, origin, definition, drone.getOwnerUUID(), geometry
        );
        drone.m_146870_();
        return true;
    }
}
