/*
 * Redraws the missile bones of a READY launcher with a separate loaded-missile texture. For each
 * listed bone that has cubes, it requests a new buffer and transforms each cube about its pivot.
 * It then writes every vertex of each cube's quads with full white colour. Bones outside the set,
 * and launchers in other tube states, get no extra geometry from this layer.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerTubeState;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/** Renders the missile bones with the loaded-missile texture while the tube is ready. */
public final class StingerLoadedMissileTextureLayer extends GeoRenderLayer<StingerLauncherItem> {
    private static final ResourceLocation LOADED_MISSILE_TEXTURE = new ResourceLocation(
            "mhwarfare", "textures/item/stinger_loaded_missile.png");
    /**
     * There are seven bone names, and bones are matched by exact name.
     */
    private static final Set<String> MISSILE_BONES = Set.of(
            "body", "wing_left", "wing_right", "wing_top", "wing_bottom", "engine", "nozzle");

    /**
     * The renderer is kept so the current stack's tube state can be read for each bone.
     */
    private final StingerLauncherRenderer itemRenderer;

    public StingerLoadedMissileTextureLayer(StingerLauncherRenderer renderer) {
        super(renderer);
        this.itemRenderer = renderer;
    }

    @Override
    public void renderForBone(PoseStack poseStack,
                              StingerLauncherItem animatable,
                              GeoBone bone,
                              RenderType renderType,
                              MultiBufferSource bufferSource,
                              VertexConsumer buffer,
                              float partialTick,
                              int packedLight,
                              int packedOverlay) {
        if (!MISSILE_BONES.contains(bone.getName())
                || StingerLauncherItem.getTubeState(itemRenderer.currentStack()) != StingerTubeState.READY
                || bone.getCubes().isEmpty()) {
            return;
        }

        // The buffer comes from a second render type rather than the one GeckoLib supplied, and
        // the buffer parameter is not used.
        VertexConsumer missileBuffer = bufferSource.m_6299_(
                RenderType.m_110464_(LOADED_MISSILE_TEXTURE));
        for (GeoCube cube : bone.getCubes()) {
            // The m_85836_/m_85849_ pair brackets each cube, so one cube's pivot rotation does not
            // carry into the next.
            poseStack.m_85836_();
            RenderUtils.translateToPivotPoint(poseStack, cube);
            RenderUtils.rotateMatrixAroundCube(poseStack, cube);
            RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
            writeCube(poseStack, cube, missileBuffer, packedLight, packedOverlay);
            poseStack.m_85849_();
        }
        // Switch back to GeckoLib's requested render type buffer.
        bufferSource.m_6299_(renderType);
    }

    private static void writeCube(PoseStack poseStack,
                                  GeoCube cube,
                                  VertexConsumer buffer,
                                  int packedLight,
                                  int packedOverlay) {
        // Cubes without quads, and null quads or vertex arrays, are skipped rather than failing
        // partway through a bone.
        if (cube.quads() == null) return;
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();

        for (GeoQuad quad : cube.quads()) {
            if (quad == null || quad.vertices() == null) continue;
            // The normal is copied once per quad and shared by all its vertices. It is passed
            // through normalMatrix with the pose, so lighting follows the cube's rotation.
            Vector3f normal = new Vector3f(quad.normal());
            for (GeoVertex vertex : quad.vertices()) {
                Vector3f position = vertex.position();
                // Colour is fixed at 255 on all four channels, so the texture is not tinted.
                buffer.m_252986_(pose, position.x(), position.y(), position.z())
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(vertex.texU(), vertex.texV())
                        .m_86008_(packedOverlay)
                        .m_85969_(packedLight)
                        .m_252939_(normalMatrix, normal.x(), normal.y(), normal.z())
                        .m_5752_();
            }
        }
    }
}
