/*
 * Fixed stat sets for the two frame materials: an id used in translation keys, the frame mass in
 * grams and three multipliers. Carbon is lighter than aluminum (285 g against 420 g), with lower
 * durability and vibration multipliers and a higher rigidity multiplier.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

public enum WildHornetsFrameMaterial {
    ALUMINUM("aluminum", 420.0D, 1.15D, 1.18D, 0.92D),
    CARBON("carbon", 285.0D, 0.92D, 0.72D, 1.16D);

    /**
     * Used as the suffix of the frame-material tooltip key.
     */
    private final String id;
    private final double massGrams;
    private final double durabilityMultiplier;
    private final double vibrationMultiplier;
    private final double rigidityMultiplier;

    WildHornetsFrameMaterial(String id, double massGrams, double durabilityMultiplier,
                             double vibrationMultiplier, double rigidityMultiplier) {
        this.id = id;
        this.massGrams = massGrams;
        this.durabilityMultiplier = durabilityMultiplier;
        this.vibrationMultiplier = vibrationMultiplier;
        this.rigidityMultiplier = rigidityMultiplier;
    }

    public String id() {
        return id;
    }

    public double massGrams() {
        return massGrams;
    }

    public double durabilityMultiplier() {
        return durabilityMultiplier;
    }

    public double vibrationMultiplier() {
        return vibrationMultiplier;
    }

    public double rigidityMultiplier() {
        return rigidityMultiplier;
    }
}
