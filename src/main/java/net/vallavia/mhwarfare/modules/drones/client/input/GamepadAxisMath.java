/*
 * Stateless curves that turn raw GLFW axis values into control inputs. Sticks get a radial dead
 * zone with expo and sensitivity, throttle and triggers get one-sided dead zones, and there is a
 * rate-limited approach and a fixed attitude curve. Non-finite inputs are treated as 0.
 */
package net.vallavia.mhwarfare.modules.drones.client.input;

import net.minecraft.util.Mth;

public final class GamepadAxisMath {
    private GamepadAxisMath() {
    }

    public static Stick shapeStick(float rawX, float rawY, float deadZone, float expo, float sensitivity) {
        float x = finite(rawX);
        float y = finite(rawY);
        float dz = Mth.m_14036_(deadZone, 0.0F, 0.9F);
        float expoFactor = Mth.m_14036_(expo, 0.0F, 1.0F);
        float sensitivityFactor = Mth.m_14036_(sensitivity, 0.05F, 2.0F);

        float magnitude = Mth.m_14116_((x * x) + (y * y));
        // The dead zone applies to the stick's combined length, so a diagonal push is measured the
        // same way as a straight one.
        if (magnitude <= dz || magnitude <= 0.000001F) {
            return Stick.ZERO;
        }

        float normalized = Mth.m_14036_((magnitude - dz) / (1.0F - dz), 0.0F, 1.0F);
        // Blends linear and cubic response by expo. Example with dead zone 0.12, expo 0.32 and
        // sensitivity 1: length 0.56 normalizes to 0.5, then 0.5 + 0.32 × (0.125 − 0.5) = 0.38.
        float expoCurve = Mth.m_14179_(expoFactor, normalized, normalized * normalized * normalized);
        expoCurve = Mth.m_14036_(expoCurve * sensitivityFactor, 0.0F, 1.0F);

        // Dividing by the length keeps the stick's direction and gives both components the shaped
        // length.
        float outX = (x / magnitude) * expoCurve;
        float outY = (y / magnitude) * expoCurve;
        return new Stick(Mth.m_14036_(outX, -1.0F, 1.0F), Mth.m_14036_(outY, -1.0F, 1.0F));
    }

    public static float shapeDirectThrottle(float rawY, float deadZone) {
        // Only pushing the stick up, which GLFW reports as negative Y, gives throttle; pulling
        // back yields 0.
        float forwardPush = Mth.m_14036_(-finite(rawY), 0.0F, 1.0F);
        float dz = Mth.m_14036_(deadZone, 0.0F, 0.9F);
        if (forwardPush <= dz) {
            return 0.0F;
        }
        return Mth.m_14036_((forwardPush - dz) / (1.0F - dz), 0.0F, 1.0F);
    }

    public static float shapeTrigger(float rawValue, float deadZone) {
        // Maps the trigger range -1..1 to 0..1 before the dead zone, so a released trigger gives
        // 0.
        float normalized = Mth.m_14036_((finite(rawValue) + 1.0F) * 0.5F, 0.0F, 1.0F);
        float dz = Mth.m_14036_(deadZone, 0.0F, 0.9F);
        if (normalized <= dz) {
            return 0.0F;
        }
        return Mth.m_14036_((normalized - dz) / (1.0F - dz), 0.0F, 1.0F);
    }

    public static float approach(float current, float target, float rise, float fall) {
        // Uses the rise rate when the target lies further from zero than the current value,
        // otherwise the fall rate. Example: current 0.5 and target -0.2 use the fall rate.
        float maxStep = Math.abs(target) > Math.abs(current) ? Math.max(0.0F, rise) : Math.max(0.0F, fall);
        float delta = Mth.m_14036_(target - current, -maxStep, maxStep);
        return Mth.m_14036_(current + delta, -1.0F, 1.0F);
    }

    public static float shapeFpvAttitude(float value) {
        float finite = Mth.m_14036_(finite(value), -1.0F, 1.0F);
        float magnitude = Math.abs(finite);
        // Example: 0.5 gives 0.24 + 0.13 = 0.37, and 1 stays 1.
        float shaped = (magnitude * 0.48F) + ((magnitude * magnitude) * 0.52F);
        return Math.copySign(shaped, finite);
    }

    public static float fpvAxisRiseRate(float configuredRatePerTick) {
        float configured = Float.isFinite(configuredRatePerTick) ? Math.max(0.0F, configuredRatePerTick) : 0.0F;
        // Example: the default rate of 0.22 scales to 0.165 and is capped at 0.16.
        return Math.min(0.16F, configured * 0.75F);
    }

    public static float fpvAxisFallRate(float configuredRatePerTick) {
        float configured = Float.isFinite(configuredRatePerTick) ? Math.max(0.0F, configuredRatePerTick) : 0.0F;
        return Math.min(0.22F, configured * 0.78F);
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }

    public record Stick(float x, float y) {
        public static final Stick ZERO = new Stick(0.0F, 0.0F);

        public boolean isActive(float epsilon) {
            return Math.abs(x) > epsilon || Math.abs(y) > epsilon;
        }
    }
}
