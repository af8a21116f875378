/*
 * Holds the two mortar platform definitions, indexed by string id and by network id in frozen maps
 * that the static block builds. Unlike the ammunition catalog, lookups give no empty result: an
 * unknown id resolves to PODNOS_2B14, the default platform.
 */
package net.vallavia.mhwarfare.modules.mortars.definition;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MortarPlatformCatalog {
    public static final String PODNOS_2B14_ID = "mhwarfare:2b14_podnos";
    public static final String KBA_48M_ID = "mhwarfare:kba_48m";

    /**
     * Network id 0 is valid for platforms, unlike ammunition. The two false flags mark this
     * platform as supporting neither NATO 81 mm rounds nor manual fire.
     */
    public static final MortarPlatformDefinition PODNOS_2B14 = new MortarPlatformDefinition(
            0,
            PODNOS_2B14_ID,
            "entity.mhwarfare.mortar_2b14_podnos",
            42.0,
            1_220,
            85.0,
            3_922.0,
            211.0,
            false,
            false,
            32
    );
    /**
     * Differs from the default in weight, in maximum range (4000 against 3922 blocks) and in
     * cooldown (30 ticks instead of 32), and both support flags are true.
     */
    public static final MortarPlatformDefinition KBA_48M = new MortarPlatformDefinition(
            1,
            KBA_48M_ID,
            "entity.mhwarfare.mortar_kba_48m",
            35.0,
            1_220,
            85.0,
            4_000.0,
            211.0,
            true,
            true,
            30
    );

    private static final Map<String, MortarPlatformDefinition> BY_ID;
    private static final Map<Integer, MortarPlatformDefinition> BY_NETWORK_ID;

    static {
        Map<String, MortarPlatformDefinition> byId = new LinkedHashMap<>();
        Map<Integer, MortarPlatformDefinition> byNetworkId = new LinkedHashMap<>();
        register(byId, byNetworkId, PODNOS_2B14);
        register(byId, byNetworkId, KBA_48M);
        // Map.copyOf freezes both maps, and the iteration order of all() is unspecified rather
        // than registration order.
        BY_ID = Map.copyOf(byId);
        BY_NETWORK_ID = Map.copyOf(byNetworkId);
    }

    private MortarPlatformCatalog() {}

    public static MortarPlatformDefinition defaultPlatform() {
        return PODNOS_2B14;
    }

    public static MortarPlatformDefinition byId(String id) {
        // For example, byId("mhwarfare:unknown") returns PODNOS_2B14, so a caller cannot tell a
        // miss from the default.
        return BY_ID.getOrDefault(id, defaultPlatform());
    }

    public static MortarPlatformDefinition byNetworkId(int networkId) {
        return BY_NETWORK_ID.getOrDefault(networkId, defaultPlatform());
    }

    public static Map<String, MortarPlatformDefinition> all() {
        return BY_ID;
    }

    private static void register(
            Map<String, MortarPlatformDefinition> byId,
            Map<Integer, MortarPlatformDefinition> byNetworkId,
            MortarPlatformDefinition definition
    ) {
        if (byId.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalStateException("Duplicate mortar platform id: " + definition.id());
        }
        if (byNetworkId.putIfAbsent(definition.networkId(), definition) != null) {
            throw new IllegalStateException(
                    "Duplicate mortar platform network id: " + definition.networkId()
            );
        }
    }
}
