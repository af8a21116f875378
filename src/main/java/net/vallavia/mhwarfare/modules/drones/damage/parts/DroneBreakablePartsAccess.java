/*
 * Gives callers one way to read part state whatever the drone. A Sych1Entity is answered from
 * DroneDamageSystem conditions and its damage flags, with subsystems mapped to part ids through
 * DroneBreakablePartProfiles.sychPartId and back by a linear search, while every other entity is
 * handed to DroneBreakablePartsRuntime. The SYCH-1 path only reads, and its snapshot is rebuilt on
 * each call.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.minecraft.world.entity.Entity;

/**
 * Uniform part-state access for drones. SYCH-1 damage state is mapped into
 * the generic part model; other entities are delegated to the runtime.
 */
public final class DroneBreakablePartsAccess {

    private DroneBreakablePartsAccess() {
    }

    public static boolean supports(Entity entity) {
        return entity instanceof Sych1Entity || DroneBreakablePartsRuntime.supports(entity);
    }

    public static DroneBreakablePartProfile profile(Entity entity) {
        if (entity instanceof Sych1Entity) {
            return DroneBreakablePartProfiles.SYCH_1;
        }
        return DroneBreakablePartsRuntime.profile(entity);
    }

    public static DroneBreakablePartSnapshot snapshot(Entity entity) {
        if (entity instanceof Sych1Entity sych) {
            return sychSnapshot(sych);
        }
        return DroneBreakablePartsRuntime.snapshot(entity);
    }

    /**
     * For a SYCH-1, ids that map to no subsystem, including null, report 1 instead of throwing.
     */
    public static float condition(Entity entity, String partId) {
        if (entity instanceof Sych1Entity sych) {
            DroneSubsystem subsystem = sychSubsystem(partId);
            return subsystem == null
                    ? 1f
                    : (float) DroneDamageSystem.getCondition(sych, subsystem);
        }
        return DroneBreakablePartsRuntime.condition(entity, partId);
    }

    public static boolean isDetached(Entity entity, String partId) {
        if (entity instanceof Sych1Entity sych) {
            return sychDetached(sych, partId);
        }
        return DroneBreakablePartsRuntime.isDetached(entity, partId);
    }

    private static DroneBreakablePartSnapshot sychSnapshot(Sych1Entity sych) {
        Map<String, Float> conditions = new LinkedHashMap<>();
        Set<String> detached = new LinkedHashSet<>();
        // Subsystems without a part id are left out of the snapshot entirely.
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            String id = DroneBreakablePartProfiles.sychPartId(subsystem);
            if (id == null) continue;
            conditions.put(id, (float) DroneDamageSystem.getCondition(sych, subsystem));
            if (sychDetached(sych, id)) detached.add(id);
        }
        return new DroneBreakablePartSnapshot(conditions, detached);
    }

    /**
     * Reverse lookup over every subsystem; null or unmatched ids give null.
     */
    private static DroneSubsystem sychSubsystem(String partId) {
        if (partId == null) return null;
        for (DroneSubsystem subsystem : DroneSubsystem.values()) {
            if (partId.equals(DroneBreakablePartProfiles.sychPartId(subsystem))) {
                return subsystem;
            }
        }
        return null;
    }

    private static boolean sychDetached(Sych1Entity sych, String partId) {
        DroneSubsystem subsystem = sychSubsystem(partId);
        if (subsystem == null) return false;
        // Bit in the SYCH-1 damage flags that marks the subsystem as detached.
        int bit = switch (subsystem) {
            case LEFT_WING      -> 1;
            case RIGHT_WING     -> 2;
            case PROPELLER      -> 4;
            case MOTOR          -> 8;
            case ANTENNA        -> 16;
            case CAMERA         -> 32;
            case LANDING_GEAR   -> 64;
            // Subsystems outside these seven are never reported detached, even though they still
            // have a condition.
            default             -> 0;
        };
        // Flags of 6 set bits 2 and 4, so RIGHT_WING and PROPELLER read as detached and every
        // other case reads as attached.
        return bit != 0 && (sych.getDamageFlags() & bit) != 0;
    }
}
