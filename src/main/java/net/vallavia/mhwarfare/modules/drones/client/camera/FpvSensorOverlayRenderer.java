/*
 * Draws the sensor overlay on the GUI: a thin border band for night vision and thermal, then a
 * full-screen fade during a mode switch, with its strength from FpvSensorEffectManager. Nothing is
 * drawn for DAY or a null mode.
 */
package net.vallavia.mhwarfare.modules.drones.client.camera;

import net.minecraft.client.gui.GuiGraphics;

public final class FpvSensorOverlayRenderer {
    private FpvSensorOverlayRenderer() {
    }

    public static void render(GuiGraphics guiGraphics,
                              int screenWidth,
                              int screenHeight,
                              FpvSensorMode mode,
                              float partialTick) {
        if (mode == null || mode == FpvSensorMode.DAY) {
            return;
        }
        int edgeColor = mode == FpvSensorMode.THERMAL ? 0x0C000000 : 0x0A000000;
        drawVignette(guiGraphics, screenWidth, screenHeight, edgeColor, 4);

        float transition = FpvSensorEffectManager.getTransitionStrength(partialTick);
        if (transition <= 0.0F) {
            return;
        }

        // Black fade while the sensor mode switches
        int alpha = Math.min(188, Math.round(188.0F * transition));
        // Alpha is capped at 188 and shifted into the top byte of an otherwise zero colour;
        // strength 0.5 gives alpha 94.
        guiGraphics.m_280509_(0, 0, screenWidth, screenHeight, alpha << 24);
    }

    private static void drawVignette(GuiGraphics guiGraphics,
                                     int screenWidth,
                                     int screenHeight,
                                     int color,
                                     int layers) {
        // Band thickness scales with screen size, with a 2-pixel minimum. At 1920x1080 both steps
        // are 8, so four layers cover a 32-pixel border.
        int xStep = Math.max(2, screenWidth / 220);
        int yStep = Math.max(2, screenHeight / 135);
        for (int layer = 0; layer < layers; layer++) {
            int xInset = layer * xStep;
            int yInset = layer * yStep;
            // Each layer draws top, bottom, left and right strips one step thick at its inset, so
            // the corners of each band are filled twice.
            guiGraphics.m_280509_(xInset, yInset, screenWidth - xInset, yInset + yStep, color);
            guiGraphics.m_280509_(xInset, screenHeight - yInset - yStep, screenWidth - xInset, screenHeight - yInset, color);
            guiGraphics.m_280509_(xInset, yInset, xInset + xStep, screenHeight - yInset, color);
            guiGraphics.m_280509_(screenWidth - xInset - xStep, yInset, screenWidth - xInset, screenHeight - yInset, color);
        }
    }
}
