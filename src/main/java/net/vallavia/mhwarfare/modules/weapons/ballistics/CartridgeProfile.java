/*
 * Lists cartridge types with their mass, diameter, muzzle speed, drag scale, armor fraction and
 * reference energy and damage. Static lookups turn a numeric id into an entry, falling back to a
 * default. Damage grows linearly with kinetic energy, measured against each cartridge's reference
 * energy.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

public enum CartridgeProfile {
    PM(0, "57-Н-181С", 0.00610, 0.00927, 315.0, 1.00, 0.00, 302.63625, 6f),
    N6(1, "7Н6", 0.00343, 0.00560, 880.0, 1.06, 0.00, 1328.096, 7f),
    N10(2, "7Н10", 0.00362, 0.00560, 880.0, 1.04, 0.25, 1328.096, 7f),
    N22(3, "7Н22", 0.00368, 0.00560, 890.0, 1.02, 0.45, 1328.096, 7f),
    SB60(4, "S&B FMJ 60 gr", 0.00390, 0.00560, 880.0, 1.00, 0.00, 1328.096, 7f),
    T3M(5, "7Т3М", 0.00320, 0.00560, 890.0, 1.10, 0.00, 1328.096, 7f),
    PMT(6, "57-Т-181 / 9 ППТ", 0.00610, 0.00927, 315.0, 1.00, 0.00, 302.63625, 6f);

    public final int id;
    public final String label;
    public final double mass, diameter, muzzleSpeed, dragScale, armorFraction, referenceEnergy;
    public final float referenceDamage;

    CartridgeProfile(int id, String label, double mass, double diameter, double muzzleSpeed,
                     double dragScale, double armorFraction, double referenceEnergy, float referenceDamage) {
        this.id = id;
        this.label = label;
        this.mass = mass; this.diameter = diameter; this.muzzleSpeed = muzzleSpeed;
        this.dragScale = dragScale; this.armorFraction = armorFraction;
        this.referenceEnergy = referenceEnergy; this.referenceDamage = referenceDamage;
    }

    /**
     * Any id other than 2–5, including 0, 1, 6 and negatives, yields N6.
     */
    public static CartridgeProfile rifle(int id) {
        return switch (id) { case 2 -> N10; case 3 -> N22; case 4 -> SB60; case 5 -> T3M; default -> N6; };
    }

    public static CartridgeProfile byId(int id) {
        // Ids 0 through 6 map to their own entries, and every other id maps to N6.
        return id == 0 ? PM : id == 6 ? PMT : rifle(id);
    }

    /**
     * Every id except 6 yields PM.
     */
    public static CartridgeProfile pistol(int id) { return id == 6 ? PMT : PM; }
    public boolean tracer() { return this == T3M || this == PMT; }

    public boolean pistol() {
        return this == PM || this == PMT;
    }
    public double energy(double speed) {
        return 0.5 * mass * speed * speed;
    }

    public float damage(double speed) {
        // Damage goes with the square of speed: PM at 315 has energy 0.5·0.0061·315² = 302.63625,
        // exactly its reference, so damage 6; at half speed it is 1.5.
        return (float) (referenceDamage * energy(speed) / referenceEnergy);
    }
}
