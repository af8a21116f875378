/*
 * Applies water behaviour to each drone type, one tick at a time. Every tick method returns false
 * when the drone is not touching water. When it is, the method handles the water case and returns
 * true. Drones carrying a warhead or payload get a fuze outcome, rolled once and stored in the
 * entity's persistent data, so that later ticks repeat the same result. A detonate outcome fires
 * the load. A dud, or a drone with no load, is disabled: loaded drones bob at the water surface,
 * empty ones sink. Both paths emit bubbles, limited to every sixth tick on the server.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.autopilot.Sych1RouteAutopilot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaPayloadEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicMiniPayloadEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1HeavyImpactEffects;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1ImpactExplosionService;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.ordnance.runtime.OrdnanceBurstGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DroneWaterInteraction {
    /**
     * Byte values stored under this key: 0 means not rolled yet, 1 means the warhead will not
     * fire, and 2 means it detonates.
     */
    private static final String WATER_FUZE_OUTCOME_TAG = "MHWarfareWaterFuzeOutcome";
    private static final byte WATER_FUZE_UNRESOLVED = 0;
    private static final byte WATER_FUZE_DUD = 1;
    private static final byte WATER_FUZE_DETONATE = 2;
    /**
     * A roll of 0 out of this many (1 in 100) makes a dud.
     */
    private static final int WATER_FUZE_ROLL_BOUND = 100;

    private DroneWaterInteraction() {
    }

    /**
     * Explosive warheads roll the fuze. A detonating fuze consumes the tick through the drone's
     * own detonation. A dud warhead leaves the drone disabled and floating, while a drone with a
     * non-explosive warhead is disabled and sinks.
     */
    public static boolean tickWildHornets(WildHornetsEntity drone) {
        if (!touchesWater(drone)) {
            return false;
        }
        if (drone.getWarheadType().isExplosive()) {
            if (waterFuzeOutcome(drone) == WATER_FUZE_DETONATE) {
                drone.detonateHighExplosive();
                return true;
            }
            disableWildHornets(drone);
            floatAtSurface(drone, 0.30D);
            emitBubbles(drone, 3);
            return true;
        }
        disableWildHornets(drone);
        sink(drone, 0.020D, 0.095D);
        emitBubbles(drone, 3);
        return true;
    }

    /**
     * Same pattern as the wild hornets, keyed on whether a warhead is fitted, with slightly softer
     * sinking.
     */
    public static boolean tickP1Sun(P1SunEntity drone) {
        if (!touchesWater(drone)) {
            return false;
        }
        if (drone.hasWarhead()) {
            if (waterFuzeOutcome(drone) == WATER_FUZE_DETONATE) {
                drone.detonate();
                return true;
            }
            disableP1Sun(drone);
            floatAtSurface(drone, 0.30D);
            emitBubbles(drone, 3);
            return true;
        }
        disableP1Sun(drone);
        sink(drone, 0.018D, 0.090D);
        emitBubbles(drone, 3);
        return true;
    }

    /**
     * No fuze roll here: the route autopilot and relay are switched off, the state is forced to
     * DISABLED if it is not already, and the drone always floats.
     */
    public static boolean tickSych1(Sych1Entity drone) {
        if (!touchesWater(drone)) {
            return false;
        }
        Sych1RouteAutopilot.disengage(drone);
        drone.setRelayEnabled(false);
        if (drone.getDroneState() != Sych1State.DISABLED) {
            drone.setDroneState(Sych1State.DISABLED);
        }
        floatAtSurface(drone, 0.30D);
        emitBubbles(drone, 1);
        return true;
    }

    /**
     * Fires the payload only when the fuze says detonate and at least one payload actually went
     * off. If the fuze detonates but nothing spawns, the drone still falls through to being
     * disabled and floating.
     */
    public static boolean tickMavic(MavicEntity drone) {
        if (!touchesWater(drone)) {
            return false;
        }
        if (hasMavicCombatLoad(drone)) {
            if (waterFuzeOutcome(drone) == WATER_FUZE_DETONATE && detonateMavicCombatLoad(drone)) {
                return true;
            }
            disableMavic(drone);
            floatAtSurface(drone, 0.30D);
            emitBubbles(drone, 2);
            return true;
        }
        disableMavic(drone);
        sink(drone, 0.012D, 0.070D);
        emitBubbles(drone, 2);
        return true;
    }

    /**
     * Same flow as the Mavic, checking all four payload slots and using heavier sinking and more
     * bubbles.
     */
    public static boolean tickBabaYaga(BabaYagaEntity drone) {
        if (!touchesWater(drone)) {
            return false;
        }
        if (hasBabaYagaCombatLoad(drone)) {
            if (waterFuzeOutcome(drone) == WATER_FUZE_DETONATE && detonateBabaYagaCombatLoad(drone)) {
                return true;
            }
            disableBabaYaga(drone);
            floatAtSurface(drone, 0.30D);
            emitBubbles(drone, 5);
            return true;
        }
        disableBabaYaga(drone);
        sink(drone, 0.028D, 0.120D);
        emitBubbles(drone, 5);
        return true;
    }

    /**
     * While launch-locked, water is ignored completely and false is returned, so none of the water
     * handling below runs.
     */
    public static boolean tickMolniya(Molniya1Entity drone) {
        if (drone.isLaunchLocked() || !touchesWater(drone)) {
            return false;
        }
        if (drone.hasPayload()) {
            if (waterFuzeOutcome(drone) == WATER_FUZE_DETONATE) {
                drone.detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
                return true;
            }
            disableMolniya(drone);
            floatAtSurface(drone, 0.30D);
            emitBubbles(drone, 3);
            return true;
        }
        disableMolniya(drone);
        sink(drone, 0.020D, 0.100D);
        emitBubbles(drone, 3);
        return true;
    }

    /**
     * The fuze is rolled only when a payload is present, since the && short-circuits. A dud, or a
     * drone with no payload, gets its inputs, rates and spool zeroed in place.
     */
    public static boolean tickHornet(HornetEntity drone) {
        if (!touchesWater(drone)) {
            return false;
        }
        if (drone.hasPayload()
            && waterFuzeOutcome(drone) == WATER_FUZE_DETONATE) {
            drone.detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
            return true;
        }
        drone.setCrashed(true);
        drone.setArmed(false);
        drone.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        drone.setAngularRates(0.0D, 0.0D, 0.0D);
        drone.setMotorSpool(0.0F);
        if (drone.hasPayload()) {
            floatAtSurface(drone, 0.30D);
        } else {
            sink(drone, 0.022D, 0.105D);
        }
        emitBubbles(drone, 3);
        return true;
    }

    /**
     * Mirrors the Hornet handling, using the same floating and sinking constants.
     */
    public static boolean tickLancet(LancetEntity drone) {
        if (!touchesWater(drone)) {
            return false;
        }
        if (drone.hasPayload()
            && waterFuzeOutcome(drone) == WATER_FUZE_DETONATE) {
            drone.detonatePayload(OrdnanceBurstGeometry.SURFACE_IMPACT);
            return true;
        }
        drone.setCrashed(true);
        drone.setArmed(false);
        drone.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        drone.setAngularRates(0.0D, 0.0D, 0.0D);
        drone.setMotorSpool(0.0F);
        if (drone.hasPayload()) {
            floatAtSurface(drone, 0.30D);
        } else {
            sink(drone, 0.022D, 0.105D);
        }
        emitBubbles(drone, 3);
        return true;
    }

    /**
     * The fuze is rolled whatever the drone is carrying. A detonation runs both the explosion
     * service and the visual effects. Any other result always floats the drone, never sinks it.
     */
    public static boolean tickHeavyStrike(FP1Entity drone) {
        if (drone.isHeavyLaunchLocked() || !touchesWater(drone)) {
            return false;
        }
        if (waterFuzeOutcome(drone) == WATER_FUZE_DETONATE) {
            FP1ImpactExplosionService.detonate(drone);
            FP1HeavyImpactEffects.detonateVisualOnly(drone);
            return true;
        }
        drone.setCrashed(true);
        drone.setEngineSpool(0.0F);
        drone.setAutopilotCommands(0.0F, 0.0F, 0.0F, 0.0F);
        drone.setAngularRates(0.0D, 0.0D, 0.0D);
        floatAtSurface(drone, 0.30D);
        emitBubbles(drone, 5);
        return true;
    }

    /**
     * Asks the entity's own water checks first, then samples points itself, which catches a drone
     * grazing water that those checks did not report.
     */
    public static boolean touchesWater(Entity entity) {
        if (entity.m_20072_() || entity.m_204036_(FluidTags.f_13131_) > 0.0D) {
            return true;
        }
        // Sample a small grid over the lower half of the bounding box.
        AABB box = entity.m_20191_().m_82406_(0.015D);
        // 3 x 2 x 3 = 18 sample points: the min, middle and max on x and z, taken from the box
        // shrunk by 0.015 so that edge points stay inside blocks the drone actually overlaps.
        double[] xs = {box.f_82288_, (box.f_82288_ + box.f_82291_) * 0.5D, box.f_82291_};
        // Just above the bottom and at mid-height, so only the lower half is tested and the top of
        // the box is never sampled.
        double[] ys = {box.f_82289_ + 0.02D, (box.f_82289_ + box.f_82292_) * 0.5D};
        double[] zs = {box.f_82290_, (box.f_82290_ + box.f_82293_) * 0.5D, box.f_82293_};
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    FluidState fluid = entity.m_9236_().m_6425_(BlockPos.m_274561_(x, y, z));
                    if (fluid.m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Rolls the fuze outcome once per entity and keeps it in persistent data.
    private static byte waterFuzeOutcome(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // A missing tag reads as 0 and falls through to a fresh roll. So does any value other than
        // 1 or 2.
        byte outcome = data.m_128445_(WATER_FUZE_OUTCOME_TAG);
        if (outcome == WATER_FUZE_DUD || outcome == WATER_FUZE_DETONATE) {
            return outcome;
        }
        outcome = entity.m_9236_().f_46441_.m_188503_(WATER_FUZE_ROLL_BOUND) == 0
            ? WATER_FUZE_DUD
            : WATER_FUZE_DETONATE;
        // Stored so that the next tick returns the same result instead of rolling again, which
        // keeps a dud from getting a second chance.
        data.m_128344_(WATER_FUZE_OUTCOME_TAG, outcome);
        return outcome;
    }

    /**
     * Each disable helper marks the drone crashed and disarmed and cuts motor spool, using
     * whatever setters that drone type exposes.
     */
    private static void disableWildHornets(WildHornetsEntity drone) {
        drone.setCrashed(true);
        drone.setArmed(false);
        drone.setMotorSpools(0.0F, 0.0F, 0.0F, 0.0F);
    }

    private static void disableP1Sun(P1SunEntity drone) {
        drone.setMotorsArmed(false);
        drone.setCrashed(true);
        drone.setMotorSpools(0.0F, 0.0F, 0.0F, 0.0F);
    }

    private static void disableMavic(MavicEntity drone) {
        drone.setArmed(false);
        drone.setCrashed(true);
        drone.setMotorSpool(0.0F);
    }

    private static void disableBabaYaga(BabaYagaEntity drone) {
        drone.setArmed(false);
        drone.setCrashed(true);
        drone.setMotorSpool(0.0F);
    }

    private static void disableMolniya(Molniya1Entity drone) {
        drone.setCrashed(true);
        drone.setArmed(false);
        drone.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
        drone.setAngularRates(0.0D, 0.0D, 0.0D);
        drone.setMotorSpool(0.0F);
    }

    /**
     * A Mavic counts as loaded if either payload slot on its frame stack holds a component.
     */
    private static boolean hasMavicCombatLoad(MavicEntity drone) {
        ItemStack frame = drone.getFrameStack();
        return MavicData.hasComponent(frame, MavicComponentSlot.PAYLOAD_1)
            || MavicData.hasComponent(frame, MavicComponentSlot.PAYLOAD_2);
    }

    /**
     * Returns false on a non-server level, or when no payload entity could be created. In both
     * cases the caller falls back to disabling the drone.
     */
    private static boolean detonateMavicCombatLoad(MavicEntity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        ItemStack frame = drone.getFrameStack();
        int count = 0;
        for (MavicComponentSlot slot : new MavicComponentSlot[]{
            MavicComponentSlot.PAYLOAD_1,
            MavicComponentSlot.PAYLOAD_2
        }) {
            if (!MavicData.hasComponent(frame, slot)) {
                continue;
            }
            // One payload entity per filled slot is placed at the drone's position, given the
            // drone's owner, and told to detonate at once.
            MavicMiniPayloadEntity payload = ModEntities.MAVIC_MINI_PAYLOAD.get().m_20615_(drone.m_9236_());
            if (payload == null) {
                continue;
            }
            payload.m_6034_(drone.m_20185_(), drone.m_20186_(), drone.m_20189_());
            payload.setOwnerUUID(drone.getOwnerUUID());
            payload.detonateImmediately();
            count++;
        }
        // The drone is discarded only when something detonated. Checking whether it is already
        // removed avoids discarding it twice.
        if (count <= 0) {
            return false;
        }
        if (!drone.m_213877_()) {
            drone.m_146870_();
        }
        return true;
    }

    private static boolean hasBabaYagaCombatLoad(BabaYagaEntity drone) {
        ItemStack frame = drone.getFrameStack();
        // Baba Yaga frames have payload slots 0 to 3, and any single filled slot counts as a
        // combat load.
        for (int index = 0; index < 4; index++) {
            if (BabaYagaData.hasComponent(frame, BabaYagaComponentSlot.payloadSlot(index))) {
                return true;
            }
        }
        return false;
    }

    private static boolean detonateBabaYagaCombatLoad(BabaYagaEntity drone) {
        if (!(drone.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        ItemStack frame = drone.getFrameStack();
        int count = 0;
        for (int index = 0; index < 4; index++) {
            ItemStack loaded = BabaYagaData.getComponent(frame, BabaYagaComponentSlot.payloadSlot(index));
            // Empty slots are skipped, so the count reflects only slots that really hold a
            // payload.
            if (loaded.m_41619_()) {
                continue;
            }
            BabaYagaPayloadEntity payload = ModEntities.BABA_YAGA_PAYLOAD.get().m_20615_(drone.m_9236_());
            if (payload == null) {
                continue;
            }
            // The payload entity receives the slot's stack, plus the drone's UUID as its source,
            // along with the owner.
            payload.setPayloadStack(loaded);
            payload.m_6034_(drone.m_20185_(), drone.m_20186_(), drone.m_20189_());
            payload.setOwnerUUID(drone.getOwnerUUID());
            payload.setSourceDroneUUID(drone.m_20148_());
            payload.detonateImmediately();
            count++;
        }
        if (count <= 0) {
            return false;
        }
        if (!drone.m_213877_()) {
            drone.m_146870_();
        }
        return true;
    }

    /**
     * Steers the entity toward a resting height, with submergedFraction of its height below the
     * surface, and damps horizontal drift.
     */
    private static void floatAtSurface(Entity entity, double submergedFraction) {
        double surfaceY = waterSurfaceY(entity);
        // For example, a surface at 63.0 with height 0.5 and fraction 0.30 gives a target of
        // 62.85.
        double targetY = surfaceY - entity.m_20206_() * submergedFraction;
        Vec3 current = entity.m_20184_();
        // A spring toward the target plus 20% of the current vertical speed, clamped to between
        // -0.055 and 0.06. For example, an entity at y 62.5 with zero speed gives 0.35 * 0.18 =
        // 0.063, which clamps to 0.06.
        double vertical = Mth.m_14008_(
            (targetY - entity.m_20186_()) * 0.18D + current.f_82480_ * 0.20D,
            -0.055D,
            0.060D
        );
        Vec3 movement = new Vec3(current.f_82479_ * 0.74D, vertical, current.f_82481_ * 0.74D);
        entity.m_20256_(movement);
        entity.m_6478_(MoverType.SELF, movement);
        // After moving, the speed is damped again (0.82 horizontal, 0.72 vertical) so that bobbing
        // dies out over a few ticks.
        entity.m_20256_(entity.m_20184_().m_82542_(0.82D, 0.72D, 0.82D));
        // Fall distance is zeroed each tick while the entity is in water.
        entity.f_19789_ = 0.0F;
    }

    /**
     * Pulls the entity down by sinkAcceleration each tick, capped at maxSinkSpeed, with horizontal
     * speed cut to 68%.
     */
    private static void sink(Entity entity, double sinkAcceleration, double maxSinkSpeed) {
        Vec3 current = entity.m_20184_();
        // Upward speed is capped at 0.015. For example, entering at -0.5 gives -0.26 - 0.02 =
        // -0.28, which clamps to -0.095 for Wild Hornets.
        double vertical = Mth.m_14008_(current.f_82480_ * 0.52D - sinkAcceleration, -maxSinkSpeed, 0.015D);
        Vec3 movement = new Vec3(current.f_82479_ * 0.68D, vertical, current.f_82481_ * 0.68D);
        entity.m_20256_(movement);
        entity.m_6478_(MoverType.SELF, movement);
        // With this extra 0.86 vertical damping, a drone starting at rest settles near -a / (1 -
        // 0.52 * 0.86). That is about -0.036 for a = 0.02, which is below the cap.
        entity.m_20256_(entity.m_20184_().m_82542_(0.78D, 0.86D, 0.78D));
        entity.f_19789_ = 0.0F;
    }

    /**
     * Scans every block column under the box, one layer below to one layer above. The surface is
     * the block y plus the fluid height at that block. The highest such surface is returned. With
     * no water found the result is the box's mid-height, so the float target sits below the middle.
     */
    private static double waterSurfaceY(Entity entity) {
        AABB box = entity.m_20191_();
        int minX = Mth.m_14107_(box.f_82288_);
        int maxX = Mth.m_14107_(box.f_82291_);
        int minY = Mth.m_14107_(box.f_82289_) - 1;
        int maxY = Mth.m_14107_(box.f_82292_) + 1;
        int minZ = Mth.m_14107_(box.f_82290_);
        int maxZ = Mth.m_14107_(box.f_82293_);

        double highest = Double.NEGATIVE_INFINITY;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    FluidState fluid = entity.m_9236_().m_6425_(pos);
                    if (fluid.m_205070_(FluidTags.f_13131_)) {
                        highest = Math.max(highest, y + fluid.m_76155_(entity.m_9236_(), pos));
                    }
                }
            }
        }
        if (highest == Double.NEGATIVE_INFINITY) {
            return entity.m_20186_() + entity.m_20206_() * 0.5D;
        }
        return highest;
    }

    private static void emitBubbles(Entity entity, int count) {
        // Bubbles appear only on server levels, and only on ticks whose count is a multiple of 6,
        // which spaces the particle packets out.
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel) || entity.f_19797_ % 6 != 0) {
            return;
        }
        // The spread grows with the entity's size, but never drops below 0.08 horizontally or 0.04
        // vertically, so small drones still show a visible cloud.
        serverLevel.m_8767_(
            ParticleTypes.f_123795_,
            entity.m_20185_(),
            entity.m_20186_() + entity.m_20206_() * 0.35D,
            entity.m_20189_(),
            count,
            Math.max(0.08D, entity.m_20205_() * 0.30D),
            Math.max(0.04D, entity.m_20206_() * 0.18D),
            Math.max(0.08D, entity.m_20205_() * 0.30D),
            0.015D
        );
    }
}
