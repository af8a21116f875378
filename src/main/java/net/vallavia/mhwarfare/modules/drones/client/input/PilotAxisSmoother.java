/*
 * Smooths a single pilot axis per tick. Callers keep one instance per axis, call update once per
 * tick with the current target, and call reset when control starts over. Keyboard ownership is
 * sticky: once keyboard input is seen, keyboard rates keep applying until a non-zero analogue
 * target arrives or the axis settles at zero.
 */
package net.vallavia.mhwarfare.modules.drones.client.input;

import net.minecraft.util.Mth;

/**
 * Smooths one pilot axis. Keyboard input moves at fixed rise, fall and reverse
 * rates and is output through a smoothstep curve; analogue input follows
 * {@link GamepadAxisMath#approach}.
 */
public final class PilotAxisSmoother {
    private static final float EPSILON = 0.0001F;

    private final float keyboardRisePerTick;
    private final float keyboardFallPerTick;
    private final float keyboardReversePerTick;
    private float value;
    private boolean keyboardOwned;

    public PilotAxisSmoother(float keyboardRisePerTick,
                             float keyboardFallPerTick,
                             float keyboardReversePerTick) {
        // Each rate is floored at 0.001, so a zero or negative rate cannot freeze the axis.
        this.keyboardRisePerTick = Math.max(0.001F, keyboardRisePerTick);
        this.keyboardFallPerTick = Math.max(0.001F, keyboardFallPerTick);
        this.keyboardReversePerTick = Math.max(0.001F, keyboardReversePerTick);
    }

    public float update(float target,
                        boolean keyboardActive,
                        float gamepadRisePerTick,
                        float gamepadFallPerTick) {
        float safeTarget = Mth.m_14036_(Float.isFinite(target) ? target : 0.0F, -1.0F, 1.0F);
        // A released key gives target 0 with keyboardActive false. That keeps keyboard ownership,
        // so the axis falls back to zero at the keyboard fall rate.
        if (keyboardActive) {
            keyboardOwned = true;
        } else if (Math.abs(safeTarget) > EPSILON) {
            keyboardOwned = false;
        }

        if (keyboardOwned) {
            // When the key is reversed, the reverse rate applies to the whole move, including the
            // part back toward zero.
            boolean reversing = Math.abs(value) > EPSILON
                    && Math.abs(safeTarget) > EPSILON
                    && Math.signum(value) != Math.signum(safeTarget);
            float maximumDelta;
            if (reversing) {
                maximumDelta = keyboardReversePerTick;
            } else if (Math.abs(safeTarget) > Math.abs(value)) {
                maximumDelta = keyboardRisePerTick;
            } else {
                maximumDelta = keyboardFallPerTick;
            }
            value = moveTowards(value, safeTarget, maximumDelta);
        } else {
            value = GamepadAxisMath.approach(value, safeTarget, gamepadRisePerTick, gamepadFallPerTick);
        }

        // Once both target and value are at rest, the axis snaps to exactly zero and ownership
        // clears.
        if (!keyboardActive && Math.abs(safeTarget) <= EPSILON && Math.abs(value) <= EPSILON) {
            value = 0.0F;
            keyboardOwned = false;
        }
        // Only keyboard-driven values pass through smoothstep. Example: an internal 0.25 reads as
        // 0.15625, and 0.5 reads as 0.5.
        return keyboardOwned ? signedSmoothstep(value) : value;
    }

    public void reset() {
        value = 0.0F;
        keyboardOwned = false;
    }

    private static float moveTowards(float current, float target, float maximumDelta) {
        float difference = target - current;
        if (Math.abs(difference) <= maximumDelta) {
            return target;
        }
        return Mth.m_14036_(current + Math.copySign(maximumDelta, difference), -1.0F, 1.0F);
    }

    private static float signedSmoothstep(float input) {
        float magnitude = Mth.m_14036_(Math.abs(input), 0.0F, 1.0F);
        float shaped = magnitude * magnitude * (3.0F - (2.0F * magnitude));
        return Math.copySign(shaped, input);
    }
}
