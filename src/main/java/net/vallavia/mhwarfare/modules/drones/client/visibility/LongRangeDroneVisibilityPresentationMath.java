package net.vallavia.mhwarfare.modules.drones.client.visibility;

/**
 * Widens the vanilla fog window for the long-range drone proxy so that fog
 * starts no nearer than {@code PROXY_FOG_START_BLOCKS} and ends no nearer than
 * {@code PROXY_FOG_END_BLOCKS}.
 */
public final class LongRangeDroneVisibilityPresentationMath {
    private static final double PROXY_FOG_START_BLOCKS = 768.0;
    private static final double PROXY_FOG_END_BLOCKS = 7680.0;

    private LongRangeDroneVisibilityPresentationMath() {
    }

    /**
     * Example: a vanilla window of 0..192 becomes 768..7680, while a window already past both
     * floors is kept as it is.
     */
    public static FogEnvelope extendedProxyFog(float vanillaStart, float vanillaEnd) {
        double safeStart = Float.isFinite(vanillaStart) ? vanillaStart : 0.0;
        // A non-finite or inverted end is replaced so the end always lies at least one block past
        // the start.
        double safeEnd = Float.isFinite(vanillaEnd) ? Math.max(safeStart + 1.0, vanillaEnd) : safeStart + 1.0;
        double end = Math.max(safeEnd, PROXY_FOG_END_BLOCKS);
        double start = Math.max(safeStart, PROXY_FOG_START_BLOCKS);
        // The earlier steps keep end above start, except for very large values where adding one
        // block is lost to double rounding.
        if (start >= end) {
            start = Math.max(0.0, end - 1.0);
        }
        return new FogEnvelope((float) start, (float) end);
    }

    public record FogEnvelope(float startBlocks, float endBlocks) {
    }
}
