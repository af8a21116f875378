/*
 * A button drawn as a filled box with a one-pixel border and a centered label; its border can take
 * a per-button accent color.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen.assembly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Утилитарная кнопка в стиле рабочего стола.
 */
public final class WorkshopButton extends Button {

    private final int accent;

    public WorkshopButton(
            int x,
            int y,
            int width,
            int height,
            Component message,
            OnPress onPress,
            int accent
    ) {
        super(x, y, width, height, message, onPress, Button.f_252438_);
        // The OR forces full alpha, so 0x304B57 is stored as 0xFF304B57.
        this.accent = accent | 0xFF000000;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int left = this.m_252754_();
        int top = this.m_252907_();
        int right = left + this.m_5711_();
        int bottom = top + this.m_93694_();

        int border = !this.f_93623_
                ? 0xFF39434A
                : this.m_198029_() ? this.accent : 0xFF516974;

        // The inner fill is inset by one pixel, which leaves the first fill showing as the border.
        // f_93623_ and m_198029_() choose both colors.
        g.m_280509_(left, top, right, bottom, border);
        g.m_280509_(
                left + 1,
                top + 1,
                right - 1,
                bottom - 1,
                !this.f_93623_
                        ? 0xFF202A31
                        : (this.m_198029_() ? 0xFF304B57 : 0xFF233640)
        );

        Font font = Minecraft.m_91087_().f_91062_;
        String label = this.m_6035_().getString();

        // A label wider than the width minus 8 is cut to the width minus 14 and given an ellipsis.
        // On a 60-wide button, text over 52 pixels shrinks to 46 pixels plus the ellipsis.
        if (font.m_92895_(label) > this.m_5711_() - 8) {
            label = font.m_92834_(label, this.m_5711_() - 14) + "…";
        }

        g.m_280137_(
                font,
                label,
                left + this.m_5711_() / 2,
                top + (this.m_93694_() - 8) / 2,
                this.f_93623_ ? 0xFFE0EBF0 : 0xFF73848F
        );
    }
}
