// Stand-in for net.minecraft.client.renderer.MultiBufferSource (hands out a no-op vertex consumer).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;

        protected BufferSource(BufferBuilder builder) {
            this.f_109904_ = builder;
        }

        /**
         * One builder for all types; the game ends the previous batch first.
         */
        @Override
        public VertexConsumer m_6299_(RenderType type) { return f_109904_; }

        public void m_109911_() { }

        public void m_109912_(RenderType type) { }
    }
}
