/*
 * Base screen that computes one fitted scale on each m_7856_ call and draws its content in a
 * scaled block that pivots on the viewport centre. Every incoming mouse position, and each drag
 * delta, is mapped back into design coordinates before the superclass handlers see it. Subclasses
 * report their full design size and draw through renderResponsiveContent, which receives
 * design-space mouse positions.
 */
package net.vallavia.mhwarfare.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for fixed-design menus.
 *
 * <p>The subclass lays out content in a stable design-space pixel grid. Only the
 * root render/input boundary transforms between screen coordinates and
 * design coordinates, so the menu hierarchy does not need to know about the
 * scaling. This makes each menu shrink uniformly around the screen center.
 */
public abstract class ResponsiveScreen extends Screen {
    /**
     * Stays 1.0 until m_7856_ first runs; the render and mouse paths all read it.
     */
    private float fittedScale = 1.0f;

    protected ResponsiveScreen(Component title) {
        super(title);
    }

    /** Complete laid-out content width, including all nested panels. */
    protected abstract int responsiveContentWidth();
    /** Complete laid-out content height, including all nested panels. */
    protected abstract int responsiveContentHeight();
    protected int responsiveMargin() { return 8; }

    @Override
    protected void m_7856_() {
        // fittedScale is set before super.m_7856_() runs, so anything that call reaches through
        // responsiveScale() or the responsiveMouse methods sees the new value. When f_96541_ is
        // null the GUI scale defaults to 1.0, which disables the high-scale cap.
        fittedScale = ResponsiveGuiMath.fitScale(
            f_96543_,
            f_96544_,
            responsiveContentWidth(),
            responsiveContentHeight(),
            responsiveMargin(),
            f_96541_ == null
                ? 1.0 : f_96541_.m_91268_().m_85449_()
        );
        super.m_7856_();
    }

    protected final float responsiveScale() { return fittedScale; }

    protected final double responsiveMouseX(double mouseX) {
        return ResponsiveGuiMath.toDesignCoordinate(
            mouseX, f_96543_, fittedScale);
    }

    protected final double responsiveMouseY(double mouseY) {
        return ResponsiveGuiMath.toDesignCoordinate(
            mouseY, f_96544_, fittedScale);
    }

    protected void renderResponsiveContent(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
    }

    @Override
    public final void m_88315_(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        // m_280273_ runs before any scaling is applied, so what it draws stays in screen
        // coordinates.
        m_280273_(graphics);
        // Mouse positions are converted once and rounded, so renderResponsiveContent and the
        // superclass call receive the same design point.
        int designMouseX = (int) Math.round(responsiveMouseX(mouseX));
        int designMouseY = (int) Math.round(responsiveMouseY(mouseY));
        // The calls bracketed by m_85836_ and m_85849_ pass the half-viewport offset, then
        // fittedScale, then the negated offset, so content scales about the viewport centre, the
        // same pivot that toDesignCoordinate inverts.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(
            f_96543_ * 0.5f, f_96544_ * 0.5f, 0.0f);
        graphics.m_280168_().m_85841_(
            fittedScale, fittedScale, 1.0f);
        graphics.m_280168_().m_252880_(
            -f_96543_ * 0.5f, -f_96544_ * 0.5f, 0.0f);
        renderResponsiveContent(
            graphics, designMouseX, designMouseY, partialTick);
        super.m_88315_(
            graphics, designMouseX, designMouseY, partialTick);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(
        double mouseX, double mouseY, int button
    ) {
        return super.m_6375_(
            responsiveMouseX(mouseX),
            responsiveMouseY(mouseY),
            button);
    }

    @Override
    public boolean m_6348_(
        double mouseX, double mouseY, int button
    ) {
        return super.m_6348_(
            responsiveMouseX(mouseX),
            responsiveMouseY(mouseY),
            button);
    }

    @Override
    public boolean m_7979_(
        double mouseX,
        double mouseY,
        int button,
        double dragX,
        double dragY
    ) {
        // Drag distances use toDesignDelta because they are differences and need no centre offset.
        return super.m_7979_(
            responsiveMouseX(mouseX),
            responsiveMouseY(mouseY),
            button,
            ResponsiveGuiMath.toDesignDelta(dragX, fittedScale),
            ResponsiveGuiMath.toDesignDelta(dragY, fittedScale));
    }

    @Override
    public boolean m_6050_(
        double mouseX,
        double mouseY,
        double delta
    ) {
        // Only the position is converted; delta reaches the superclass unchanged.
        return super.m_6050_(
            responsiveMouseX(mouseX),
            responsiveMouseY(mouseY),
            delta);
    }
}
