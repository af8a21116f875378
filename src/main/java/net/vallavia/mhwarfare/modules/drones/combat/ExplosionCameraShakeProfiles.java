/*
 * Maps ordnance to a camera-shake profile. forOrdnance gives fixed profiles to the listed mortar
 * and mine ids. It sends the four strike-charge ids to forGameplayDroneChargeMass, so their shake
 * follows the definition's mass rather than the id. forP1SunTier maps an integer tier onto the
 * same three P1SUN profiles.
 */
package net.vallavia.mhwarfare.modules.drones.combat;

import net.vallavia.mhwarfare.modules.ordnance.definition.OrdnanceDefinition;

public final class ExplosionCameraShakeProfiles {
    private ExplosionCameraShakeProfiles() {
    }

    public static ExplosionCameraShakeProfile forOrdnance(OrdnanceDefinition definition) {
        // A null definition gets the same profile as an unlisted id.
        if (definition == null) {
            return ExplosionCameraShakeProfile.COMPACT_ORDNANCE;
        }

        // Matching is on the exact id string; any other id takes the default COMPACT_ORDNANCE
        // branch.
        return switch (definition.id()) {
            case "mhwarfare:o_832du_mortar_round" -> ExplosionCameraShakeProfile.MORTAR_STANDARD;
            case "mhwarfare:3_o_12d_mortar_round", "mhwarfare:3_o_12_radio_mortar_round" -> ExplosionCameraShakeProfile.MORTAR_HEAVY;
            case "mhwarfare:tm_62b" -> ExplosionCameraShakeProfile.HEAVY_MINE;
            case "mhwarfare:hornet_gameplay_strike_charge" -> forGameplayDroneChargeMass(definition.massKilograms());
            case "mhwarfare:lancet_gameplay_strike_charge" -> forGameplayDroneChargeMass(definition.massKilograms());
            case "mhwarfare:uj_25_gameplay_strike_charge" -> forGameplayDroneChargeMass(definition.massKilograms());
            case "mhwarfare:geran_3_gameplay_strike_charge" -> forGameplayDroneChargeMass(definition.massKilograms());
            default -> ExplosionCameraShakeProfile.COMPACT_ORDNANCE;
        };
    }

    public static ExplosionCameraShakeProfile forGameplayDroneChargeMass(double massKilograms) {
        // NaN or infinite mass counts as 0 and negative mass is clamped to 0, so both land in the
        // lightest band. Bounds are inclusive: 3.5 kg gives LIGHT, 5.0 gives MEDIUM, 20.0 gives
        // HEAVY and 25.0 gives MORTAR_HEAVY.
        double mass = Double.isFinite(massKilograms) ? Math.max(0.0D, massKilograms) : 0.0D;
        if (mass <= 3.5D) {
            return ExplosionCameraShakeProfile.P1SUN_LIGHT;
        }
        if (mass <= 6.0D) {
            return ExplosionCameraShakeProfile.P1SUN_MEDIUM;
        }
        if (mass <= 20.0D) {
            return ExplosionCameraShakeProfile.P1SUN_HEAVY;
        }
        return ExplosionCameraShakeProfile.MORTAR_HEAVY;
    }

    public static ExplosionCameraShakeProfile forP1SunTier(int tier) {
        // Tiers of 2 and below, including zero and negatives, give LIGHT; 3 or 4 give MEDIUM; 5
        // and above give HEAVY.
        if (tier <= 2) {
            return ExplosionCameraShakeProfile.P1SUN_LIGHT;
        }
        if (tier <= 4) {
            return ExplosionCameraShakeProfile.P1SUN_MEDIUM;
        }
        return ExplosionCameraShakeProfile.P1SUN_HEAVY;
    }
}
