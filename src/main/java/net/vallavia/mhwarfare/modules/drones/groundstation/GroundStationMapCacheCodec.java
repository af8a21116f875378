/*
 * Packs 16-bit values two per int and unpacks them again; the packed array carries no length, so
 * the caller must supply it when unpacking.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

public final class GroundStationMapCacheCodec {
    private GroundStationMapCacheCodec() {
    }

    public static int[] packShorts(short[] values) {
        if (values == null || values.length == 0) {
            return new int[0];
        }

        // Rounds up, so five shorts need three ints, the last with a zero high half.
        int[] packed = new int[(values.length + 1) / 2];
        for (int i = 0; i < values.length; i += 2) {
            int low = values[i] & 0xFFFF;
            int high = i + 1 < values.length ? values[i + 1] & 0xFFFF : 0;
            // Element i takes the low 16 bits and i+1 the high 16; the 0xFFFF masks stop sign
            // extension of negative shorts from filling the high half.
            packed[i / 2] = low | high << 16;
        }

        return packed;
    }

    /**
     * An odd count padded with zero can't be told from an even one, hence expectedLength; entries
     * past the packed data stay 0.
     */
    public static short[] unpackShorts(int[] packed, int expectedLength) {
        int safeLength = Math.max(0, expectedLength);
        short[] values = new short[safeLength];
        if (packed == null || packed.length == 0 || safeLength == 0) {
            return values;
        }

        for (int i = 0; i < safeLength; i++) {
            int wordIndex = i / 2;
            if (wordIndex >= packed.length) {
                break;
            }

            int word = packed[wordIndex];
            values[i] = (short) ((i & 1) == 0 ? word & 0xFFFF : word >>> 16 & 0xFFFF);
        }

        return values;
    }
}
