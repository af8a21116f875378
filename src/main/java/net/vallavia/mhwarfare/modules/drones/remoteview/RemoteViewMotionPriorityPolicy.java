package net.vallavia.mhwarfare.modules.drones.remoteview;

/** Classifies motion speed as fast or not. */
public final class RemoteViewMotionPriorityPolicy {
    /** 40 blocks per second at 20 ticks per second. */
    public static final double FAST_MOTION_THRESHOLD_BLOCKS_PER_TICK = 2.0D;

    private RemoteViewMotionPriorityPolicy() {}

    /**
     * NaN and infinities are never fast. Negatives clamp to 0, so they are never fast either. The
     * threshold is inclusive: exactly 2.0 counts as fast.
     */
    public static boolean isFastMotion(double speedBlocksPerTick) {
        return Double.isFinite(speedBlocksPerTick)
                && Math.max(0.0D, speedBlocksPerTick)
                >= FAST_MOTION_THRESHOLD_BLOCKS_PER_TICK;
    }
}
