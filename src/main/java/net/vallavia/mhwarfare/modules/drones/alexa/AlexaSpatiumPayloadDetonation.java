/*
 * Triggers the Alexa Spatium's intercept-charge explosion, gated on the payload being live. The
 * public entry points choose a burst geometry and a liveness value, read at call time or taken as
 * a snapshot from before a lethal hit. All of them funnel into detonateResolved, which shatters
 * glass, damages electronic-warfare stations and runs the ordnance detonation from the drone's
 * bounding-box centre. It then calls m_146870_ on the drone and reports whether anything fired.
 */
package net.vallavia.mhwarfare.modules.drones.alexa;

import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastProfile;
import net.vallavia.mhwarfare.modules.drones.combat.DroneGlassBlastService;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.damage.EwStationBlastDamage;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.vallavia.mhwarfare.modules.ordnance.reload.OrdnanceDefinitionManager;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceDetonationService;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceOwnerDamagePolicy;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Detonates the Alexa Spatium payload only while the payload is still live. */
public final class AlexaSpatiumPayloadDetonation {
    /**
     * Payload authority must strictly exceed this value; at exactly 0.055 the payload counts as
     * dead.
     */
    private static final double LIVE_PAYLOAD_AUTHORITY_THRESHOLD = 0.055D;

    private AlexaSpatiumPayloadDetonation() {
    }

    /**
     * A null drone, or one whose m_213877_ reports true, never counts as live.
     */
    public static boolean hasLivePayload(AlexaSpatiumEntity drone) {
        return drone != null
                && !drone.m_213877_()
                && AlexaSpatiumDamageController.payloadAuthority(drone) > LIVE_PAYLOAD_AUTHORITY_THRESHOLD;
    }

    /**
     * Drones that are not yet flight-released return false before any liveness check, and released
     * ones default to an airburst.
     */
    public static boolean detonate(AlexaSpatiumEntity drone) {
        return drone != null && drone.isFlightReleased() && detonate(drone, OrdnanceBurstGeometry.AIRBURST);
    }

    /**
     * Liveness is sampled at call time, so a drone already damaged to or below the threshold does
     * not explode.
     */
    public static boolean detonate(AlexaSpatiumEntity drone, OrdnanceBurstGeometry defaultGeometry) {
        return detonateResolved(
                drone,
                defaultGeometry,
                hasLivePayload(drone),
                null
        );
    }

    /** Detonates only if the payload was live before the lethal hit. */
    public static boolean detonateFromLethalDamage(
            AlexaSpatiumEntity drone,
            OrdnanceBurstGeometry destructionGeometry,
            boolean initiallyLivePayload
    ) {
        // Passing the caller's snapshot means authority lost to the lethal hit itself does not
        // stop the blast.
        return detonateResolved(drone, destructionGeometry, initiallyLivePayload, null);
    }

    /** Immediate contact detonation without defeating the live-payload authority gate. */
    public static boolean detonateOnContact(AlexaSpatiumEntity drone, Entity directContactTarget) {
        // No contact entity means a surface hit and selects SURFACE_IMPACT; a contact entity
        // selects AIRBURST and is passed on to the ordnance service.
        return detonateResolved(
                drone,
                directContactTarget == null ? OrdnanceBurstGeometry.SURFACE_IMPACT : OrdnanceBurstGeometry.AIRBURST,
                hasLivePayload(drone),
                directContactTarget
        );
    }

    private static boolean detonateResolved(
            AlexaSpatiumEntity drone,
            OrdnanceBurstGeometry defaultGeometry,
            boolean payloadLiveAtTrigger,
            Entity directContactTarget
    ) {
        // The liveness flag is checked first. Detonation also needs a drone whose m_213877_ is
        // false and that sits in a ServerLevel, so calls made outside a server level do nothing.
        if (!payloadLiveAtTrigger || drone == null || drone.m_213877_() || !(drone.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // The ordnance is looked up by id on each detonation and supplies the blast radius and
        // damage values used below.
        OrdnanceDefinition ordnance =
                OrdnanceDefinitionManager.getOrBuiltIn("mhwarfare:alexa_spatium_gameplay_intercept_charge");
        Vec3 origin = drone.m_20191_().m_82399_();
        // Shatter glass around the blast origin.
        DroneGlassBlastService.shatter(level, origin, DroneGlassBlastProfile.fromOrdnance(ordnance));
        // Damage electronic-warfare stations within the blast radius.
        int damage = (int) Math.round((ordnance.damage().baseDamage() + ordnance.damage().blastDamage()) * 12.0D);
        // Station damage is (base + blast) * 12, rounded, then clamped to 450..1800: a base of 30
        // plus a blast of 70 gives 1200, which passes unchanged, while a total of 20 gives 240,
        // which is raised to 450.
        EwStationBlastDamage.apply(
                level,
                drone,
                origin,
                ordnance.detonation().blastRadiusBlocks(),
                Mth.m_14045_(damage, 450, 1800)
        );
        // A null geometry falls back to AIRBURST, and the owner is excluded from the blast damage.
        OrdnanceDetonationService.detonate(
                level,
                drone,
                origin,
                ordnance,
                drone.getOwnerUUID(),
                defaultGeometry == null ? OrdnanceBurstGeometry.AIRBURST : defaultGeometry,
                OrdnanceOwnerDamagePolicy.EXCLUDE_OWNER,
                directContactTarget
        );
        // m_146870_ runs only after all three effects have used the drone as their source, and
        // reaching this point is the only path that returns true.
        drone.m_146870_();
        return true;
    }
}
