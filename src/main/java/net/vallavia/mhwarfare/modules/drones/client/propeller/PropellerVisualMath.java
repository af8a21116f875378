/*
 * Maps a spool fraction to displayed RPM and turns RPM into per-tick rotation, blur opacity and a
 * solid-versus-blurred blade choice, all as pure functions of a PropellerVisualProfile.
 * PropellerVisualRuntime chains rpm, radiansPerTick and wrapRadians to accumulate phase, then
 * blurAlpha and shouldRenderSolidBlades to pick the look.
 */
package net.vallavia.mhwarfare.modules.drones.client.propeller;

/** Pure helpers for propeller visuals. */
public final class PropellerVisualMath {
    public static final float TWO_PI = (float) (Math.PI * 2.0d);

    private PropellerVisualMath() {}

    public static float clamp01(float value) {
        // NaN and both infinities give 0, so +Infinity does not saturate to 1.
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    public static float rpm(float spoolFraction, PropellerVisualProfile profile) {
        return profile == null ? 0.0F : clamp01(spoolFraction) * profile.fullScaleRpm();
    }

    public static float radiansPerTick(float rpm) {
        return !Float.isFinite(rpm) || rpm <= 0.0F
                ? 0.0F
                : rpm * TWO_PI / 1200.0F;
    }

    public static float blurAlpha(float rpm, PropellerVisualProfile profile) {
        if (profile == null || !Float.isFinite(rpm) || rpm <= profile.blurStartRpm()) return 0.0F;
        float span = Math.max(1.0F, profile.blurFullRpm() - profile.blurStartRpm());
        float normalized = clamp01((rpm - profile.blurStartRpm()) / span);
        // Smoothstep easing with zero slope at both ends.
        normalized = normalized * normalized * (3.0F - 2.0F * normalized);
        return normalized * profile.maximumBlurAlpha();
    }

    public static boolean shouldRenderSolidBlades(float rpm, PropellerVisualProfile profile) {
        return profile == null || !Float.isFinite(rpm) || rpm < profile.solidBladeCutoverRpm();
    }

    public static float wrapRadians(float radians) {
        if (!Float.isFinite(radians)) return 0.0F;
        float wrapped = radians % TWO_PI;
        return wrapped < 0.0F ? wrapped + TWO_PI : wrapped;
    }
}
