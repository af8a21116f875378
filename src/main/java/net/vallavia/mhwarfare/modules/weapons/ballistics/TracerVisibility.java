/*
 * Returns the smallest radius that keeps a tracer visible at a distance. It uses the world size of
 * one pixel from the vertical FOV (clamped to 10–150°) and the window height (at least 240),
 * enlarged by 10%, with a floor of 0.014.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

public final class TracerVisibility {

    private TracerVisibility() {
    }

    public static double radius(double distance, double verticalFov, int windowHeight) {
        double metresPerPixel = 2.0 * Math.max(0.0, distance) * Math.tan(Math.toRadians(Math.max(10.0, Math.min(verticalFov, 150.0))) * 0.5)
                / Math.max(240, windowHeight);
        return Math.max(0.014, metresPerPixel * 1.1);
    }

}
