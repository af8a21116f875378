package net.vallavia.mhwarfare.modules.drones.client.propeller;

/**
 * Client-side propeller visual thresholds, in RPM.
 *
 * <ul>
 *   <li>solid blades render below the cutover;</li>
 *   <li>blur alpha rises between the blur start and blur full speeds.</li>
 * </ul>
 */
public record PropellerVisualProfile(float fullScaleRpm,
        float blurStartRpm,
        float solidBladeCutoverRpm,
        float blurFullRpm,
        float maximumBlurAlpha) {

    /**
     * Order matters because each bound builds on the one before. blurStart stays at least 1 below
     * fullScale, and blurFull stays at least blurStart + 1, so the blur span is never zero.
     * Example: fullScale 0 becomes 1, blurStart 0, blurFull 1.
     */
    public PropellerVisualProfile {
        fullScaleRpm = Math.max(1.0F, finiteOrZero(fullScaleRpm));
        float maximumBlurStart = Math.max(0.0F, fullScaleRpm - 1.0F);
        blurStartRpm = clamp(finiteOrZero(blurStartRpm), 0.0F, maximumBlurStart);
        blurFullRpm = clamp(finiteOrZero(blurFullRpm), blurStartRpm + 1.0F, fullScaleRpm);
        solidBladeCutoverRpm = clamp(finiteOrZero(solidBladeCutoverRpm), blurStartRpm, blurFullRpm);
        // Blur alpha is capped at 0.96.
        maximumBlurAlpha = clamp(finiteOrZero(maximumBlurAlpha), 0.0F, 0.96F);
    }

    private static float finiteOrZero(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
