// Stand-in for net.minecraft.core.Direction: the six block faces with their axis, step and yaw.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_3D = {DOWN, UP, NORTH, SOUTH, WEST, EAST};
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.normal = normal;
    }

    public int m_122411_() { return data3d; }
    public int m_122416_() { return data2d; }
    public Direction m_122424_() { return BY_3D[oppositeIndex]; }
    public int m_122429_() { return normal.m_123341_(); }
    public int m_122430_() { return normal.m_123342_(); }
    public int m_122431_() { return normal.m_123343_(); }
    public Axis m_122434_() { return axis; }
    public Vec3i m_122436_() { return normal; }
    @Override public String m_7912_() { return name; }
    public float m_122435_() { return (float) ((data2d & 3) * 90); }

    public static Direction m_122376_(int index) {
        // Uses floorMod, so -1 gives EAST; Minecraft takes the absolute remainder, so -1 gives UP.
        return BY_3D[Math.floorMod(index, 6)];
    }

    public static Direction m_122407_(int index) {
        // Uses floorMod, so -1 gives EAST; Minecraft takes the absolute remainder, so -1 gives
        // WEST.
        return BY_2D[Math.floorMod(index, 4)];
    }

    public static Direction m_122364_(double yaw) {
        return m_122407_((int) Math.floor(yaw / 90.0D + 0.5D) & 3);
    }

    @Override public String toString() { return name; }

    public enum AxisDirection {
        POSITIVE(1, "Towards positive"),
        NEGATIVE(-1, "Towards negative");

        private final int step;
        private final String name;

        AxisDirection(int step, String name) {
            this.step = step;
            this.name = name;
        }

        @Override public String toString() { return name; }
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x") {
            @Override public double m_6150_(double x, double y, double z) { return x; }
        },
        Y("y") {
            @Override public double m_6150_(double x, double y, double z) { return y; }
        },
        Z("z") {
            @Override public double m_6150_(double x, double y, double z) { return z; }
        };

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public abstract double m_6150_(double x, double y, double z);
        public boolean m_122479_() { return this != Y; }
        @Override public String m_7912_() { return name; }
        @Override public boolean test(Direction d) { return d != null && d.m_122434_() == this; }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
