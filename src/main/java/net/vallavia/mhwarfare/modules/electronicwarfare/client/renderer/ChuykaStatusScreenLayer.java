/*
 * Adds the detector's live status to the held model as a two-line text readout on the screen_info
 * bone and a glowing red or green LED. Each frame, preRender first sets which LED bones are
 * hidden, and then renderForBone draws the text, or an emissive copy of the lit LED, for each bone
 * it is handed. Both read the same Status, built from the item stack's power flag and the latest
 * ChuykaClientState snapshot. During an external shader shadow pass, or when the item is not in
 * the local player's hands, both LEDs are hidden and nothing extra is drawn.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.vallavia.mhwarfare.client.render.ExternalShaderCompatibility;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaClientState;
import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.ChuykaScanSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalFrequencyBand;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

public final class ChuykaStatusScreenLayer extends GeoRenderLayer<ChuykaDetectorItem> {
    private static final String INFO_BONE = "screen_info";
    private static final String RED_LED_BONE = "red_alert";
    private static final String GREEN_LED_BONE = "green_alert";
    /**
     * SURFACE_OFFSET is the distance the text is pushed out along z from the screen face. EPSILON
     * is the smallest text scale still drawn.
     */
    private static final float SURFACE_OFFSET = 0.0009F;
    private static final float EPSILON = 1.0E-6F;

    /**
     * The field is typed as the concrete renderer so the layer can reach isLocalHeldPerspective
     * and the current item stack.
     */
    private final ChuykaDetectorRenderer itemRenderer;

    public ChuykaStatusScreenLayer(ChuykaDetectorRenderer renderer) {
        super(renderer);
        this.itemRenderer = renderer;
    }

    @Override
    public void preRender(
            PoseStack poseStack,
            ChuykaDetectorItem animatable,
            BakedGeoModel bakedModel,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            float partialTick,
            int packedLight,
            int packedOverlay
    ) {
        if (ExternalShaderCompatibility.isRenderingShadowPass()) {
            bakedModel.getBone(RED_LED_BONE).ifPresent(bone -> bone.setHidden(true));
            bakedModel.getBone(GREEN_LED_BONE).ifPresent(bone -> bone.setHidden(true));
            return;
        }

        Status status = currentStatus();
        boolean localHeld = itemRenderer.isLocalHeldPerspective();
        // Both flags are assigned on every call, so a status change shows on the next frame. Red
        // shows only when the item is held locally, powered and a signal is present. Green needs
        // the same conditions but no signal, so at most one LED is visible.
        bakedModel.getBone(RED_LED_BONE).ifPresent(bone -> bone.setHidden(!localHeld || !status.powered() || !status.signalDetected()));
        bakedModel.getBone(GREEN_LED_BONE).ifPresent(bone -> bone.setHidden(!localHeld || !status.powered() || status.signalDetected()));
    }

    @Override
    public void renderForBone(
            PoseStack poseStack,
            ChuykaDetectorItem animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            float partialTick,
            int packedLight,
            int packedOverlay
    ) {
        if (ExternalShaderCompatibility.isRenderingShadowPass() || !itemRenderer.isLocalHeldPerspective()) {
            return;
        }

        Status status = currentStatus();
        if (INFO_BONE.equals(bone.getName())) {
            renderInfoDisplay(poseStack, bone, bufferSource, renderType, status);
            return;
        }

        // The same tests as preRender decide which LED bone gets the emissive overlay. Any other
        // bone is left to the base model.
        boolean activeRed = RED_LED_BONE.equals(bone.getName()) && status.powered() && status.signalDetected();
        boolean activeGreen = GREEN_LED_BONE.equals(bone.getName()) && status.powered() && !status.signalDetected();
        if (activeRed || activeGreen) {
            renderEmissiveLed(poseStack, animatable, bone, bufferSource, renderType);
        }
    }

    private void renderInfoDisplay(
            PoseStack poseStack,
            GeoBone bone,
            MultiBufferSource bufferSource,
            RenderType originalRenderType,
            Status status
    ) {
        // The text needs the first cube's south face with exactly four vertices. Any other
        // geometry is skipped without drawing.
        if (bone.getCubes().isEmpty()) {
            return;
        }

        GeoCube cube = bone.getCubes().get(0);
        GeoQuad front = findFace(cube, Direction.SOUTH);
        if (front == null || front.vertices().length != 4) {
            return;
        }

        String[] lines = status.infoLines();
        Font font = Minecraft.m_91087_().f_91062_;
        // Starting at 1 keeps the width divisor above zero even if every line is empty.
        int maxWidth = 1;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, font.m_92895_(line));
        }

        FaceBounds bounds = FaceBounds.of(front);
        float usableWidth = bounds.width() * 0.92F;
        float usableHeight = bounds.height() * 0.88F;
        // The scale fits the widest line into 92% of the face width and all lines into 88% of its
        // height, and the smaller of the two wins. Example: a 0.25 by 0.125 face, a widest line of
        // 40 units, line height 9 and two lines give 0.23/40 = 0.00575 and 0.11/18 ≈ 0.0061, so
        // 0.00575 is used.
        float textScale = Math.min(usableWidth / maxWidth, usableHeight / (font.f_92713_ * lines.length));
        // A face with zero width or height gives a zero or non-finite scale, and the method stops
        // instead of drawing.
        if (!Float.isFinite(textScale) || textScale <= EPSILON) {
            return;
        }

        float totalTextHeight = font.f_92713_ * textScale * lines.length;
        poseStack.m_85836_();
        // The pose follows the cube's own pivot and rotation, the same steps used for the LED
        // cubes, so the text lands in face coordinates.
        RenderUtils.translateToPivotPoint(poseStack, cube);
        RenderUtils.rotateMatrixAroundCube(poseStack, cube);
        RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
        // Moving to the face centre plus half the text height places the top of the first line at
        // the top of the text block, because the lines then run downwards.
        poseStack.m_252880_(
                bounds.centerX(),
                bounds.centerY() + totalTextHeight * 0.5F,
                bounds.centerZ() + SURFACE_OFFSET
        );
        // The negative y scale flips the font's downward y axis to match the model's upward one.
        poseStack.m_85841_(textScale, -textScale, textScale);

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // The text is yellowish when a signal is present and green otherwise.
        int color = status.signalDetected() ? 0xFFFFE89B : 0xFFB9D7A4;
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            // Each line is centred by shifting it left by half its own width.
            float lineX = -font.m_92895_(line) * 0.5F;
            font.m_271703_(
                    line,
                    lineX,
                    index * font.f_92713_,
                    color,
                    false,
                    pose,
                    bufferSource,
                    Font.DisplayMode.POLYGON_OFFSET,
                    0,
                    15728880
            );
        }
        poseStack.m_85849_();

        // Re-acquire the original render type's buffer after drawing text.
        bufferSource.m_6299_(originalRenderType);
    }

    private void renderEmissiveLed(
            PoseStack poseStack,
            ChuykaDetectorItem animatable,
            GeoBone bone,
            MultiBufferSource bufferSource,
            RenderType originalRenderType
    ) {
        // The emissive render type depends on whether a shader pack is active. Both choices use
        // the model's texture.
        RenderType emissive = ExternalShaderCompatibility.isShaderPackActive()
                ? RenderType.m_110458_(getTextureResource(animatable))
                : RenderType.m_234338_(getTextureResource(animatable));
        VertexConsumer ledBuffer = bufferSource.m_6299_(emissive);
        // Each cube is redrawn around its own pivot and rotation with a full white tint and fixed
        // light, on top of the normally lit LED.
        for (GeoCube cube : bone.getCubes()) {
            poseStack.m_85836_();
            RenderUtils.translateToPivotPoint(poseStack, cube);
            RenderUtils.rotateMatrixAroundCube(poseStack, cube);
            RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
            writeCube(poseStack, cube, ledBuffer);
            poseStack.m_85849_();
        }

        // Requesting the original render type again returns the caller's buffer before the base
        // renderer carries on.
        bufferSource.m_6299_(originalRenderType);
    }

    private static void writeCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer) {
        // A null quad array, null quads and null vertex arrays are skipped, so incomplete geometry
        // draws only what is present.
        if (cube.quads() == null) {
            return;
        }

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        for (GeoQuad quad : cube.quads()) {
            if (quad == null || quad.vertices() == null) {
                continue;
            }

            // The quad's normal goes through the pose's normal matrix, so shading follows the
            // cube's rotation.
            Vector3f normal = new Vector3f(quad.normal());
            for (GeoVertex vertex : quad.vertices()) {
                Vector3f position = vertex.position();
                buffer.m_252986_(pose, position.x(), position.y(), position.z())
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(vertex.texU(), vertex.texV())
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880)
                        .m_252939_(normalMatrix, normal.x(), normal.y(), normal.z())
                        .m_5752_();
            }
        }
    }

    private Status currentStatus() {
        // Power is required both on the rendered stack and in the snapshot. If either is missing,
        // the status is off.
        boolean powered = ChuykaDetectorItem.isPowered(itemRenderer.getCurrentItemStack());
        ChuykaClientState.Snapshot snapshot = ChuykaClientState.get();
        if (!powered || !snapshot.powered()) {
            return Status.off();
        }

        List<ChuykaScanSnapshotS2CPacket.Entry> signals = snapshot.signals();
        ChuykaScanSnapshotS2CPacket.Entry selected = snapshot.selectedSignal();
        // Without a chosen signal, the first detected one is shown. With no signals at all, the
        // band falls back to the scanning band, and channel and strength fall back to 0.
        if (selected == null && !signals.isEmpty()) {
            selected = signals.get(0);
        }

        return new Status(
                true,
                !signals.isEmpty(),
                selected == null ? snapshot.scanningBand() : selected.band(),
                selected == null ? 0 : selected.channel(),
                selected == null ? 0 : Mth.m_14045_(selected.strengthPermille() / 10, 0, 100),
                signals.size(),
                Mth.m_14045_(snapshot.scanProgressPermille() / 10, 0, 100)
        );
    }

    /**
     * Returns the first non-null quad facing the given direction, or null if none does.
     */
    private static GeoQuad findFace(GeoCube cube, Direction direction) {
        if (cube.quads() == null) {
            return null;
        }

        for (GeoQuad quad : cube.quads()) {
            if (quad != null && quad.direction() == direction) {
                return quad;
            }
        }

        return null;
    }

    private static String bandLabel(SignalFrequencyBand band) {
        if (band == null) {
            return "RF";
        }

        // The four listed bands get short labels. Any other band, like null, reads RF.
        return switch (band) {
            case GHZ_1_2 -> "1.2G";
            case GHZ_3_3 -> "3.3G";
            case GHZ_5_8 -> "5.8G";
            case GHZ_8_6 -> "8.6G";
            default -> "RF";
        };
    }

    private record Status(
            boolean powered,
            boolean signalDetected,
            SignalFrequencyBand band,
            int channel,
            int strengthPercent,
            int signalCount,
            int scanProgressPercent
    ) {
        /**
         * The band is never read while unpowered, so GHZ_1_2 does not reach the screen.
         */
        private static Status off() {
            return new Status(false, false, SignalFrequencyBand.GHZ_1_2, 0, 0, 0, 0);
        }

        /**
         * Always returns two lines. Unpowered gives OFF and N0. Scanning band GHZ_1_2 at 45% gives
         * SCAN 1.2G and N0 45%. A selected GHZ_5_8 signal on channel 3 at 87%, with two signals
         * found, gives 5.8G CH3 and S87% N2.
         */
        private String[] infoLines() {
            if (!powered) {
                return new String[] {"OFF", "N0"};
            }
            if (!signalDetected) {
                return new String[] {"SCAN " + bandLabel(band), "N0 " + scanProgressPercent + "%"};
            }
            return new String[] {bandLabel(band) + " CH" + channel, "S" + strengthPercent + "% N" + signalCount};
        }
    }

    /**
     * Holds a face's extents in x and y, with z averaged over its vertices. For a flat south face
     * whose vertices share one z, the average equals that z.
     */
    private record FaceBounds(float minX, float maxX, float minY, float maxY, float centerZ) {
        private static FaceBounds of(GeoQuad face) {
            float minX = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float z = 0.0F;
            for (GeoVertex vertex : face.vertices()) {
                Vector3f position = vertex.position();
                minX = Math.min(minX, position.x());
                maxX = Math.max(maxX, position.x());
                minY = Math.min(minY, position.y());
                maxY = Math.max(maxY, position.y());
                z += position.z();
            }
            return new FaceBounds(minX, maxX, minY, maxY, z / face.vertices().length);
        }

        private float width() {
            return maxX - minX;
        }

        private float height() {
            return maxY - minY;
        }

        private float centerX() {
            return (minX + maxX) * 0.5F;
        }

        private float centerY() {
            return (minY + maxY) * 0.5F;
        }
    }
}
