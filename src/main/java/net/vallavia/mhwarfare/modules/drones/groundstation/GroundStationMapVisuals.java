/*
 * Adjusts map sample colours for display: contrast and saturation boosts, hillshading from
 * neighbouring heights, extra per-feature tweaks for the regional view, sharpening against
 * neighbour colours, and detecting and darkening boundaries between samples. Colours are 0xRRGGBB
 * ints, negative colours and two height sentinels mark missing data, and results carry no top
 * byte, with each channel clamped to 0 to 255.
 */
package net.vallavia.mhwarfare.modules.drones.groundstation;

public final class GroundStationMapVisuals {
    public static final int MISSING_HEIGHT = Integer.MIN_VALUE;

    private GroundStationMapVisuals() {
    }

    /**
     * Runs three stages in order: 8% contrast around mid-grey 128, 10% saturation away from luma,
     * then optional hillshade; each stage clamps, so the next starts from valid channels.
     */
    public static int enhanceColor(
            int color,
            int centerHeight,
            int northHeight,
            int southHeight,
            int westHeight,
            int eastHeight) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        red = clamp255((int) Math.round((red - 128) * 1.08D + 128.0D));
        green = clamp255((int) Math.round((green - 128) * 1.08D + 128.0D));
        blue = clamp255((int) Math.round((blue - 128) * 1.08D + 128.0D));

        // Integer luma whose weights sum to 256 (54 + 183 + 19), so the shift divides by 256 and
        // white stays 255.
        int luma = (red * 54 + green * 183 + blue * 19) >> 8;
        red = clamp255((int) Math.round(luma + (red - luma) * 1.10D));
        green = clamp255((int) Math.round(luma + (green - luma) * 1.10D));
        blue = clamp255((int) Math.round(luma + (blue - luma) * 1.10D));

        if (validHeight(centerHeight)) {
            // A missing neighbour falls back to the center height, so that side adds no slope; a
            // missing center skips shading entirely.
            int north = validHeight(northHeight) ? northHeight : centerHeight;
            int south = validHeight(southHeight) ? southHeight : centerHeight;
            int west = validHeight(westHeight) ? westHeight : centerHeight;
            int east = validHeight(eastHeight) ? eastHeight : centerHeight;

            // Hillshade from the height differences of the neighbouring samples
            double shade = 1.0D
                    + (west - east) * 0.006D
                    + (north - south) * 0.008D;
            // Example: west 10 higher than east with north equal to south gives 1.06, a 6%
            // brighten; the clamp caps any slope at plus or minus 10%.
            shade = clamp(shade, 0.90D, 1.10D);

            red = clamp255((int) Math.round(red * shade));
            green = clamp255((int) Math.round(green * shade));
            blue = clamp255((int) Math.round(blue * shade));
        }

        return (red << 16) | (green << 8) | blue;
    }

    public static int enhanceRegionalColor(
            int packedColor,
            int centerHeight,
            int northHeight,
            int southHeight,
            int westHeight,
            int eastHeight) {
        // packedColor is read through four GroundStationRegionalOverview accessors: rgb feeds the
        // base enhancement, while featureBits, reliefLevel and mixed choose the extra adjustments
        // below.
        int color = enhanceColor(
                GroundStationRegionalOverview.rgb(packedColor),
                centerHeight,
                northHeight,
                southHeight,
                westHeight,
                eastHeight);

        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        int features = GroundStationRegionalOverview.featureBits(packedColor);

        // Feature bits are tested in the order 1, 2, 4, 8 and only the first set one applies: 1
        // desaturates slightly and lifts by 8, 2 adds 10% contrast around a midpoint raised by 4,
        // 4 and 8 boost saturation with extra weight on blue or green.
        if ((features & 1) != 0) {
            int luma = (red * 54 + green * 183 + blue * 19) >> 8;
            red = clamp255((int) Math.round(luma + (red - luma) * 0.92D + 8.0D));
            green = clamp255((int) Math.round(luma + (green - luma) * 0.92D + 8.0D));
            blue = clamp255((int) Math.round(luma + (blue - luma) * 0.92D + 8.0D));
        } else if ((features & 2) != 0) {
            red = clamp255((int) Math.round((red - 128) * 1.10D + 132.0D));
            green = clamp255((int) Math.round((green - 128) * 1.10D + 132.0D));
            blue = clamp255((int) Math.round((blue - 128) * 1.10D + 132.0D));
        } else if ((features & 4) != 0) {
            int luma = (red * 54 + green * 183 + blue * 19) >> 8;
            red = clamp255((int) Math.round(luma + (red - luma) * 1.08D));
            green = clamp255((int) Math.round(luma + (green - luma) * 1.08D));
            blue = clamp255((int) Math.round(luma + (blue - luma) * 1.12D));
        } else if ((features & 8) != 0) {
            int luma = (red * 54 + green * 183 + blue * 19) >> 8;
            red = clamp255((int) Math.round(luma + (red - luma) * 1.08D));
            green = clamp255((int) Math.round(luma + (green - luma) * 1.12D));
            blue = clamp255((int) Math.round(luma + (blue - luma) * 1.08D));
        }

        int relief = GroundStationRegionalOverview.reliefLevel(packedColor);
        // Each relief level adds 2.5% contrast, e.g. level 4 scales distance from 128 by 1.10;
        // zero or negative levels change nothing.
        if (relief > 0) {
            double contrast = 1.0D + relief * 0.025D;
            red = clamp255((int) Math.round((red - 128) * contrast + 128.0D));
            green = clamp255((int) Math.round((green - 128) * contrast + 128.0D));
            blue = clamp255((int) Math.round((blue - 128) * contrast + 128.0D));
        }

        // Applied after relief, so a mixed sample gets a further 3.5% contrast on top.
        if (GroundStationRegionalOverview.mixed(packedColor)) {
            red = clamp255((int) Math.round((red - 128) * 1.035D + 128.0D));
            green = clamp255((int) Math.round((green - 128) * 1.035D + 128.0D));
            blue = clamp255((int) Math.round((blue - 128) * 1.035D + 128.0D));
        }

        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Pushes the colour away from the average of the non-missing neighbours by amount, capped at
     * 0.45; e.g. red 100 against a neighbour average of 80 at amount 0.25 becomes 105, while a
     * negative amount clamps to 0 and leaves it unchanged.
     */
    public static int sharpenFineSample(
            int color,
            int northColor,
            int southColor,
            int westColor,
            int eastColor,
            double amount) {
        int[] neighbors = new int[]{northColor, southColor, westColor, eastColor};
        int count = 0;
        int redSum = 0;
        int greenSum = 0;
        int blueSum = 0;

        for (int neighbor : neighbors) {
            // Negative colors mark missing samples
            if (neighbor < 0) {
                continue;
            }

            redSum += (neighbor >> 16) & 0xFF;
            greenSum += (neighbor >> 8) & 0xFF;
            blueSum += neighbor & 0xFF;
            count++;
        }

        if (count == 0) {
            // With no valid neighbour the colour comes back unchanged apart from losing its top
            // byte.
            return color & 0xFFFFFF;
        }

        double safeAmount = clamp(amount, 0.0D, 0.45D);
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // Integer division truncates each average toward zero.
        int averageRed = redSum / count;
        int averageGreen = greenSum / count;
        int averageBlue = blueSum / count;

        red = clamp255((int) Math.round(red + (red - averageRed) * safeAmount));
        green = clamp255((int) Math.round(green + (green - averageGreen) * safeAmount));
        blue = clamp255((int) Math.round(blue + (blue - averageBlue) * safeAmount));

        return (red << 16) | (green << 8) | blue;
    }

    /**
     * False whenever either sample lacks a colour or height; otherwise true if heights differ by 2
     * or more, or if the summed channel difference reaches 54, e.g. 18 in each channel.
     */
    public static boolean shouldOutlineBoundary(int color, int neighborColor, int height, int neighborHeight) {
        if (color < 0 || neighborColor < 0 || !validHeight(height) || !validHeight(neighborHeight)) {
            return false;
        }

        if (Math.abs(height - neighborHeight) >= 2) {
            return true;
        }

        int dr = Math.abs(((color >> 16) & 0xFF) - ((neighborColor >> 16) & 0xFF));
        int dg = Math.abs(((color >> 8) & 0xFF) - ((neighborColor >> 8) & 0xFF));
        int db = Math.abs((color & 0xFF) - (neighborColor & 0xFF));
        return dr + dg + db >= 54;
    }

    /**
     * Darkens each channel to 70%, rounded, and drops the input's top byte.
     */
    public static int boundaryColor(int color) {
        int red = clamp255((int) Math.round(((color >> 16) & 0xFF) * 0.70D));
        int green = clamp255((int) Math.round(((color >> 8) & 0xFF) * 0.70D));
        int blue = clamp255((int) Math.round((color & 0xFF) * 0.70D));
        return (red << 16) | (green << 8) | blue;
    }

    private static boolean validHeight(int height) {
        // -32768 equals Short.MIN_VALUE, so heights held in 16-bit form can mark a gap with it as
        // well as with MISSING_HEIGHT.
        return height != MISSING_HEIGHT && height != -32768;
    }

    private static int clamp255(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
