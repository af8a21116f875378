/*
 * Packs a 24-bit RGB colour together with terrain metadata into one int, and reduces groups of
 * samples into such packed values. The metadata is a set of feature flags, a relief level from 0
 * to 3 and a mixed flag. summarize merges parallel colour, height and feature arrays, and
 * summarizeFinerGridCell merges a square block of a row-major finer grid without features. Both
 * skip invalid samples, average colour with roundedAverage, grade relief from the height spread
 * and build their result with pack. sampleIndexForWorldCell maps a world position to the grid cell
 * that contains it, and no member keeps state.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

public final class GroundStationRegionalOverview {
    /**
     * The low 24 bits hold the colour. pack puts metadata in bits 24 to 30 and never sets bit 31,
     * so a packed value is never negative and can't collide with the -1 that the summarize methods
     * return for no data.
     */
    public static final int RGB_MASK = 0x00FFFFFF;

    public static final int FEATURE_ROAD = 1;
    public static final int FEATURE_BUILT = 2;
    public static final int FEATURE_WATER = 4;
    public static final int FEATURE_CANOPY = 8;

    /**
     * Each feature is a single bit, stored in bits 24 to 27 of a packed value.
     */
    private static final int FEATURE_MASK = FEATURE_ROAD | FEATURE_BUILT | FEATURE_WATER | FEATURE_CANOPY;
    /**
     * Relief occupies metadata bits 4 and 5, which are bits 28 and 29 of the packed int; this is
     * why reliefLevel shifts by 28.
     */
    private static final int RELIEF_SHIFT = 4;
    private static final int RELIEF_MASK = 0x3;
    /**
     * Metadata bit 6 becomes bit 30 of the packed int.
     */
    private static final int MIXED_BIT = 1 << 6;
    private static final int METADATA_MASK = 0x7F000000;

    private GroundStationRegionalOverview() {}

    /**
     * Feature bits outside the four flags are dropped and relief is clamped to 0..3. For example,
     * pack(0x336699, FEATURE_ROAD | FEATURE_WATER, 5, true) stores relief 3 and gives 0x75336699.
     */
    public static int pack(int rgb, int featureBits, int reliefLevel, boolean mixed) {
        int metadata = featureBits & FEATURE_MASK;
        metadata |= Math.max(0, Math.min(RELIEF_MASK, reliefLevel)) << RELIEF_SHIFT;
        if (mixed) {
            metadata |= MIXED_BIT;
        }
        return (metadata << 24) | (rgb & RGB_MASK);
    }

    public static int rgb(int packedColor) {
        return packedColor & RGB_MASK;
    }

    public static int featureBits(int packedColor) {
        return (packedColor >>> 24) & FEATURE_MASK;
    }

    public static boolean hasFeature(int packedColor, int feature) {
        return (featureBits(packedColor) & feature) != 0;
    }

    public static int reliefLevel(int packedColor) {
        return (packedColor >>> 28) & RELIEF_MASK;
    }

    public static boolean mixed(int packedColor) {
        return ((packedColor >>> 24) & MIXED_BIT) != 0;
    }

    /**
     * A value packed with no features, relief 0 and mixed false reports false here, the same as a
     * bare RGB colour.
     */
    public static boolean hasMetadata(int packedColor) {
        return (packedColor & METADATA_MASK) != 0;
    }

    /**
     * Keeps bits 24 to 30 of the old value and clears bit 31.
     */
    public static int replaceRgb(int packedColor, int rgb) {
        return (packedColor & METADATA_MASK) | (rgb & RGB_MASK);
    }

    /**
     * Returns -1 when an array is null or when no sample is valid. Otherwise the colour favours
     * the highest-priority feature present, while relief and mixed describe all valid samples.
     */
    public static int summarize(int[] colors, short[] surfaceHeights, int[] featureBits, int sampleCount) {
        if (colors == null || surfaceHeights == null || featureBits == null) {
            return -1;
        }

        // Only the first sampleCount entries are read, capped by the shortest array, so arrays of
        // unequal length are never overrun.
        int safeSampleCount = Math.min(
            Math.max(0, sampleCount),
            Math.min(colors.length, Math.min(surfaceHeights.length, featureBits.length)));
        if (safeSampleCount <= 0) {
            return -1;
        }

        long redSum = 0L;
        long greenSum = 0L;
        long blueSum = 0L;
        int validCount = 0;
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        int unionFeatures = 0;
        int minRed = 255;
        int minGreen = 255;
        int minBlue = 255;
        int maxRed = 0;
        int maxGreen = 0;
        int maxBlue = 0;

        for (int i = 0; i < safeSampleCount; i++) {
            // Negative colours, such as the -1 no-data value, and heights of Short.MIN_VALUE mark
            // a sample as missing, and it adds nothing to any statistic.
            if (colors[i] < 0 || surfaceHeights[i] == Short.MIN_VALUE) {
                continue;
            }
            int rgb = rgb(colors[i]);
            int red = (rgb >> 16) & 0xFF;
            int green = (rgb >> 8) & 0xFF;
            int blue = rgb & 0xFF;
            redSum += red;
            greenSum += green;
            blueSum += blue;
            validCount++;
            minHeight = Math.min(minHeight, surfaceHeights[i]);
            maxHeight = Math.max(maxHeight, surfaceHeights[i]);
            // The union is masked, so stray high bits in featureBits can't reach pack's metadata.
            unionFeatures |= featureBits[i] & FEATURE_MASK;
            minRed = Math.min(minRed, red);
            minGreen = Math.min(minGreen, green);
            minBlue = Math.min(minBlue, blue);
            maxRed = Math.max(maxRed, red);
            maxGreen = Math.max(maxGreen, green);
            maxBlue = Math.max(maxBlue, blue);
        }

        // Past this check the height and channel minima and maxima have been set from at least one
        // real sample.
        if (validCount <= 0) {
            return -1;
        }

        // If any valid sample carries a feature, only samples with the chosen feature are
        // averaged. For example, one road sample among green fields gives a road-coloured cell.
        int preservedFeature = selectPreservedFeature(colors, surfaceHeights, featureBits, safeSampleCount);
        long preservedRed = 0L;
        long preservedGreen = 0L;
        long preservedBlue = 0L;
        int preservedCount = 0;
        if (preservedFeature != 0) {
            for (int i = 0; i < safeSampleCount; i++) {
                if (colors[i] < 0 || surfaceHeights[i] == Short.MIN_VALUE
                    || (featureBits[i] & preservedFeature) == 0) {
                    continue;
                }
                int rgb = rgb(colors[i]);
                preservedRed += (rgb >> 16) & 0xFF;
                preservedGreen += (rgb >> 8) & 0xFF;
                preservedBlue += rgb & 0xFF;
                preservedCount++;
            }
        }

        // When no feature was preserved, preservedCount is 0 and the plain average of all valid
        // samples is used.
        int red = roundedAverage(preservedCount > 0 ? preservedRed : redSum, preservedCount > 0 ? preservedCount : validCount);
        int green = roundedAverage(preservedCount > 0 ? preservedGreen : greenSum, preservedCount > 0 ? preservedCount : validCount);
        int blue = roundedAverage(preservedCount > 0 ? preservedBlue : blueSum, preservedCount > 0 ? preservedCount : validCount);
        int rgb = (red << 16) | (green << 8) | blue;

        int heightRange = maxHeight - minHeight;
        // The height spread is graded into four steps: a spread of 0 or 1 gives 0, 2 or 3 gives 1,
        // 4 to 7 gives 2, and 8 or more gives 3. For example, heights 60 and 65 give a spread of 5
        // and relief 2.
        int reliefLevel = heightRange >= 8 ? 3 : heightRange >= 4 ? 2 : heightRange >= 2 ? 1 : 0;
        int colorRange = Math.max(maxRed - minRed, Math.max(maxGreen - minGreen, maxBlue - minBlue));
        // Mixed when more than one feature kind appears, such as ROAD and CANOPY, whose union 9
        // has two bits. It is also mixed when any channel spans 72 or more, such as red values 40
        // and 120.
        boolean mixed = Integer.bitCount(unionFeatures) > 1 || colorRange >= 72;
        return pack(rgb, unionFeatures, reliefLevel, mixed);
    }

    /**
     * Summarizes the ratio-by-ratio block whose top-left sample is (startColumn, startRow) in a
     * row-major grid of sourceSampleWidth columns. It returns -1 for bad arguments or when no
     * sample in the block is valid.
     */
    public static int summarizeFinerGridCell(
        int[] colors,
        short[] surfaceHeights,
        int sourceSampleWidth,
        int sourceSampleHeight,
        int startColumn,
        int startRow,
        int ratio) {
        // The whole block must lie inside the declared grid; a block that is partly outside is
        // rejected rather than clipped.
        if (colors == null || surfaceHeights == null || sourceSampleWidth <= 0 || sourceSampleHeight <= 0 || ratio <= 0
            || startColumn < 0 || startRow < 0 || startColumn + ratio > sourceSampleWidth
            || startRow + ratio > sourceSampleHeight) {
            return -1;
        }

        long redSum = 0L;
        long greenSum = 0L;
        long blueSum = 0L;
        int validCount = 0;
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        int minRed = 255;
        int minGreen = 255;
        int minBlue = 255;
        int maxRed = 0;
        int maxGreen = 0;
        int maxBlue = 0;
        for (int row = 0; row < ratio; row++) {
            int sourceRow = startRow + row;
            int sourceRowIndex = sourceRow * sourceSampleWidth;
            for (int column = 0; column < ratio; column++) {
                int index = sourceRowIndex + startColumn + column;
                // The index checks also skip samples lying past the end of an array that is
                // shorter than width times height.
                if (index < 0 || index >= colors.length || index >= surfaceHeights.length
                    || colors[index] < 0 || surfaceHeights[index] == Short.MIN_VALUE) {
                    continue;
                }
                int rgb = rgb(colors[index]);
                int red = (rgb >> 16) & 0xFF;
                int green = (rgb >> 8) & 0xFF;
                int blue = rgb & 0xFF;
                redSum += red;
                greenSum += green;
                blueSum += blue;
                validCount++;
                minHeight = Math.min(minHeight, surfaceHeights[index]);
                maxHeight = Math.max(maxHeight, surfaceHeights[index]);
                minRed = Math.min(minRed, red);
                minGreen = Math.min(minGreen, green);
                minBlue = Math.min(minBlue, blue);
                maxRed = Math.max(maxRed, red);
                maxGreen = Math.max(maxGreen, green);
                maxBlue = Math.max(maxBlue, blue);
            }
        }
        if (validCount <= 0) {
            return -1;
        }

        int rgb = (roundedAverage(redSum, validCount) << 16)
            | (roundedAverage(greenSum, validCount) << 8)
            | roundedAverage(blueSum, validCount);
        int heightRange = maxHeight - minHeight;
        int reliefLevel = heightRange >= 8 ? 3 : heightRange >= 4 ? 2 : heightRange >= 2 ? 1 : 0;
        int colorRange = Math.max(maxRed - minRed, Math.max(maxGreen - minGreen, maxBlue - minBlue));
        // No feature data is available here, so the feature bits are 0 and mixed depends only on
        // colour spread.
        return pack(rgb, 0, reliefLevel, colorRange >= 72);
    }

    /**
     * The grid is centred on (centerX, centerZ), and each cell covers gridSpacing world units, so
     * any position inside a cell maps to it. For example, centre 0, spacing 4 and width 8 start at
     * -16, and worldX -1 has a delta of 15, which is column 3.
     */
    public static int sampleIndexForWorldCell(
        int centerX,
        int centerZ,
        int gridSpacing,
        int gridWidth,
        int gridHeight,
        int worldX,
        int worldZ) {
        if (gridSpacing <= 0 || gridWidth <= 0 || gridHeight <= 0) {
            return -1;
        }
        // Integer division rounds the half-extent toward zero, so an odd width times spacing
        // shifts the start by one unit toward the centre.
        int startWorldX = centerX - ((gridWidth * gridSpacing) / 2);
        int startWorldZ = centerZ - ((gridHeight * gridSpacing) / 2);
        int deltaX = worldX - startWorldX;
        int deltaZ = worldZ - startWorldZ;
        if (deltaX < 0 || deltaZ < 0 || deltaX >= gridWidth * gridSpacing
            || deltaZ >= gridHeight * gridSpacing) {
            return -1;
        }
        int column = Math.floorDiv(deltaX, gridSpacing);
        int row = Math.floorDiv(deltaZ, gridSpacing);
        if (column < 0 || column >= gridWidth || row < 0 || row >= gridHeight) {
            return -1;
        }
        return row * gridWidth + column;
    }

    /**
     * Priority is road, then built, then water, then canopy. The counts are only tested for being
     * above zero, so one matching sample is enough to win.
     */
    private static int selectPreservedFeature(int[] colors, short[] surfaceHeights, int[] featureBits, int sampleCount) {
        int road = 0;
        int built = 0;
        int water = 0;
        int canopy = 0;
        for (int i = 0; i < sampleCount; i++) {
            if (colors[i] < 0 || surfaceHeights[i] == Short.MIN_VALUE) {
                continue;
            }
            int features = featureBits[i];
            if ((features & FEATURE_ROAD) != 0) {
                road++;
            }
            if ((features & FEATURE_BUILT) != 0) {
                built++;
            }
            if ((features & FEATURE_WATER) != 0) {
                water++;
            }
            if ((features & FEATURE_CANOPY) != 0) {
                canopy++;
            }
        }
        if (road > 0) {
            return FEATURE_ROAD;
        }
        if (built > 0) {
            return FEATURE_BUILT;
        }
        if (water > 0) {
            return FEATURE_WATER;
        }
        if (canopy > 0) {
            return FEATURE_CANOPY;
        }
        return 0;
    }

    /**
     * Rounds half up for non-negative sums: a sum of 5 over a count of 2 gives (5 + 1) / 2 = 3. A
     * count of 0 gives 0.
     */
    private static int roundedAverage(long sum, int count) {
        if (count <= 0) {
            return 0;
        }
        return (int) ((sum + (long) (count / 2)) / count);
    }
}
