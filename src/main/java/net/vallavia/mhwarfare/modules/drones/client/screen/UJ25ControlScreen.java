/*
 * Drives a two-mode drone control screen: a terminal panel that lists telemetry read from
 * f_97732_'s getters, and a first-person mode that draws a full-window flight overlay instead.
 * enterFpv asks ClientDroneFpvManager to start a session and sets fpvMode only when that call
 * returns true. exitFpv, and the check in m_181908_ when the manager reports it is no longer
 * active, clear it again. fpvMode is the shared state that every render, input and scaling
 * override reads, and updateVisibility must follow each change so that one of the two buttons
 * shows at a time. Leaving through m_7861_ stops an active session first.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import com.mojang.math.Axis;

import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlInputResolver;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.menu.UJ25ControlMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class UJ25ControlScreen extends ResponsiveContainerScreen<UJ25ControlMenu> {
    /**
     * rightOsd and centered multiply measured text widths by this same factor so that their
     * alignment matches the shrunk text; a 100-pixel string takes 86 pixels.
     */
    private static final float OSD_SCALE = 0.86f;
    /**
     * Colors are ARGB ints; DIM's 0xCC high byte makes it the only partly transparent one here.
     */
    private static final int CYAN = 0xFF65E7FF;
    private static final int DIM = 0xCC8DB9C2;
    private static final int GREEN = 0xFF63F58A;
    private static final int AMBER = 0xFFFFBF52;
    private static final int RED = 0xFFFF5568;

    private Button fpvButton;
    private Button terminalButton;
    /**
     * Set only after startUJ25 succeeds. Cleared by exitFpv, or in m_181908_ when the manager
     * stops on its own.
     */
    private boolean fpvMode;
    /**
     * Wall-clock start of the current session, read only for the elapsed "T mm:ss" readout.
     */
    private long fpvStartMillis;

    public UJ25ControlScreen(UJ25ControlMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 410;
        f_97727_ = 238;
        f_97728_ = 15;
        f_97729_ = 10;
        // push the inventory label off-screen
        f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        fpvButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.uj_25.control.fpv"), b -> enterFpv())
                .m_252987_(f_97735_ + 145, f_97736_ + 198, 120, 20).m_253136_());
        // The terminal button is placed against the fullscreen HUD design size rather than the
        // panel origin: 112 from the right edge with width 100 leaves a 12-pixel margin, and 27
        // from the bottom with height 20 leaves 7.
        float scale = fullscreenHudScale();
        int designWidth = fullscreenHudDesignWidth(scale);
        int designHeight = fullscreenHudDesignHeight(scale);
        terminalButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.fpv.terminal"), b -> exitFpv())
                .m_252987_(designWidth - 112, designHeight - 27, 100, 20).m_253136_());
        // Both buttons are newly created here, so their visibility has to be reapplied from the
        // current fpvMode.
        updateVisibility();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Recomputed on every call, so the FPV button turns off as soon as signal, fuel or
        // airframe reaches zero, and turns back on when all three are above zero.
        fpvButton.f_93623_ = f_97732_.getSignalPercent() > 0 && f_97732_.getFuelFraction() > 0f && f_97732_.getHealthFraction() > 0f;
        // Falls back to the terminal layout when the session ended without going through exitFpv.
        if (fpvMode && !ClientDroneFpvManager.isActive()) {
            fpvMode = false;
            updateVisibility();
        }
    }

    private void enterFpv() {
        // Signal is checked again because the button flag is only refreshed in m_181908_ and can
        // be stale when clicked.
        if (f_97732_.getSignalPercent() <= 0) return;
        // findClientDrone may return null; the UUID is passed regardless, so the manager gets
        // both.
        if (ClientDroneFpvManager.startUJ25(f_97732_.getDroneUUID(), findClientDrone())) {
            fpvMode = true;
            fpvStartMillis = System.currentTimeMillis();
            updateVisibility();
        }
    }

    private void exitFpv() {
        // The manager is stopped only when this screen started a session, but the flag and buttons
        // are reset either way.
        if (fpvMode) {
            ClientDroneFpvManager.stop();
        }
        fpvMode = false;
        updateVisibility();
    }

    private UJ25Entity findClientDrone() {
        // Returns null without a client world; otherwise the first entity in m_104735_ that is a
        // UJ25Entity whose m_20148_ equals the menu's drone UUID.
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        for (Entity entity : f_96541_.f_91073_.m_104735_()) {
            if (entity instanceof UJ25Entity drone && f_97732_.getDroneUUID().equals(drone.m_20148_())) return drone;
        }
        return null;
    }

    private void updateVisibility() {
        if (fpvButton != null) {
            fpvButton.f_93624_ = !fpvMode;
        }
        if (terminalButton != null) {
            terminalButton.f_93624_ = fpvMode;
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // The exit key is consumed only in FPV mode; any other key, or any key in terminal mode,
        // goes to the superclass.
        if (fpvMode && DroneControlInputResolver.isExitFpvKey(key)) {
            exitFpv();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // In FPV mode no panel is drawn, but restoreReadableWidgetRenderState still runs on both
        // paths.
        if (fpvMode) {
            restoreReadableWidgetRenderState();
            return;
        }
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xF00B141B);
        border(graphics, f_97735_, f_97736_, f_97726_, f_97727_, CYAN);
        // The inner panel ends at offset 180, above the FPV button placed at offset 198.
        graphics.m_280509_(f_97735_ + 14, f_97736_ + 32, f_97735_ + f_97726_ - 14, f_97736_ + 180, 0xF01A2932);
        terminalTelemetry(graphics);
        restoreReadableWidgetRenderState();
    }

    private void terminalTelemetry(GuiGraphics graphics) {
        int left = f_97735_ + 25;
        // Two columns of seven rows, 18 pixels apart, so the last row sits at offset 45 + 108 =
        // 153, inside the inner panel.
        int right = f_97735_ + 220;
        int y = f_97736_ + 45;
        // A UUID string has 8 hex digits and then a hyphen, so the first 12 characters look like
        // "1A2B3C4D-5E6".
        line(graphics, left, y, "ID", f_97732_.getDroneUUID().toString().substring(0, 12).toUpperCase(Locale.ROOT));
        line(graphics, left, y + 18, "JET", f_97732_.getEnginePhase().name());
        line(graphics, left, y + 36, "SPOOL", percent(f_97732_.getEngineSpool()));
        line(graphics, left, y + 54, "FUEL", percent(f_97732_.getFuelFraction()));
        line(graphics, left, y + 72, "AIRFRAME", percent(f_97732_.getHealthFraction()));
        line(graphics, left, y + 90, "LINK", f_97732_.getSignalPercent() + "% DIGITAL");
        line(graphics, left, y + 108, "MISSION", f_97732_.getAutopilotPhase().name());
        line(graphics, right, y, "SPD", f_97732_.getSpeedKmh() + " km/h");
        line(graphics, right, y + 18, "ALT", f_97732_.getAltitudeMeters() + " m");
        line(graphics, right, y + 36, "V/S", signed(f_97732_.getVerticalSpeedKmh()) + " km/h");
        line(graphics, right, y + 54, "HDG", String.format(Locale.ROOT, "%03d deg", f_97732_.getHeadingDegrees()));
        line(graphics, right, y + 72, "THR", percent(f_97732_.getThrottleFraction()));
        line(graphics, right, y + 90, "EXH", percent(f_97732_.getExhaustHeat()));
        line(graphics, right, y + 108, "TARGET", targetText());
    }

    private void line(GuiGraphics graphics, int x, int y, String label, String value) {
        graphics.m_280614_(f_96547_, Component.m_237113_(label + "  ").m_130938_(style -> style.m_178520_(0x65E7FF))
                .m_7220_(Component.m_237113_(value)), x, y, 0xFFE5F8FC, false);
    }

    private String targetText() {
        // A negative distance shows "---"; otherwise something like "850 m / 01:25".
        int distance = f_97732_.getTargetDistanceBlocks();
        return distance < 0 ? "---" : distance + " m / " + eta(f_97732_.getTargetEtaSeconds());
    }

    private void renderFpvHud(GuiGraphics graphics) {
        int signal = f_97732_.getSignalPercent();
        // Link turns red at 25% and below. Speed is red above 776, amber below 200 and cyan
        // between them: 150 is amber, 500 cyan, 800 red.
        int linkColor = signal > 25 ? GREEN : RED;
        int speedColor = f_97732_.getSpeedKmh() > 776 ? RED : f_97732_.getSpeedKmh() < 200 ? AMBER : CYAN;
        // The HUD centre is the middle of f_96543_ by f_96544_, which the horizon, crosshair and
        // reticle also use.
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        horizon(graphics, cx, cy);
        crosshair(graphics, cx, cy);
        compass(graphics, cx, 28);
        speedTape(graphics, 52, cy, speedColor);
        altitudeTape(graphics, this.f_96543_ - 52, cy);
        vario(graphics, this.f_96543_ - 96, cy);

        osd(graphics, 12, 10, String.format(Locale.ROOT, "LINK %3d%% DIG", signal), linkColor);
        osd(graphics, 12, 30, "AP " + f_97732_.getAutopilotPhase().name() + (f_97732_.isRouteEnabled() ? " / ROUTE" : " / HOLD"), CYAN);
        osd(graphics, 12, 50, "JET " + f_97732_.getEnginePhase().name() + " " + Math.round(f_97732_.getEngineSpool() * 100f) + "%", CYAN);
        rightOsd(graphics, this.f_96543_ - 12, 10, "UJ-25 SKYLINE", CYAN);
        rightOsd(graphics, this.f_96543_ - 12, 30, "DAY / GS OBS", DIM);
        rightOsd(graphics, this.f_96543_ - 12, 50, "FUEL " + percent(f_97732_.getFuelFraction()), f_97732_.getFuelFraction() < 0.12f ? RED : GREEN);

        // The bottom block starts 96 pixels above the lower edge and holds three rows 18 apart on
        // each side.
        int bottom = this.f_96544_ - 96;
        osd(graphics, 12, bottom, "THR " + percent(f_97732_.getThrottleFraction()) + "  EXH " + percent(f_97732_.getExhaustHeat()), CYAN);
        osd(graphics, 12, bottom + 18, "AIRFRAME " + percent(f_97732_.getHealthFraction()), f_97732_.getHealthFraction() < 0.25f ? RED : GREEN);
        osd(graphics, 12, bottom + 36, "TGT " + targetText(), AMBER);
        // %+05.1f forces a sign and pads to five characters, so 4.5 becomes "+04.5" and -12.0
        // stays "-12.0".
        rightOsd(graphics, this.f_96543_ - 12, bottom, String.format(Locale.ROOT, "P %+05.1f  R %+05.1f", f_97732_.getPitchDegrees(), f_97732_.getRollDegrees()), DIM);
        rightOsd(graphics, this.f_96543_ - 12, bottom + 18, "V/S " + signed(f_97732_.getVerticalSpeedKmh()) + " km/h", DIM);
        // Math.max keeps the timer from going negative if the clock moves back; 125000 ms gives
        // 125 s, shown as "T 02:05".
        long elapsed = Math.max(0L, System.currentTimeMillis() - fpvStartMillis) / 1000L;
        rightOsd(graphics, this.f_96543_ - 12, bottom + 36, String.format(Locale.ROOT, "T %02d:%02d", elapsed / 60L, elapsed % 60L), DIM);

        if (ClientDroneFpvManager.isWaitingForDrone()) {
            centered(graphics, ClientDroneFpvManager.getConnectionStatusMessage(), cy + 64, AMBER);
        }

        warning(graphics, cy);
    }

    private void warning(GuiGraphics graphics, int cy) {
        Component warning = null;
        // Only the first matching condition in this chain is kept, in order: link at 12% or below,
        // airframe at 0.20 or below, overspeed, then low speed. Low speed counts only once flight
        // is released.
        if (f_97732_.getSignalPercent() <= 12) {
            warning = Component.m_237115_("hud.mhwarfare.uj_25.warning.link");
        } else if (f_97732_.getHealthFraction() <= 0.20f) {
            warning = Component.m_237115_("hud.mhwarfare.uj_25.warning.airframe");
        } else if (f_97732_.getSpeedKmh() > 776) {
            warning = Component.m_237115_("hud.mhwarfare.uj_25.warning.overspeed");
        } else if (f_97732_.isFlightReleased() && f_97732_.getSpeedKmh() < 200) {
            warning = Component.m_237115_("hud.mhwarfare.uj_25.warning.low_speed");
        }
        // A TERMINAL autopilot phase, matched by enum name, or an active booster replaces any
        // earlier warning. TERMINAL also draws the red reticle.
        if (f_97732_.getAutopilotPhase().name().equals("TERMINAL")) {
            terminalReticle(graphics, RED);
            warning = Component.m_237115_("hud.mhwarfare.uj_25.terminal_attack");
        } else if (f_97732_.isBoosterActive()) {
            warning = Component.m_237115_("hud.mhwarfare.uj_25.booster_active");
        }
        if (warning != null) {
            centered(graphics, warning, cy + 72, RED);
        }
    }

    private void horizon(GuiGraphics g, int cx, int cy) {
        // Pitch times 0.8, passed to m_14036_ with -55 and 55, becomes the vertical offset of the
        // horizon. Roll is then applied about that point.
        float pitch = Mth.m_14036_(f_97732_.getPitchDegrees() * 0.8f, -55f, 55f);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy + pitch, 0f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-f_97732_.getRollDegrees()));
        g.m_280509_(-70, 0, -10, 1, CYAN);
        g.m_280509_(10, 0, 70, 1, CYAN);
        // Three ladder rungs above and below the horizon at 11, 22 and 33 pixels, with half-widths
        // 20, 26 and 32.
        for (int i = 1; i <= 3; i++) {
            int yy = i * 11;
            int half = 14 + i * 6;
            g.m_280509_(-half, -yy, half, -yy + 1, 0xAAFFFFFF);
            g.m_280509_(-half, yy, half, yy + 1, 0xAAFFFFFF);
        }
        g.m_280168_().m_85849_();
    }

    private void crosshair(GuiGraphics g, int cx, int cy) {
        g.m_280509_(cx - 12, cy, cx - 4, cy + 1, GREEN);
        g.m_280509_(cx + 4, cy, cx + 12, cy + 1, GREEN);
        g.m_280509_(cx, cy - 4, cx + 1, cy + 5, GREEN);
    }

    private static String cardinal(int heading) {
        // floorMod maps negative headings into 0..359, so -30 becomes 330.
        int normalized = Math.floorMod(heading, 360);
        String[] labels = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Adding 22 before dividing by 45 picks the nearest of eight sectors: 22 gives N, 23 gives
        // NE, 337 gives NW, and 338 gives 360/45 = 8, which wraps to N.
        return labels[Math.floorMod((normalized + 22) / 45, labels.length)];
    }

    private void compass(GuiGraphics g, int cx, int y) {
        int heading = f_97732_.getHeadingDegrees();
        // The side labels show the cardinal 30 degrees either side of the current heading.
        osd(g, cx - 64, y, cardinal(heading - 30), DIM);
        osd(g, cx - 15, y - 2, String.format(Locale.ROOT, "%03d", heading), CYAN);
        osd(g, cx + 48, y, cardinal(heading + 30), DIM);
        g.m_280509_(cx, y + 13, cx + 1, y + 19, CYAN);
    }

    private void speedTape(GuiGraphics g, int x, int cy, int color) {
        g.m_280509_(x, cy - 72, x + 1, cy + 73, 0x887C9BA2);
        osd(g, x - 42, cy - 5, String.format(Locale.ROOT, "%3d", f_97732_.getSpeedKmh()), color);
        g.m_280509_(x - 4, cy, x + 8, cy + 1, color);
        osd(g, x - 44, cy + 13, "km/h", DIM);
    }

    private void altitudeTape(GuiGraphics g, int x, int cy) {
        g.m_280509_(x, cy - 72, x + 1, cy + 73, 0x887C9BA2);
        osd(g, x + 8, cy - 5, Integer.toString(f_97732_.getAltitudeMeters()), CYAN);
        g.m_280509_(x - 8, cy, x + 4, cy + 1, CYAN);
        osd(g, x + 8, cy + 13, "m ALT", DIM);
    }

    private void vario(GuiGraphics g, int x, int cy) {
        int speed = f_97732_.getVerticalSpeedKmh();
        g.m_280509_(x, cy - 50, x + 1, cy + 51, 0x667C9BA2);
        // Integer division truncates, so -3 km/h gives 0. Positive speed moves the marker up,
        // because y is cy minus the marker.
        int marker = Mth.m_14045_(speed / 4, -45, 45);
        int y = cy - marker;
        g.m_280509_(x - 4, y, x + 5, y + 2, speed < 0 ? AMBER : GREEN);
    }

    private void terminalReticle(GuiGraphics g, int color) {
        // Four corner brackets 84 pixels wide, with a 28-pixel gap in the middle of the top and
        // bottom edges.
        int cx = this.f_96543_ / 2, cy = this.f_96544_ / 2;
        int size = 42;
        g.m_280509_(cx - size, cy - size, cx - 14, cy - size + 2, color);
        g.m_280509_(cx + 14, cy - size, cx + size, cy - size + 2, color);
        g.m_280509_(cx - size, cy + size - 2, cx - 14, cy + size, color);
        g.m_280509_(cx + 14, cy + size - 2, cx + size, cy + size, color);
    }

    private void osd(GuiGraphics g, int x, int y, String text, int color) {
        osd(g, x, y, Component.m_237113_(text), color);
    }

    private void osd(GuiGraphics g, int x, int y, Component text, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(OSD_SCALE, OSD_SCALE, 1f);
        g.m_280614_(f_96547_, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    private void rightOsd(GuiGraphics g, int right, int y, String text, int color) {
        // Right-aligns by subtracting the scaled width, so the text ends near the given x.
        osd(g, right - Math.round(f_96547_.m_92895_(text) * OSD_SCALE), y, text, color);
    }

    private void centered(GuiGraphics g, Component text, int y, int color) {
        // Centres on the screen midpoint using half the scaled width.
        osd(g, this.f_96543_ / 2 - Math.round(f_96547_.m_92852_(text) * OSD_SCALE) / 2, y, text, color);
    }

    private static String percent(float v) {
        // For example, 0.456 gives "46%".
        return Math.round(Mth.m_14036_(v, 0f, 1f) * 100) + "%";
    }

    private static String signed(int v) {
        // Always shows a sign: "+12", "-3", "+0".
        return String.format(Locale.ROOT, "%+d", v);
    }

    private static String eta(int s) {
        // 125 gives "02:05". Minutes are not capped, so 6000 gives "100:00". Negative values give
        // "--:--".
        return s < 0 ? "--:--" : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    @Override protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Labels are drawn only in the terminal layout.
        if (!fpvMode) {
            super.m_280003_(graphics, mouseX, mouseY);
        }
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // In FPV mode the HUD is drawn before super so that the visible terminal button is
        // rendered on top of it.
        if (fpvMode) {
            renderFpvHud(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        } else {
            m_280273_(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            m_280072_(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void m_7861_() {
        // A session that is still running is stopped before the screen closes.
        if (fpvMode) {
            exitFpv();
        }
        super.m_7861_();
    }

    public boolean isFpvMode() {
        return fpvMode;
    }

    @Override
    protected boolean isResponsiveScalingEnabled() {
        // Responsive scaling applies only to the terminal panel. FPV mode uses the virtual
        // fullscreen canvas that the terminal button was positioned against.
        return !fpvMode;
    }

    @Override
    protected boolean usesVirtualFullscreenWidgetCanvas() {
        return fpvMode;
    }

    /**
     * Draws a one-pixel outline along all four edges of the given box.
     */
    private static void border(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + 1, c); g.m_280509_(x, y + h - 1, x + w, y + h, c);
        g.m_280509_(x, y, x + 1, y + h, c); g.m_280509_(x + w - 1, y, x + w, y + h, c);
    }
}
