/*
 * Scales radio-frequency link range and softens environmental loss. A multiplier is picked from
 * the transport, or from the drone class when the target is a Hornet, Lancet or UJ-25. Range is
 * multiplied and then capped per drone class. Loss is turned into a surviving fraction, and that
 * fraction is raised to one over the multiplier. Non-RF transports and a null profile pass through
 * unchanged.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.minecraft.world.entity.Entity;

/**
 * Transport-specific resilience applied to radio-frequency links.
 *
 * <p>Multipliers: analog × 1.45, digital × 1.50, and Hornet, Lancet and UJ-25 on radio links
 * × 4.50. Other transports remain unchanged. Radio ranges are multiplied by those same values
 * and capped per drone type. Raw environment loss is reduced by raising the surviving fraction
 * to the inverse multiplier, keeping it within percentage bounds.</p>
 */
public final class SignalPropagationResilience {

    public static final double ANALOG_RF_MULTIPLIER = 1.45D;
    public static final double DIGITAL_RF_MULTIPLIER = 1.50D;
    public static final double HORNET_RF_MULTIPLIER = 4.50D;
    public static final double LANCET_RF_MULTIPLIER = 4.50D;
    public static final double UJ25_RF_MULTIPLIER = 4.50D;

    private static final double MAX_ENVIRONMENT_LOSS_PERCENT = 99.5D;

    private SignalPropagationResilience() {
    }

    /**
     * Null and every transport that is neither ANALOG_RF nor DIGITAL_RF give 1.0, which means no
     * change.
     */
    public static double multiplier(SignalTransport transport) {
        if (transport == SignalTransport.ANALOG_RF) {
            return ANALOG_RF_MULTIPLIER;
        }
        if (transport == SignalTransport.DIGITAL_RF) {
            return DIGITAL_RF_MULTIPLIER;
        }
        return 1.0D;
    }

    /**
     * The drone-specific value replaces the transport value only on RF links; AlexaSpatium and all
     * other entities use the transport multiplier.
     */
    public static double multiplier(Entity target, SignalTransport transport) {
        if ((target instanceof HornetEntity || target instanceof LancetEntity
                || target instanceof UJ25Entity)
                && transport != null && transport.usesRadioFrequency()) {
            if (target instanceof HornetEntity) {
                return HORNET_RF_MULTIPLIER;
            }
            if (target instanceof LancetEntity) {
                return LANCET_RF_MULTIPLIER;
            }
            return UJ25_RF_MULTIPLIER;
        }
        return multiplier(transport);
    }

    public static double maximumRangeBlocks(SignalChannelProfile profile, double baseMaximumRangeBlocks) {
        return maximumRangeBlocks(null, profile, baseMaximumRangeBlocks);
    }

    public static double maximumRangeBlocks(
            Entity target,
            SignalChannelProfile profile,
            double baseMaximumRangeBlocks) {
        if (profile == null || !profile.transport().usesRadioFrequency()) {
            return baseMaximumRangeBlocks;
        }
        // Non-finite values and values of zero or below are returned as they came, without any
        // scaling.
        if (!Double.isFinite(baseMaximumRangeBlocks) || baseMaximumRangeBlocks <= 0.0D) {
            return baseMaximumRangeBlocks;
        }
        double adjusted = baseMaximumRangeBlocks * multiplier(target, profile.transport());
        // Caps apply after scaling. For example, a Hornet with base 40,000 gives 180,000, which is
        // capped to 160,000. An AlexaSpatium on DIGITAL_RF with base 40,000 gives 60,000, which is
        // capped to 50,000.
        if (target instanceof HornetEntity) {
            return Math.min(adjusted, 160000.0D);
        }
        if (target instanceof LancetEntity) {
            return Math.min(adjusted, 70000.0D);
        }
        if (target instanceof AlexaSpatiumEntity) {
            return Math.min(adjusted, 50000.0D);
        }
        if (target instanceof UJ25Entity) {
            return Math.min(adjusted, 100000.0D);
        }
        return adjusted;
    }

    public static double environmentLossPercent(
            SignalChannelProfile profile,
            double rawEnvironmentLossPercent) {
        return environmentLossPercent(null, profile, rawEnvironmentLossPercent);
    }

    public static double environmentLossPercent(
            Entity target,
            SignalChannelProfile profile,
            double rawEnvironmentLossPercent) {
        // The raw loss is clamped before the transport check, so even non-RF loss ends up in 0 to
        // 99.5, and NaN becomes 0.
        double raw = clamp(rawEnvironmentLossPercent, 0.0D, MAX_ENVIRONMENT_LOSS_PERCENT);
        if (profile == null || !profile.transport().usesRadioFrequency()) {
            return raw;
        }
        double resilience = multiplier(target, profile.transport());
        if (resilience <= 1.0D || raw <= 0.0D) {
            return raw;
        }
        // Worked example for raw 50% on ANALOG_RF: the surviving fraction 0.5 raised to 1/1.45 is
        // about 0.620, so the loss is about 38.0%. On a Hornet (4.5) it becomes about 0.857, a
        // loss of about 14.3%.
        double survivingFraction = Math.max(1.0e-6D, 1.0D - (raw / 100.0D));
        double adjustedSurvival = Math.pow(survivingFraction, 1.0D / resilience);
        return clamp((1.0D - adjustedSurvival) * 100.0D, 0.0D, MAX_ENVIRONMENT_LOSS_PERCENT);
    }

    /**
     * Non-finite input falls to the minimum rather than the maximum.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
