/*
 * Walks the straight segment from a start point to an end point across the x/z grid of terrain
 * columns, one column per step, and decides whether terrain blocks it. The state survives between
 * calls to advance, so one trace can be spread over many ticks under a column budget and resumed
 * when a column height is not yet known. Progress is the segment parameter, 0 at the start and 1
 * at the end, and prefetch requests heights ahead of it.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

public final class RadarRay {
    /**
     * Sentinel a Terrain returns when a column height is not available yet; advance then stops
     * without a result so the call can be retried.
     */
    public static final int UNKNOWN = Integer.MIN_VALUE;
    public enum Result { WAITING, CLEAR, BLOCKED }
    @FunctionalInterface public interface Terrain { int height(int x, int z); }

    private final double ax, ay, az, dx, dy, dz;
    private final int sx, sz, endX, endZ;
    private int x, z;
    private double at, nextX, nextZ;
    private final double stepX, stepZ;
    private Result result = Result.WAITING;

    public RadarRay(double ax, double ay, double az, double bx, double by, double bz) {
        this.ax = ax; this.ay = ay; this.az = az;
        this.dx = bx - ax; this.dy = by - ay; this.dz = bz - az;
        this.x = (int) Math.floor(ax); this.z = (int) Math.floor(az);
        this.endX = (int) Math.floor(bx); this.endZ = (int) Math.floor(bz);
        this.sx = Double.compare(dx, 0); this.sz = Double.compare(dz, 0);
        // Parameter distance between successive x boundaries, and the parameter of the first one.
        // Example: start x 0.5 and end x 2.5 give dx 2, stepX 0.5 and nextX 0.25, so column 0
        // spans t 0 to 0.25 and column 1 spans 0.25 to 0.75.
        this.stepX = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        this.stepZ = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        this.nextX = sx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? x + 1 : x) - ax) / dx;
        this.nextZ = sz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? z + 1 : z) - az) / dz;
    }

    public Result result() { return result; }
    public double progress() { return at; }

    public int advance(Terrain terrain, int budget, int maxBuildY) {
        int work = 0;
        while (result == Result.WAITING && work < budget) {
            work++;
            double until = Math.min(1, Math.min(nextX, nextZ));
            // The segment's lowest height inside this column is at its exit when descending and at
            // its entry otherwise.
            double lowestY = ay + dy * (dy < 0 ? until : at);
            if (lowestY < maxBuildY) {
                int top = terrain.height(x, z);
                // Returns with result still WAITING and at unchanged, so the same column is
                // retried on the next call.
                if (top == UNKNOWN) return work;
                if (lowestY <= top + 0.05D) { result = Result.BLOCKED; return work; }
            }
            // Reaching t 1 or the end column means every column on the way has passed.
            if (until >= 1 || (x == endX && z == endZ)) {
                result = Result.CLEAR;
                return work;
            }
            // Passing exactly through a column corner: check both neighbouring columns.
            if (Math.abs(nextX - nextZ) < 1e-12D && lowestY < maxBuildY) {
                int h1 = terrain.height(x + sx, z), h2 = terrain.height(x, z + sz);
                if (h1 == UNKNOWN || h2 == UNKNOWN) return work;
                // Height at the corner itself, compared against the taller of the two side
                // columns.
                double y = ay + dy * until;
                if (Math.max(h1, h2) + 0.05D >= y) { result = Result.BLOCKED; return work; }
            }
            at = until;
            // On an exact tie both indices move, stepping diagonally into the next column.
            boolean crossX = nextX <= nextZ, crossZ = nextZ <= nextX;
            if (crossX) { x += sx; nextX += stepX; }
            if (crossZ) { z += sz; nextZ += stepZ; }
        }
        return work;
    }

    public void prefetch(Terrain terrain) {
        double horizontal = Math.hypot(dx, dz);
        // A nearly vertical segment stays in one column, so there is nothing ahead to fetch.
        if (horizontal < 1e-3D) return;
        for (int i = 0; i < 8; i++) {
            // Eight samples 16 blocks apart horizontally from the current progress, clamped at the
            // end; samples at or above height 8192 are skipped.
            double t = Math.min(1, at + (i * 16D / horizontal));
            if (ay + dy * t < 8192D) terrain.height((int) Math.floor(ax + dx * t), (int) Math.floor(az + dz * t));
        }
    }
}
