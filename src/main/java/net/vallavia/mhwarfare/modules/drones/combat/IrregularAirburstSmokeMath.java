/*
 * Builds an irregular airburst smoke cloud from six lobes. visualSeed folds game time and position
 * into one seed. lobes() derives each lobe's offset, spread, particle split and speed from that
 * seed through mix64, and allocateParticleCounts splits the budget so the lobes add up to it. The
 * same seed, radius and budget always give the same lobes.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

public final class IrregularAirburstSmokeMath {
    public static final int LOBE_COUNT = 6;
    public static final int SERVER_PARTICLE_BUDGET = 70;
    public static final int REMOTE_PARTICLE_BUDGET = 42;

    private static final int[] BASE_PARTICLE_COUNTS = {14, 13, 12, 11, 10, 10};
    private static final double[] VERTICAL_BANDS = {-0.88D, -0.48D, -0.12D, 0.24D, 0.62D, 0.94D};

    private IrregularAirburstSmokeMath() {
    }

    public static long visualSeed(long gameTime, double x, double y, double z) {
        return gameTime
                ^ Double.doubleToLongBits(x)
                ^ Long.rotateLeft(Double.doubleToLongBits(y), 17)
                ^ Long.rotateLeft(Double.doubleToLongBits(z), 37);
    }

    public static Lobe[] lobes(long seed, float radius, int particleBudget) {
        // Budgets below LOBE_COUNT are raised to it so that each lobe can keep at least one
        // particle.
        int safeBudget = Math.max(LOBE_COUNT, particleBudget);
        float safeRadius = Math.max(1.0F, Math.min(12.0F, radius));
        int[] counts = allocateParticleCounts(seed, safeBudget);
        Lobe[] lobes = new Lobe[LOBE_COUNT];

        // Scale grows with radius: 1 gives 0.90, 6 gives 1.80, and 12 would give 2.88 but is
        // capped at 2.85.
        double cloudScale = Math.max(0.85D, Math.min(2.85D, 0.72D + safeRadius * 0.18D));
        double baseAngle = unit(mix64(seed ^ 0xD1B54A32D192ED03L)) * Math.PI * 2.0D;
        for (int index = 0; index < LOBE_COUNT; index++) {
            long hash = mix64(seed + index * -7046029254386353131L);
            double angleJitter = centeredUnit(hash >>> 7) * 0.62D;
            // Lobes sit 60 degrees apart around a seeded base angle, each nudged by up to ±0.62
            // radians.
            double angle = baseAngle + index * (Math.PI * 2.0D / LOBE_COUNT) + angleJitter;
            double radial = cloudScale * (0.15D + unit(hash >>> 19) * 0.48D);
            double offsetX = Math.cos(angle) * radial;
            double offsetZ = Math.sin(angle) * radial;
            // The rotation depends only on the seed, so each band in VERTICAL_BANDS is used
            // exactly once per cloud.
            int verticalRotation = Math.floorMod(mix64(seed ^ 0xE7037ED1A0B428DBL), LOBE_COUNT);
            double verticalBand = VERTICAL_BANDS[(index + verticalRotation) % LOBE_COUNT];
            double offsetY = cloudScale * (verticalBand + centeredUnit(hash >>> 31) * 0.12D);
            // One seed-chosen lobe is pushed 36% further out and raised, breaking up the ring.
            if (index == detachedLobeIndex(seed)) {
                offsetX *= 1.36D;
                offsetZ *= 1.36D;
                offsetY += cloudScale * 0.18D;
            }

            double spreadXZ = cloudScale * (0.18D + unit(hash >>> 43) * 0.18D);
            double spreadY = cloudScale * (0.34D + unit(hash >>> 48) * 0.24D);
            int total = counts[index];
            double smokeFraction = 0.56D + unit(hash >>> 11) * 0.17D;
            // The 56–73% smoke share is kept between 1 and total-1: total 8 at 0.6 gives 5 smoke
            // and 3 cloud, and total 1 gives 1 smoke and 0 cloud.
            int smokeCount = Math.max(1, Math.min(total - 1, (int) Math.round(total * smokeFraction)));
            int cloudCount = total - smokeCount;
            double speed = 0.035D + unit(hash >>> 27) * 0.04D;
            lobes[index] = new Lobe(offsetX, offsetY, offsetZ, spreadXZ, spreadY, smokeCount, cloudCount, speed);
        }
        return lobes;
    }

    public static int totalParticles(Lobe[] lobes) {
        // Null arrays and null entries add nothing; for output of lobes() the sum equals the
        // raised budget.
        if (lobes == null) {
            return 0;
        }
        int total = 0;
        for (Lobe lobe : lobes) {
            if (lobe != null) {
                total += lobe.smokeCount + lobe.cloudCount;
            }
        }
        return total;
    }

    public static int detachedLobeIndex(long seed) {
        return Math.floorMod(mix64(seed), LOBE_COUNT);
    }

    private static int[] allocateParticleCounts(long seed, int totalBudget) {
        int[] counts = new int[LOBE_COUNT];
        int baseTotal = 0;
        for (int count : BASE_PARTICLE_COUNTS) {
            baseTotal += count;
        }
        int rotation = Math.floorMod(mix64(seed ^ 0xA0761D6478BD642FL), LOBE_COUNT);
        int assigned = 0;
        for (int index = 0; index < LOBE_COUNT; index++) {
            int source = (index + rotation) % LOBE_COUNT;
            // Shares are floored: budget 42 gives 8, 7, 7, 6, 6, 6 (sum 40) from the base counts.
            counts[index] = Math.max(1, BASE_PARTICLE_COUNTS[source] * totalBudget / baseTotal);
            assigned += counts[index];
        }
        int cursor = rotation;
        // Leftovers go one per lobe from the rotation index, so budget 42 adds two.
        while (assigned < totalBudget) {
            counts[cursor % LOBE_COUNT]++;
            cursor++;
            assigned++;
        }
        // Lobes at 1 are skipped; since the budget is at least LOBE_COUNT, a lobe above 1 always
        // exists.
        while (assigned > totalBudget) {
            int index = cursor % LOBE_COUNT;
            if (counts[index] > 1) {
                counts[index]--;
                assigned--;
            }
            cursor++;
        }
        return counts;
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static double unit(long bits) {
        // The low 16 bits become a value in 0..1; centeredUnit maps that to -1..1.
        return (bits & 0xFFFFL) / 65535.0D;
    }

    private static double centeredUnit(long bits) {
        return unit(bits) * 2.0D - 1.0D;
    }

    /**
     * Offsets and spreads are already scaled by cloudScale, and speed ranges from 0.035 to 0.075.
     */
    public record Lobe(
            double offsetX,
            double offsetY,
            double offsetZ,
            double spreadXZ,
            double spreadY,
            int smokeCount,
            int cloudCount,
            double speed
    ) {
    }
}
