/*
 * Constants and pure functions for radar rotation, sweep tests, repair cost, range and packed
 * terrain heights. One revolution takes 360 ticks, so the antenna turns 1 degree per tick.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

/** Stateless radar formulas. */
public final class RadarMath {
  public static final double LARGE_RANGE = 12_000D, SMALL_RANGE = 8_000D; public static final int REVOLUTION_TICKS = 360, CONTACT_TICKS = 360, FUEL_TICKS = 27_000, FUEL_CAPACITY = 54_000;
  public static final float MAX_HEALTH = 21F; public static final int FULL_REPAIR_INGOTS = 8; public static final double DEGREES_PER_TICK = 360D / REVOLUTION_TICKS;
  private RadarMath() {}
  /**
   * Maps any angle into [0, 360), for example -30 to 330.
   */
  public static double wrap(double degrees) { return ((degrees % 360D) + 360D) % 360D; }
  /**
   * Measures 0 toward negative z and 90 toward positive x; for example, dx 1 and dz 0 gives 90.
   */
  public static double bearing(double dx, double dz) { return wrap(Math.toDegrees(Math.atan2(dx, -dz))); }
  public static double angle(double base, long epoch, double now, boolean active) { return wrap(base + (active ? Math.max(0, now - epoch) * DEGREES_PER_TICK : 0)); }
  /**
   * Tests whether the angle lies within the arc swept since previous, padded by 3 degrees on each
   * side. With previous 10 and 5 ticks elapsed, 17 gives wrap(10) = 10 ≤ 11 and is swept, while 19
   * gives 12 and is not.
   */
  public static boolean swept(double previous, double elapsedTicks, double angle) { double arc = Math.max(0, elapsedTicks) * DEGREES_PER_TICK; return arc >= 360 || wrap(angle - previous + 3) <= arc + 6; }
  /**
   * Scales missing health to 8 ingots and rounds up, and the epsilon prevents an extra ingot on
   * exact values. Health 10.5 costs 4, health 20 costs 1, and full health costs 0.
   */
  public static int repairCost(float health) { return (int) Math.ceil(Math.max(0, MAX_HEALTH - health) * FULL_REPAIR_INGOTS / MAX_HEALTH - 1e-6); }
  /** Base range scaled by the clearance above ground; no range at or below 1.5 blocks. */
  public static double range(boolean large, double groundClearance) {
    if (groundClearance <= 1.5) return 0;
    // A clearance of 11 gives 0.3 + 0.7 × 0.5 = 0.65, so the large range is 7800; clearances of 20
    // and above give the full range.
    double terrain = 0.3 + 0.7 * Math.min(1, (groundClearance - 1.5) / 18.5);
    return (large ? LARGE_RANGE : SMALL_RANGE) * terrain;
  }
  public static int[] decodeHeights(long[] packed, int min, int maximumHeight) {
    // Each long holds as many values as fit whole at the bit width of maximumHeight. For example,
    // 384 needs 9 bits, giving 7 per long and 37 longs for 256 columns.
    if (maximumHeight <= 0 || maximumHeight > 8192) return null; int bits = 32 - Integer.numberOfLeadingZeros(maximumHeight); int stride = 64 / bits;
    if (packed.length != (256 + stride - 1) / stride) return null; long mask = (1L << bits) - 1; int[] heights = new int[256];
    // A value above maximumHeight or a wrong array length yields null; otherwise each height is
    // offset by min.
    for (int i=0;i<heights.length;i++) { int value = (int) ((packed[i / stride] >>> ((i % stride) * bits)) & mask); if (value > maximumHeight) return null; heights[i] = min + value; }
    return heights;
  }
}
