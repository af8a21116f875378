// Stand-in for com.mojang.blaze3d.platform.Window (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private int width;
    private int height;
    /**
     * Always 1 here, unlike Minecraft's settable scale, so scaled sizes match the window.
     */
    private double guiScale = 1.0D;

    public Window(int width, int height) {
        this.handle = 0L;
        this.width = width;
        this.height = height;
    }

    public long m_85439_() {
        return handle;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85445_() {
        return (int) Math.ceil(width / guiScale);
    }

    public int m_85446_() {
        return (int) Math.ceil(height / guiScale);
    }

    public double m_85449_() {
        return guiScale;
    }
}
