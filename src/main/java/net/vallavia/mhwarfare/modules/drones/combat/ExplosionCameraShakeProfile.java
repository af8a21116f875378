/*
 * Enumerates fixed camera shake presets for drone wrecks, battery detonations, payloads, mines and
 * mortars. Each preset carries a network id, a reach in blocks, a lifetime in ticks, per-axis
 * rotation amplitudes, an oscillation rate and an initial kick. byNetworkId maps an id back to a
 * preset.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

/**
 * Rotational camera shake parameters per explosion kind, identified on the
 * network by {@code networkId}.
 */
public enum ExplosionCameraShakeProfile {
    /**
     * Ids here run 0 to 15 in declaration order without gaps. A new constant needs an id no other
     * constant uses, because byNetworkId returns the first match.
     */
    DRONE_AIRFRAME(0, 38.0, 9, 0.20f, 0.48f, 0.30f, 2.95, 0.08f),
    WILD_HORNETS_BATTERY(1, 52.0, 11, 0.32f, 0.82f, 0.48f, 2.85, 0.15f),
    MAVIC_BATTERY(2, 44.0, 10, 0.25f, 0.62f, 0.38f, 3.00, 0.12f),
    P1SUN_BATTERY(3, 58.0, 12, 0.35f, 0.92f, 0.55f, 2.65, 0.18f),
    SYCH_BATTERY(4, 62.0, 12, 0.36f, 0.98f, 0.58f, 2.55, 0.18f),
    MAVIC_PAYLOAD(5, 72.0, 14, 0.48f, 1.25f, 0.78f, 2.60, 0.28f),
    FPV_PAYLOAD(6, 88.0, 16, 0.65f, 1.75f, 1.05f, 2.55, 0.38f),
    BABA_PAYLOAD(7, 112.0, 18, 0.82f, 2.35f, 1.40f, 2.32, 0.48f),
    P1SUN_LIGHT(8, 72.0, 14, 0.45f, 1.15f, 0.72f, 2.65, 0.25f),
    P1SUN_MEDIUM(9, 88.0, 16, 0.60f, 1.65f, 1.00f, 2.50, 0.34f),
    P1SUN_HEAVY(10, 104.0, 18, 0.75f, 2.15f, 1.32f, 2.35, 0.42f),
    COMPACT_ORDNANCE(11, 96.0, 16, 0.62f, 1.75f, 1.05f, 2.55, 0.34f),
    HEAVY_MINE(12, 132.0, 20, 1.00f, 3.05f, 1.85f, 2.20, 0.62f),
    MORTAR_STANDARD(13, 118.0, 18, 0.75f, 2.45f, 1.45f, 2.90, 0.58f),
    MORTAR_HEAVY(14, 148.0, 21, 0.95f, 3.25f, 1.95f, 2.78, 0.72f),
    BABA_RUNAWAY(15, 90.0, 17, 0.62f, 1.90f, 1.15f, 2.18, 0.42f);

    private final int networkId;
    /**
     * Reach ranges from 38 blocks for DRONE_AIRFRAME to 148 for MORTAR_HEAVY, and lifetime from 9
     * to 21 ticks.
     */
    private final double maxDistanceBlocks;
    private final int lifetimeTicks;
    private final float yawAmplitude;
    private final float pitchAmplitude;
    private final float rollAmplitude;
    /**
     * Unlike the float amplitudes this is a double, and its values lie between 2.18 and 3.00.
     */
    private final double oscillationRate;
    private final float initialKick;

    ExplosionCameraShakeProfile(
            int networkId,
            double maxDistanceBlocks,
            int lifetimeTicks,
            float yawAmplitude,
            float pitchAmplitude,
            float rollAmplitude,
            double oscillationRate,
            float initialKick
    ) {
        this.networkId = networkId;
        this.maxDistanceBlocks = maxDistanceBlocks;
        this.lifetimeTicks = lifetimeTicks;
        this.yawAmplitude = yawAmplitude;
        this.pitchAmplitude = pitchAmplitude;
        this.rollAmplitude = rollAmplitude;
        this.oscillationRate = oscillationRate;
        this.initialKick = initialKick;
    }

    public int networkId() { return networkId; }
    public double maxDistanceBlocks() { return maxDistanceBlocks; }
    public int lifetimeTicks() { return lifetimeTicks; }
    public float yawAmplitude() { return yawAmplitude; }
    public float pitchAmplitude() { return pitchAmplitude; }
    public float rollAmplitude() { return rollAmplitude; }
    public double oscillationRate() { return oscillationRate; }
    public float initialKick() { return initialKick; }

    /**
     * Linear scan over the 16 constants; any unknown id, including a negative one, decodes to
     * DRONE_AIRFRAME rather than failing.
     */
    public static ExplosionCameraShakeProfile byNetworkId(int id) {
        for (ExplosionCameraShakeProfile profile : values()) {
            if (profile.networkId == id) {
                return profile;
            }
        }
        return DRONE_AIRFRAME;
    }
}
