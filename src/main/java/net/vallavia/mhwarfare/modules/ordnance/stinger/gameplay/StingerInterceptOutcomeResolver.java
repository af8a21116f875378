/*
 * Decides whether a Stinger hit on a selected drone should also set off that drone's own payload
 * as an airburst. A caller captures a Snapshot of the target first, then calls
 * resolveAfterMissileBlast on it once the missile has exploded. The snapshot holds the target,
 * which detonation routine matches its class, and whether its payload was live at capture time.
 * The missile's blast can change that payload state, so it must be recorded beforehand.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.gameplay;

import java.util.UUID;

import net.vallavia.mhwarfare.MHWarfare;
import net.vallavia.mhwarfare.modules.drones.alexa.AlexaSpatiumPayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1PayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3PayloadDetonation;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25PayloadDetonation;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetingSystem;
import net.minecraft.world.entity.Entity;

/** Snapshot-owned explosive outcome resolver for exact Stinger airframe kills. */
public final class StingerInterceptOutcomeResolver {
    private StingerInterceptOutcomeResolver() {
    }

    /**
     * Returns Snapshot.NONE unless the target is the same entity the missile selected, is still in
     * the world, and passes the Stinger airframe eligibility check.
     */
    public static Snapshot capture(Entity target, UUID expectedSelectedTarget) {
        if (target == null || expectedSelectedTarget == null || !expectedSelectedTarget.equals(target.m_20148_())
                || target.m_213877_() || !StingerTargetingSystem.isEligibleAirframe(target)) {
            return Snapshot.NONE;
        }
        // The instanceof tests run in this order and the first match wins, so a class matching
        // several of them gets the earliest kind.
        if (target instanceof Geran3Entity geran3) {
            return new Snapshot(target, Kind.GERAN_3, Geran3PayloadDetonation.hasLivePayload(geran3));
        }
        if (target instanceof UJ25Entity uj25) {
            return new Snapshot(target, Kind.UJ_25, UJ25PayloadDetonation.hasLivePayload(uj25));
        }
        if (target instanceof AlexaSpatiumEntity alexa) {
            return new Snapshot(target, Kind.ALEXA_SPATIUM, AlexaSpatiumPayloadDetonation.hasLivePayload(alexa));
        }
        // Geran-2 shares the FP1 detonation routine and so is tagged FP1_LEGACY.
        if (target instanceof Geran2Entity geran2) {
            return new Snapshot(target, Kind.FP1_LEGACY, FP1PayloadDetonation.hasLivePayload(geran2));
        }
        // An exact class match, so any other FP1Entity subclass not caught above falls through to
        // NONE.
        if (target.getClass() == FP1Entity.class) {
            FP1Entity fp1 = (FP1Entity) target;
            return new Snapshot(target, Kind.FP1_LEGACY, FP1PayloadDetonation.hasLivePayload(fp1));
        }
        return Snapshot.NONE;
    }

    public static final class Snapshot {
        /**
         * Shared empty result: no target, so isPresent is false and resolving it returns false.
         */
        private static final Snapshot NONE = new Snapshot(null, Kind.NONE, false);

        private final Entity target;
        private final Kind kind;
        /**
         * Payload state read before the missile's own explosion, so later damage cannot hide
         * whether the drone was armed.
         */
        private final boolean payloadLiveBeforeMissileBlast;

        private Snapshot(Entity target, Kind kind, boolean payloadLiveBeforeMissileBlast) {
            this.target = target;
            this.kind = kind;
            this.payloadLiveBeforeMissileBlast = payloadLiveBeforeMissileBlast;
        }

        public boolean isPresent() {
            return this.target != null && this.kind != Kind.NONE;
        }

        /**
         * Returns true when a present target's payload airburst resolved, or when a captured
         * target has already left the world by this call; an empty snapshot gives false.
         */
        public boolean resolveAfterMissileBlast() {
            if (!this.isPresent() || this.target.m_213877_()) {
                return this.target != null && this.target.m_213877_();
            }
            // An inert payload is logged and reported as unresolved rather than detonated.
            if (!this.payloadLiveBeforeMissileBlast) {
                MHWarfare.LOGGER.info("Stinger exact intercept left target payload inert: target={}, targetType={}",
                        this.target.m_20148_(), this.target.m_6095_());
                return false;
            }
            // Each kind is cast back to the class capture matched it by. All but FP1_LEGACY
            // detonate with AIRBURST geometry; the last argument is passed as true in every case.
            boolean resolved = switch (this.kind) {
                case GERAN_3 -> Geran3PayloadDetonation.detonateFromLethalDamage(
                        (Geran3Entity) this.target, OrdnanceBurstGeometry.AIRBURST, true);
                case UJ_25 -> UJ25PayloadDetonation.detonateFromLethalDamage(
                        (UJ25Entity) this.target, OrdnanceBurstGeometry.AIRBURST, true);
                case ALEXA_SPATIUM -> AlexaSpatiumPayloadDetonation.detonateFromLethalDamage(
                        (AlexaSpatiumEntity) this.target, OrdnanceBurstGeometry.AIRBURST, true);
                case FP1_LEGACY -> FP1PayloadDetonation.detonateFromLethalDamage((FP1Entity) this.target, true);
                case NONE -> false;
            };
            MHWarfare.LOGGER.info("Stinger exact intercept payload outcome: target={}, targetType={}, airburstResolved={}",
                    this.target.m_20148_(), this.target.m_6095_(), resolved);
            return resolved;
        }
    }

    private enum Kind {
        NONE,
        FP1_LEGACY,
        GERAN_3,
        UJ_25,
        ALEXA_SPATIUM
    }
}
