/*
 * Computes one uniform scale that fits fixed-size content inside a viewport, capped further when
 * the effective GUI scale exceeds 2. It also provides the inverse mappings from screen positions
 * and movements back to design units; toDesignCoordinate and toDesignDelta divide by the same
 * scale that fitScale returns.
 */
package net.vallavia.mhwarfare.client.ui;

import net.minecraft.util.Mth;

/** Pure scale math shared by responsive menus. */
public final class ResponsiveGuiMath {
    private static final float MIN_SCALE = 0.35f;
    private static final float REFERENCE_GUI_SCALE = 2.0f;
    private static final float MIN_HIGH_GUI_SCALE_CAP = 0.25f;

    private ResponsiveGuiMath() {
    }

    public static float fitScale(
        int viewportWidth,
        int viewportHeight,
        int contentWidth,
        int contentHeight,
        int margin
    ) {
        return fitScale(
            viewportWidth,
            viewportHeight,
            contentWidth,
            contentHeight,
            margin,
            1.0
        );
    }

    public static float fitScale(
        int viewportWidth,
        int viewportHeight,
        int contentWidth,
        int contentHeight,
        int margin,
        double effectiveGuiScale
    ) {
        // Math.max keeps every size and divisor at least 1, so large margins or empty content
        // never divide by zero. Example: viewport 400x300, margin 8 and content 480x240 give
        // 384/480 = 0.8 and 284/240 ≈ 1.18, so 0.8 is passed on.
        int safeWidth = Math.max(1, viewportWidth - margin * 2);
        int safeHeight = Math.max(1, viewportHeight - margin * 2);
        float widthScale = (float) safeWidth / Math.max(1, contentWidth);
        float heightScale = (float) safeHeight / Math.max(1, contentHeight);
        float viewportFit = Mth.m_14036_(
            Math.min(widthScale, heightScale),
            MIN_SCALE,
            1.0f
        );
        return Math.min(
            viewportFit,
            highGuiScaleCap(effectiveGuiScale)
        );
    }

    /**
     * Above the reference GUI scale, caps the design scale in proportion to
     * the effective GUI scale instead of stretching it to the full viewport.
     */
    public static float highGuiScaleCap(double effectiveGuiScale) {
        // NaN, infinite scales, and scales up to 2 impose no cap; a scale of 4 gives 2/4 = 0.5.
        if (!Double.isFinite(effectiveGuiScale)
            || effectiveGuiScale <= REFERENCE_GUI_SCALE) {
            return 1.0f;
        }
        float reference = (float) (
            REFERENCE_GUI_SCALE / effectiveGuiScale
        );
        return Mth.m_14036_(
            reference,
            MIN_HIGH_GUI_SCALE_CAP,
            1.0f
        );
    }

    public static double toDesignCoordinate(
        double screenCoordinate,
        int viewportSize,
        float scale
    ) {
        double center = viewportSize * 0.5;
        // Inverts the scale about the viewport centre: with viewport 400 and scale 0.5, screen 250
        // maps to 200 + 50/0.5 = 300, and the 0.001 floor stops zero or negative scales from
        // dividing.
        return center + (screenCoordinate - center)
            / Math.max(0.001f, scale);
    }

    public static double toDesignDelta(double delta, float scale) {
        return delta / Math.max(0.001f, scale);
    }
}
