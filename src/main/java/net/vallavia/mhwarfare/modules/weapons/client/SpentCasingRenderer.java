/*
 * Draws a spent casing entity as one textured box with per-vertex alpha. m_7392_ first skips work
 * when visualAlpha is at or below 0.001. Otherwise, inside a push and pop, it shifts by the
 * ClientCasingOrigin offset, orients by two angles, adds three seeded spin rotations driven by
 * visualSpinClock, scales by the casing type and emits six quads. PISTOL casings use a smaller box
 * with a packed UV cell layout on the 9x18 ammo texture. All other types use a larger box that
 * maps the whole generic texture onto each face. Both draw methods share quad and vertex.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingEntity;
import net.vallavia.mhwarfare.modules.weapons.casing.SpentCasingType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders spent casings as textured spinning cuboids that fade with the entity's visual alpha.
 */
public final class SpentCasingRenderer extends EntityRenderer<SpentCasingEntity> {

    private static final ResourceLocation GENERIC_TEXTURE = new ResourceLocation("mhwarfare", "textures/entity/spent_casing.png");

    private static final ResourceLocation PISTOL_9X18_TEXTURE = new ResourceLocation("mhwarfare", "textures/item/ammo_9x18.png");

    /**
     * Half extents of the generic box: in full it measures 0.048 by 0.045 by 0.138, with its long
     * side along z.
     */
    private static final float HALF_WIDTH = 0.024F;
    private static final float HALF_HEIGHT = 0.0225F;
    private static final float HALF_LENGTH = 0.069F;

    /**
     * Half extents of the PISTOL box, 0.025 by 0.0234375 by 0.071875 in full; PM_UV is the side of
     * one square UV cell, a sixteenth of the texture.
     */
    private static final float PM_HALF_WIDTH = 0.0125F;
    private static final float PM_HALF_HEIGHT = 0.01171875F;
    private static final float PM_HALF_LENGTH = 0.0359375F;
    private static final float PM_UV = 0.0625F;

    public SpentCasingRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.02F;
    }

    @Override
    public void m_7392_(SpentCasingEntity entity, float entityYaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight) {
        float alpha = entity.visualAlpha(partialTick);
        // At or below this threshold nothing is pushed or drawn, and the super call is skipped as
        // well.
        if (alpha <= 0.001F) {
            return;
        }

        pose.m_85836_();

        // Applied before any rotation, so the offset moves in the unrotated frame rather than
        // along the casing's own axes.
        Vec3 correction = ClientCasingOrigin.offset(entity, partialTick);
        pose.m_85837_(correction.f_82479_, correction.f_82480_, correction.f_82481_);

        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
        float t = entity.visualSpinClock(partialTick);
        int seed = entity.spinSeed();

        // The two base angles orient the box first; the spins that follow compound on top in its
        // already rotated frame.
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));

        // Each spin reads a different seed byte (shifts 0, 8 and 16) with its own range, so
        // spinSeed fixes a casing's three rates and directions while the angles grow with t.
        pose.m_252781_(Axis.f_252529_.m_252977_(spinRate(seed, 0, 11F, 18F) * t));
        pose.m_252781_(Axis.f_252436_.m_252977_(spinRate(seed, 8, 8F, 14F) * t));
        pose.m_252781_(Axis.f_252403_.m_252977_(spinRate(seed, 16, 13F, 22F) * t));

        SpentCasingType type = entity.casingType();
        // Scaling comes after all rotations, so it stretches the box along its own axes.
        pose.m_85841_(type.scaleX(), type.scaleY(), type.scaleZ());

        ResourceLocation casingTexture = type == SpentCasingType.PISTOL ? PISTOL_9X18_TEXTURE : GENERIC_TEXTURE;
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110473_(casingTexture));
        // Example: alpha 0.5 gives (int) 127.5 = 127, then bounded to 0..255.
        int packedAlpha = Mth.m_14045_((int) (alpha * 255F), 0, 255);
        if (type == SpentCasingType.PISTOL) {
            drawPm9x18Case(pose, buffer, packedLight, packedAlpha);
        } else {
            drawGenericCuboid(pose, buffer, packedLight, packedAlpha);
        }

        // Popped before the super call so the base renderer gets the untransformed pose.
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(SpentCasingEntity entity) {
        // Mirrors the texture choice made in m_7392_ for the same casing type.
        return entity.casingType() == SpentCasingType.PISTOL ? PISTOL_9X18_TEXTURE : GENERIC_TEXTURE;
    }

    private static void drawGenericCuboid(PoseStack pose, VertexConsumer buffer, int light, int alpha) {
        // Takes the current pose's matrix and normal matrix, so every vertex lands in the space
        // built up by m_7392_.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();

        float x0 = -HALF_WIDTH;
        float x1 = HALF_WIDTH;
        float y0 = -HALF_HEIGHT;
        float y1 = HALF_HEIGHT;
        float z0 = -HALF_LENGTH;
        float z1 = HALF_LENGTH;

        // Faces go +z, -z, +x, -x, +y, -y, each with its outward normal; each maps the full 0..1
        // texture, with v = 1 on the y0 edge of the side faces.
        quad(buffer, matrix, normals, light, alpha,
                x0, y0, z1, 0.0F, 1.0F,
                x1, y0, z1, 1.0F, 1.0F,
                x1, y1, z1, 1.0F, 0.0F,
                x0, y1, z1, 0.0F, 0.0F,
                0.0F, 0.0F, 1.0F);
        quad(buffer, matrix, normals, light, alpha,
                x1, y0, z0, 0.0F, 1.0F,
                x0, y0, z0, 1.0F, 1.0F,
                x0, y1, z0, 1.0F, 0.0F,
                x1, y1, z0, 0.0F, 0.0F,
                0.0F, 0.0F, -1.0F);
        quad(buffer, matrix, normals, light, alpha,
                x1, y0, z1, 0.0F, 1.0F,
                x1, y0, z0, 1.0F, 1.0F,
                x1, y1, z0, 1.0F, 0.0F,
                x1, y1, z1, 0.0F, 0.0F,
                1.0F, 0.0F, 0.0F);
        quad(buffer, matrix, normals, light, alpha,
                x0, y0, z0, 0.0F, 1.0F,
                x0, y0, z1, 1.0F, 1.0F,
                x0, y1, z1, 1.0F, 0.0F,
                x0, y1, z0, 0.0F, 0.0F,
                -1.0F, 0.0F, 0.0F);
        quad(buffer, matrix, normals, light, alpha,
                x0, y1, z1, 0.0F, 1.0F,
                x1, y1, z1, 1.0F, 1.0F,
                x1, y1, z0, 1.0F, 0.0F,
                x0, y1, z0, 0.0F, 0.0F,
                0.0F, 1.0F, 0.0F);
        quad(buffer, matrix, normals, light, alpha,
                x0, y0, z0, 0.0F, 1.0F,
                x1, y0, z0, 1.0F, 1.0F,
                x1, y0, z1, 1.0F, 0.0F,
                x0, y0, z1, 0.0F, 0.0F,
                0.0F, -1.0F, 0.0F);
    }

    private static void drawPm9x18Case(PoseStack pose, VertexConsumer buffer, int light, int alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();

        float x0 = -PM_HALF_WIDTH;
        float x1 = PM_HALF_WIDTH;
        float y0 = -PM_HALF_HEIGHT;
        float y1 = PM_HALF_HEIGHT;
        float z0 = -PM_HALF_LENGTH;
        float z1 = PM_HALF_LENGTH;
        float u = PM_UV;

        // In cells of size u, +z uses cell (0,0), -z (1,0), +x (0,1), -x (1,1), +y (0,2) with u
        // reversed, and -y (2,0) with u reversed.
        quad(buffer, matrix, normals, light, alpha,
                x0, y0, z1, 0.0F, u,
                x1, y0, z1, u, u,
                x1, y1, z1, u, 0.0F,
                x0, y1, z1, 0.0F, 0.0F,
                0.0F, 0.0F, 1.0F);
        quad(buffer, matrix, normals, light, alpha,
                x1, y0, z0, u, u,
                x0, y0, z0, u * 2.0F, u,
                x0, y1, z0, u * 2.0F, 0.0F,
                x1, y1, z0, u, 0.0F,
                0.0F, 0.0F, -1.0F);
        quad(buffer, matrix, normals, light, alpha,
                x1, y0, z1, 0.0F, u * 2.0F,
                x1, y0, z0, u, u * 2.0F,
                x1, y1, z0, u, u,
                x1, y1, z1, 0.0F, u,
                1.0F, 0.0F, 0.0F);
        quad(buffer, matrix, normals, light, alpha,
                x0, y0, z0, u, u * 2.0F,
                x0, y0, z1, u * 2.0F, u * 2.0F,
                x0, y1, z1, u * 2.0F, u,
                x0, y1, z0, u, u,
                -1.0F, 0.0F, 0.0F);
        quad(buffer, matrix, normals, light, alpha,
                x0, y1, z1, u, u * 3.0F,
                x1, y1, z1, 0.0F, u * 3.0F,
                x1, y1, z0, 0.0F, u * 2.0F,
                x0, y1, z0, u, u * 2.0F,
                0.0F, 1.0F, 0.0F);
        quad(buffer, matrix, normals, light, alpha,
                x0, y0, z0, u * 3.0F, 0.0F,
                x1, y0, z0, u * 2.0F, 0.0F,
                x1, y0, z1, u * 2.0F, u,
                x0, y0, z1, u * 3.0F, u,
                0.0F, -1.0F, 0.0F);
    }

    /**
     * Writes the four corners in the order given with one shared normal, so each face's corner
     * order from the callers is kept as passed.
     */
    private static void quad(VertexConsumer buffer, Matrix4f matrix, Matrix3f normals, int light, int alpha,
                             float x0, float y0, float z0, float u0, float v0,
                             float x1, float y1, float z1, float u1, float v1,
                             float x2, float y2, float z2, float u2, float v2,
                             float x3, float y3, float z3, float u3, float v3,
                             float nx, float ny, float nz) {
        vertex(buffer, matrix, normals, light, alpha, x0, y0, z0, u0, v0, nx, ny, nz);
        vertex(buffer, matrix, normals, light, alpha, x1, y1, z1, u1, v1, nx, ny, nz);
        vertex(buffer, matrix, normals, light, alpha, x2, y2, z2, u2, v2, nx, ny, nz);
        vertex(buffer, matrix, normals, light, alpha, x3, y3, z3, u3, v3, nx, ny, nz);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Matrix3f normals, int light, int alpha,
                               float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // Every vertex is white with the same light and alpha, so the texture colours show
        // unchanged and the whole box fades evenly.
        buffer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normals, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Derives a spin rate between min and max from one byte of the seed; the top bit of that
     * byte selects the spin direction.
     */
    private static float spinRate(int seed, int shift, float min, float max) {
        // Example: seed 0x000080FF, shift 0 takes byte 0xFF, so magnitude 18 in the 11..18 range,
        // and bit 7 is set, giving -18; shift 8 takes 0x80, about 11.01 in 8..14, and bit 15 is
        // set, so negative. Because the direction bit is the byte's top bit, negative rates always
        // come from the upper half of the range.
        int bucket = (seed >>> shift) & 0xFF;
        float magnitude = Mth.m_14179_(bucket / 255F, min, max);
        return (((seed >>> (shift + 7)) & 1) == 0) ? magnitude : -magnitude;
    }
}
