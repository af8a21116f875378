/*
 * Renders the payload entity with GeckoLib, scaled to 2.5 for a TM-62B and 0.95 otherwise. Whether
 * it is drawn depends only on its squared distance to the camera as judged by entity.m_6783_.
 * Rotation always applies yaw, and applies pitch unless a TM-62B has landed.
 */
package net.vallavia.mhwarfare.modules.drones.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.drones.client.model.BabaYagaPayloadModel;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaPayloadEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renders the BabaYaga payload and the TM-62B mine. */
public final class BabaYagaPayloadRenderer extends GeoEntityRenderer<BabaYagaPayloadEntity> {
    private static final float STANDARD_PAYLOAD_SCALE = 0.95F;
    private static final float TM62B_DROPPED_SCALE = 2.5F;

    public BabaYagaPayloadRenderer(EntityRendererProvider.Context context) {
        super(context, new BabaYagaPayloadModel());
        this.f_114477_ = 0.18F;
    }

    @Override
    public boolean m_5523_(BabaYagaPayloadEntity entity, Frustum frustum,
                           double camX, double camY, double camZ) {
        // The squared distance avoids a square root, so offsets of 3, 4 and 0 give 25 for m_6783_
        // to judge.
        double dx = entity.m_20185_() - camX;
        double dy = entity.m_20186_() - camY;
        double dz = entity.m_20189_() - camZ;
        return entity.m_6783_(dx * dx + dy * dy + dz * dz);
    }

    @Override
    protected void applyRotations(BabaYagaPayloadEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));

        // A landed TM-62B keeps only its horizontal yaw.
        if (!entity.isTm62b() || !entity.isLanded()) {
            float pitch = Mth.m_14189_(partialTick, entity.f_19860_, entity.m_146909_());
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        }
    }

    @Override
    public void m_7392_(BabaYagaPayloadEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // Scale depends only on isTm62b, so a TM-62B keeps its larger size both in flight and
        // after landing.
        float scale = entity.isTm62b() ? TM62B_DROPPED_SCALE : STANDARD_PAYLOAD_SCALE;
        poseStack.m_85841_(scale, scale, scale);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
