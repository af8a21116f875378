// Stand-in for software.bernie.geckolib.util.RenderUtils (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Applies bone and cube transforms to a PoseStack, dividing model units by 16 to get blocks, so a
 * pivot of 8 becomes 0.5. prepMatrixForBone moves to the bone, shifts to its pivot, rotates Z then
 * Y then X, scales, then shifts back, so rotation and scale happen about the pivot.
 */
public final class RenderUtils {
    private RenderUtils() {
    }

    public static void translateMatrixToBone(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_252880_(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F);
    }

    public static void rotateMatrixAroundBone(PoseStack poseStack, CoreGeoBone bone) {
        if (bone.getRotZ() != 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252961_(bone.getRotZ()));
        }
        if (bone.getRotY() != 0.0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252961_(bone.getRotY()));
        }
        if (bone.getRotX() != 0.0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252961_(bone.getRotX()));
        }
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        Vec3 rotation = cube.rotation();
        poseStack.m_252781_(new Quaternionf().rotationXYZ(0.0F, 0.0F, (float) rotation.f_82481_));
        poseStack.m_252781_(new Quaternionf().rotationXYZ(0.0F, (float) rotation.f_82480_, 0.0F));
        poseStack.m_252781_(new Quaternionf().rotationXYZ((float) rotation.f_82479_, 0.0F, 0.0F));
    }

    public static void scaleMatrixForBone(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vec3 pivot = cube.pivot();
        poseStack.m_85837_(pivot.f_82479_ / 16.0D, pivot.f_82480_ / 16.0D, pivot.f_82481_ / 16.0D);
    }

    public static void translateToPivotPoint(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_252880_(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vec3 pivot = cube.pivot();
        poseStack.m_85837_(-pivot.f_82479_ / 16.0D, -pivot.f_82480_ / 16.0D, -pivot.f_82481_ / 16.0D);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, CoreGeoBone bone) {
        poseStack.m_252880_(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
    }

    public static void prepMatrixForBone(PoseStack poseStack, CoreGeoBone bone) {
        translateMatrixToBone(poseStack, bone);
        translateToPivotPoint(poseStack, bone);
        rotateMatrixAroundBone(poseStack, bone);
        scaleMatrixForBone(poseStack, bone);
        translateAwayFromPivotPoint(poseStack, bone);
    }
}
