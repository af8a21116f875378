/*
 * Decides on the server whether an operator's control packet reaches a drone under jamming, and
 * applies each drone type's failsafe once control jamming reaches 80 percent. shouldDeliver reads
 * the drone's control link and jamming snapshot from SignalNetworkService. Ground-station commands
 * reuse it with a remapped sequence value, and controlJamming exposes the same control percent to
 * callers.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class DroneJammingControl {
    private DroneJammingControl() {
    }

    /**
     * Missing operator, drone or server drops the packet. A drone with no control link always gets
     * the packet, and a disconnected link never does. Below 25 percent interference the packet is
     * always delivered; at 80 percent or more it is always dropped.
     */
    public static boolean shouldDeliver(ServerPlayer operator, UUID droneId, int sequence) {
        if (operator == null || droneId == null || operator.m_20194_() == null) {
            return false;
        }
        SignalNetworkService service = SignalNetworkService.get(operator.m_20194_());
        SignalLink link = service.getDroneControlLink(droneId).orElse(null);
        if (link == null) {
            return true;
        }
        if (!link.isConnected()) {
            return false;
        }
        double interference = service.getDroneJammingSnapshot(droneId).controlPercent();
        if (interference < 25.0) {
            return true;
        }
        if (interference >= 80.0) {
            return false;
        }
        double dropChance;
        // The drop chance rises linearly from 2 to 18 percent across 25–55 percent interference,
        // then from 18 to 65 percent across 55–80. At 40: 0.02 + 15/30 * 0.16 = 0.10. At 70: 0.18
        // + 15/25 * 0.47 = 0.462.
        if (interference < 55.0) {
            dropChance = 0.02 + (interference - 25.0) / 30.0 * 0.16;
        } else {
            dropChance = 0.18 + (interference - 55.0) / 25.0 * 0.47;
        }
        // The link's own packet loss sets a floor, capped at 45 percent. At 30 percent
        // interference the ramp gives about 0.047, but 30 percent packet loss raises it to 0.30.
        dropChance = Math.max(dropChance, Math.min(0.45, link.packetLossPercent() / 100.0));
        // Deterministic per-packet drop decision, stable within a two-tick window
        int hash = operator.m_20148_().hashCode();
        hash = 31 * hash + droneId.hashCode();
        hash = 31 * hash + sequence;
        hash = 31 * hash + (int) (operator.m_9236_().m_46467_() / 2L);
        // Folds the high bits into the low ones before reducing to a bucket from 0 to 9999. The
        // packet is delivered when the bucket is at or above the threshold, so a 0.10 drop chance
        // drops buckets 0–999.
        hash ^= hash >>> 16;
        int bucket = Math.floorMod(hash, 10_000);
        return bucket >= (int) Math.round(dropChance * 10_000.0);
    }

    public static boolean shouldDeliverGroundStationCommand(
        ServerPlayer operator,
        UUID droneId,
        int commandDiscriminator
    ) {
        // The discriminator is XORed with a fixed constant before being passed as the sequence, so
        // commands feed the hash a different value from a plain sequence number equal to the
        // discriminator.
        return shouldDeliver(operator, droneId, 0x47_53_00_00 ^ commandDiscriminator);
    }

    /**
     * Below 80 percent control jamming nothing happens. Otherwise the first matching drone type
     * gets its failsafe, and unmatched entities are left alone.
     */
    public static void applyCriticalFailsafe(Entity drone, double controlJamming) {
        if (drone == null || controlJamming < 80.0) {
            return;
        }
        if (drone instanceof MavicEntity mavic) {
            // A Mavic returns to its controller only if that mode is configured, its owner is
            // online and beginReturnToController succeeds. In every other case all four inputs are
            // zeroed.
            if (MHWarfareConfig.SERVER.mavicFailsafeMode.get()
                == MHWarfareConfig.MavicFailsafeMode.RETURN_TO_CONTROLLER
                && mavic.getOwnerUUID() != null && mavic.m_9236_().m_7654_() != null) {
                ServerPlayer owner = mavic.m_9236_().m_7654_().m_6846_()
                    .m_11259_(mavic.getOwnerUUID());
                if (owner != null && mavic.beginReturnToController(owner)) {
                    return;
                }
            }
            mavic.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
            return;
        }
        // Inputs are cleared first. The drone then either starts a controlled descent or, with
        // descent switched off, captures a hover target using 0.0.
        if (drone instanceof BabaYagaEntity babaYaga) {
            babaYaga.clearControlInputs();
            if (MHWarfareConfig.SERVER.babaYagaFailsafeMode.get()
                == MHWarfareConfig.BabaYagaFailsafeMode.CONTROLLED_DESCENT) {
                babaYaga.setEmergencyDescent(true);
            } else {
                babaYaga.setEmergencyDescent(false);
                babaYaga.captureHoverTarget(0.0);
            }
            return;
        }
        // Only the EMERGENCY_DROP mode zeroes the inputs; any other mode leaves the drone flying
        // on its current inputs.
        if (drone instanceof WildHornetsEntity wildHornets) {
            if (MHWarfareConfig.SERVER.wildHornetsFailsafeMode.get()
                == MHWarfareConfig.WildHornetsFailsafeMode.EMERGENCY_DROP) {
                wildHornets.setControlInputs(0.0F, 0.0F, 0.0F, 0.0F);
            }
            return;
        }
        // Keeps the current throttle and zeroes the other three inputs; the Hornet, Lancet and
        // Alexa Spatium cases below do the same.
        if (drone instanceof Molniya1Entity molniya1) {
            molniya1.setControlInputs(molniya1.getThrottleInput(), 0.0F, 0.0F, 0.0F);
            return;
        }
        if (drone instanceof HornetEntity hornet) {
            hornet.setControlInputs(hornet.getThrottleInput(), 0.0F, 0.0F, 0.0F);
            return;
        }
        // In CONTINUE_GUIDANCE mode with guidance active, nothing changes. Otherwise steering is
        // zeroed with throttle held, and guidance is switched off only when the mode is not
        // CONTINUE_GUIDANCE.
        if (drone instanceof P1SunEntity p1Sun) {
            boolean continueGuidance =
                MHWarfareConfig.SERVER.p1SunFailsafeMode.get()
                    == MHWarfareConfig.P1SunFailsafeMode.CONTINUE_GUIDANCE;
            if (!continueGuidance || !p1Sun.isGuidanceActive()) {
                if (!continueGuidance) {
                    p1Sun.setGuidanceActive(false);
                }
                p1Sun.setControlInputs(p1Sun.getThrottleInput(), 0.0F, 0.0F, 0.0F);
            }
            return;
        }
        if (drone instanceof Sych1Entity sych1) {
            boolean continueRoute =
                MHWarfareConfig.SERVER.sych1FailsafeMode.get()
                    == MHWarfareConfig.Sych1FailsafeMode.CONTINUE_ROUTE;
            // The drone keeps flying only when the mode is CONTINUE_ROUTE and a route is enabled.
            // Otherwise steering is zeroed, with throttle passed last and set from the current
            // throttle fraction.
            if (continueRoute && DroneRouteData.isEnabled(sych1)) {
                return;
            }
            Sych1FlightPhysics.setControlInputs(sych1, 0.0F, 0.0F, 0.0F,
                (float) Sych1FlightPhysics.getThrottleFraction(sych1));
            return;
        }
        if (drone instanceof LancetEntity lancet) {
            lancet.setControlInputs(lancet.getThrottleInput(), 0.0F, 0.0F, 0.0F);
            return;
        }
        if (drone instanceof AlexaSpatiumEntity alexa) {
            alexa.setControlInputs(alexa.getThrottleInput(), 0.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Returns 0.0 when the operator, its server or the drone id is missing.
     */
    public static double controlJamming(ServerPlayer operator, UUID droneId) {
        return operator == null || operator.m_20194_() == null || droneId == null
            ? 0.0
            : SignalNetworkService.get(operator.m_20194_()).getDroneJammingSnapshot(droneId).controlPercent();
    }
}
