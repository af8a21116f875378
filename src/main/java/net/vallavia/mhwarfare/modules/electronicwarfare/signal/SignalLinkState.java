/*
 * Five strength bands ordered from best to worst. fromStrength maps a percentage using inclusive
 * lower bounds of 80, 55, 25 and 5.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.signal;

/**
 * Link quality classifications derived from signal strength.
 */
public enum SignalLinkState {
    EXCELLENT,
    GOOD,
    WEAK,
    CRITICAL,
    LOST;

    /**
     * For example, exactly 80 is EXCELLENT, while 4.99 or NaN falls through to LOST.
     */
    public static SignalLinkState fromStrength(double strengthPercent) {
        if (strengthPercent >= 80.0D) {
            return EXCELLENT;
        }
        if (strengthPercent >= 55.0D) {
            return GOOD;
        }
        if (strengthPercent >= 25.0D) {
            return WEAK;
        }
        if (strengthPercent >= 5.0D) {
            return CRITICAL;
        }
        return LOST;
    }
}
