/*
 * Holds the four numbers that drive glass shattering around an explosion and builds them from
 * several sources: an ordnance definition, gameplay values with or without payload mass, a battery
 * detonation, or an empty profile. Every factory passes its raw values through the compact
 * constructor, which rejects non-finite input and clamps each field, so every instance stays
 * inside those bounds. active() tells callers whether a profile is worth tracing at all.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDamageType;
import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;
import net.minecraft.util.Mth;

/**
 * Parameters for shattering glass around one explosion: reach, peak pressure,
 * how well the blast passes obstacles and per-ray variation.
 */
public record DroneGlassBlastProfile(
        double glassRadiusBlocks,
        double peakPressure,
        double obstacleTransmission,
        double edgeVariation
) {
    /**
     * Shared upper bound for the glass radius, used by the constructor and by the factories that
     * clamp radius themselves.
     */
    private static final double MAX_GLASS_RADIUS = 36.0;

    public DroneGlassBlastProfile {
        if (!Double.isFinite(glassRadiusBlocks)
                || !Double.isFinite(peakPressure)
                || !Double.isFinite(obstacleTransmission)
                || !Double.isFinite(edgeVariation)) {
            throw new IllegalArgumentException("Glass blast profile values must be finite");
        }
        // The ranges are radius 0–36, pressure 0–4, transmission 0.25–1.5 and edge variation
        // 0–0.24; out-of-range finite values are clamped, not rejected.
        glassRadiusBlocks = Mth.m_14008_(glassRadiusBlocks, 0.0, MAX_GLASS_RADIUS);
        peakPressure = Mth.m_14008_(peakPressure, 0.0, 4.0);
        obstacleTransmission = Mth.m_14008_(obstacleTransmission, 0.25, 1.5);
        edgeVariation = Mth.m_14008_(edgeVariation, 0.0, 0.24);
    }

    public boolean active() {
        // none() yields radius 0 and pressure 0, so it is never active.
        return glassRadiusBlocks >= 1.0 && peakPressure > 0.01;
    }

    public static DroneGlassBlastProfile fromOrdnance(OrdnanceDefinition definition) {
        if (definition == null || definition.damage().type() == OrdnanceDamageType.INERT) {
            return none();
        }
        // The INERT arm keeps the switch exhaustive; inert definitions have already returned
        // none() above.
        final double typeFactor = switch (definition.damage().type()) {
            case BLAST -> 1.00;
            case FRAGMENTATION -> 0.82;
            case SHAPED_CHARGE -> 0.62;
            case INCENDIARY -> 0.48;
            case INERT -> 0.0;
        };
        final double massKg = definition.massKilograms();
        final double blastDamage = definition.damage().blastDamage();
        final double baseDamage = definition.damage().baseDamage();
        final double shapedScore = definition.damage().shapedChargeScore();
        final double directionalFactor = 1.0 - shapedScore * 0.35;
        // Example: a BLAST definition with blast radius 4, mass 8 kg, blast damage 50, no base
        // damage and shaped score 0 gives radius 3.2 + 2.4 + 2.0 = 7.6, peak 0.58 + 0.48 + 0.34 +
        // 0.15 = 1.55 and transmission 0.66 + 0.28 + 0.139 + 0.05 ≈ 1.13.
        double radius = definition.detonation().blastRadiusBlocks() * (0.45 + 0.35 * typeFactor) * directionalFactor
                + Math.cbrt(massKg) * 1.20
                + Math.sqrt(Math.max(0.0, blastDamage) / 50.0) * 2.00;
        radius = Mth.m_14008_(radius, 2.5, MAX_GLASS_RADIUS);
        double peak = 0.58 + typeFactor * 0.48
                + Math.sqrt(Math.max(0.0, blastDamage) / 50.0) * 0.34
                + Math.cbrt(massKg) * 0.075
                + Math.min(0.22, baseDamage / 420.0);
        // The shaped-charge score shrinks the blast-radius term by 0.35 times the score and the
        // peak pressure by 0.22 times the score.
        peak *= 1.0 - shapedScore * 0.22;
        final double obstacleTransmission = 0.66 + typeFactor * 0.28
                + Math.min(0.24, blastDamage / 360.0)
                + Math.min(0.12, Math.cbrt(massKg) * 0.025);
        return new DroneGlassBlastProfile(radius, peak, obstacleTransmission, 0.10);
    }

    public static DroneGlassBlastProfile gameplay(
            double blastRadiusBlocks,
            double payloadMassKg,
            double peakDamage,
            double blastCharacter
    ) {
        // Character is clamped to 0.35–1.25 and mass to at least 0.05 kg. Example: radius 3, mass
        // 1 kg, damage 50 and character 1 give radius 2.4 + 0.95 + 1.45 = 4.8, peak 1.415 and
        // transmission 0.935.
        final double character = Mth.m_14008_(blastCharacter, 0.35, 1.25);
        final double massKg = Math.max(0.05, payloadMassKg);
        final double damage = Math.max(0.0, peakDamage);
        final double radius = blastRadiusBlocks * (0.52 + character * 0.28)
                + Math.cbrt(massKg) * 0.95
                + Math.sqrt(damage / 50.0) * 1.45;
        final double peak = 0.52 + character * 0.52
                + Math.cbrt(massKg) * 0.075
                + Math.sqrt(damage / 50.0) * 0.30;
        final double transmission = 0.58 + character * 0.32
                + Math.min(0.18, Math.cbrt(massKg) * 0.035);
        return new DroneGlassBlastProfile(
                Mth.m_14008_(radius, 2.0, MAX_GLASS_RADIUS),
                peak,
                transmission,
                0.10
        );
    }

    /**
     * Variant for payloads without a known mass; derived from radius, damage
     * and blast character only.
     */
    public static DroneGlassBlastProfile gameplay(
            double blastRadiusBlocks,
            double peakDamage,
            double blastCharacter
    ) {
        // Same formulas as the mass-aware variant, with the mass terms removed and base pressure
        // and transmission each 0.02 lower.
        final double character = Mth.m_14008_(blastCharacter, 0.35, 1.25);
        final double damage = Math.max(0.0, peakDamage);
        final double radius = blastRadiusBlocks * (0.52 + character * 0.28)
                + Math.sqrt(damage / 50.0) * 1.45;
        final double peak = 0.50 + character * 0.52
                + Math.sqrt(damage / 50.0) * 0.30;
        final double transmission = 0.56 + character * 0.32;
        return new DroneGlassBlastProfile(
                Mth.m_14008_(radius, 2.0, MAX_GLASS_RADIUS),
                peak,
                transmission,
                0.10
        );
    }

    /**
     * Narrow profile for battery detonations; the glass radius is capped at
     * 7.5 blocks.
     */
    public static DroneGlassBlastProfile battery(double blastRadiusBlocks, double severity) {
        // Example: radius 5 and severity 1 give glass radius 3.8, peak 0.76 and transmission 0.64;
        // severity is clamped to 0.45–1.35.
        final double severityScale = Mth.m_14008_(severity, 0.45, 1.35);
        return new DroneGlassBlastProfile(
                Mth.m_14008_(blastRadiusBlocks * (0.66 + severityScale * 0.10), 2.0, 7.5),
                0.42 + severityScale * 0.34,
                0.48 + severityScale * 0.16,
                0.07
        );
    }

    public static DroneGlassBlastProfile none() {
        return new DroneGlassBlastProfile(0.0, 0.0, 0.25, 0.0);
    }
}
