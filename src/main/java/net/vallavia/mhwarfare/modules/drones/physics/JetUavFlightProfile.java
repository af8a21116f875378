/*
 * Bundles a jet UAV's mass and its propulsion, aerodynamic, control and presentation sections,
 * rejecting a bad id, a non-positive or non-finite mass, or any null section at construction. This
 * guarantees that flight physics can divide by mass and read every section.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

public record JetUavFlightProfile(
        String id,
        double massKilograms,
        JetUavPropulsionProfile propulsion,
        JetUavAerodynamicProfile aerodynamics,
        JetUavControlProfile controls,
        JetUavPresentationProfile presentation
) {
    public JetUavFlightProfile {
        if (id == null || !id.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("id must be a stable lowercase profile id");
        }
        if (!Double.isFinite(massKilograms) || massKilograms <= 0.0D) {
            throw new IllegalArgumentException("massKilograms must be finite and positive");
        }
        if (propulsion == null || aerodynamics == null || controls == null || presentation == null) {
            throw new IllegalArgumentException("jet profile sections must not be null");
        }
    }
}
