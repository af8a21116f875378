/*
 * Holds the stats of one drone part. Each static factory builds one part kind at a tier from 1 to
 * 5 by taking one of five per-tier constants through value, and the compact constructor normalises
 * every instance. A part kind leaves the fields it does not use at zero, with zoom at 1 and the
 * camera NONE, so the loadout code can sum or average every slot without special cases.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

public record MavicComponentSpecification(
        int tier,
        double massGrams,
        double totalThrustGrams,
        double batteryCapacityWattHours,
        double nominalVoltage,
        double signalRangeBlocks,
        double videoLatencyMilliseconds,
        double responseFactor,
        double obstacleRangeBlocks,
        double maximumZoom,
        MavicCameraModule cameraModule,
        boolean doublePayloadRelease) {

    /**
     * Applies to every record, factories included. The tier is forced into 1..5. Gram, watt-hour,
     * voltage, range and latency values turn negative, NaN or infinite input into 0.
     * responseFactor is floored at 0, zoom is at least 1, and a null camera becomes NONE. For
     * example, tier 7 becomes 5 and a mass of -3 becomes 0.
     */
    public MavicComponentSpecification {
        tier = clampTier(tier);
        massGrams = nonNegative(massGrams);
        totalThrustGrams = nonNegative(totalThrustGrams);
        batteryCapacityWattHours = nonNegative(batteryCapacityWattHours);
        nominalVoltage = nonNegative(nominalVoltage);
        signalRangeBlocks = nonNegative(signalRangeBlocks);
        videoLatencyMilliseconds = nonNegative(videoLatencyMilliseconds);
        responseFactor = Math.max(0.0D, responseFactor);
        obstacleRangeBlocks = nonNegative(obstacleRangeBlocks);
        maximumZoom = Math.max(1.0D, maximumZoom);
        cameraModule = cameraModule == null ? MavicCameraModule.NONE : cameraModule;
    }

    /**
     * Only motors set totalThrustGrams. Tier 3 gives 42 g, 570 g of thrust and a response of 0.88,
     * and each higher tier is lighter and stronger.
     */
    public static MavicComponentSpecification motor(int tier) {
        int t = clampTier(tier);
        return new MavicComponentSpecification(t, value(t, 46.0D, 44.0D, 42.0D, 40.0D, 38.0D),
                value(t, 430.0D, 500.0D, 570.0D, 640.0D, 720.0D), 0.0D, 0.0D, 0.0D, 0.0D,
                value(t, 0.72D, 0.80D, 0.88D, 0.96D, 1.04D), 0.0D, 1.0D, MavicCameraModule.NONE, false);
    }

    public static MavicComponentSpecification propeller(int tier) {
        int t = clampTier(tier);
        return new MavicComponentSpecification(t, value(t, 12.0D, 11.0D, 10.0D, 9.0D, 8.0D), 0.0D, 0.0D,
                0.0D, 0.0D, 0.0D, value(t, 0.78D, 0.84D, 0.90D, 0.96D, 1.02D), 0.0D, 1.0D,
                MavicCameraModule.NONE, false);
    }

    public static MavicComponentSpecification battery(int tier) {
        int t = clampTier(tier);
        return new MavicComponentSpecification(t, value(t, 280.0D, 290.0D, 300.0D, 310.0D, 315.0D), 0.0D,
                value(t, 48.0D, 58.0D, 68.0D, 78.0D, 88.0D), value(t, 11.1D, 11.1D, 14.8D, 15.4D, 15.4D),
                0.0D, 0.0D, value(t, 0.82D, 0.88D, 0.94D, 1.00D, 1.04D), 0.0D, 1.0D,
                MavicCameraModule.NONE, false);
    }

    /**
     * The only factory that sets a camera module or a zoom above 1; latency falls with tier, from
     * 42 ms at tier 1 to 14 ms at tier 5.
     */
    public static MavicComponentSpecification multisensorCamera(int tier) {
        int t = clampTier(tier);
        return new MavicComponentSpecification(t, value(t, 102.0D, 100.0D, 98.0D, 96.0D, 94.0D), 0.0D, 0.0D,
                0.0D, 0.0D, value(t, 42.0D, 34.0D, 27.0D, 20.0D, 14.0D),
                value(t, 0.76D, 0.83D, 0.90D, 0.97D, 1.04D), 0.0D, value(t, 6.0D, 8.0D, 12.0D, 16.0D, 20.0D),
                MavicCameraModule.MULTISENSOR, false);
    }

    public static MavicComponentSpecification flightController(int tier) {
        int t = clampTier(tier);
        return new MavicComponentSpecification(t, value(t, 42.0D, 40.0D, 38.0D, 36.0D, 34.0D), 0.0D, 0.0D,
                0.0D, 0.0D, 0.0D, value(t, 0.75D, 0.84D, 0.92D, 1.00D, 1.08D), 0.0D, 1.0D,
                MavicCameraModule.NONE, false);
    }

    /**
     * The only part with a signal range; its latency is added to the camera's when the loadout
     * totals video delay.
     */
    public static MavicComponentSpecification controlModule(int tier) {
        int t = clampTier(tier);
        return new MavicComponentSpecification(t, value(t, 50.0D, 48.0D, 46.0D, 44.0D, 42.0D), 0.0D, 0.0D,
                0.0D, value(t, 768.0D, 1024.0D, 1536.0D, 2048.0D, 3072.0D),
                value(t, 36.0D, 28.0D, 20.0D, 14.0D, 9.0D), value(t, 0.80D, 0.86D, 0.92D, 0.98D, 1.05D),
                0.0D, 1.0D, MavicCameraModule.NONE, false);
    }

    public static MavicComponentSpecification obstacleSensor(int tier) {
        int t = clampTier(tier);
        return new MavicComponentSpecification(t, value(t, 48.0D, 46.0D, 44.0D, 42.0D, 40.0D), 0.0D, 0.0D,
                0.0D, 0.0D, 0.0D, value(t, 0.78D, 0.84D, 0.90D, 0.96D, 1.02D),
                value(t, 4.0D, 6.0D, 8.0D, 12.0D, 16.0D), 1.0D, MavicCameraModule.NONE, false);
    }

    /**
     * Has a fixed tier of 4 and no tier argument, and is the only factory that sets
     * doublePayloadRelease.
     */
    public static MavicComponentSpecification doubleRelease() {
        return new MavicComponentSpecification(4, 92.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.90D, 0.0D, 1.0D,
                MavicCameraModule.NONE, true);
    }

    public static MavicComponentSpecification miniPayload() {
        return new MavicComponentSpecification(4, 310.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 1.0D,
                MavicCameraModule.NONE, false);
    }

    /**
     * Used for a slot with no valid part. Its zero mass and thrust keep it out of the sums and the
     * response averages, while its zoom stays 1.
     */
    public static MavicComponentSpecification empty() {
        return new MavicComponentSpecification(1, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D,
                MavicCameraModule.NONE, false);
    }

    /**
     * Out-of-range tiers go to the nearest end, so 0 or a negative tier reads as 1 and 9 reads as
     * 5.
     */
    private static int clampTier(int tier) {
        return Math.max(1, Math.min(5, tier));
    }

    /**
     * The tier is clamped again here, so the default branch serves tier 5 and anything above it.
     */
    private static double value(int tier, double one, double two, double three, double four, double five) {
        return switch (clampTier(tier)) {
            case 1 -> one;
            case 2 -> two;
            case 3 -> three;
            case 4 -> four;
            default -> five;
        };
    }

    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
}
