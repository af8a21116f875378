/*
 * Validates and normalizes the integer video sensor mode that a drone camera may use. Each request
 * is first clamped into the DAY..THERMAL range, then checked against the frame's installed camera.
 * Wild Hornets frames decide by the camera module in their CAMERA slot and a night-vision upgrade
 * flag, and fall back to that module's default mode. Molniya frames allow only DAY, or
 * NIGHT_VISION when the frame has the upgrade, and fall back to DAY.
 */
package net.vallavia.mhwarfare.modules.drones.camera;

import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Data;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsCameraModule;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.minecraft.world.item.ItemStack;

public final class DroneVideoSensorState {
    public static final int DAY = 0;
    public static final int NIGHT_VISION = 1;
    public static final int THERMAL = 2;

    private DroneVideoSensorState() {
    }

    /**
     * Out-of-range values saturate rather than fail: -3 becomes DAY (0) and 7 becomes THERMAL (2).
     */
    public static int clamp(int mode) {
        return Math.max(DAY, Math.min(THERMAL, mode));
    }

    public static int defaultForWildHornets(ItemStack frame) {
        // The case labels here are camera-module enum constants, and only the arrow results are
        // this class's int modes, so DAY, MULTISENSOR and NONE modules all default to DAY.
        return switch (WildHornetsLoadout.specification(frame, WildHornetsComponentSlot.CAMERA).cameraModule()) {
            case NIGHT_VISION -> NIGHT_VISION;
            case THERMAL -> THERMAL;
            default -> DAY;
        };
    }

    public static boolean isAllowedForWildHornets(ItemStack frame, int requested) {
        int mode = clamp(requested);
        return switch (WildHornetsLoadout.specification(frame, WildHornetsComponentSlot.CAMERA).cameraModule()) {
            case NIGHT_VISION -> mode == NIGHT_VISION;
            case THERMAL -> mode == THERMAL;
            case DAY -> mode == DAY || (mode == NIGHT_VISION && WildHornetsLoadout.hasNightVisionUpgrade(frame));
            case MULTISENSOR -> true;
            case NONE -> mode == DAY;
        };
    }

    public static int sanitizeForWildHornets(ItemStack frame, int requested) {
        int mode = clamp(requested);
        return isAllowedForWildHornets(frame, mode) ? mode : defaultForWildHornets(frame);
    }

    public static boolean isAllowedForMolniya(ItemStack frame, int requested) {
        int mode = clamp(requested);
        return mode == DAY || (mode == NIGHT_VISION && Molniya1Data.hasNightVisionUpgrade(frame));
    }

    public static int sanitizeForMolniya(ItemStack frame, int requested) {
        int mode = clamp(requested);
        return isAllowedForMolniya(frame, mode) ? mode : DAY;
    }
}
