/*
 * Builds the fixed set of built-in ordnance definitions keyed by id, once at class load. all
 * exposes them for iteration and require for lookup. Each entry is validated by the
 * OrdnanceDefinition, OrdnanceDamageProfile and OrdnanceDetonationProfile constructors as it is
 * created. An out-of-range value in any entry, or a repeated id caught by register, therefore
 * makes class initialization fail.
 */
package net.vallavia.mhwarfare.modules.ordnance.definition;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OrdnanceCatalog {
    /**
     * Each id must match OrdnanceDefinition's namespace:path pattern. The lowercase letters,
     * digits and underscores used here all pass, including a path that starts with a digit.
     */
    public static final String RPG_7_ROUND = "mhwarfare:rpg_7_round";
    public static final String TM_62B = "mhwarfare:tm_62b";
    public static final String KZ_6_CHARGE = "mhwarfare:kz_6_charge";
    public static final String O_832DU_MORTAR_ROUND = "mhwarfare:o_832du_mortar_round";
    public static final String THREE_O_12D_MORTAR_ROUND = "mhwarfare:3_o_12d_mortar_round";
    public static final String THREE_O_12_RADIO_MORTAR_ROUND = "mhwarfare:3_o_12_radio_mortar_round";
    public static final String STINGER_GAMEPLAY_MISSILE = "mhwarfare:stinger_gameplay_missile";
    public static final String HORNET_GAMEPLAY_STRIKE_CHARGE = "mhwarfare:hornet_gameplay_strike_charge";
    public static final String LANCET_GAMEPLAY_STRIKE_CHARGE = "mhwarfare:lancet_gameplay_strike_charge";
    public static final String UJ_25_GAMEPLAY_STRIKE_CHARGE = "mhwarfare:uj_25_gameplay_strike_charge";
    public static final String GERAN_3_GAMEPLAY_STRIKE_CHARGE = "mhwarfare:geran_3_gameplay_strike_charge";
    public static final String ALEXA_SPATIUM_GAMEPLAY_INTERCEPT_CHARGE =
            "mhwarfare:alexa_spatium_gameplay_intercept_charge";

    private static final Map<String, OrdnanceDefinition> BUILT_INS = createBuiltIns();

    private OrdnanceCatalog() {
    }

    /**
     * Returns the unmodifiable map made by Map.copyOf. Its iteration order is unspecified, so
     * callers should look entries up by id rather than rely on the registration order below.
     */
    public static Map<String, OrdnanceDefinition> all() {
        return BUILT_INS;
    }

    /**
     * Unlike a plain map lookup, an unknown id throws IllegalArgumentException instead of
     * returning null. For example, require(TM_62B) returns the heavy 9.5 kg entry.
     */
    public static OrdnanceDefinition require(String id) {
        OrdnanceDefinition definition = BUILT_INS.get(id);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown built-in ordnance definition: " + id);
        }
        return definition;
    }

    /**
     * The LinkedHashMap is only the mutable builder in which register detects duplicates. The
     * finished contents are copied into an immutable map.
     */
    private static Map<String, OrdnanceDefinition> createBuiltIns() {
        Map<String, OrdnanceDefinition> definitions = new LinkedHashMap<>();

        // The damage profile takes type, base damage, blast damage, fragmentation ray count,
        // shaped-charge score and drone multiplier. The detonation profile takes fuse, blast
        // radius in blocks, arming delay ticks, detonation delay ticks, cone degrees and the
        // block-damage flag. This round lists DIRECTIONAL, so it needs its 28-degree cone, and its
        // SHAPED_CHARGE type needs the positive 0.82 score.
        register(definitions, new OrdnanceDefinition(
                RPG_7_ROUND,
                2.60D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD, OrdnanceRole.RPG_AMMUNITION, OrdnanceRole.DIRECTIONAL),
                new OrdnanceDamageProfile(OrdnanceDamageType.SHAPED_CHARGE, 46.0D, 12.0D, 10, 0.82D, 1.25D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 3.25D, 8, 0, 28.0D, false)));

        // A shaped-charge score of 0 is accepted here because the type is BLAST. Only
        // SHAPED_CHARGE requires a positive score.
        register(definitions, new OrdnanceDefinition(
                TM_62B,
                9.50D,
                OrdnanceMassClass.HEAVY,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD, OrdnanceRole.FUTURE_PLACEABLE_MINE),
                new OrdnanceDamageProfile(OrdnanceDamageType.BLAST, 42.0D, 76.0D, 36, 0.0D, 1.35D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 8.50D, 12, 0, 0.0D, false)));

        // The second DIRECTIONAL entry. Its 24-degree cone passes the same check, and it uses a
        // COMMAND fuse rather than IMPACT.
        register(definitions, new OrdnanceDefinition(
                KZ_6_CHARGE,
                1.80D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(
                        OrdnanceRole.DRONE_PAYLOAD,
                        OrdnanceRole.DIRECTIONAL,
                        OrdnanceRole.FUTURE_DEMOLITION_CHARGE),
                new OrdnanceDamageProfile(OrdnanceDamageType.SHAPED_CHARGE, 58.0D, 10.0D, 8, 0.92D, 1.20D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.COMMAND, 2.75D, 6, 0, 24.0D, false)));

        // The three mortar rounds are the only entries with MORTAR_82MM. Their ray counts of 112,
        // 224 and 240 all stay within the 256 cap.
        register(definitions, new OrdnanceDefinition(
                O_832DU_MORTAR_ROUND,
                3.14D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD, OrdnanceRole.MORTAR_82MM),
                new OrdnanceDamageProfile(OrdnanceDamageType.FRAGMENTATION, 34.0D, 44.0D, 112, 0.0D, 1.30D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 18.0D, 10, 0, 0.0D, false)));

        register(definitions, new OrdnanceDefinition(
                THREE_O_12D_MORTAR_ROUND,
                3.14D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD, OrdnanceRole.MORTAR_82MM),
                new OrdnanceDamageProfile(OrdnanceDamageType.FRAGMENTATION, 52.0D, 60.0D, 224, 0.0D, 1.45D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 30.0D, 10, 0, 0.0D, false)));

        // Differs from the 3_o_12d round by its RADIO_PROXIMITY fuse, slightly higher mass and
        // damage, and a 16-tick arming delay.
        register(definitions, new OrdnanceDefinition(
                THREE_O_12_RADIO_MORTAR_ROUND,
                3.20D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD, OrdnanceRole.MORTAR_82MM),
                new OrdnanceDamageProfile(OrdnanceDamageType.FRAGMENTATION, 55.0D, 62.0D, 240, 0.0D, 1.50D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.RADIO_PROXIMITY, 30.0D, 16, 0, 0.0D, false)));

        // The only entry without DRONE_PAYLOAD, so supports(DRONE_PAYLOAD) returns false for it.
        register(definitions, new OrdnanceDefinition(
                STINGER_GAMEPLAY_MISSILE,
                2.30D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(OrdnanceRole.WEAPON_AMMUNITION),
                new OrdnanceDamageProfile(OrdnanceDamageType.FRAGMENTATION, 34.0D, 30.0D, 160, 0.0D, 1.45D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.RADIO_PROXIMITY, 9.50D, 12, 0, 0.0D, false)));

        // Hornet and Lancet are SHAPED_CHARGE without the DIRECTIONAL role, so a zero cone is
        // accepted. The cone check applies only to definitions that list DIRECTIONAL.
        register(definitions, new OrdnanceDefinition(
                HORNET_GAMEPLAY_STRIKE_CHARGE,
                4.50D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD),
                new OrdnanceDamageProfile(OrdnanceDamageType.SHAPED_CHARGE, 41.0D, 48.0D, 144, 0.70D, 1.34D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 20.0D, 12, 0, 0.0D, false)));

        register(definitions, new OrdnanceDefinition(
                LANCET_GAMEPLAY_STRIKE_CHARGE,
                3.00D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD),
                new OrdnanceDamageProfile(OrdnanceDamageType.SHAPED_CHARGE, 38.0D, 42.0D, 128, 0.76D, 1.30D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 17.0D, 11, 0, 0.0D, false)));

        // UJ_25 and GERAN_3 are the only entries that set blockDamageAllowed to true.
        register(definitions, new OrdnanceDefinition(
                UJ_25_GAMEPLAY_STRIKE_CHARGE,
                10.0D,
                OrdnanceMassClass.HEAVY,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD),
                new OrdnanceDamageProfile(OrdnanceDamageType.BLAST, 48.0D, 68.0D, 180, 0.0D, 1.42D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 10.0D, 14, 0, 0.0D, true)));

        // At 70 kg this is the heaviest entry, still under the 500 kg limit that
        // OrdnanceDefinition enforces.
        register(definitions, new OrdnanceDefinition(
                GERAN_3_GAMEPLAY_STRIKE_CHARGE,
                70.0D,
                OrdnanceMassClass.HEAVY,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD),
                new OrdnanceDamageProfile(OrdnanceDamageType.BLAST, 62.0D, 92.0D, 224, 0.0D, 1.56D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.IMPACT, 18.0D, 18, 0, 0.0D, true)));

        // The second COMMAND-fused entry, alongside KZ_6.
        register(definitions, new OrdnanceDefinition(
                ALEXA_SPATIUM_GAMEPLAY_INTERCEPT_CHARGE,
                2.25D,
                OrdnanceMassClass.MEDIUM,
                EnumSet.of(OrdnanceRole.DRONE_PAYLOAD),
                new OrdnanceDamageProfile(OrdnanceDamageType.FRAGMENTATION, 32.0D, 38.0D, 132, 0.0D, 1.34D),
                new OrdnanceDetonationProfile(OrdnanceFuseType.COMMAND, 11.0D, 12, 0, 0.0D, false)));

        return Map.copyOf(definitions);
    }

    private static void register(Map<String, OrdnanceDefinition> definitions, OrdnanceDefinition definition) {
        // putIfAbsent returns the earlier value for a repeated id. A second registration therefore
        // throws instead of silently replacing the first.
        if (definitions.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalStateException("Duplicate ordnance definition: " + definition.id());
        }
    }

}
