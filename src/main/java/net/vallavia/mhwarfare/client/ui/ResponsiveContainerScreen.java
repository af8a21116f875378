/*
 * Container screen base that scales its whole layout about the screen centre and maps mouse input
 * back into design coordinates. m_7856_ computes fittedScale through ResponsiveGuiMath.fitScale
 * from f_96543_, f_96544_, f_97726_, f_97727_, the margin and the window's GUI scale. m_88315_
 * then pushes a scale about the centre and hands design-space mouse coordinates to the base
 * render. When responsive scaling is off and the GUI-scale cap is below 1, a second path runs
 * instead: visible widgets are hidden while the base screen draws, then each widget is drawn with
 * its own scale and offset. In that path click, release, drag and scroll go to a widget under the
 * mouse before the base screen sees them. responsiveRenderPass and tooltipRenderedThisFrame let
 * the tooltip hook tell where in the frame it is running.
 */
package net.vallavia.mhwarfare.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class ResponsiveContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /**
     * Scale from the last m_7856_ call. It is 1 until then and ignored while
     * isResponsiveScalingEnabled returns false.
     */
    private float fittedScale = 1.0F;
    /**
     * True only while the base render runs inside this class's pass; m_280072_ checks it.
     */
    private boolean responsiveRenderPass;
    /**
     * Set after the pass so a later tooltip call in the same frame is skipped; reset at the start
     * of the next pass.
     */
    private boolean tooltipRenderedThisFrame;

    protected ResponsiveContainerScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        // Computed before super.m_7856_ runs, so anything that call triggers already reads the
        // current scale. With no f_96541_ the GUI scale is taken as 1.
        fittedScale = ResponsiveGuiMath.fitScale(
                f_96543_,
                f_96544_,
                f_97726_,
                f_97727_,
                responsiveMargin(),
                f_96541_ == null ? 1.0D : f_96541_.m_91268_().m_85449_());
        super.m_7856_();
    }

    protected int responsiveMargin() {
        return 6;
    }

    protected boolean isResponsiveScalingEnabled() {
        return true;
    }

    protected boolean shouldRenderResponsiveTooltip() {
        return true;
    }

    protected boolean usesVirtualFullscreenWidgetCanvas() {
        return false;
    }

    /**
     * Every mouse mapping and screen-position helper goes through this, so turning scaling off
     * makes all of them use scale 1.
     */
    protected final float responsiveScale() {
        return isResponsiveScalingEnabled() ? fittedScale : 1.0F;
    }

    protected final double responsiveMouseX(double mouseX) {
        return ResponsiveGuiMath.toDesignCoordinate(mouseX, f_96543_, responsiveScale());
    }

    protected final double responsiveMouseY(double mouseY) {
        return ResponsiveGuiMath.toDesignCoordinate(mouseY, f_96544_, responsiveScale());
    }

    protected final double responsiveMouseDelta(double delta) {
        return ResponsiveGuiMath.toDesignDelta(delta, responsiveScale());
    }

    /**
     * Same computation as fullscreenWidgetScale, exposed to subclasses.
     */
    protected final float fullscreenHudScale() {
        double guiScale = f_96541_ == null ? 1.0D : f_96541_.m_91268_().m_85449_();
        return ResponsiveGuiMath.highGuiScaleCap(guiScale);
    }

    protected final int fullscreenHudDesignWidth(float scale) {
        // Screen extent in design units at the given scale, rounded up so the canvas covers the
        // whole screen. The scale is clamped to 0.001 to avoid dividing by zero, and the result is
        // at least 1. Example: 427 at scale 0.5 gives 854.
        return Math.max(1, (int) Math.ceil(f_96543_ / Math.max(0.001F, scale)));
    }

    protected final int fullscreenHudDesignHeight(float scale) {
        return Math.max(1, (int) Math.ceil(f_96544_ / Math.max(0.001F, scale)));
    }

    protected final void restoreReadableWidgetRenderState() {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Converts a design rectangle to screen pixels. Minimum edges use floor and maximum edges use
     * ceil, so the clip never shrinks inside the area. Example: 10..101 at scale 0.5 gives 5..51.
     */
    protected final void enableFullscreenHudScissor(GuiGraphics graphics, int minX, int minY, int maxX, int maxY, float scale) {
        graphics.m_280588_(
                (int) Math.floor(minX * (double) scale),
                (int) Math.floor(minY * (double) scale),
                (int) Math.ceil(maxX * (double) scale),
                (int) Math.ceil(maxY * (double) scale));
    }

    /**
     * Scales the offset from the screen centre. Example: extent 400, designX 300, scale 0.5 gives
     * 200 + 100 × 0.5 = 250.
     */
    protected final int responsiveScreenX(double designX) {
        double center = f_96543_ * 0.5D;
        return (int) Math.floor(center + (designX - center) * responsiveScale());
    }

    protected final int responsiveScreenY(double designY) {
        double center = f_96544_ * 0.5D;
        return (int) Math.floor(center + (designY - center) * responsiveScale());
    }

    /**
     * Takes design coordinates and clips in screen pixels converted through responsiveScreenX/Y,
     * so the rectangle lines up with the scaled drawing.
     */
    protected final void enableResponsiveScissor(GuiGraphics graphics, int minX, int minY, int maxX, int maxY) {
        graphics.m_280588_(
                responsiveScreenX(minX),
                responsiveScreenY(minY),
                responsiveScreenX(maxX),
                responsiveScreenY(maxY));
    }

    /**
     * Hook drawn inside the pass, after the base render and under the same transform, with design
     * mouse coordinates.
     */
    protected void renderResponsiveOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (usesCompensatedFullscreenWidgets()) {
            renderWithCompensatedFullscreenWidgets(graphics, mouseX, mouseY, partialTick);
            return;
        }
        float scale = responsiveScale();
        // The mouse is mapped into design space and rounded, so hover tests in the base render
        // match the scaled drawing.
        int designMouseX = (int) Math.round(responsiveMouseX(mouseX));
        int designMouseY = (int) Math.round(responsiveMouseY(mouseY));
        tooltipRenderedThisFrame = false;
        // Push, move the centre to the origin, scale, then move back: a scale about the screen
        // centre, popped at the end.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_96543_ * 0.5F, f_96544_ * 0.5F, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280168_().m_252880_(-f_96543_ * 0.5F, -f_96544_ * 0.5F, 0.0F);
        responsiveRenderPass = true;
        super.m_88315_(graphics, designMouseX, designMouseY, partialTick);
        renderResponsiveOverlay(graphics, designMouseX, designMouseY, partialTick);
        // Marks the tooltip as handled, so a later m_280072_ call outside the pass in this frame
        // does nothing.
        tooltipRenderedThisFrame = true;
        responsiveRenderPass = false;
        graphics.m_280168_().m_85849_();
    }

    private void renderWithCompensatedFullscreenWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are hidden while the base screen renders, then drawn scaled on top.
        List<AbstractWidget> widgets = visibleWidgets();
        setWidgetsVisible(widgets, false);
        try {
            tooltipRenderedThisFrame = false;
            responsiveRenderPass = true;
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            renderResponsiveOverlay(graphics, mouseX, mouseY, partialTick);
            tooltipRenderedThisFrame = true;
            responsiveRenderPass = false;
        } finally {
            // Restoring in finally keeps the widgets visible for input even if the base render
            // throws.
            setWidgetsVisible(widgets, true);
        }

        // Each widget gets its own push. The offset moves its scaled drawing to where
        // scaledWidgetLayout placed it, and the mouse is mapped into that widget's own frame.
        float widgetScale = fullscreenWidgetScale();
        for (AbstractWidget widget : widgets) {
            ScaledWidgetLayout layout = scaledWidgetLayout(widget, widgetScale);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85837_(layout.offsetX(), layout.offsetY(), 0.0D);
            graphics.m_280168_().m_85841_(widgetScale, widgetScale, 1.0F);
            widget.m_88315_(
                    graphics,
                    (int) Math.round(layout.toDesignX(mouseX)),
                    (int) Math.round(layout.toDesignY(mouseY)),
                    partialTick);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * Active only when responsive scaling is off and the GUI-scale cap is below 0.999.
     */
    private boolean usesCompensatedFullscreenWidgets() {
        return !isResponsiveScalingEnabled() && fullscreenWidgetScale() < 0.999F;
    }

    private float fullscreenWidgetScale() {
        double guiScale = f_96541_ == null ? 1.0D : f_96541_.m_91268_().m_85449_();
        return ResponsiveGuiMath.highGuiScaleCap(guiScale);
    }

    private List<AbstractWidget> visibleWidgets() {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : m_6702_()) {
            // Only currently visible widgets are collected, so hidden ones are neither drawn nor
            // hit-tested here and stay hidden afterwards.
            if (child instanceof AbstractWidget widget && widget.f_93624_) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    private static void setWidgetsVisible(List<AbstractWidget> widgets, boolean visible) {
        for (AbstractWidget widget : widgets) {
            widget.f_93624_ = visible;
        }
    }

    /**
     * On a virtual canvas, positions are scaled straight from the origin. Otherwise x stays
     * centred about the screen middle and y follows its third of the screen. offsetX/Y is the
     * translation that, added after scaling, lands the widget at displayX/Y.
     */
    private ScaledWidgetLayout scaledWidgetLayout(AbstractWidget widget, float scale) {
        int displayX;
        int displayY;
        if (usesVirtualFullscreenWidgetCanvas()) {
            displayX = (int) Math.round(widget.m_252754_() * (double) scale);
            displayY = (int) Math.round(widget.m_252907_() * (double) scale);
        } else {
            displayX = centeredScalePosition(widget.m_252754_(), widget.m_5711_(), f_96543_, scale);
            displayY = anchoredScalePosition(widget.m_252907_(), widget.m_93694_(), f_96544_, scale);
        }
        int displayWidth = Math.max(1, Math.round(widget.m_5711_() * scale));
        int displayHeight = Math.max(1, Math.round(widget.m_93694_() * scale));
        // Example: x 100, scale 0.5, displayX 120 gives an offset of 120 − 50 = 70, so the drawing
        // lands at 100 × 0.5 + 70 = 120.
        double offsetX = displayX - widget.m_252754_() * (double) scale;
        double offsetY = displayY - widget.m_252907_() * (double) scale;
        return new ScaledWidgetLayout(widget, displayX, displayY, displayWidth, displayHeight, offsetX, offsetY, scale);
    }

    /**
     * Keeps the widget centre at the same relative place about the viewport centre. Example:
     * position 180, size 40, viewport 400, scale 0.5: the centre stays at 200, giving 200 − 10 =
     * 190.
     */
    private static int centeredScalePosition(int position, int size, int viewportSize, float scale) {
        double center = position + size * 0.5D;
        double scaledCenter = viewportSize * 0.5D + (center - viewportSize * 0.5D) * scale;
        return (int) Math.round(scaledCenter - size * scale * 0.5D);
    }

    /**
     * In the top third the leading margin is scaled, in the bottom third the trailing margin is
     * scaled, and in the middle the widget scales about the centre. Example: viewport 300,
     * position 260, size 20, scale 0.5: centre 270 exceeds 200, margin 20, result 300 − 10 − 10 =
     * 280.
     */
    private static int anchoredScalePosition(int position, int size, int viewportSize, float scale) {
        double center = position + size * 0.5D;
        double scaledSize = size * (double) scale;
        if (center < viewportSize / 3.0D) {
            return (int) Math.round(position * (double) scale);
        }
        if (center > viewportSize * 2.0D / 3.0D) {
            double trailingMargin = viewportSize - position - size;
            return (int) Math.round(viewportSize - trailingMargin * scale - scaledSize);
        }
        return (int) Math.round(viewportSize * 0.5D + (center - viewportSize * 0.5D) * scale - scaledSize * 0.5D);
    }

    private record ScaledWidgetLayout(AbstractWidget widget, int displayX, int displayY, int displayWidth, int displayHeight, double offsetX, double offsetY, float scale) {
        /**
         * Hit test in screen pixels, inclusive on the near edges and exclusive on the far ones.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= displayX && mouseY >= displayY && mouseX < displayX + displayWidth && mouseY < displayY + displayHeight;
        }

        /**
         * Undoes the widget's translation and scale to give the coordinate the widget itself works
         * in.
         */
        double toDesignX(double mouseX) {
            return (mouseX - offsetX) / Math.max(0.001F, scale);
        }

        double toDesignY(double mouseY) {
            return (mouseY - offsetY) / Math.max(0.001F, scale);
        }
    }

    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (responsiveRenderPass) {
            if (shouldRenderResponsiveTooltip()) {
                super.m_280072_(graphics, mouseX, mouseY);
            }
            return;
        }
        if (tooltipRenderedThisFrame) {
            return;
        }
        super.m_280072_(graphics, (int) Math.round(responsiveMouseX(mouseX)), (int) Math.round(responsiveMouseY(mouseY)));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (usesCompensatedFullscreenWidgets()) {
            List<AbstractWidget> widgets = visibleWidgets();
            float scale = fullscreenWidgetScale();
            // Walked from last to first, so the widget drawn last, and therefore on top, gets the
            // click first; a consumed click also passes that widget to m_7522_.
            for (int index = widgets.size() - 1; index >= 0; index--) {
                AbstractWidget widget = widgets.get(index);
                ScaledWidgetLayout layout = scaledWidgetLayout(widget, scale);
                if (layout.contains(mouseX, mouseY)
                        && widget.m_6375_(layout.toDesignX(mouseX), layout.toDesignY(mouseY), button)) {
                    m_7522_(widget);
                    return true;
                }
            }
            // No widget took the click, so the base screen gets it with the widgets hidden and
            // does not see them at their unscaled places.
            return mouseClickedWithWidgetsHidden(widgets, mouseX, mouseY, button);
        }
        return super.m_6375_(responsiveMouseX(mouseX), responsiveMouseY(mouseY), button);
    }

    private boolean mouseClickedWithWidgetsHidden(List<AbstractWidget> widgets, double mouseX, double mouseY, int button) {
        setWidgetsVisible(widgets, false);
        try {
            return super.m_6375_(mouseX, mouseY, button);
        } finally {
            setWidgetsVisible(widgets, true);
        }
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (usesCompensatedFullscreenWidgets()) {
            List<AbstractWidget> widgets = visibleWidgets();
            float scale = fullscreenWidgetScale();
            // Release and drag, like click and scroll, go only to a widget under the mouse.
            for (AbstractWidget widget : widgets) {
                ScaledWidgetLayout layout = scaledWidgetLayout(widget, scale);
                if (layout.contains(mouseX, mouseY)
                        && widget.m_6348_(layout.toDesignX(mouseX), layout.toDesignY(mouseY), button)) {
                    return true;
                }
            }
            setWidgetsVisible(widgets, false);
            try {
                return super.m_6348_(mouseX, mouseY, button);
            } finally {
                setWidgetsVisible(widgets, true);
            }
        }
        return super.m_6348_(responsiveMouseX(mouseX), responsiveMouseY(mouseY), button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (usesCompensatedFullscreenWidgets()) {
            List<AbstractWidget> widgets = visibleWidgets();
            float scale = fullscreenWidgetScale();
            for (AbstractWidget widget : widgets) {
                ScaledWidgetLayout layout = scaledWidgetLayout(widget, scale);
                // Drag deltas are divided by the scale to turn screen movement into the widget's
                // units. Example: a 4 px drag at scale 0.5 becomes 8.
                if (layout.contains(mouseX, mouseY) && widget.m_7979_(
                        layout.toDesignX(mouseX),
                        layout.toDesignY(mouseY),
                        button,
                        dragX / scale,
                        dragY / scale)) {
                    return true;
                }
            }
            setWidgetsVisible(widgets, false);
            try {
                return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
            } finally {
                setWidgetsVisible(widgets, true);
            }
        }
        // The unscaled path maps both the position and the deltas into design space.
        return super.m_7979_(
                responsiveMouseX(mouseX),
                responsiveMouseY(mouseY),
                button,
                responsiveMouseDelta(dragX),
                responsiveMouseDelta(dragY));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (usesCompensatedFullscreenWidgets()) {
            List<AbstractWidget> widgets = visibleWidgets();
            float scale = fullscreenWidgetScale();
            for (AbstractWidget widget : widgets) {
                ScaledWidgetLayout layout = scaledWidgetLayout(widget, scale);
                if (layout.contains(mouseX, mouseY)
                        && widget.m_6050_(layout.toDesignX(mouseX), layout.toDesignY(mouseY), delta)) {
                    return true;
                }
            }
            setWidgetsVisible(widgets, false);
            try {
                return super.m_6050_(mouseX, mouseY, delta);
            } finally {
                setWidgetsVisible(widgets, true);
            }
        }
        return super.m_6050_(responsiveMouseX(mouseX), responsiveMouseY(mouseY), delta);
    }
}
