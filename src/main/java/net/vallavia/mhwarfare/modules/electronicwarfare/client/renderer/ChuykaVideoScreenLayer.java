/*
 * Draws the current video frame as an extra quad over the south face of the "screen_video" bone's
 * first cube. It does this only outside shadow passes, only when the renderer reports the local
 * held perspective, and only once a frame is ready. renderForBone filters the bone, finds the face
 * with findFrontFace and switches to a render type built from the video texture. It then applies
 * the cube's pivot rotation and lets writeAspectFittedFace emit four letterboxed, full-bright
 * vertices nudged along the face normal. Afterwards it asks the buffer source for the cutout
 * render type again, so the remaining bones keep drawing on it.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.client.render.ExternalShaderCompatibility;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaVideoFrame;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Overlays the current video frame onto the detector model's screen bone
 * while the item is held in the local player's own view.
 */
public final class ChuykaVideoScreenLayer extends GeoRenderLayer<ChuykaDetectorItem> {

    private static final String SCREEN_BONE = "screen_video";
    /**
     * Distance in model units that the video quad is pushed along the face normal, so it lands
     * just in front of the authored screen face instead of at the same depth.
     */
    private static final float DEPTH_OFFSET = 0.00075F;
    /**
     * Lower bound for the aspect ratio, face height and UV ranges, so none of the divisions below
     * can divide by zero.
     */
    private static final float EPSILON = 1.0E-6F;

    /**
     * Kept as the concrete renderer type because isLocalHeldPerspective is queried on it every
     * call.
     */
    private final ChuykaDetectorRenderer itemRenderer;

    public ChuykaVideoScreenLayer(ChuykaDetectorRenderer renderer) {
        super(renderer);
        this.itemRenderer = renderer;
    }

    @Override
    public void renderForBone(PoseStack poseStack,
                              ChuykaDetectorItem animatable,
                              GeoBone bone,
                              RenderType cutoutRenderType,
                              MultiBufferSource bufferSource,
                              VertexConsumer buffer,
                              float partialTicks,
                              int packedLight,
                              int packedOverlay) {
        // Cheap checks run first, so every other bone, the shadow pass and any frame before video
        // is ready cost nothing; a bone with no cubes would make get(0) below throw.
        if (ExternalShaderCompatibility.isRenderingShadowPass()
                || !SCREEN_BONE.equals(bone.getName())
                || !itemRenderer.isLocalHeldPerspective()
                || !ChuykaVideoFrame.isFrameReady()
                || bone.getCubes().isEmpty()) {
            return;
        }

        // Only the first cube of the bone is treated as the screen, and the fitting code needs
        // exactly four corners.
        GeoCube screenCube = bone.getCubes().get(0);
        GeoQuad front = findFrontFace(screenCube);
        if (front == null || front.vertices().length != 4) {
            return;
        }

        RenderType videoRenderType = RenderType.m_110458_(ChuykaVideoFrame.getModelVideoTexture());
        VertexConsumer videoBuffer = bufferSource.m_6299_(videoRenderType);

        // The push is matched by the pop in finally, and the cutout buffer is re-requested there
        // too, so an exception while writing vertices cannot leave the pose stack or the active
        // buffer changed for later bones.
        poseStack.m_85836_();
        try {
            // Applies the cube's own rotation around its pivot, so the raw vertex positions end up
            // where the cube itself is drawn.
            RenderUtils.translateToPivotPoint(poseStack, screenCube);
            RenderUtils.rotateMatrixAroundCube(poseStack, screenCube);
            RenderUtils.translateAwayFromPivotPoint(poseStack, screenCube);
            writeAspectFittedFace(poseStack, front, videoBuffer, ChuykaVideoFrame.getFrameAspectRatio());
        } finally {
            poseStack.m_85849_();
            bufferSource.m_6299_(cutoutRenderType);
        }
    }

    /**
     * Returns the first non-null quad facing SOUTH, or null when the cube has no quads or none
     * face that way; the caller then draws nothing.
     */
    private static GeoQuad findFrontFace(GeoCube cube) {
        if (cube.quads() == null) {
            return null;
        }
        for (GeoQuad quad : cube.quads()) {
            if (quad != null && quad.direction() == Direction.SOUTH) {
                return quad;
            }
        }
        return null;
    }

    /** Fits the full video frame into the authored face, then pushes it slightly forward. */
    private static void writeAspectFittedFace(PoseStack poseStack,
                                              GeoQuad quad,
                                              VertexConsumer buffer,
                                              float sourceAspect) {
        GeoVertex[] vertices = quad.vertices();
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float minU = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;

        // Builds the face's bounding box in X/Y and its UV box; Z is not boxed because each vertex
        // keeps its own Z below.
        for (GeoVertex vertex : vertices) {
            Vector3f position = vertex.position();
            minX = Math.min(minX, position.x());
            maxX = Math.max(maxX, position.x());
            minY = Math.min(minY, position.y());
            maxY = Math.max(maxY, position.y());
            minU = Math.min(minU, vertex.texU());
            maxU = Math.max(maxU, vertex.texU());
            minV = Math.min(minV, vertex.texV());
            maxV = Math.max(maxV, vertex.texV());
        }

        float faceWidth = maxX - minX;
        float faceHeight = maxY - minY;
        float safeAspect = Math.max(EPSILON, sourceAspect);
        float faceAspect = faceWidth / Math.max(EPSILON, faceHeight);
        float scaleX = 1.0F;
        float scaleY = 1.0F;
        // Letterboxes the frame inside the face. For a 16:9 frame (1.778) on a 20x15 face (1.333),
        // the frame is wider, so scaleY = 1.333 / 1.778 = 0.75: full width, 11.25 units tall. A
        // 4:3 frame on a 20x10 face gives scaleX = 1.333 / 2 = 0.667 instead.
        if (safeAspect > faceAspect) {
            scaleY = faceAspect / safeAspect;
        } else {
            scaleX = safeAspect / faceAspect;
        }

        float centerX = (minX + maxX) * 0.5F;
        float centerY = (minY + maxY) * 0.5F;
        // UVs are normalised against the face's own UV box, so the whole 0–1 video texture fills
        // the quad wherever the face sits on the model texture.
        float uRange = Math.max(EPSILON, maxU - minU);
        float vRange = Math.max(EPSILON, maxV - minV);
        Vector3f faceNormal = new Vector3f(quad.normal());

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();

        for (GeoVertex vertex : vertices) {
            Vector3f position = vertex.position();
            // Scaling about the face centre keeps the fitted picture centred; the normal offset is
            // added after scaling, so it is not shrunk.
            float x = centerX + (position.x() - centerX) * scaleX + faceNormal.x() * DEPTH_OFFSET;
            float y = centerY + (position.y() - centerY) * scaleY + faceNormal.y() * DEPTH_OFFSET;
            float z = position.z() + faceNormal.z() * DEPTH_OFFSET;
            float u = (vertex.texU() - minU) / uRange;
            // V is inverted, so the vertex with the smallest texV samples v = 1, flipping the
            // image vertically relative to the model's UV layout.
            float v = 1.0F - (vertex.texV() - minV) / vRange;

            // Each vertex is white with no overlay tint, and its normal is passed through the
            // current normal matrix so lighting follows the rotated face.
            buffer.m_252986_(pose, x, y, z)
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_)
                    // full-bright light
                    .m_85969_(15728880)
                    .m_252939_(normalMatrix, faceNormal.x(), faceNormal.y(), faceNormal.z())
                    .m_5752_();
        }
    }
}
