/*
 * Reorders a colour whose red sits in the low byte and blue in the third byte into 0xRRGGBB,
 * dropping the top byte.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

public final class GroundStationMapColorCodec {
    private GroundStationMapColorCodec() {
    }

    public static int abgrToRgb(int packedAbgr) {
        int red = packedAbgr & 0xFF;
        int green = (packedAbgr >>> 8) & 0xFF;
        int blue = (packedAbgr >>> 16) & 0xFF;
        return (red << 16) | (green << 8) | blue;
    }
}
