/*
 * Holds the fixed set of three mortar ammunition definitions and indexes them by string id and by
 * network id. The static block registers each definition into both maps, rejecting duplicates, and
 * then freezes them. Lookups return Optional, so each caller decides what an unknown id means, and
 * fallback names O_832DU for that case.
 */
package net.vallavia.mhwarfare.modules.mortars.definition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class MortarAmmoCatalog {
    /**
     * Definitions reject network id 0, so this value never matches an entry: byNetworkId(0)
     * returns an empty Optional.
     */
    public static final int EMPTY_NETWORK_ID = 0;

    public static final String O_832DU_ID = "mhwarfare:o_832du";
    public static final String THREE_O_12D_ID = "mhwarfare:3_o_12d";
    public static final String THREE_O_12_RADIO_ID = "mhwarfare:3_o_12_radio";

    public static final MortarAmmoDefinition O_832DU = new MortarAmmoDefinition(
            1,
            O_832DU_ID,
            "mhwarfare:o_832du_mortar_round",
            "item.mhwarfare.o_832du_mortar_round",
            MortarFuseMode.IMPACT,
            0.0,
            10,
            1.0
    );
    public static final MortarAmmoDefinition THREE_O_12D = new MortarAmmoDefinition(
            2,
            THREE_O_12D_ID,
            "mhwarfare:3_o_12d_mortar_round",
            "item.mhwarfare.3_o_12d_mortar_round",
            MortarFuseMode.IMPACT,
            0.0,
            10,
            1.0
    );
    public static final MortarAmmoDefinition THREE_O_12_RADIO = new MortarAmmoDefinition(
            3,
            THREE_O_12_RADIO_ID,
            "mhwarfare:3_o_12_radio_mortar_round",
            "item.mhwarfare.3_o_12_radio_mortar_round",
            MortarFuseMode.RADIO_PROXIMITY,
            6.0,
            16,
            1.0
    );

    private static final Map<String, MortarAmmoDefinition> BY_ID;
    private static final Map<Integer, MortarAmmoDefinition> BY_NETWORK_ID;

    static {
        Map<String, MortarAmmoDefinition> byId = new LinkedHashMap<>();
        Map<Integer, MortarAmmoDefinition> byNetworkId = new LinkedHashMap<>();
        // A duplicate id or network id throws during class initialization, so a clash fails the
        // first time the catalog is used.
        register(byId, byNetworkId, O_832DU);
        register(byId, byNetworkId, THREE_O_12D);
        register(byId, byNetworkId, THREE_O_12_RADIO);
        // Map.copyOf yields unmodifiable maps whose iteration order is unspecified, so all() does
        // not keep this registration order.
        BY_ID = Map.copyOf(byId);
        BY_NETWORK_ID = Map.copyOf(byNetworkId);
    }

    private MortarAmmoCatalog() {}

    public static Optional<MortarAmmoDefinition> byId(String id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    public static Optional<MortarAmmoDefinition> byNetworkId(int networkId) {
        return Optional.ofNullable(BY_NETWORK_ID.get(networkId));
    }

    /**
     * Unlike byId and byNetworkId, this always returns a definition.
     */
    public static MortarAmmoDefinition fallback() {
        return O_832DU;
    }

    public static Map<String, MortarAmmoDefinition> all() {
        return BY_ID;
    }

    private static void register(
            Map<String, MortarAmmoDefinition> byId,
            Map<Integer, MortarAmmoDefinition> byNetworkId,
            MortarAmmoDefinition definition
    ) {
        // The string id is checked first; if it clashes, the exception is thrown before the
        // network-id map is touched.
        if (byId.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalStateException("Duplicate mortar ammunition id: " + definition.id());
        }
        if (byNetworkId.putIfAbsent(definition.networkId(), definition) != null) {
            throw new IllegalStateException("Duplicate mortar ammunition network id: " + definition.networkId());
        }
    }
}
