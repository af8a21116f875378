/*
 * Draws a right-aligned badge with a profile's translated name: a 14-pixel-high panel, one-pixel
 * top and bottom borders, a two-pixel accent strip on the left and the label inset inside.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen.common;

import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class DroneControlUi {
    private static final int PANEL = 0xD914222B;
    private static final int BORDER = 0xFF3A5967;
    private static final int ACCENT = 0xFF66D9EF;

    private DroneControlUi() {
    }

    public static void renderProfileBadge(GuiGraphics graphics, Font font, DroneControlProfile profile, int rightX, int y) {
        Component label = Component.m_237115_(profile.translationKey());
        // Width is the label width plus 12 padding pixels, extending leftward from rightX; a
        // 50-pixel label spans rightX - 62 to rightX.
        int width = font.m_92852_(label) + 12;
        int left = rightX - width;
        graphics.m_280509_(left, y, rightX, y + 14, PANEL);
        graphics.m_280509_(left, y, rightX, y + 1, BORDER);
        graphics.m_280509_(left, y + 13, rightX, y + 14, BORDER);
        graphics.m_280509_(left, y, left + 2, y + 14, ACCENT);
        graphics.m_280614_(font, label, left + 7, y + 3, 0xFFEAF7FB, false);
    }
}
