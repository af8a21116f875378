// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
