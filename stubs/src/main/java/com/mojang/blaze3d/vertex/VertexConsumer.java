// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Unlike Minecraft's VertexConsumer, where the per-element setters and the vertex end are abstract
 * and each consumer implements them, here they are default methods that drop their arguments and
 * return this, so an implementer that overrides none of them records nothing.
 */
public interface VertexConsumer {
    default VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    default VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    default VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    default VertexConsumer m_86008_(int packedOverlay) {
        return m_7122_(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    default VertexConsumer m_85969_(int packedLight) {
        return m_7120_(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    default void m_5752_() {
    }

    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        return m_5483_(matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30(),
                matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31(),
                matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32());
    }

    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        return m_5601_(matrix.m00() * x + matrix.m10() * y + matrix.m20() * z,
                matrix.m01() * x + matrix.m11() * y + matrix.m21() * z,
                matrix.m02() * x + matrix.m12() * y + matrix.m22() * z);
    }

    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                         float u, float v, int packedOverlay, int packedLight,
                         float normalX, float normalY, float normalZ) {
        m_5483_(x, y, z).m_85950_(red, green, blue, alpha).m_7421_(u, v).m_86008_(packedOverlay)
                .m_85969_(packedLight).m_5601_(normalX, normalY, normalZ).m_5752_();
    }
}
