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

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        return pixels[x + y * width];
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    public void m_85058_(int x, int y, int width, int height, int abgr) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                m_84988_(i, j, abgr);
            }
        }
    }

    public void m_85040_(int level, int x, int y, boolean close) {
    }

    @Override
    public void close() {
        pixels = new int[0];
    }
}
