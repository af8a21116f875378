/*
 * Draws one GeckoLib cube straight into a vertex consumer. It applies the cube's pivot rotation on
 * a pushed pose and writes every quad's vertices with one fixed colour. renderCube is the untinted
 * case of renderCubeTint and passes 0xFF for each channel.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renders single GeckoLib cubes quad by quad with a constant vertex tint.
 */
public final class WeaponGeoTextureOverlay {
    private WeaponGeoTextureOverlay() {
    }

    public static void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
            int packedLight, int packedOverlay) {
        renderCubeTint(poseStack, cube, buffer, packedLight, packedOverlay, 0xFF, 0xFF, 0xFF);
    }

    /**
     * Draws one cube with the given RGB tint and full alpha.
     */
    public static void renderCubeTint(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
            int packedLight, int packedOverlay, int red, int green, int blue) {
        // Pushed so the pivot rotation applies only to this cube; the pop at the end undoes it
        // even when nothing is drawn.
        poseStack.m_85836_();
        // Translate to the pivot, rotate, and translate back, as GeckoLib's cube
        // renderer does before transforming any vertex.
        RenderUtils.translateToPivotPoint(poseStack, cube);
        RenderUtils.rotateMatrixAroundCube(poseStack, cube);
        RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
        // A cube with null quads emits nothing. A null quad, or a quad without vertices, is
        // skipped on its own.
        if (cube.quads() != null) {
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
            for (GeoQuad quad : cube.quads()) {
                if (quad == null || quad.vertices() == null) continue;
                // The quad normal is copied once per quad and sent through the normal matrix with
                // each vertex. Positions go through the pose matrix, and alpha is fixed at 255.
                Vector3f normal = new Vector3f(quad.normal());
                for (GeoVertex vertex : quad.vertices()) {
                    Vector3f position = vertex.position();
                    buffer.m_252986_(pose, position.x(), position.y(), position.z())
                            .m_6122_(red, green, blue, 255)
                            .m_7421_(vertex.texU(), vertex.texV())
                            .m_86008_(packedOverlay)
                            .m_85969_(packedLight)
                            .m_252939_(normalMatrix, normal.x(), normal.y(), normal.z())
                            .m_5752_();
                }
            }
        }
        poseStack.m_85849_();
    }
}
