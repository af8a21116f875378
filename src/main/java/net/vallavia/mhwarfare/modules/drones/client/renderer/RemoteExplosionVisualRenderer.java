/*
 * Draws a remote explosion as a cloud of up to 18 smoke lobes, each a creased sphere mesh, and,
 * outside thermal vision, a short-lived textured flash quad. Each lobe's position, size, rotation
 * and opacity are pure functions of the entity's visual seed, the lobe index, the visual radius
 * and the visual progress, so a frame can be redrawn from those values alone with no state kept
 * between frames. The sphere mesh is built once into the static VOLUME table and reused for every
 * lobe. ClientDroneFpvManager.isThermalVisionActive() is checked at draw time to choose between
 * the flat white thermal look and the grey, lit smoke shading.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.entity.RemoteExplosionVisualEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RemoteExplosionVisualRenderer extends EntityRenderer<RemoteExplosionVisualEntity> {
    private static final ResourceLocation FLASH_TEXTURE = new ResourceLocation("mhwarfare", "textures/misc/remote_explosion_flash.png");
    private static final ResourceLocation THERMAL_CLOUD_TEXTURE = new ResourceLocation("mhwarfare", "textures/misc/remote_explosion_thermal_cloud.png");

    /**
     * Number of lobes sampled per frame; lobe i depends only on the seed and i, so changing this
     * adds or removes lobes without moving the existing ones.
     */
    private static final int THERMAL_LOBES = 18;
    /**
     * Latitude bands and longitude segments of the lobe mesh: 7 × 11 = 77 shared vertices and 6 ×
     * 10 = 60 quads per lobe.
     */
    private static final int RINGS = 6;
    private static final int SIDES = 10;

    public RemoteExplosionVisualRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(RemoteExplosionVisualEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Both values are read once and passed down, so every lobe and the flash in this frame use
        // the same progress and radius.
        final float progress = entity.visualProgress(partialTick);
        final float radius = entity.getVisualRadius();
        // In thermal vision only the cloud is drawn and the flash is skipped; otherwise the cloud
        // is drawn first and the flash second.
        if (ClientDroneFpvManager.isThermalVisionActive()) {
            renderThermalCloud(entity, progress, radius, poseStack, bufferSource);
            return;
        }
        renderThermalCloud(entity, progress, radius, poseStack, bufferSource);
        renderNormalFlash(entity, progress, radius, poseStack, bufferSource);
    }

    private void renderThermalCloud(RemoteExplosionVisualEntity entity,
                                    float progress,
                                    float radius,
                                    PoseStack poseStack,
                                    MultiBufferSource bufferSource) {
        // One buffer is requested for the whole cloud and shared by all lobes, which differ only
        // in transform, shade and alpha.
        final VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(THERMAL_CLOUD_TEXTURE));
        for (int i = 0; i < THERMAL_LOBES; i++) {
            final SmokeLobe lobe = sampleLobe(entity.getVisualSeed(), i, radius, progress);
            // Lobes whose opacity rounds to 0 (below 1/510) are skipped before any transform is
            // applied, so no m_85836_/m_85849_ pair is opened for them.
            final int alpha = Math.round(lobe.opacity() * 255.0F);
            if (alpha == 0) {
                continue;
            }
            poseStack.m_85836_();
            // The finally block keeps each m_85836_ matched by an m_85849_ even if emitting a lobe
            // throws.
            try {
                poseStack.m_252880_(lobe.x(), lobe.y(), lobe.z());
                poseStack.m_252781_(Axis.f_252436_.m_252977_(lobe.yaw()));
                poseStack.m_252781_(Axis.f_252403_.m_252977_(lobe.roll()));
                poseStack.m_85841_(lobe.scaleX(), lobe.scaleY(), lobe.scaleZ());
                // The thermal check is repeated because this method also runs outside thermal
                // vision: thermal lobes are full white (255), while normal smoke is grey,
                // brightening from 110 at progress 0 to 145 at progress 1.
                final int shade = ClientDroneFpvManager.isThermalVisionActive()
                        ? 255
                        : Math.round(110.0F + 35.0F * progress);
                emitVolume(poseStack, consumer, shade, alpha);
            } finally {
                poseStack.m_85849_();
            }
        }
    }

    /**
     * Per-lobe sample: offset from the entity origin, per-axis size, two rotation angles (yaw
     * spans 0 to 360 plus drift), and opacity in 0 to 0.92.
     */
    private record SmokeLobe(float x,
                             float y,
                             float z,
                             float scaleX,
                             float scaleY,
                             float scaleZ,
                             float yaw,
                             float roll,
                             float opacity) {
    }

    /**
     * Derives one lobe deterministically: hash and detail are two mixes tied to this lobe index,
     * wind is mixed from the seed alone so every lobe drifts the same way, and unit(...) of
     * different 16-bit slices of those longs supplies each random factor in 0..1. Some slices are
     * reused (hash >>> 48 feeds height bias, size, peak opacity and roll drift), so those traits
     * are correlated within a lobe. At p = 0, expansion, windDrift and curl are all 0, so every
     * lobe starts at the origin.
     */
    private static SmokeLobe sampleLobe(long seed, int index, float radius, float progress) {
        final float p = Mth.m_14036_(progress, 0.0F, 1.0F);
        final long hash = mix64(seed + index * -7046029254386353131L);
        final long detail = mix64(hash + 7146057691288625177L);
        final long wind = mix64(seed ^ 0xD1B54A32D192ED03L);
        final float angle = unit(hash) * 6.2831855F;
        final float curlPhase = unit(detail) * 6.2831855F;
        final float growthRate = 1.4F + unit(hash >>> 16) * 3.0F;
        // Normalized logarithmic growth: 0 at p = 0, 1 at p = 1, rising fastest early. With
        // growthRate 1.4 and p = 0.5, log1p(0.7) / log1p(1.4) ≈ 0.531 / 0.875 ≈ 0.61; a higher
        // growthRate (up to 4.4) front-loads it more.
        final float expansion = (float) (Math.log1p(growthRate * p) / Math.log1p(growthRate));
        final float branch = radius * (0.18F + 0.57F * unit(hash >>> 32)) * expansion;
        final float windAngle = unit(wind) * 6.2831855F;
        // Drift grows with p squared, so it is only a quarter of its full value at p = 0.5 and
        // matters most late in the cloud's life.
        final float windDrift = radius * (0.08F + 0.24F * unit(wind >>> 16)) * p * p;
        // Curl traces a circle of this radius; subtracting sin and cos of curlPhase in x and z
        // below makes its offset exactly 0 at p = 0, where curlAngle equals curlPhase.
        final float curl = radius * (0.025F + 0.07F * unit(detail >>> 16)) * p;
        final float curlAngle = curlPhase + p * (2.0F + 2.4F * unit(detail >>> 32));
        final float x = Mth.m_14089_(angle) * branch
                + Mth.m_14089_(windAngle) * windDrift
                + curl * (Mth.m_14031_(curlAngle) - Mth.m_14031_(curlPhase));
        final float z = Mth.m_14031_(angle) * branch
                + Mth.m_14031_(windAngle) * windDrift
                + curl * (Mth.m_14089_(curlAngle) - Mth.m_14089_(curlPhase));
        // Height combines a small bias that is negative when its unit value is below 0.18, scaled
        // by expansion, a linear rise of 0.38 to 0.90 radius by p = 1, and a wobble from curl.
        final float y = radius * (((unit(hash >>> 48) - 0.18F) * 0.18F) * expansion + (0.38F + 0.52F * unit(detail >>> 48)) * p)
                + curl * 0.35F * Mth.m_14031_(curlAngle + curlPhase);
        // Base size has a floor of 0.65 plus 0.32 per unit of radius, then grows with expansion:
        // the middle factor is 0.42 at p = 0 and 1.12 to 1.60 at p = 1.
        final float baseScale = (0.65F + radius * 0.32F)
                * (0.42F + expansion * (0.7F + 0.48F * unit(detail >>> 16)))
                * (0.58F + 0.48F * unit(hash >>> 48));
        final float scaleX = baseScale * (0.82F + 0.24F * unit(detail >>> 32) + 0.06F * p * Mth.m_14031_(curlAngle));
        final float scaleY = baseScale * (1.0F + 0.24F * unit(hash >>> 16) + 0.06F * p * Mth.m_14089_(curlAngle));
        final float scaleZ = baseScale * (0.80F + 0.30F * unit(detail >>> 48) - 0.06F * p * Mth.m_14031_(curlAngle));

        // Fade-in starts at birth (0 to 0.035) and completes 0.045 later; fade-out runs from
        // 0.32–0.54 to dissipationEnd (0.80–1.00), where t reaches 1, fade is 1 and opacity is 0.
        final float birth = 0.035F * unit(detail >>> 48);
        final float dissipationEnd = 0.80F + 0.20F * unit(detail >>> 32);
        final float fade = smooth(0.32F + 0.22F * unit(hash >>> 32), dissipationEnd, p);
        // Example: birth 0.02 and p 0.04 give t = 0.444 in smooth, about 0.40 of the fade-in,
        // which is then multiplied by (1 − fade) and the 0.62–0.92 peak factor.
        final float opacity = smooth(birth, birth + 0.045F, p) * (1.0F - fade) * (0.62F + 0.30F * unit(hash >>> 48));
        // Yaw is a base angle of 0 to 360 plus a drift of at most ±22.5 by p = 1; roll is a base
        // within ±25 plus at most ±9 of drift.
        return new SmokeLobe(
                x, y, z,
                scaleX, scaleY, scaleZ,
                unit(detail >>> 16) * 360.0F + p * (unit(hash >>> 32) - 0.5F) * 45.0F,
                (unit(detail >>> 32) - 0.5F) * 50.0F + p * (unit(hash >>> 48) - 0.5F) * 18.0F,
                opacity);
    }

    /**
     * Quintic smootherstep 6t⁵ − 15t⁴ + 10t³ over t = (value − start) / (end − start), bounded
     * through Mth.m_14036_ with 0 and 1; its slope is 0 at both ends, so fades start and stop
     * without a kink. Example: smooth(0.2, 0.6, 0.4) has t = 0.5 and returns 0.5. Both callers
     * pass end above start.
     */
    private static float smooth(float start, float end, float value) {
        final float t = Mth.m_14036_((value - start) / (end - start), 0.0F, 1.0F);
        return Mth.m_14036_(t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F), 0.0F, 1.0F);
    }

    /**
     * Built once when the class initializes; RINGS and SIDES are constant expressions, so
     * makeVolume already sees their values here.
     */
    private static final float[][] VOLUME = makeVolume();

    /**
     * Builds a ring-major grid where entry ring × 11 + side holds {x, y, z, u, v}. v sweeps 0 to π
     * from the top pole to the bottom, and u sweeps a full turn, with the last side repeating the
     * first position so the texture seam gets its own u. The crease ripples the radius by up to
     * ±11%, scaled by sin(v) so it vanishes at the poles; texture coordinates stay inside
     * 0.18–0.82 and 0.16–0.84.
     */
    private static float[][] makeVolume() {
        final float[][] vertices = new float[(RINGS + 1) * (SIDES + 1)][5];
        for (int ring = 0; ring <= RINGS; ring++) {
            final float v = 3.1415927F * ring / RINGS;
            for (int side = 0; side <= SIDES; side++) {
                final float u = 6.2831855F * side / SIDES;
                final float band = (float) Math.sin(v);
                final float crease = 0.11F * band * (float) Math.sin(u * 3.0F + v * 2.0F);
                final float radialScale = 0.5F * (1.0F + crease);
                // Because band² + cos²(v) = 1, each position's distance from the center equals
                // radialScale, between 0.445 and 0.555, which keeps the length in volumeVertex
                // nonzero.
                vertices[ring * (SIDES + 1) + side] = new float[]{
                        radialScale * band * (float) Math.cos(u),
                        radialScale * (float) Math.cos(v),
                        radialScale * band * (float) Math.sin(u),
                        0.18F + 0.64F * side / SIDES,
                        0.16F + 0.68F * ring / RINGS
                };
            }
        }
        return vertices;
    }

    /**
     * Walks the grid as 60 quads, each emitted as four vertices in the order (ring, side), (ring,
     * side+1), (ring+1, side+1), (ring+1, side); next is the same side one ring down, hence the
     * added row stride SIDES + 1.
     */
    private static void emitVolume(PoseStack stack, VertexConsumer consumer, int shade, int alpha) {
        for (int ring = 0; ring < RINGS; ring++) {
            for (int side = 0; side < SIDES; side++) {
                final int current = ring * (SIDES + 1) + side;
                final int next = current + SIDES + 1;
                volumeVertex(stack, consumer, VOLUME[current], shade, alpha);
                volumeVertex(stack, consumer, VOLUME[current + 1], shade, alpha);
                volumeVertex(stack, consumer, VOLUME[next + 1], shade, alpha);
                volumeVertex(stack, consumer, VOLUME[next], shade, alpha);
            }
        }
    }

    /**
     * The normal is the vertex direction from the mesh center, not the true normal of the creased
     * surface. Outside thermal vision, brightness runs from 0.84 at ny = −1 to 1.0 at ny = 1; with
     * shade 145, a bottom-pole vertex gets round(145 × 0.84) = 122.
     */
    private static void volumeVertex(PoseStack stack, VertexConsumer consumer, float[] v, int shade, int alpha) {
        final float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        final float nx = v[0] / length;
        final float ny = v[1] / length;
        final float nz = v[2] / length;
        final float incidentLight = ClientDroneFpvManager.isThermalVisionActive()
                ? 1.0F
                : 0.84F + 0.16F * (ny * 0.5F + 0.5F);
        final int color = Math.round(shade * incidentLight);
        consumer.m_252986_(stack.m_85850_().m_252922_(), v[0], v[1], v[2])
                .m_6122_(color, color, color, alpha)
                .m_7421_(v[3], v[4])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(stack.m_85850_().m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    /**
     * The flash lasts six units of getVisualAge() + progress: life falls linearly from 1, and the
     * method returns early once life is at or below 0.001. Example: age 3 and progress 0 give life
     * 0.5 and alpha round(127.5) = 128.
     */
    private void renderNormalFlash(RemoteExplosionVisualEntity entity,
                                   float progress,
                                   float radius,
                                   PoseStack poseStack,
                                   MultiBufferSource bufferSource) {
        final float flashDuration = 6.0F;
        final float flashLife = Mth.m_14036_(1.0F - ((entity.getVisualAge() + progress) / flashDuration), 0.0F, 1.0F);
        if (flashLife <= 0.001F) {
            return;
        }

        // The flicker phase adds the low five bits of the seed (0–31), so flashes with different
        // seeds are offset from each other.
        final float flicker = 0.88F + 0.12F * Mth.m_14031_((entity.getVisualAge() + progress) * 2.35F + (entity.getVisualSeed() & 31L));
        // Size grows as life shrinks: with radius 4 the first factor is 2.63, and at life 0.5 the
        // second is 0.875, so scale ≈ 2.30 before flicker.
        final float scale = (0.95F + radius * 0.42F) * (0.45F + (1.0F - flashLife) * 0.85F) * flicker;
        final int alpha = Mth.m_14045_(Math.round(255.0F * flashLife), 0, 255);

        poseStack.m_85836_();
        // The offset is 0.16 × scale, so it grows with the flash instead of staying fixed.
        poseStack.m_85837_(0.0, scale * 0.16, 0.0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_85841_(scale, scale, scale);
        final VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110473_(FLASH_TEXTURE));
        emitQuad(poseStack, consumer, 255, 236, 178, alpha);
        poseStack.m_85849_();
    }

    /**
     * Emits a unit quad centered on the origin in its local plane, with corners at ±0.5, the full
     * texture mapped and v = 1 on the lower edge; all four vertices share the normal (0, 0, 1) and
     * one color.
     */
    private static void emitQuad(PoseStack poseStack,
                                 VertexConsumer consumer,
                                 int red,
                                 int green,
                                 int blue,
                                 int alpha) {
        final PoseStack.Pose pose = poseStack.m_85850_();
        final Matrix4f matrix = pose.m_252922_();
        final Matrix3f normal = pose.m_252943_();
        vertex(consumer, matrix, normal, -0.5f, -0.5f, 0.0f, 0.0f, 1.0f, red, green, blue, alpha);
        vertex(consumer, matrix, normal, 0.5f, -0.5f, 0.0f, 1.0f, 1.0f, red, green, blue, alpha);
        vertex(consumer, matrix, normal, 0.5f, 0.5f, 0.0f, 1.0f, 0.0f, red, green, blue, alpha);
        vertex(consumer, matrix, normal, -0.5f, 0.5f, 0.0f, 0.0f, 0.0f, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer,
                               Matrix4f matrix,
                               Matrix3f normal,
                               float x,
                               float y,
                               float z,
                               float u,
                               float v,
                               int red,
                               int green,
                               int blue,
                               int alpha) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0f, 0.0f, 1.0f)
                .m_5752_();
    }

    /**
     * Scrambles a 64-bit value with two xor-shift-multiply rounds and a final xor-shift, so nearby
     * inputs such as successive seed + index steps give unrelated bit patterns for unit(...) to
     * slice.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Maps the low 16 bits to 0..1 inclusive: 0 gives 0.0, 0xFFFF gives 1.0 and 0x8000 gives about
     * 0.50001; callers shift by 16, 32 or 48 to read other slices of the same long.
     */
    private static float unit(long bits) {
        return (bits & 0xFFFFL) / 65535.0F;
    }

    /**
     * Only FLASH_TEXTURE is returned here; the draw code above picks FLASH_TEXTURE or
     * THERMAL_CLOUD_TEXTURE itself when it requests each buffer.
     */
    @Override
    public ResourceLocation m_5478_(RemoteExplosionVisualEntity entity) {
        return FLASH_TEXTURE;
    }
}
