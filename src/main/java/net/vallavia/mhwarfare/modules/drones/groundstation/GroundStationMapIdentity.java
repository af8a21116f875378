/*
 * Derives a stable name-based UUID for a station from its dimension string and position, so the
 * same inputs always give the same id.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class GroundStationMapIdentity {
    private static final String PREFIX = "mhwarfare:ground_station_map:";

    private GroundStationMapIdentity() {
    }

    public static UUID stationId(String dimension, BlockPos stationPos) {
        // Null inputs fall back to an empty string and a fixed BlockPos constant, so they still
        // yield a UUID rather than throwing; the key joins prefix, dimension and three position
        // values with colons.
        String safeDimension = dimension == null ? "" : dimension;
        BlockPos safePos = stationPos == null ? BlockPos.f_121853_ : stationPos;
        String key = PREFIX + safeDimension + ':' + safePos.m_123341_() + ':' + safePos.m_123342_() + ':' + safePos.m_123343_();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
