/*
 * Turns keyboard and gamepad requests into per-tick changes of a throttle held in 0..1.
 * resolveLatchedFpvThrottle keeps the throttle where it was and adds increments from both sources.
 * resolveFpvThrottle instead drives the throttle toward a position set by the left stick when a
 * gamepad is connected and the keyboard is idle. Helpers scale configured gamepad axis rates down
 * to fixed caps. Non-finite requests and rates count as 0.
 */
package net.vallavia.mhwarfare.modules.drones.client.input;

public final class ThrottleControlMath {
    public static final float RESPONSE_MULTIPLIER = 2.25F;
    public static final float GAMEPAD_RELATIVE_RESPONSE_MULTIPLIER = 1.35F;

    private static final float DIRECT_THROTTLE_LINEAR_BLEND = 0.56F;
    private static final float DIRECT_THROTTLE_RISE_PER_TICK = 0.085F;
    private static final float DIRECT_THROTTLE_FALL_PER_TICK = 0.18F;
    private static final float GAMEPAD_AXIS_RATE_SCALE = 0.68F;
    private static final float GAMEPAD_AXIS_RISE_CAP = 0.14F;
    private static final float GAMEPAD_AXIS_FALL_CAP = 0.20F;

    private ThrottleControlMath() {
    }

    /**
     * The request is a signed multiplier of the rate. Example: request 1 at rate 0.015 gives
     * 0.03375 per tick.
     */
    public static float scaledDelta(float request, float ratePerTick) {
        float safeRequest = Float.isFinite(request) ? request : 0.0F;
        float safeRate = Float.isFinite(ratePerTick) ? Math.max(0.0F, ratePerTick) : 0.0F;
        return safeRequest * safeRate * RESPONSE_MULTIPLIER;
    }

    public static float scaledResponseRate(float ratePerTick) {
        if (!Float.isFinite(ratePerTick)) {
            return 0.0F;
        }
        return Math.max(0.0F, ratePerTick) * RESPONSE_MULTIPLIER;
    }

    public static float scaledGamepadDelta(float request, float ratePerTick) {
        float safeRequest = Float.isFinite(request) ? request : 0.0F;
        float safeRate = Float.isFinite(ratePerTick) ? Math.max(0.0F, ratePerTick) : 0.0F;
        float magnitude = clamp(Math.abs(safeRequest), 0.0F, 1.0F);
        // Blends 56% linear and 44% cubic response, so small deflections give finer changes.
        // Example: a request of 0.5 shapes to 0.28 + 0.055 = 0.335 before the rate and multiplier
        // are applied.
        float shaped = (DIRECT_THROTTLE_LINEAR_BLEND * magnitude)
                + ((1.0F - DIRECT_THROTTLE_LINEAR_BLEND) * magnitude * magnitude * magnitude);
        return Math.copySign(shaped * safeRate * GAMEPAD_RELATIVE_RESPONSE_MULTIPLIER, safeRequest);
    }

    public static float gamepadAxisRiseRate(float configuredRatePerTick) {
        return boundedGamepadAxisRate(configuredRatePerTick, GAMEPAD_AXIS_RISE_CAP);
    }

    public static float gamepadAxisFallRate(float configuredRatePerTick) {
        return boundedGamepadAxisRate(configuredRatePerTick, GAMEPAD_AXIS_FALL_CAP);
    }

    /**
     * Pushing the stick up, a negative Y, raises the throttle and pulling back gives 0, shaped
     * with the same linear-cubic blend.
     */
    public static float directFpvThrottle(float shapedLeftY) {
        float safe = Float.isFinite(shapedLeftY) ? shapedLeftY : 0.0F;
        float magnitude = clamp(-safe, 0.0F, 1.0F);
        return (DIRECT_THROTTLE_LINEAR_BLEND * magnitude)
                + ((1.0F - DIRECT_THROTTLE_LINEAR_BLEND) * magnitude * magnitude * magnitude);
    }

    public static float resolveLatchedFpvThrottle(float currentThrottle, float keyboardRequest, float keyboardRatePerTick) {
        // Keyboard-only form: the gamepad terms are 0, so only the keyboard moves the throttle.
        return resolveLatchedFpvThrottle(currentThrottle, keyboardRequest, keyboardRatePerTick, 0.0F, 0.0F);
    }

    public static float resolveLatchedFpvThrottle(float currentThrottle, float keyboardRequest, float keyboardRatePerTick,
                                                  float gamepadRequest, float gamepadRatePerTick) {
        float safeCurrent = clamp(currentThrottle, 0.0F, 1.0F);
        float safeKeyboardRequest = Float.isFinite(keyboardRequest) ? keyboardRequest : 0.0F;
        float safeGamepadRequest = Float.isFinite(gamepadRequest) ? gamepadRequest : 0.0F;
        // Both deltas are added in the same tick, so keyboard and stick can cancel or reinforce
        // each other before the final clamp.
        float next = safeCurrent
                + scaledDelta(safeKeyboardRequest, keyboardRatePerTick)
                + scaledGamepadDelta(safeGamepadRequest, gamepadRatePerTick);
        return clamp(next, 0.0F, 1.0F);
    }

    public static float resolveFpvThrottle(float currentThrottle,
                                           boolean gamepadConnected,
                                           float shapedLeftY,
                                           float keyboardRequest,
                                           float keyboardRatePerTick) {
        float safeKeyboardRequest = Float.isFinite(keyboardRequest) ? keyboardRequest : 0.0F;
        // Any non-zero keyboard request takes over: the stick target is then ignored and only the
        // keyboard delta moves the throttle this tick.
        boolean keyboardOwnsThrottle = Math.abs(safeKeyboardRequest) > 0.00001F;
        float safeCurrent = clamp(currentThrottle, 0.0F, 1.0F);
        float base = safeCurrent;
        if (gamepadConnected && !keyboardOwnsThrottle) {
            float target = directFpvThrottle(shapedLeftY);
            // Example: at current 0.2 with the stick fully up the target is 1, so the throttle
            // rises by 0.085 to 0.285. Letting go gives target 0, and the throttle falls by 0.18
            // per tick.
            base = approach(
                    safeCurrent,
                    target,
                    DIRECT_THROTTLE_RISE_PER_TICK,
                    DIRECT_THROTTLE_FALL_PER_TICK
            );
        }
        return clamp(base + scaledDelta(safeKeyboardRequest, keyboardRatePerTick), 0.0F, 1.0F);
    }

    private static float approach(float current, float target, float rise, float fall) {
        // Unlike GamepadAxisMath.approach, the rate here depends on the direction of travel rather
        // than the distance from zero, and no clamp is applied.
        float maximumDelta = target > current ? rise : fall;
        float difference = target - current;
        if (Math.abs(difference) <= maximumDelta) {
            return target;
        }
        return current + Math.copySign(maximumDelta, difference);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float boundedGamepadAxisRate(float configuredRatePerTick, float maximum) {
        float configured = Float.isFinite(configuredRatePerTick) ? Math.max(0.0F, configuredRatePerTick) : 0.0F;
        // Example: a configured rate of 0.22 scales to about 0.15, which stays under the 0.20 fall
        // cap but is capped to 0.14 for rise.
        return Math.min(maximum, configured * GAMEPAD_AXIS_RATE_SCALE);
    }
}
