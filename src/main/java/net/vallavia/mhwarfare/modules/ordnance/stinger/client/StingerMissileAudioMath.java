/*
 * Maps distance to a gain that falls from 1 at zero blocks to 0 at 640 blocks, following a
 * square-root curve.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

public final class StingerMissileAudioMath {
    public static final double MAX_AUDIBLE_DISTANCE_BLOCKS = 640.0D;

    private StingerMissileAudioMath() {
    }

    public static float distanceGain(double distanceBlocks) {
        // NaN, infinite and negative distances give silence rather than a gain above 1.
        if (!Double.isFinite(distanceBlocks) || distanceBlocks < 0.0D) return 0.0F;
        // For example, 160 blocks gives 1 - 0.25 = 0.75, and its square root is about 0.866. Any
        // distance of 640 or more gives 0.
        double normalized = 1.0D - Math.min(1.0D, distanceBlocks / MAX_AUDIBLE_DISTANCE_BLOCKS);
        return (float) Math.sqrt(Math.max(0.0D, normalized));
    }
}
