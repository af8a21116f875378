/*
 * Holds timing and count constants for long-range drone visibility proxies, and decides per drone
 * type the greatest distance at which a proxy is eligible. maximumRangeBlocks maps type ids to one
 * of four range tiers, and eligibleDistance checks a squared distance against that range without
 * taking a square root.
 */
package net.vallavia.mhwarfare.modules.drones.server;

/** Range rules for long-range drone visibility proxies. */
public final class LongRangeDroneVisibilityPolicy {
    public static final int SEND_INTERVAL_TICKS = 4;
    public static final int VISUAL_STATE_REFRESH_TICKS = 20;
    public static final int MAX_PROXIES_PER_PLAYER = 24;
    /**
     * 16 ticks equals four send intervals of 4 ticks.
     */
    public static final int CLIENT_STALE_TICKS = 16;

    /** Minimum distance at which a proxy is still eligible. */
    public static final double MIN_PROXY_DISTANCE_BLOCKS = 0.0;
    public static final double SMALL_DRONE_RANGE_BLOCKS = 2_048.0;
    public static final double P1_SUN_RANGE_BLOCKS = 3_072.0;
    public static final double MEDIUM_AIRFRAME_RANGE_BLOCKS = 4_096.0;
    public static final double HEAVY_FIXED_WING_RANGE_BLOCKS = 6_144.0;

    private LongRangeDroneVisibilityPolicy() {
    }

    /**
     * Null and unlisted type ids get 0, which eligibleDistance treats as never eligible.
     */
    public static double maximumRangeBlocks(String typeId) {
        if (typeId == null) {
            return 0.0D;
        }
        return switch (typeId) {
            case "mavic", "khizhak_13_reboff", "wild_hornets" -> SMALL_DRONE_RANGE_BLOCKS;
            case "p1_sun" -> P1_SUN_RANGE_BLOCKS;
            case "hornet", "alexa_spatium", "sych_1", "baba_yaga", "lancet", "molniya_1" ->
                    MEDIUM_AIRFRAME_RANGE_BLOCKS;
            case "uj_25", "geran_2", "geran_3", "fp_1" -> HEAVY_FIXED_WING_RANGE_BLOCKS;
            default -> 0.0D;
        };
    }

    /**
     * Compares against squared bounds instead of taking a root. For example, a lancet's 4,096
     * blocks allow squared distances up to 16,777,216, and with the minimum at 0 any finite
     * non-negative value up to that passes. NaN, infinite and negative inputs are rejected.
     */
    public static boolean eligibleDistance(String typeId, double distanceSquared) {
        if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D) {
            return false;
        }
        double maximum = maximumRangeBlocks(typeId);
        if (maximum <= 0.0D) {
            return false;
        }
        double minimum = MIN_PROXY_DISTANCE_BLOCKS;
        return distanceSquared >= minimum * minimum && distanceSquared <= maximum * maximum;
    }
}
