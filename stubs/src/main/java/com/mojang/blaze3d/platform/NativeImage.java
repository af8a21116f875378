// Stand-in for com.mojang.blaze3d.platform.NativeImage (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean zeroed) {
        this.width = width;
        this.height = height;
        this.pixels = new int[Math.max(0, width) * Math.max(0, height)];
    }

    /**
     * Unchecked: an overlong x spills into the next row; Minecraft's throws.
     */
    public void m_84988_(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    @Override
    public void close() {
        pixels = new int[0];
    }
}
