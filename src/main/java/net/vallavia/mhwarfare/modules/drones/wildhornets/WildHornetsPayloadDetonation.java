/*
 * Detonates the ordnance item in the drone's WARHEAD slot. When WildHornetsPayloads gives no
 * definition for it, the built-in WildHornetsHighExplosive path runs instead. Otherwise it
 * shatters glass per the ordnance profile and damages EW stations by an amount scaled from the
 * definition's damage. It then hands the blast to OrdnanceDetonationService with the owner UUID
 * and the caller's burst geometry, and finally calls m_146870_ on the drone.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class WildHornetsPayloadDetonation {
    private WildHornetsPayloadDetonation() {
    }

    public static void detonate(WildHornetsEntity drone, OrdnanceBurstGeometry geometry) {
        if (!(drone.m_9236_() instanceof ServerLevel level) || drone.m_213877_()) {
            return;
        }
        ItemStack payload = WildHornetsData.getComponent(drone.getFrameStack(), WildHornetsComponentSlot.WARHEAD);
        OrdnanceDefinition definition = WildHornetsPayloads.definition(payload);
        // The fallback path performs its own m_146870_, so returning here avoids a second one.
        if (definition == null) {
            WildHornetsHighExplosive.detonate(drone);
            return;
        }
        // The origin uses the same 45%-of-height offset as the built-in charge, so both paths
        // centre their effects alike.
        Vec3 origin = drone.m_20182_().m_82520_(0, drone.m_20206_() * 0.45, 0);
        DroneGlassBlastService.shatter(level, origin, DroneGlassBlastProfile.fromOrdnance(definition));
        double radius = definition.detonation().blastRadiusBlocks();
        // Base plus blast damage, times 14, is rounded and clamped to 650–2600. For example,
        // 30+40=70 gives 980, and a total of 200 (2800) is capped at 2600.
        int stationDamagePermille = Mth.m_14045_((int) Math.round((definition.damage().baseDamage() + definition.damage().blastDamage()) * 14.0), 650, 2600);
        EwStationBlastDamage.apply(level, drone, origin, radius, stationDamagePermille);
        OrdnanceDetonationService.detonate(level, drone, origin, definition, drone.getOwnerUUID(), geometry);
        // m_146870_ runs only after the ordnance service has used the drone as the blast's source.
        drone.m_146870_();
    }
}
