// Stand-in for com.mojang.blaze3d.shaders.Uniform (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final float[] values = new float[4];

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float x) {
        values[0] = x;
    }

    public float[] values() {
        return values;
    }
}
