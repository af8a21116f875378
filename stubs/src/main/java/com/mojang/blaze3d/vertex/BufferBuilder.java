// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private boolean building;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    /**
     * Unlike Minecraft's, no check that the last build ended; a second begin just restarts the
     * count.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        this.building = true;
        this.vertices = 0;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    public RenderedBuffer m_231175_() {
        building = false;
        RenderedBuffer result = new RenderedBuffer(mode, format, vertices);
        vertices = 0;
        return result;
    }

    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
        }

        public VertexFormat.Mode mode() {
            return mode;
        }

        public VertexFormat format() {
            return format;
        }
    }
}
