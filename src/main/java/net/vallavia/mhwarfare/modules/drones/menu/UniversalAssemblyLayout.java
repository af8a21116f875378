/*
 * Fixed pixel coordinates for the universal assembly screen. componentPosition places up to 24
 * component slots either in a single column or in a four-wide grid, depending on how many there
 * are.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

public final class UniversalAssemblyLayout {
    public static final int IMAGE_WIDTH = 560;
    public static final int IMAGE_HEIGHT = 356;
    public static final int PLAYER_INVENTORY_X = 196;
    public static final int PLAYER_INVENTORY_Y = 264;
    public static final int PLAYER_HOTBAR_Y = 322;

    private static final int LEFT_X = 8;
    private static final int RIGHT_X = 370;
    private static final int TOP_Y = 34;
    private static final int COLUMN_STEP = 24;
    private static final int ROW_STEP = 24;

    private UniversalAssemblyLayout() {
    }

    /**
     * Returns {x, y} and rejects an index outside 0..count-1 or a count outside 1..24.
     */
    public static int[] componentPosition(int index, int count) {
        if (index < 0 || index >= count || count <= 0 || count > 24) {
            throw new IllegalArgumentException("Unsupported assembly slot index/count: " + index + "/" + count);
        }
        // Up to six slots go in one column: spaced 26 apart for four or fewer, otherwise 22. For
        // example, index 2 of 5 gives {24, 114}.
        if (count <= 6) {
            int spacing = count <= 4 ? 26 : 22;
            return new int[]{24, 70 + index * spacing};
        }

        // For example, index 5 of 8 falls in column 1, row 1, giving {52, 92}.
        int column = index % 4;
        int row = index / 4;
        return new int[]{24 + column * 28, 70 + row * 22};
    }

}
