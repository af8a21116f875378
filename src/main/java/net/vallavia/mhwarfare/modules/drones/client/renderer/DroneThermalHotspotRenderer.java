/*
 * Draws one textured box per hotspot in the current pose, and draws nothing unless
 * ClientDroneFpvManager reports thermal vision active. render checks its inputs and gets one
 * VertexConsumer for the marker texture. For each valid hotspot it pushes a pose, moves and sizes
 * it from model units to blocks, and lets emitUnitCube write six faces through emitQuad and
 * emitVertex. Hotspot coordinates are relative to whatever transforms the caller has already
 * applied, so a caller places markers by rotating and scaling the PoseStack before calling render.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Emits full-bright thermal marker cubes at drone hotspots while thermal vision is active.
 */
public final class DroneThermalHotspotRenderer {
    /**
     * Hotspot centers and sizes are in model units, sixteen to a block; render divides by this, so
     * a size of 16 becomes a one-block edge.
     */
    private static final float MODEL_UNITS_PER_BLOCK = 16.0f;
    private static final ResourceLocation THERMAL_MARKER_TEXTURE = new ResourceLocation("mhwarfare", "textures/misc/thermal_marker.png");

    private DroneThermalHotspotRenderer() {
    }

    /**
     * Center and size are in model units relative to the caller's pose; each size is the full edge
     * length on that axis, because it scales a cube that spans -0.5 to 0.5.
     */
    public record Hotspot(float centerX, float centerY, float centerZ, float sizeX, float sizeY, float sizeZ) {
        /**
         * Rejects NaN or infinite values and any size of zero or less, so a bad hotspot is skipped
         * rather than drawn as a collapsed or undefined box.
         */
        private boolean isValid() {
            return Float.isFinite(this.centerX)
                    && Float.isFinite(this.centerY)
                    && Float.isFinite(this.centerZ)
                    && Float.isFinite(this.sizeX)
                    && Float.isFinite(this.sizeY)
                    && Float.isFinite(this.sizeZ)
                    && this.sizeX > 0.0f
                    && this.sizeY > 0.0f
                    && this.sizeZ > 0.0f;
        }
    }

    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, Hotspot... hotspots) {
        // Checked before anything else, so no buffer is requested while thermal vision is off.
        if (!ClientDroneFpvManager.isThermalVisionActive()) {
            return;
        }

        // Null arguments or an empty varargs array end the call without drawing or throwing.
        if (poseStack == null
                || bufferSource == null
                || hotspots == null
                || hotspots.length == 0) {
            return;
        }

        // One consumer serves every hotspot of this call, since they all share the same texture
        // and render type.
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110458_(THERMAL_MARKER_TEXTURE));
        for (Hotspot hotspot : hotspots) {
            // A null or invalid entry is skipped without stopping the remaining hotspots.
            if (hotspot == null || !hotspot.isValid()) {
                continue;
            }

            // Each hotspot gets its own push, matched by the pop after emitUnitCube, so its
            // translation and scale do not stack onto the next one. Example: center (0, 6, 1.5)
            // moves the cube by (0, 0.375, 0.09375) blocks.
            poseStack.m_85836_();
            poseStack.m_252880_(
                    hotspot.centerX() / MODEL_UNITS_PER_BLOCK,
                    hotspot.centerY() / MODEL_UNITS_PER_BLOCK,
                    hotspot.centerZ() / MODEL_UNITS_PER_BLOCK
            );
            // Scaling the unit cube by size / 16 gives a box whose edges equal the hotspot size,
            // so a size of 14.6 becomes 0.9125 blocks.
            poseStack.m_85841_(
                    hotspot.sizeX() / MODEL_UNITS_PER_BLOCK,
                    hotspot.sizeY() / MODEL_UNITS_PER_BLOCK,
                    hotspot.sizeZ() / MODEL_UNITS_PER_BLOCK
            );
            emitUnitCube(poseStack, consumer);
            poseStack.m_85849_();
        }
    }

    /**
     * Reads the pose matrices once and writes six faces of a cube centered on the origin with edge
     * 1. Every face lists its corners counterclockwise when seen from outside, which matches the
     * outward normal passed with it.
     */
    private static void emitUnitCube(PoseStack poseStack, VertexConsumer consumer) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f positionMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();

        float min = -0.5f;
        float max = 0.5f;

        emitQuad(consumer, positionMatrix, normalMatrix,
                min, min, max,
                max, min, max,
                max, max, max,
                min, max, max,
                0.0f, 0.0f, 1.0f);
        emitQuad(consumer, positionMatrix, normalMatrix,
                max, min, min,
                min, min, min,
                min, max, min,
                max, max, min,
                0.0f, 0.0f, -1.0f);
        emitQuad(consumer, positionMatrix, normalMatrix,
                max, min, max,
                max, min, min,
                max, max, min,
                max, max, max,
                1.0f, 0.0f, 0.0f);
        emitQuad(consumer, positionMatrix, normalMatrix,
                min, min, min,
                min, min, max,
                min, max, max,
                min, max, min,
                -1.0f, 0.0f, 0.0f);
        emitQuad(consumer, positionMatrix, normalMatrix,
                min, max, max,
                max, max, max,
                max, max, min,
                min, max, min,
                0.0f, 1.0f, 0.0f);
        emitQuad(consumer, positionMatrix, normalMatrix,
                min, min, min,
                max, min, min,
                max, min, max,
                min, min, max,
                0.0f, -1.0f, 0.0f);
    }

    /**
     * Writes the four corners in the given order with UVs (0,1), (1,1), (1,0), (0,0), so each face
     * maps the whole texture, and shares one normal across the quad.
     */
    private static void emitQuad(
            VertexConsumer consumer,
            Matrix4f positionMatrix,
            Matrix3f normalMatrix,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float normalX,
            float normalY,
            float normalZ
    ) {
        emitVertex(consumer, positionMatrix, normalMatrix, x0, y0, z0, 0.0f, 1.0f, normalX, normalY, normalZ);
        emitVertex(consumer, positionMatrix, normalMatrix, x1, y1, z1, 1.0f, 1.0f, normalX, normalY, normalZ);
        emitVertex(consumer, positionMatrix, normalMatrix, x2, y2, z2, 1.0f, 0.0f, normalX, normalY, normalZ);
        emitVertex(consumer, positionMatrix, normalMatrix, x3, y3, z3, 0.0f, 0.0f, normalX, normalY, normalZ);
    }

    /**
     * The position goes through positionMatrix and the normal through normalMatrix, so the cube
     * follows the caller's pose. Color, overlay and light are constants; the light does not come
     * from an entity's packedLight, which render never receives.
     */
    private static void emitVertex(
            VertexConsumer consumer,
            Matrix4f positionMatrix,
            Matrix3f normalMatrix,
            float x,
            float y,
            float z,
            float u,
            float v,
            float normalX,
            float normalY,
            float normalZ
    ) {
        consumer.m_252986_(positionMatrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalMatrix, normalX, normalY, normalZ)
                .m_5752_();
    }
}
