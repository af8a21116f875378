/*
 * Draws the EW control console block entity in three steps: it works out a light value, hands the
 * model to a GeckoLib block renderer inside a temporarily shifted and scaled pose, and then
 * optionally adds a range ring. The light is the brighter, per channel, of the supplied light and
 * the level's light at a neighbouring position. A fixed packed value replaces it when thermal
 * vision is on and the signature is at least 70 per mille, which is the same test
 * EwControlConsoleModel uses to swap its texture.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.model.EwControlConsoleModel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Delegates to a GeckoLib block renderer after lifting the model slightly, squashing its height to
 * 0.88 and choosing the light level. While Show range is on, it also draws the effective jamming
 * range as a ring of lines around the console.
 */
public final class EwStationThermalRenderer implements BlockEntityRenderer<EwControlConsoleBlockEntity> {
    /**
     * One GeckoLib renderer is held per instance and reused for every console this renderer draws.
     */
    private final GeoBlockRenderer<EwControlConsoleBlockEntity> stationRenderer = new GeoBlockRenderer<>(new EwControlConsoleModel());

    /**
     * The provider context is not used.
     */
    public EwStationThermalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(
            EwControlConsoleBlockEntity station,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        // A null or removed station draws nothing, including no range ring.
        if (station == null || station.m_58901_()) {
            return;
        }

        int renderLight = resolveAmbientLight(station, packedLight);
        if (ClientDroneFpvManager.isThermalVisionActive() && station.getThermalSignaturePermille() >= 70) {
            renderLight = 15728880;
        }

        // The lift and squash are applied inside a saved pose, so they end when the delegate
        // returns. The range ring is drawn after the restore, so it is neither lifted nor scaled.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.075, 0.0);
        poseStack.m_85841_(1.0F, 0.88F, 1.0F);
        stationRenderer.m_6922_(station, partialTick, poseStack, buffers, renderLight, packedOverlay);
        poseStack.m_85849_();

        if (station.isShowRangeEnabled()) {
            renderRangeRing(poseStack, buffers, station.getEffectiveRangeBlocks());
        }
    }

    /**
     * A flat ring of 64 line segments at the console's base, centred on the block; an inactive
     * station has range 0 and draws nothing.
     */
    private static void renderRangeRing(PoseStack poseStack, MultiBufferSource buffers, int rangeBlocks) {
        if (rangeBlocks <= 0) {
            return;
        }
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        PoseStack.Pose pose = poseStack.m_85850_();
        // Each step is π/32, so 64 steps cover exactly 2π. For range 8, segment 0 runs from (8.5,
        // 0.5) to about (8.46, 1.28). The 0.5 offsets centre the ring on the block rather than on
        // its corner.
        for (int i = 0; i < 64; i++) {
            double from = i * Math.PI / 32.0D;
            double to = (i + 1) * Math.PI / 32.0D;
            float x1 = 0.5F + (float) (Math.cos(from) * rangeBlocks);
            float z1 = 0.5F + (float) (Math.sin(from) * rangeBlocks);
            float x2 = 0.5F + (float) (Math.cos(to) * rangeBlocks);
            float z2 = 0.5F + (float) (Math.sin(to) * rangeBlocks);
            // The line's normal is its direction along the ring.
            float normalX = (float) -Math.sin((from + to) * 0.5D);
            float normalZ = (float) Math.cos((from + to) * 0.5D);
            // Each iteration adds both ends of one segment with the same colour and normal.
            lines.m_252986_(pose.m_252922_(), x1, 0.05F, z1).m_85950_(1.0F, 0.25F, 0.2F, 1.0F)
                    .m_252939_(pose.m_252943_(), normalX, 0.0F, normalZ).m_5752_();
            lines.m_252986_(pose.m_252922_(), x2, 0.05F, z2).m_85950_(1.0F, 0.25F, 0.2F, 1.0F)
                    .m_252939_(pose.m_252943_(), normalX, 0.0F, normalZ).m_5752_();
        }
    }

    private static int resolveAmbientLight(EwControlConsoleBlockEntity station, int packedLight) {
        // Without a level there is nothing to sample, so the supplied light is returned unchanged.
        if (station.m_58904_() == null) {
            return packedLight;
        }

        int ambient = LevelRenderer.m_109541_(station.m_58904_(), station.m_58899_().m_7494_());
        // Block and sky light are maximised separately. Supplied block 3 and sky 0 with sampled
        // block 0 and sky 12 gives block 3 and sky 12, so the result is never darker than either
        // source in either channel.
        int block = Math.max(LightTexture.m_109883_(packedLight), LightTexture.m_109883_(ambient));
        int sky = Math.max(LightTexture.m_109894_(packedLight), LightTexture.m_109894_(ambient));
        return LightTexture.m_109885_(block, sky);
    }
}
