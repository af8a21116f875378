/*
 * Builds a settings screen where the player resizes and hides four voice HUD elements, with each
 * row pairing a scale slider and a toggle, beside a live preview drawn at the chosen scales.
 * Sliders write straight into the shared VoiceClientSettings through method-reference callbacks,
 * and toggles flip its booleans and relabel themselves. The render pass rereads those settings
 * every frame, so the preview follows each change without extra wiring. The EW signal row differs:
 * its button switches between manual and automatic scaling and disables the slider in automatic
 * mode. Settings are saved when the screen closes or is removed, and control returns to the parent
 * screen.
 */
package net.vallavia.mhwarfare.modules.voice.client.screen;

import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveGuiMath;
import net.vallavia.mhwarfare.client.ui.ResponsiveScreen;
import net.vallavia.mhwarfare.modules.voice.client.config.VoiceClientSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class VoiceHudScaleScreen extends ResponsiveScreen {
    /**
     * The panel is 760 by 560 in unscaled units; both init and render center it with (width - 760)
     * / 2, so the two must share these values or the widgets drift off the drawn panel.
     */
    private static final int CONTENT_WIDTH = 760;
    private static final int CONTENT_HEIGHT = 560;
    /**
     * Each control row is 260 wide: a 184-wide slider (260 - 72 - 4), a 4-pixel gap and a 72-wide
     * toggle; the reset and done buttons split the same 260.
     */
    private static final int CONTROL_WIDTH = 260;
    private static final int TOGGLE_WIDTH = 72;
    private static final int CONTROL_GAP = 4;
    /**
     * Preview column width; with the 18-pixel right margin it puts previewX at left + 312, just
     * past the divider drawn at left + 296.
     */
    private static final int PREVIEW_WIDTH = 430;
    private static final int ROW_HEIGHT = 20;
    /**
     * Slider positions 0..1 map linearly onto this 0.5 to 2.0 range, so a scale of 1.0 sits one
     * third along the track.
     */
    private static final double MIN_SCALE = 0.5;
    private static final double MAX_SCALE = 2.0;

    private final Screen parent;
    private final VoiceClientSettings settings;

    /**
     * Sliders are kept so resetScales can move them back to 1.0 along with the settings.
     */
    private HudScaleSlider activeSpeakersSlider;
    private HudScaleSlider localVoiceSlider;
    private HudScaleSlider radioSlider;
    private HudScaleSlider ewSignalSlider;
    /**
     * Kept so refreshEwControls can relabel it after a mode change.
     */
    private Button ewSignalModeButton;
    private Button activeSpeakersVisibilityButton;
    private Button localVoiceVisibilityButton;
    private Button radioVisibilityButton;

    public VoiceHudScaleScreen(Screen parent, VoiceClientSettings settings) {
        super(Component.m_237115_("screen.mhwarfare.hud_scale_title"));
        this.parent = parent;
        this.settings = settings;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Uses the same centering as the render pass; controls start 18 pixels inside the panel's
        // left edge.
        int left = (this.f_96543_ - CONTENT_WIDTH) / 2;
        int controlsX = left + 18;
        int sliderWidth = CONTROL_WIDTH - TOGGLE_WIDTH - CONTROL_GAP;
        // Rows start 72 down and step by 34, giving y = 72, 106, 140 and 174; a final 46 step then
        // puts the reset/done row at 220.
        int y = 72;

        this.activeSpeakersSlider = this.m_142416_(new HudScaleSlider(
                controlsX,
                y,
                sliderWidth,
                this.settings.activeSpeakersHudScale(),
                "screen.mhwarfare.hud_scale_active_speakers",
                this.settings::setActiveSpeakersHudScale));
        // The toggle reads the setting, flips it and relabels from the re-read value, so the label
        // shows the stored state rather than a local copy.
        this.activeSpeakersVisibilityButton = this.m_142416_(Button.m_253074_(
                        visibilityMessage(this.settings.showActiveSpeakers()),
                        button -> {
                            this.settings.setShowActiveSpeakers(!this.settings.showActiveSpeakers());
                            button.m_93666_(visibilityMessage(this.settings.showActiveSpeakers()));
                        })
                .m_252987_(controlsX + sliderWidth + CONTROL_GAP, y, TOGGLE_WIDTH, ROW_HEIGHT)
                .m_253136_());
        y += 34;
        this.localVoiceSlider = this.m_142416_(new HudScaleSlider(
                controlsX,
                y,
                sliderWidth,
                this.settings.localVoiceHudScale(),
                "screen.mhwarfare.hud_scale_local_voice",
                this.settings::setLocalVoiceHudScale));
        this.localVoiceVisibilityButton = this.m_142416_(Button.m_253074_(
                        visibilityMessage(this.settings.showLocalVoiceHud()),
                        button -> {
                            this.settings.setShowLocalVoiceHud(!this.settings.showLocalVoiceHud());
                            button.m_93666_(visibilityMessage(this.settings.showLocalVoiceHud()));
                        })
                .m_252987_(controlsX + sliderWidth + CONTROL_GAP, y, TOGGLE_WIDTH, ROW_HEIGHT)
                .m_253136_());
        y += 34;
        this.radioSlider = this.m_142416_(new HudScaleSlider(
                controlsX,
                y,
                sliderWidth,
                this.settings.radioHudScale(),
                "screen.mhwarfare.hud_scale_radio",
                this.settings::setRadioHudScale));
        this.radioVisibilityButton = this.m_142416_(Button.m_253074_(
                        visibilityMessage(this.settings.showRadioHud()),
                        button -> {
                            this.settings.setShowRadioHud(!this.settings.showRadioHud());
                            button.m_93666_(visibilityMessage(this.settings.showRadioHud()));
                        })
                .m_252987_(controlsX + sliderWidth + CONTROL_GAP, y, TOGGLE_WIDTH, ROW_HEIGHT)
                .m_253136_());
        y += 34;
        this.ewSignalSlider = this.m_142416_(new HudScaleSlider(
                controlsX,
                y,
                sliderWidth,
                this.settings.ewSignalHudScale(),
                "screen.mhwarfare.hud_scale_ew_signal",
                this.settings::setEwSignalHudScale));
        // The EW row pairs its slider with a manual/auto mode button instead of a visibility
        // toggle; clicking it flips the auto flag and lets refreshEwControls update both the label
        // and the slider's enabled state.
        this.ewSignalModeButton = this.m_142416_(Button.m_253074_(
                        ewModeMessage(),
                        button -> {
                            this.settings.setEwSignalHudAutoScale(!this.settings.ewSignalHudAutoScale());
                            refreshEwControls();
                        })
                .m_252987_(controlsX + sliderWidth + CONTROL_GAP, y, TOGGLE_WIDTH, ROW_HEIGHT)
                .m_253136_());
        // Runs once both EW widgets exist, so the slider starts disabled if auto scaling was
        // already on when the screen opened.
        refreshEwControls();
        y += 46;
        // half = (260 - 4) / 2 = 128, and the done button gets 260 - 128 - 4 = 128, so the pair
        // fills the row exactly; the subtraction form keeps the total exact even if the width
        // becomes odd.
        int half = (CONTROL_WIDTH - CONTROL_GAP) / 2;
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mhwarfare.hud_scale_reset"),
                        button -> resetScales())
                .m_252987_(controlsX, y, half, ROW_HEIGHT)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(controlsX + half + CONTROL_GAP, y, CONTROL_WIDTH - half - CONTROL_GAP, ROW_HEIGHT)
                .m_253136_());
    }

    private Component visibilityMessage(boolean visible) {
        return Component.m_237115_(visible
                ? "screen.mhwarfare.hud_scale_visible"
                : "screen.mhwarfare.hud_scale_hidden");
    }

    private Component ewModeMessage() {
        return Component.m_237115_(this.settings.ewSignalHudAutoScale()
                ? "screen.mhwarfare.hud_scale_mode_auto"
                : "screen.mhwarfare.hud_scale_mode_manual");
    }

    /**
     * The null checks let this run without failing before init has created the EW widgets. The
     * slider's active flag is cleared in auto mode so it can't be dragged while the scale comes
     * from the GUI scale.
     */
    private void refreshEwControls() {
        if (this.ewSignalModeButton != null) {
            this.ewSignalModeButton.m_93666_(ewModeMessage());
        }
        if (this.ewSignalSlider != null) {
            this.ewSignalSlider.f_93623_ = !this.settings.ewSignalHudAutoScale();
        }
    }

    /**
     * Manual mode previews the stored EW scale. Auto mode derives the scale from the current GUI
     * scale through ResponsiveGuiMath.highGuiScaleCap, using a GUI scale of 1.0 when no client
     * reference is set.
     */
    private float ewPreviewScale() {
        if (!this.settings.ewSignalHudAutoScale()) {
            return (float) this.settings.ewSignalHudScale();
        }

        double guiScale = this.f_96541_ == null ? 1.0 : this.f_96541_.m_91268_().m_85449_();
        return ResponsiveGuiMath.highGuiScaleCap(guiScale);
    }

    /**
     * Writes 1.0 into each setting and moves each slider to 1.0; setActualValue also runs the
     * slider's apply step, which passes 1.0 through the same setter again. The EW slider is reset
     * even when it is disabled in auto mode, so the manual value is back at 1.0 for a later switch
     * to manual.
     */
    private void resetScales() {
        this.settings.setActiveSpeakersHudScale(1.0);
        this.settings.setLocalVoiceHudScale(1.0);
        this.settings.setRadioHudScale(1.0);
        this.settings.setEwSignalHudScale(1.0);
        this.activeSpeakersSlider.setActualValue(1.0);
        this.localVoiceSlider.setActualValue(1.0);
        this.radioSlider.setActualValue(1.0);
        this.ewSignalSlider.setActualValue(1.0);
    }

    @Override
    protected int responsiveContentWidth() {
        // Reports the panel size plus 24 pixels of padding to ResponsiveScreen for its layout.
        return CONTENT_WIDTH + 24;
    }

    @Override
    protected int responsiveContentHeight() {
        return CONTENT_HEIGHT + 24;
    }

    @Override
    protected void renderResponsiveContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Recomputed every frame from the current screen size, matching init's centering so the
        // panel lines up with the widgets.
        int left = (this.f_96543_ - CONTENT_WIDTH) / 2;
        int top = (this.f_96544_ - CONTENT_HEIGHT) / 2;
        int previewX = left + CONTENT_WIDTH - PREVIEW_WIDTH - 18;

        // Three nested fills form an outer edge, a one-pixel border and the inner background. The
        // two-pixel bar at left + 296 then separates the controls column, which ends at left +
        // 278, from the preview column.
        graphics.m_280509_(left, top, left + CONTENT_WIDTH, top + CONTENT_HEIGHT, 0xE80A0F0C);
        graphics.m_280509_(left + 1, top + 1, left + CONTENT_WIDTH - 1, top + CONTENT_HEIGHT - 1, 0xFF26322C);
        graphics.m_280509_(left + 2, top + 2, left + CONTENT_WIDTH - 2, top + CONTENT_HEIGHT - 2, 0xF20D1511);
        graphics.m_280509_(left + 296, top + 42, left + 298, top + CONTENT_HEIGHT - 18, 0xFF314139);

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 14, 0xFFE7F4ED);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.hud_scale_hint"),
                left + 18, top + 42, 0xFF8FA99B, false);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.hud_scale_preview"),
                previewX + PREVIEW_WIDTH / 2, top + 42, 0xFFB6C9BE);

        // Settings are read fresh each frame, so slider drags and toggles show immediately; a
        // hidden element is replaced by an unscaled placeholder strip.
        if (this.settings.showActiveSpeakers()) {
            renderActiveSpeakersPreview(graphics, previewX + 12, top + 62, (float) this.settings.activeSpeakersHudScale());
        } else {
            renderHiddenPreview(graphics, previewX + 12, top + 80);
        }
        if (this.settings.showLocalVoiceHud()) {
            renderLocalVoicePreview(graphics, previewX + 12, top + 196, (float) this.settings.localVoiceHudScale());
        } else {
            renderHiddenPreview(graphics, previewX + 12, top + 200);
        }
        if (this.settings.showRadioHud()) {
            renderRadioPreview(graphics, previewX + 12, top + 242, (float) this.settings.radioHudScale());
        } else {
            renderHiddenPreview(graphics, previewX + 12, top + 280);
        }
        // The hint text switches with the EW mode. The EW preview is drawn in both modes, using
        // ewPreviewScale.
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_(this.settings.ewSignalHudAutoScale()
                        ? "screen.mhwarfare.hud_scale_ew_auto_hint"
                        : "screen.mhwarfare.hud_scale_ew_manual_hint"),
                previewX + 12,
                top + 414,
                0xFF8FA99B,
                false);
        renderEwSignalPreview(graphics, previewX + 12, top + 430, ewPreviewScale());
    }

    /**
     * A fixed 184-wide strip whose label is centered at x + 92, the strip's midpoint; it is not
     * scaled.
     */
    private void renderHiddenPreview(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x, y, x + 184, y + 15, 0x66111714);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.hud_scale_demo_hidden"),
                x + 92, y + 4, 0xFF6E7D75);
    }

    /**
     * The pose stack is pushed, translated to (x, y) and scaled, so the panel is drawn in local
     * coordinates and grows from its top-left corner. The matching pop at the end keeps the scale
     * from affecting later drawing.
     */
    private void renderActiveSpeakersPreview(GuiGraphics graphics, int x, int y, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);

        int panelWidth = 158;
        int panelHeight = 52;
        // The shadow is offset by 2 and drawn first so the panel covers it, leaving a dark edge at
        // the bottom and right.
        graphics.m_280509_(2, 2, panelWidth + 2, panelHeight + 2, 0x55000000);
        graphics.m_280509_(0, 0, panelWidth, panelHeight, 0xD60A100D);
        graphics.m_280509_(0, 0, 3, panelHeight, 0xFF59C986);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("hud.mhwarfare.active_speakers"),
                8, 4, 0xFFDDEAE3, true);
        // Two sample rows, 18 apart, with fixed names, routes and levels of 82% and 54% used only
        // for the demo.
        renderSpeakerPreviewRow(graphics, 16, "Alpha",
                Component.m_237115_("hud.mhwarfare.route.local"), 0xFF59D98B, 820);
        renderSpeakerPreviewRow(graphics, 34, "Bravo",
                Component.m_237115_("hud.mhwarfare.route.radio"), 0xFFD9B35E, 540);

        graphics.m_280168_().m_85849_();
    }

    /**
     * The row is drawn in the caller's scaled coordinates: a background, a 2-wide accent bar, the
     * name, a route label and a 15-wide level meter at x 134.
     */
    private void renderSpeakerPreviewRow(GuiGraphics graphics, int y, String name, Component route, int accent, int levelPermille) {
        graphics.m_280509_(5, y, 153, y + 15, 0x77141D18);
        graphics.m_280509_(5, y, 7, y + 15, accent);
        graphics.m_280056_(this.f_96547_, name, 11, y + 3, 0xFFFFFFFF, false);
        graphics.m_280614_(this.f_96547_, route, 109, y + 3, accent, false);
        renderMeter(graphics, 134, y + 6, 15, levelPermille, accent);
    }

    /**
     * Uses the same push, translate, scale and pop pattern as the speaker preview. The meter at
     * width - 42 = 142 is 34 wide and shows 720 permille, which rounds to 24 filled pixels.
     */
    private void renderLocalVoicePreview(GuiGraphics graphics, int x, int y, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);

        int width = 184;
        int accent = 0xFF58D98B;
        graphics.m_280509_(2, 2, width + 2, 17, 0x55000000);
        graphics.m_280509_(0, 0, width, 15, 0xD80A100D);
        graphics.m_280509_(0, 0, 3, 15, accent);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.hud_scale_demo_local"),
                7, 4, accent, true);
        renderMeter(graphics, width - 42, 6, 34, 720, accent);

        graphics.m_280168_().m_85849_();
    }

    /**
     * A sample radio panel with fixed demo values, drawn with the same scaled pose pattern.
     */
    private void renderRadioPreview(GuiGraphics graphics, int x, int y, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);

        int width = 184;
        int height = 92;
        int accent = 0xFF53E38F;
        graphics.m_280509_(3, 3, width + 3, height + 3, 0x66000000);
        graphics.m_280509_(0, 0, width, height, 0xE8060A08);
        graphics.m_280509_(1, 1, width - 1, height - 1, 0xFF3E4B44);
        graphics.m_280509_(2, 2, width - 2, height - 2, 0xE8121915);
        graphics.m_280509_(2, 2, 5, height - 2, accent);
        graphics.m_280509_(5, 21, width - 2, 22, 0x884A5B52);
        graphics.m_280509_(5, 59, width - 2, 60, 0x553D4B43);
        graphics.m_280509_(5, 72, width - 2, 73, 0x553D4B43);

        graphics.m_280056_(this.f_96547_, "R-168", 9, 6, 0xFFE6F0EA, true);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("hud.mhwarfare.radio_subtitle"),
                9, 14, 0xFF7F968A, false);
        graphics.m_280509_(143, 5, 177, 17, 0xCC050807);
        graphics.m_280509_(143, 5, 145, 17, accent);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("hud.mhwarfare.radio_state.rx"),
                160, 7, accent);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.radio_channel", 12),
                9, 28, 0xFFFFFFFF, true);
        graphics.m_280056_(this.f_96547_, "433.125 MHz", 9, 40, 0xFFA8B7AF, false);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("hud.mhwarfare.radio_signal"),
                98, 27, 0xFF71857A, false);
        // The five signal bars grow by 2 each (heights 3, 5, 7, 9, 11) on a shared baseline at y
        // 47. The first four use the accent and the fifth is dim, which shows four of five bars.
        for (int i = 0; i < 5; i++) {
            int barHeight = 3 + i * 2;
            int barX = 99 + i * 9;
            graphics.m_280509_(barX, 47 - barHeight, barX + 6, 47, i < 4 ? accent : 0xFF344039);
        }
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.hud_scale_demo_network"),
                8, 51, 0xFFD1B56A, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.hud_scale_demo_incoming"),
                8, 63, 0xFF9EB1A7, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.radio_battery", 84),
                8, 78, 0xFF61D985, false);
        renderMeter(graphics, 48, 80, 38, 840, 0xFF61D985);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.radio_antenna", 92),
                96, 78, 0xFF72BE9B, false);
        renderMeter(graphics, 142, 80, 34, 920, 0xFF72BE9B);

        graphics.m_280168_().m_85849_();
    }

    /**
     * Uses the scale chosen by ewPreviewScale, so in auto mode this preview follows the GUI scale
     * rather than the slider.
     */
    private void renderEwSignalPreview(GuiGraphics graphics, int x, int y, float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);

        int width = 154;
        int height = 53;
        int accent = 0xFF52E38B;
        graphics.m_280509_(2, 2, width + 2, height + 2, 0x55000000);
        graphics.m_280509_(0, 0, width, height, 0xD8080D10);
        graphics.m_280509_(1, 1, width - 1, height - 1, 0xFF26333A);
        graphics.m_280509_(2, 2, width - 2, height - 2, 0xE30C1418);
        graphics.m_280509_(2, 2, 5, height - 2, accent);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("hud.mhwarfare.ew.title"),
                8, 5, 0xFFEAF2F5, true);
        Component state = Component.m_237115_("hud.mhwarfare.ew.state.excellent");
        // Right-aligns the state text so it ends 7 pixels inside the panel's right edge, whatever
        // its width.
        graphics.m_280614_(this.f_96547_, state,
                width - 7 - this.f_96547_.m_92852_(state), 5, accent, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.ew.signal", 100),
                8, 18, accent, true);
        // All five bars use the accent, unlike the radio preview; they start at width - 66 = 88
        // and are spaced 11 apart.
        for (int index = 0; index < 5; index++) {
            int barHeight = 3 + index * 2;
            int barX = width - 66 + index * 11;
            graphics.m_280509_(barX, 24 - barHeight, barX + 7, 24, accent);
        }
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("hud.mhwarfare.ew.link",
                        Component.m_237115_("hud.mhwarfare.ew.route.direct"), 22),
                8, 31, 0xFFD8E1E5, false);
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("hud.mhwarfare.ew.loss_interference", 0, 0),
                8, 42, 0xFFAEBAC0, false);

        graphics.m_280168_().m_85849_();
    }

    /**
     * permille is clamped to 0..1000 before scaling, so out-of-range levels show an empty or full
     * bar. For example, width 38 at 840 fills round(31.92) = 32 pixels. The fill is skipped at
     * zero, so no zero-width rectangle is drawn.
     */
    private static void renderMeter(GuiGraphics graphics, int x, int y, int width, int permille, int accent) {
        int clamped = Mth.m_14045_(permille, 0, 1000);
        int filled = (int) Math.round(width * (clamped / 1000.0));
        graphics.m_280509_(x, y, x + width, y + 4, 0xFF27312C);
        if (filled > 0) {
            graphics.m_280509_(x, y, x + filled, y + 4, accent);
        }
    }

    @Override
    public void m_7379_() {
        // Saves before switching back to the parent; with no client reference, the settings are
        // still saved but the screen is not changed.
        this.settings.save();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public void m_7861_() {
        // Saving here as well covers removals of the screen that don't go through the close path
        // above.
        this.settings.save();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * A slider whose internal position stays in 0..1 while callers see the 0.5..2.0 scale;
     * normalize converts values in and actualValue converts them out.
     */
    private static final class HudScaleSlider extends AbstractSliderButton {
        private final String translationKey;
        private final DoubleValueConsumer consumer;

        private HudScaleSlider(
                int x,
                int y,
                int width,
                double initialValue,
                String translationKey,
                DoubleValueConsumer consumer) {
            // The message starts empty and the initial value is normalized; for example, 1.0
            // becomes (1.0 - 0.5) / 1.5 = 0.333.
            super(x, y, width, ROW_HEIGHT, Component.m_237119_(), normalize(initialValue));
            this.translationKey = translationKey;
            this.consumer = consumer;
            // Sets the label immediately, replacing the empty message passed to super.
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // The label shows the scale as a rounded percentage, formatted with Locale.ROOT so the
            // digits don't vary by locale; a track position of 0.333 gives 1.0 and "100%".
            m_93666_(Component.m_237110_(
                    this.translationKey,
                    String.format(Locale.ROOT, "%d%%", Math.round(actualValue() * 100.0))));
        }

        @Override
        protected void m_5697_() {
            // Pushes the current scale into the setter given at construction, such as
            // setRadioHudScale.
            this.consumer.accept(actualValue());
        }

        // Maps the slider position in [0, 1] onto the scale range.
        private double actualValue() {
            return MIN_SCALE + this.f_93577_ * (MAX_SCALE - MIN_SCALE);
        }

        /**
         * Used when code moves the slider; it updates the label and applies the value through the
         * consumer.
         */
        private void setActualValue(double actualValue) {
            this.f_93577_ = normalize(actualValue);
            m_5695_();
            m_5697_();
        }

        /**
         * Values outside 0.5..2.0 are clamped to the track ends, so a stored 3.0 shows as 200% and
         * any later apply writes 2.0.
         */
        private static double normalize(double actualValue) {
            return Mth.m_14008_((actualValue - MIN_SCALE) / (MAX_SCALE - MIN_SCALE), 0.0, 1.0);
        }
    }

    /**
     * A primitive double callback, so the slider can take setter references like
     * settings::setLocalVoiceHudScale without boxing.
     */
    @FunctionalInterface
    private interface DoubleValueConsumer {
        void accept(double value);
    }
}
