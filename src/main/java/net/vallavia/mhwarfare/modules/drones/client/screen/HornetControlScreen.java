/*
 * Runs the client screen for controlling one Hornet drone, switching between a terminal panel of
 * telemetry and a fullscreen first-person flight HUD. While the FPV view is on, the per-call
 * update polls the gamepad and turns keyboard and gamepad axes into smoothed pitch, roll and yaw
 * plus a relative throttle, then sends them to the server as numbered control packets. Buttons,
 * keys and gamepad presses all go through the same arm/launch, detonate and view-toggle methods.
 * Entering FPV resets the smoothers and the gamepad, and leaving it sends an all-zero input and
 * stops ClientDroneFpvManager. The flag fpvMode decides which layout, widgets, drawing path and
 * scaling mode are active.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import com.mojang.math.Axis;

import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepad;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;
import net.vallavia.mhwarfare.modules.drones.client.input.PilotAxisSmoother;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlAxes;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlInputResolver;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlProfile;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.HornetFlightState;
import net.vallavia.mhwarfare.modules.drones.menu.HornetControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.HornetControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.HornetDetonateC2SPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

/**
 * The menu in f_97732_ supplies every drone value shown or sent here, so this screen keeps only
 * local pilot state: throttle, smoothers, packet sequence and the FPV timer.
 */
public final class HornetControlScreen extends ResponsiveContainerScreen<HornetControlMenu> {
    private static final float FPV_OSD_TEXT_SCALE = 0.845F;

    private static final float FPV_OSD_ICON_SCALE = 1.30F;
    private Button armedButton;
    private Button fpvButton;
    private Button detonateButton;
    private Button terminalButton;
    /**
     * True only between a successful enterFpv and the next exitFpv, or until the FPV manager
     * reports it is no longer active.
     */
    private boolean fpvMode;
    /**
     * False until the first control stream update after entering FPV, which then seeds
     * commandedThrottle from the drone's reported throttle so the first packet does not jump the
     * throttle.
     */
    private boolean throttleInitialized;
    /**
     * Pilot throttle in the range 0..1, built up by relative deltas rather than read straight from
     * an axis.
     */
    private float commandedThrottle;
    /**
     * Packet counter shared by control and failsafe packets, so their numbers never repeat within
     * one screen instance.
     */
    private int sequence;
    /**
     * Wall-clock start of the current FPV session, used by the HUD flight timer.
     */
    private long fpvStartMillis;

    /**
     * Each axis gets its own smoother with its own constants, and each is reset whenever FPV is
     * entered or left so no stale deflection carries over.
     */
    private final PilotAxisSmoother pitchSmoother = new PilotAxisSmoother(0.100F, 0.160F, 0.140F);
    private final PilotAxisSmoother rollSmoother = new PilotAxisSmoother(0.075F, 0.140F, 0.110F);
    private final PilotAxisSmoother yawSmoother = new PilotAxisSmoother(0.065F, 0.120F, 0.100F);
    private final DroneGamepad gamepad = new DroneGamepad();
    /**
     * Starts as disconnected so the gamepad branches stay idle until the first poll.
     */
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;

    public HornetControlScreen(
            final HornetControlMenu menu,
            final Inventory inventory,
            final Component title) {
        super(menu, inventory, title);
        // f_97726_ and f_97727_ are the panel width and height that the background fill and border
        // in m_7286_ use.
        this.f_97726_ = 390;
        this.f_97727_ = 224;
        this.f_97728_ = 14;
        this.f_97729_ = 9;
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The FPV-only buttons are placed in the fullscreen HUD design space from these sizes, not
        // relative to the panel origin f_97735_/f_97736_ as the terminal buttons are.
        final float fpvScale = fullscreenHudScale();
        final int fpvWidth = fullscreenHudDesignWidth(fpvScale);
        final int fpvHeight = fullscreenHudDesignHeight(fpvScale);

        // One button serves arm, disarm, release and launch; its label comes from armedText and
        // its action from sendArmOrLaunchCommand, which test the same conditions in the same
        // order.
        this.armedButton = this.m_142416_(Button.m_253074_(this.armedText(),
                        button -> this.sendArmOrLaunchCommand())
                .m_252987_(this.f_97735_ + 18, this.f_97736_ + 184, 108, 20)
                .m_253136_());

        this.fpvButton = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mhwarfare.hornet.control.fpv"),
                        button -> this.enterFpv())
                .m_252987_(this.f_97735_ + 141, this.f_97736_ + 184, 108, 20)
                .m_253136_());

        this.detonateButton = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mhwarfare.hornet.control.detonate"),
                        button -> this.requestDetonation())
                .m_252987_(12, fpvHeight - 27, 120, 20)
                .m_253136_());

        this.terminalButton = this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mhwarfare.fpv.terminal"),
                        button -> this.exitFpv())
                .m_252987_(fpvWidth - 112, fpvHeight - 27, 100, 20)
                .m_253136_());

        // Called last because it sets visibility on buttons that must already exist.
        this.updateVisibility();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The label is refreshed on every call because the menu's launch lock, flight state and
        // armed flag can change while the screen is open.
        this.armedButton.m_93666_(this.armedText());

        // The arm button is the only widget visible in both views, so it is moved between the
        // bottom centre of the HUD (width / 2 - 54 centres its 108 px width) and its terminal
        // slot.
        if (this.fpvMode) {
            final float fpvScale = fullscreenHudScale();
            final int fpvWidth = fullscreenHudDesignWidth(fpvScale);
            final int fpvHeight = fullscreenHudDesignHeight(fpvScale);
            this.armedButton.m_252865_(fpvWidth / 2 - 54);
            this.armedButton.m_253211_(fpvHeight - 27);
        } else {
            this.armedButton.m_252865_(this.f_97735_ + 18);
            this.armedButton.m_253211_(this.f_97736_ + 184);
        }

        // FPV can only be entered with some link and some battery left; the gamepad toggle below
        // checks this same flag.
        this.fpvButton.f_93623_ = this.f_97732_.getSignalPercent() > 0 && this.f_97732_.getBatteryFraction() > 0.0F;
        // These are the same four conditions requestDetonation checks, so the button and the key
        // and gamepad paths agree.
        this.detonateButton.f_93623_ = this.fpvMode
                && this.f_97732_.hasPayload()
                && this.f_97732_.isPayloadLive()
                && this.f_97732_.getSignalPercent() > 0;

        // Polled on every call, even in terminal view, so the arm press and the view toggle work
        // outside FPV too.
        this.gamepadState = this.gamepad.poll();
        if (this.gamepadState.connected()) {
            if (DroneControlInputResolver.gamepadArmPressed(this.gamepadState)) {
                this.sendArmOrLaunchCommand();
            }
            if (this.fpvMode && DroneControlInputResolver.gamepadPrimaryActionPressed(this.gamepadState)) {
                this.requestDetonation();
            }
            if (this.fpvMode && DroneControlInputResolver.gamepadSensorPressed(this.gamepadState)) {
                ClientDroneFpvManager.toggleSensorMode();
            }
            // Gamepad button 7 toggles between the terminal and the FPV view.
            if (this.gamepadState.pressed(7)) {
                if (this.fpvMode) {
                    this.exitFpv();
                } else if (this.fpvButton.f_93623_) {
                    this.enterFpv();
                }
                // Returning here skips the exit check and the control stream for this call, so a
                // toggle never also sends flight input.
                return;
            }
            if (this.fpvMode && DroneControlInputResolver.gamepadExitPressed(this.gamepadState)) {
                this.exitFpv();
                return;
            }
        }

        if (!this.fpvMode) {
            return;
        }

        // If the FPV manager stopped on its own, the screen drops back to the terminal layout
        // directly without calling exitFpv, so no failsafe packet or stop call is made on this
        // path.
        if (!ClientDroneFpvManager.isActive()) {

            this.fpvMode = false;
            this.updateVisibility();
            return;
        }

        this.updateControlStream();
    }

    /**
     * Reads the axes with the fixed-wing profile, smooths them, and sends one control packet per
     * call with the next sequence number.
     */
    private void updateControlStream() {
        // f_96541_ is needed for the window handle that the keyboard input is read from.
        if (this.f_96541_ == null) {
            return;
        }

        if (!this.throttleInitialized) {
            this.commandedThrottle = this.f_97732_.getThrottleFraction();
            this.throttleInitialized = true;
        }

        final DroneGamepadSettings settings = DroneGamepadSettings.get();
        final long window = this.f_96541_.m_91268_().m_85439_();
        final DroneControlAxes axes = DroneControlInputResolver.readAxes(
                DroneControlProfile.FIXED_WING,
                window,
                this.gamepadState,
                settings);

        // The throttle delta is added to the held throttle and bounded to 0..1, so for example
        // 0.98 plus a 0.05 delta stays at 1.0 and 0.01 minus 0.05 stays at 0.0.
        final float throttleDelta = DroneControlInputResolver.readRelativeThrottleDelta(
                window,
                this.gamepadState,
                settings,
                0.018F,
                settings.p1SunThrottleRatePerTick);
        this.commandedThrottle = Mth.m_14036_(
                this.commandedThrottle + throttleDelta,
                0.0F,
                1.0F);

        // The longitudinal axis is negated before smoothing, so its sign is reversed in the pitch
        // sent; the keyboard flag tells the smoother whether the input comes from keys.
        final float pitch = this.pitchSmoother.update(
                -axes.longitudinal(),
                DroneControlInputResolver.isKeyboardPitchActive(window),
                settings.axisRisePerTick,
                settings.axisFallPerTick);
        final float roll = this.rollSmoother.update(
                axes.lateral(),
                DroneControlInputResolver.isKeyboardRollActive(window),
                settings.axisRisePerTick,
                settings.axisFallPerTick);
        final float yaw = this.yawSmoother.update(
                axes.yaw(),
                DroneControlInputResolver.isKeyboardYawActive(window),
                settings.axisRisePerTick,
                settings.axisFallPerTick);

        // The post-increment means the first packet of a screen instance carries sequence 0.
        ModNetworking.sendToServer(new HornetControlInputC2SPacket(
                this.f_97732_.getDroneUUID(),
                this.commandedThrottle,
                pitch,
                roll,
                yaw,
                this.sequence++));
    }

    /**
     * Only changes state if ClientDroneFpvManager.startHornet accepts the session; the local drone
     * entity may be null if it is not loaded, and that is passed through as is.
     */
    private void enterFpv() {
        final HornetEntity drone = this.findClientDrone();
        if (ClientDroneFpvManager.startHornet(this.f_97732_.getDroneUUID(), drone)) {
            this.fpvMode = true;
            this.fpvStartMillis = System.currentTimeMillis();
            // Cleared so the next control update reseeds the throttle from the drone rather than
            // using a value left from an earlier session.
            this.throttleInitialized = false;
            this.pitchSmoother.reset();
            this.rollSmoother.reset();
            this.yawSmoother.reset();
            this.gamepad.reset();
            // Setting the state to disconnected after the reset stops a button still held at entry
            // from firing again from the old state.
            this.gamepadState = DroneGamepad.State.DISCONNECTED;
            this.updateVisibility();
        }
    }

    /**
     * Can be called in terminal view as well; the failsafe packet and the manager stop happen only
     * when FPV was actually on, but the local reset always runs.
     */
    private void exitFpv() {

        if (this.fpvMode) {
            this.sendFailsafeInput();
            ClientDroneFpvManager.stop();
        }
        this.fpvMode = false;
        // Throttle is zeroed locally to match the zero throttle in the failsafe packet;
        // throttleInitialized is left alone, and enterFpv clears it again.
        this.commandedThrottle = 0.0F;
        this.pitchSmoother.reset();
        this.rollSmoother.reset();
        this.yawSmoother.reset();
        this.gamepad.reset();
        this.gamepadState = DroneGamepad.State.DISCONNECTED;
        this.updateVisibility();
    }

    /**
     * Sends zero throttle and zero pitch, roll and yaw with a fresh sequence number, so the
     * server's last input after leaving FPV is neutral.
     */
    private void sendFailsafeInput() {
        ModNetworking.sendToServer(new HornetControlInputC2SPacket(
                this.f_97732_.getDroneUUID(),
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                this.sequence++));
    }

    /**
     * Rechecked here because key and gamepad presses reach this method without going through the
     * button's active flag.
     */
    private void requestDetonation() {
        if (!this.fpvMode
                || !this.f_97732_.hasPayload()
                || !this.f_97732_.isPayloadLive()
                || this.f_97732_.getSignalPercent() <= 0) {
            return;
        }

        ModNetworking.sendToServer(new HornetDetonateC2SPacket(this.f_97732_.getDroneUUID()));
    }

    /**
     * Scans every entity in the client level for a Hornet with the menu's drone UUID and returns
     * the first match, or null if none is found or the level is missing.
     */
    private HornetEntity findClientDrone() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }

        for (final Entity entity : this.f_96541_.f_91073_.m_104735_()) {
            if (entity instanceof HornetEntity drone
                    && this.f_97732_.getDroneUUID().equals(drone.m_20148_())) {
                return drone;
            }
        }

        return null;
    }

    /**
     * Sends a numbered menu button click through the client game mode for this menu's container
     * id; nothing is sent if the game mode is not available.
     */
    private void sendMenuButton(final int id) {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
        }
    }

    /**
     * The launch-lock case is checked before the ARMED state, so a locked drone always gets button
     * 2 even when it is also ARMED.
     */
    private void sendArmOrLaunchCommand() {
        if (this.f_97732_.isLaunchLocked()) {
            // Raises the held throttle to at least 0.93 without lowering a higher one: 0.5 becomes
            // 0.93, while 0.97 stays 0.97.
            this.commandedThrottle = Math.max(this.commandedThrottle, 0.93F);
            // Marked as initialized so the next control update keeps this raised value instead of
            // reseeding it from the drone.
            this.throttleInitialized = true;
            this.sendMenuButton(2);
            return;
        }

        if (this.f_97732_.getFlightState() == HornetFlightState.ARMED) {
            // Release lifts throttle to at least 0.86 in the same way, for example 0.2 becomes
            // 0.86.
            this.commandedThrottle = Math.max(this.commandedThrottle, 0.86F);
            this.throttleInitialized = true;
            this.sendMenuButton(1);
            return;
        }

        // Button 0 covers the plain arm and disarm toggle, which armedText labels from isArmed.
        this.sendMenuButton(0);
    }

    private Component armedText() {
        if (this.f_97732_.isLaunchLocked()) {
            return Component.m_237115_("screen.mhwarfare.hornet.control.launch");
        }

        if (this.f_97732_.getFlightState() == HornetFlightState.ARMED) {
            return Component.m_237115_("screen.mhwarfare.hornet.control.release");
        }

        return Component.m_237115_(this.f_97732_.isArmed()
                ? "screen.mhwarfare.hornet.control.disarm"
                : "screen.mhwarfare.hornet.control.arm");
    }

    /**
     * Widgets are switched by fpvMode alone, except the detonate button, which also needs a
     * payload; each button is null-checked before use.
     */
    private void updateVisibility() {
        final boolean terminal = !this.fpvMode;

        if (this.armedButton != null) {
            // The arm button stays visible in both views; m_181908_ moves it between the two
            // layouts.
            this.armedButton.f_93624_ = true;
        }

        if (this.fpvButton != null) {
            this.fpvButton.f_93624_ = terminal;
        }

        if (this.detonateButton != null) {
            this.detonateButton.f_93624_ = this.fpvMode && this.f_97732_.hasPayload();
        }

        if (this.terminalButton != null) {
            this.terminalButton.f_93624_ = this.fpvMode;
        }
    }

    @Override
    public boolean m_7933_(final int key, final int scan, final int modifiers) {
        if (this.fpvMode && DroneControlInputResolver.isExitFpvKey(key)) {
            this.exitFpv();
            return true;
        }

        if (DroneControlInputResolver.isArmToggleKey(key)) {
            this.sendArmOrLaunchCommand();
            return true;
        }

        if (this.fpvMode && DroneControlInputResolver.isPrimaryActionKey(key)) {
            this.requestDetonation();
            return true;
        }

        if (this.fpvMode && DroneControlInputResolver.isSensorModeKey(key)) {
            ClientDroneFpvManager.toggleSensorMode();
            return true;
        }

        if (this.fpvMode && DroneControlInputResolver.isContinuousFlightKey(key)) {
            return true;
        }

        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    protected void m_7286_(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        // In FPV no panel is drawn, so the HUD from m_88315_ sits over the world view;
        // restoreReadableWidgetRenderState still runs on both paths.
        if (this.fpvMode) {
            this.restoreReadableWidgetRenderState();
            return;
        }

        // Fills the panel, draws its one-pixel border, then a darker inset box that the telemetry
        // lines are drawn on.
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xF010151A);
        border(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_, 0xFF5FD6D0);
        graphics.m_280509_(this.f_97735_ + 14, this.f_97736_ + 30, this.f_97735_ + this.f_97726_ - 14,
                this.f_97736_ + 166, 0xFF1B242B);

        this.drawTerminalTelemetry(graphics);
        this.restoreReadableWidgetRenderState();
    }

    /**
     * Lays out two columns 16 px apart per row: identity, state, link and health on the left,
     * motion, throttle, motor and warhead on the right starting one row lower.
     */
    private void drawTerminalTelemetry(final GuiGraphics graphics) {
        final int x = this.f_97735_ + 24;
        final int y = this.f_97736_ + 42;
        this.terminalLine(graphics, x, y, Component.m_237115_("hud.mhwarfare.uuid"),
                this.f_97732_.getDroneUUID().toString());
        this.terminalLine(graphics, x, y + 16, Component.m_237115_("hud.mhwarfare.state"),
                this.f_97732_.getFlightState().name());
        this.terminalLine(graphics, x, y + 32, Component.m_237115_("hud.mhwarfare.link"),
                this.f_97732_.getSignalPercent() + "%");
        this.terminalLine(graphics, x, y + 48, Component.m_237115_("hud.mhwarfare.battery_short_label"),
                percent(this.f_97732_.getBatteryFraction()));
        this.terminalLine(graphics, x, y + 64, Component.m_237115_("hud.mhwarfare.health_short"),
                percent(this.f_97732_.getHealthFraction()));

        final int right = this.f_97735_ + 218;
        this.terminalLine(graphics, right, y + 16, Component.m_237115_("hud.mhwarfare.speed"),
                String.format(Locale.ROOT, "%.1f m/s", this.f_97732_.getSpeedBlocksPerSecond()));
        this.terminalLine(graphics, right, y + 32, Component.m_237115_("hud.mhwarfare.altitude"),
                String.format(Locale.ROOT, "%.1f m", this.f_97732_.getAltitudeBlocks()));
        this.terminalLine(graphics, right, y + 48, Component.m_237115_("hud.mhwarfare.throttle_label"),
                percent(this.f_97732_.getThrottleFraction()));
        this.terminalLine(graphics, right, y + 64, Component.m_237115_("hud.mhwarfare.motor_label"),
                percent(this.f_97732_.getMotorSpool()));
        this.terminalLine(graphics, right, y + 80, Component.m_237115_("hud.mhwarfare.warhead"),
                Component.m_237115_(this.f_97732_.getPayloadType().translationKey()).getString());
    }

    private void terminalLine(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final Component label,
            final String value) {
        // The value is appended after two spaces to a copy of the label, and drawn without shadow
        // in the terminal style.
        graphics.m_280614_(this.f_96547_, label.m_6881_().m_130946_("  ").m_130946_(value), x, y, 0xFFDCE4E8, false);
    }

    /**
     * Draws the full first-person OSD: tapes and horizon first, then corner and bottom text, then
     * at most one centred warning.
     */
    private void renderFpvHud(final GuiGraphics graphics) {
        final int signal = this.f_97732_.getSignalPercent();
        // Bounded below by zero in case the clock moves backwards; 125000 ms gives 125 seconds,
        // shown as "02:05".
        final long elapsed = Math.max(0L, System.currentTimeMillis() - this.fpvStartMillis);
        final long seconds = elapsed / 1000L;

        final int osdColor = 0xFF73FF5A;
        final int dimColor = 0xD052C843;
        final int warningColor = 0xFFFF4A63;
        final int amberColor = 0xFFFFB43F;
        // A signal above 25 uses the normal colour and anything at or below 25 uses the warning
        // colour.
        final int signalColor = signal > 25 ? osdColor : warningColor;

        this.renderArtificialHorizon(graphics, osdColor);
        this.renderCrosshair(graphics, osdColor);
        this.renderCompassTape(graphics, osdColor, dimColor);
        this.renderAirspeedTape(graphics, osdColor, amberColor);
        this.renderDiveAngleTape(graphics, warningColor);

        final int margin = 10;
        final int right = this.f_96543_ - margin;
        final int centerX = this.f_96543_ / 2;

        this.osd(graphics, margin, 10, String.format(Locale.ROOT, "RSSI %3d", signal), signalColor);
        this.osd(graphics, margin, 32, String.format(Locale.ROOT, "THR %3d",
                Math.round(this.commandedThrottle * 100.0F)), dimColor);

        final float cellVoltage = this.displayCellVoltage();
        final String cellText = String.format(Locale.ROOT, "%.2fV", cellVoltage);
        // Centres the battery icon and voltage text as one group: the icon is 13 px wide (10
        // scaled by 1.30 and rounded), plus a 4 px gap, plus the text width.
        final int batteryX = centerX
                - (this.osdTextWidth(cellText) + this.scaledIconWidth(10) + 4) / 2;
        this.renderBatteryIcon(graphics, batteryX, 9, this.f_97732_.getBatteryFraction(),
                this.f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);
        this.osd(graphics, batteryX + this.scaledIconWidth(10) + 4, 9, cellText,
                this.f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);

        this.rightAlignedOsd(graphics, right, 10, "HORNET", osdColor);
        this.rightAlignedOsd(graphics, right, 32, ClientDroneFpvManager.getSensorModeButtonText(), signalColor);
        this.renderHomeCue(graphics, centerX, 68, 0xFF56A9FF);

        final int bottom = this.f_96544_ - 112;
        this.osd(graphics, margin, bottom, String.format(Locale.ROOT,
                "V: %.1f", this.displayPackVoltage()), osdColor);
        // Shown consumed capacity grows as the battery fraction falls; see displayConsumedAmpHours
        // for the scale.
        this.osd(graphics, margin, bottom + 24, String.format(Locale.ROOT, "mAh: %.0f",
                this.displayConsumedAmpHours() * 1000.0D), this.f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);
        // Home distance in blocks is divided by 1000 and shown as km, so 2500 blocks reads "D: 2.5
        // km".
        this.osd(graphics, margin, bottom + 48, String.format(Locale.ROOT, "D: %.1f km",
                this.f_97732_.getHomeDistanceBlocks() / 1000.0D), dimColor);
        this.centered(graphics, Component.m_237115_(this.f_97732_.isTerminalAttack()
                ? "hud.mhwarfare.hornet.terminal_attack"
                : "hud.mhwarfare.state.manual"), bottom + 1,
                this.f_97732_.isTerminalAttack() ? warningColor : osdColor);
        this.centered(graphics, Component.m_237115_(this.f_97732_.isArmed()
                ? "hud.mhwarfare.armed"
                : "hud.mhwarfare.disarmed"), bottom + 24,
                this.f_97732_.isArmed() ? osdColor : warningColor);

        if (this.f_97732_.isPayloadLive()) {
            this.centered(graphics, Component.m_237115_("hud.mhwarfare.warning.warhead_live"), bottom + 48,
                    warningColor);
        }
        if (this.f_97732_.isTerminalAttack()) {
            this.renderTerminalAttackPresentation(graphics, warningColor);
        }

        this.rightAlignedOsd(graphics, right, bottom, String.format(Locale.ROOT, "%02d:%02d",
                seconds / 60L, seconds % 60L), dimColor);
        this.rightAlignedOsd(graphics, right, bottom + 24,
                String.format(Locale.ROOT, "P:%+.0f", this.f_97732_.getPitchDegrees()), osdColor);
        this.rightAlignedOsd(graphics, right, bottom + 48,
                String.format(Locale.ROOT, "R:%+.0f  ALT:%dm", this.f_97732_.getRollDegrees(),
                        Math.round(this.f_97732_.getAltitudeBlocks())), dimColor);

        // The branches are in priority order, so a link that is not ready hides the battery and
        // signal warnings, and low battery hides the low-signal warning.
        if (!ClientDroneFpvManager.isRemoteViewReady()) {
            this.centered(graphics, ClientDroneFpvManager.getConnectionStatusMessage(), this.f_96544_ / 2 + 60, 0xFFFFC857);
        } else if (this.f_97732_.getBatteryFraction() < 0.18F) {
            this.centered(graphics, Component.m_237115_("hud.mhwarfare.warning.low_battery"), this.f_96544_ / 2 + 60, warningColor);
        } else if (signal < 25) {
            this.centered(graphics, Component.m_237115_("hud.mhwarfare.warning.video_signal_low"), this.f_96544_ / 2 + 60, warningColor);
        }
    }

    /**
     * Draws nine ticks 15 degrees apart around the nearest 15-degree step, placed 2 px per degree
     * of offset from the heading, with labels only on multiples of 45.
     */
    private void renderCompassTape(
            final GuiGraphics graphics,
            final int primaryColor,
            final int dimColor) {
        final int centerX = this.f_96543_ / 2;
        final int y = 18;
        final float heading = normalizeHeading(this.f_97732_.getHeadingDegrees());
        // For heading 100 the base is round(6.67) * 15 = 105, so ticks run from 45 to 165.
        final int base = Math.round(heading / 15.0F) * 15;

        for (int offset = -4; offset <= 4; offset++) {
            final int value = base + offset * 15;
            final float delta = Mth.m_14177_(value - heading);
            final int x = Math.round(centerX + delta * 2.0F);
            // floorMod keeps tick values such as -15 or 375 in 0..359, so they are classed and
            // labelled as 345 and 15.
            final int normalized = Math.floorMod(value, 360);
            final boolean major = normalized % 45 == 0;
            graphics.m_280509_(x, y + (major ? 11 : 14), x + 1, y + 19,
                    major ? primaryColor : dimColor);
            if (major) {
                final String label = compassLabel(normalized);
                this.osd(graphics, x - this.osdTextWidth(label) / 2, y, label, primaryColor);
            }
        }

        // Rounding can reach 360, which the modulo turns into 000: heading 359.7 reads "000°".
        final String degrees = String.format(Locale.ROOT, "%03d°", Math.round(heading) % 360);
        this.centered(graphics, Component.m_237113_(degrees), y + 24, primaryColor);
    }

    /**
     * Draws a vertical speed scale with a mark every 5 m/s, 3.2 px per m/s, centred on the current
     * speed; values of 50 and above turn amber.
     */
    private void renderAirspeedTape(
            final GuiGraphics graphics,
            final int primaryColor,
            final int amberColor) {
        final int x = Math.max(82, this.f_96543_ / 4);
        final int centerY = this.f_96544_ / 2;
        final double speed = Math.max(0.0D, this.f_97732_.getSpeedBlocksPerSecond());
        // For speed 23 the base is 20, so marks run from 0 to 40, with the lower end never below
        // zero.
        final int base = (int) Math.floor(speed / 5.0D) * 5;
        this.osd(graphics, x - 62, centerY - 106, "AIRSPD", primaryColor);
        this.osd(graphics, x - 58, centerY - 92, "(m/s)", primaryColor);
        this.osd(graphics, x - 62, centerY - 72,
                String.format(Locale.ROOT, "GSPD : %.0f m/s", speed), primaryColor);
        graphics.m_280509_(x, centerY - 74, x + 1, centerY + 75, 0x9955CC45);
        for (int value = Math.max(0, base - 20); value <= base + 20; value += 5) {
            final int y = centerY - (int) Math.round((value - speed) * 3.2D);
            // Marks more than 72 px from centre are skipped: for speed 23, mark 0 lands at centre
            // + 74 and is dropped, while mark 40 lands at centre - 54 and is drawn.
            if (y < centerY - 72 || y > centerY + 72) {
                continue;
            }
            final int color = value >= 50 ? amberColor : primaryColor;
            graphics.m_280509_(x - 8, y, x + 1, y + 1, color);
            this.osd(graphics, x - 34, y - 4, Integer.toString(value), color);
        }
        final int markerColor = speed >= 50.0D ? amberColor : primaryColor;
        graphics.m_280509_(x - 2, centerY - 8, x + 34, centerY + 9, 0x880A140A);
        graphics.m_280509_(x, centerY, x + 14, centerY + 1, markerColor);
        this.osd(graphics, x + 17, centerY - 4, String.format(Locale.ROOT, "%.0f", speed), markerColor);
    }

    /**
     * Mirrors the airspeed tape on the right side, showing the negated pitch bounded to ±90
     * degrees with 5-degree marks at 3.2 px per degree.
     */
    private void renderDiveAngleTape(
            final GuiGraphics graphics,
            final int color) {
        final int x = Math.min(this.f_96543_ - 82, this.f_96543_ * 3 / 4);
        final int centerY = this.f_96544_ / 2;
        // The sign is flipped, so a pitch of 20 degrees shows as -20 on this tape.
        final double angle = Mth.m_14036_(-this.f_97732_.getPitchDegrees(), -90.0F, 90.0F);
        final int base = (int) Math.floor(angle / 5.0D) * 5;
        graphics.m_280509_(x, centerY - 74, x + 1, centerY + 75, 0x99E53D55);
        // Unlike the airspeed tape, marks may go negative here, since the angle itself can be
        // negative.
        for (int value = base - 20; value <= base + 20; value += 5) {
            final int y = centerY - (int) Math.round((value - angle) * 3.2D);
            if (y < centerY - 72 || y > centerY + 72) {
                continue;
            }
            graphics.m_280509_(x, y, x + 8, y + 1, color);
            this.osd(graphics, x + 12, y - 4, Integer.toString(value), color);
        }
        graphics.m_280509_(x - 34, centerY - 8, x + 2, centerY + 9, 0x8814080B);
        graphics.m_280509_(x - 14, centerY, x + 1, centerY + 1, color);
        this.rightAlignedOsd(graphics, x - 17, centerY - 4, String.format(
                Locale.ROOT, "%+.0f°", angle), color);
    }

    /**
     * Java's % keeps the sign of the dividend, so -30 gives -30, and adding 360 turns it into 330.
     */
    private static float normalizeHeading(final float heading) {
        final float normalized = heading % 360.0F;
        return normalized < 0.0F ? normalized + 360.0F : normalized;
    }

    /**
     * Multiples of 45 get compass letters and any other value falls back to its number;
     * renderCompassTape only calls this for multiples of 45.
     */
    private static String compassLabel(final int heading) {
        return switch (Math.floorMod(heading, 360)) {
            case 0 -> "N";
            case 45 -> "NE";
            case 90 -> "E";
            case 135 -> "SE";
            case 180 -> "S";
            case 225 -> "SW";
            case 270 -> "W";
            case 315 -> "NW";
            default -> Integer.toString(Math.floorMod(heading, 360));
        };
    }

    /**
     * Shifts the horizon bars down by 0.62 px per degree of pitch, capped at ±42 px, and rotates
     * them by the negated roll around the screen centre.
     */
    private void renderArtificialHorizon(final GuiGraphics graphics, final int color) {
        final int cx = this.f_96543_ / 2;
        final int cy = this.f_96544_ / 2;
        // For example, a pitch of 30 gives an 18.6 px shift, and a pitch of 80 would give 49.6,
        // which is capped at 42.
        final float pitchOffset = Mth.m_14036_(this.f_97732_.getPitchDegrees() * 0.62F, -42.0F, 42.0F);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy + pitchOffset, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-this.f_97732_.getRollDegrees()));

        // The centre bar leaves a gap from -9 to 9 so the crosshair stays clear.
        graphics.m_280509_(-58, 0, -9, 1, color);
        graphics.m_280509_(9, 0, 58, 1, color);
        // Two ladder rungs on each side of the horizon, 10 px apart, each wider than the one
        // before (18 then 23 px half-width).
        for (int rung = 1; rung <= 2; rung++) {
            final int y = rung * 10;
            final int half = 13 + rung * 5;
            graphics.m_280509_(-half, -y, -6, -y + 1, 0xCCFFFFFF);
            graphics.m_280509_(6, -y, half, -y + 1, 0xCCFFFFFF);
            graphics.m_280509_(-half, y, -6, y + 1, 0xCCFFFFFF);
            graphics.m_280509_(6, y, half, y + 1, 0xCCFFFFFF);
        }
        graphics.m_280168_().m_85849_();
    }

    private void renderCrosshair(final GuiGraphics graphics, final int color) {
        final int cx = this.f_96543_ / 2;
        final int cy = this.f_96544_ / 2;
        graphics.m_280509_(cx - 8, cy, cx - 3, cy + 1, color);
        graphics.m_280509_(cx + 3, cy, cx + 8, cy + 1, color);
        graphics.m_280509_(cx, cy - 2, cx + 1, cy + 3, color);
    }

    /**
     * Draws eight corner brackets of a 68 px box around the screen centre, leaving a gap of 24 px
     * in the middle of each side, with the terminal-attack label below it.
     */
    private void renderTerminalAttackPresentation(
            final GuiGraphics graphics,
            final int color) {
        final int cx = this.f_96543_ / 2;
        final int cy = this.f_96544_ / 2;
        final int size = 34;
        graphics.m_280509_(cx - size, cy - size, cx - 12, cy - size + 2, color);
        graphics.m_280509_(cx + 12, cy - size, cx + size, cy - size + 2, color);
        graphics.m_280509_(cx - size, cy + size - 2, cx - 12, cy + size, color);
        graphics.m_280509_(cx + 12, cy + size - 2, cx + size, cy + size, color);
        graphics.m_280509_(cx - size, cy - size, cx - size + 2, cy - 12, color);
        graphics.m_280509_(cx - size, cy + 12, cx - size + 2, cy + size, color);
        graphics.m_280509_(cx + size - 2, cy - size, cx + size, cy - 12, color);
        graphics.m_280509_(cx + size - 2, cy + 12, cx + size, cy + size, color);
        this.centered(graphics, Component.m_237115_("hud.mhwarfare.hornet.terminal_attack"), cy + 46, color);
    }

    /**
     * Shows vertical speed as up to five stacked arrows, one per started 1.6 blocks/s, above
     * centre when climbing and below when sinking.
     */
    private void renderVario(
            final GuiGraphics graphics,
            final int x,
            final int centerY,
            final int color) {
        final double verticalSpeed = this.f_97732_.getVerticalSpeedBlocksPerSecond();
        // For example, 4.0 blocks/s gives ceil(2.5) = 3 arrows, and any speed above 8.0 is bounded
        // to 5.
        final int steps = Mth.m_14045_((int) Math.ceil(Math.abs(verticalSpeed) / 1.6D), 0, 5);
        graphics.m_280509_(x, centerY - 60, x + 1, centerY + 61, 0x66888888);
        if (steps == 0) {
            graphics.m_280509_(x - 2, centerY, x + 4, centerY + 1, color);
            return;
        }

        final String marker = verticalSpeed > 0.0D ? "^" : "v";
        for (int index = 0; index < steps; index++) {
            final int dy = 7 + index * 11;
            final int y = verticalSpeed > 0.0D ? centerY - dy - 8 : centerY + dy - 4;
            this.osd(graphics, x - this.osdTextWidth(marker) / 2, y, marker, color);
        }
    }

    /**
     * Rotates a small upward arrow by the home bearing minus the heading, so the arrow points
     * straight up when home is dead ahead.
     */
    private void renderHomeCue(
            final GuiGraphics graphics,
            final int centerX,
            final int y,
            final int color) {
        final float relative = Mth.m_14098_(this.f_97732_.getHomeBearingDegrees()
                - this.f_97732_.getHeadingDegrees());
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(relative));

        graphics.m_280509_(-1, -8, 1, 4, color);
        graphics.m_280509_(-4, -7, -1, -6, color);
        graphics.m_280509_(1, -7, 4, -6, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws a 10 px battery outline scaled by FPV_OSD_ICON_SCALE, with a fill bar of up to 6 px: a
     * fraction of 0.5 fills 3 px.
     */
    private void renderBatteryIcon(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final float fraction,
            final int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(FPV_OSD_ICON_SCALE, FPV_OSD_ICON_SCALE, 1.0F);

        graphics.m_280509_(0, 1, 8, 7, color);
        graphics.m_280509_(8, 3, 10, 5, color);
        graphics.m_280509_(1, 2, 7, 6, 0xCC111111);
        // Rounding means a fraction below about 0.083 shows an empty cell.
        final int fill = Mth.m_14045_(Math.round(fraction * 6.0F), 0, 6);
        if (fill > 0) {
            graphics.m_280509_(1, 2, 1 + fill, 6, color);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Gives layout code the on-screen width of a scaled icon so it matches what renderBatteryIcon
     * draws.
     */
    private int scaledIconWidth(final int width) {
        return Math.round(width * FPV_OSD_ICON_SCALE);
    }

    private void rightAlignedOsd(
            final GuiGraphics graphics,
            final int right,
            final int y,
            final Component text,
            final int color) {
        this.osd(graphics, right - this.osdTextWidth(text), y, text, color);
    }

    private void rightAlignedOsd(
            final GuiGraphics graphics,
            final int right,
            final int y,
            final String text,
            final int color) {
        this.rightAlignedOsd(graphics, right, y, Component.m_237113_(text), color);
    }

    /**
     * Maps the battery fraction linearly onto a 3.20 V to 4.20 V cell: a fraction of 0.5 shows
     * 3.70 V.
     */
    private float displayCellVoltage() {
        final float fraction = Mth.m_14036_(this.f_97732_.getBatteryFraction(), 0.0F, 1.0F);
        return 3.20F + fraction;
    }

    /**
     * Twelve cells in series, so a fraction of 0.5 shows 44.4 V for the pack.
     */
    private float displayPackVoltage() {
        return this.displayCellVoltage() * 12.0F;
    }

    private double displayConsumedAmpHours() {

        // Treats a full pack as 444 Wh at 44.4 V, so a fraction of 0.25 has used 333 Wh, which is
        // 7.5 Ah, and the HUD shows "mAh: 7500".
        final double usedWattHours = (1.0D - Mth.m_14036_(this.f_97732_.getBatteryFraction(), 0.0F, 1.0F)) * 444.0D;
        return Math.max(0.0D, usedWattHours / 44.4D);
    }

    /**
     * Scan lines and random bars grow stronger as signal drops; signal 40 gives interference 60,
     * scan-line alpha 36 and 7 bars.
     */
    private void renderAnalogNoise(final GuiGraphics graphics, final int signal, final long time) {
        final int interference = Mth.m_14045_(100 - signal, 0, 100);
        final int scanAlpha = 16 + interference / 3;
        for (int y = 0; y < this.f_96544_; y += 4) {
            graphics.m_280509_(0, y, this.f_96543_, y + 1, (scanAlpha << 24) | 0x00FFFFFF);
        }

        final int bars = 1 + interference / 9;
        // The seed changes every 45 ms of the given time and mixes in the drone UUID hash, so the
        // bar pattern stays the same within that window and differs between drones.
        long seed = (time / 45L) * 1103515245L + this.f_97732_.getDroneUUID().hashCode();
        for (int index = 0; index < bars; index++) {
            // Each bar advances the seed with a multiply-add and takes its row from the high bits
            // and its height (1 to 4 px) from higher bits still.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            final int y = Math.floorMod(seed >>> 16, Math.max(1, this.f_96544_));
            final int h = 1 + (int) Math.floorMod(seed >>> 32, 4L);
            // At most 18 + 100 = 118, which still fits in the alpha byte after the shift.
            final int alpha = 18 + interference;
            graphics.m_280509_(0, y, this.f_96543_, Math.min(this.f_96544_, y + h), (alpha << 24) | 0x00E8F1F4);
        }

        // Above 55 interference an extra band is added, shifting between -11 and +11 px from the
        // upper third, one step every 60 ms.
        if (interference > 55) {
            final int offset = (int) ((time / 60L) % 23L) - 11;
            graphics.m_280509_(0, this.f_96544_ / 3 + offset, this.f_96543_,
                    this.f_96544_ / 3 + offset + 6, 0x44FFFFFF);
        }
    }

    /**
     * All OSD text is drawn with shadow at FPV_OSD_TEXT_SCALE from its top-left corner, so every
     * placement calculation must use osdTextWidth rather than the raw font width.
     */
    private void osd(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final Component text,
            final int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(FPV_OSD_TEXT_SCALE, FPV_OSD_TEXT_SCALE, 1.0F);
        graphics.m_280614_(this.f_96547_, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private void osd(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final String text,
            final int color) {
        this.osd(graphics, x, y, Component.m_237113_(text), color);
    }

    /**
     * Scales the font width by the same factor osd draws with: 100 px of text measures 85 (84.5
     * rounded).
     */
    private int osdTextWidth(final Component text) {
        return Math.round(this.f_96547_.m_92852_(text) * FPV_OSD_TEXT_SCALE);
    }

    private int osdTextWidth(final String text) {
        return Math.round(this.f_96547_.m_92895_(text) * FPV_OSD_TEXT_SCALE);
    }

    private void centered(
            final GuiGraphics graphics,
            final Component text,
            final int y,
            final int color) {
        // Centring divides the scaled width by two using integer division, so odd widths sit half
        // a pixel to the left.
        this.osd(graphics, this.f_96543_ / 2 - this.osdTextWidth(text) / 2, y, text, color);
    }

    /**
     * Blank or null names fall back to a translated generic label, names with known console
     * markers map to translated labels, and any other name is cut to its first 18 characters.
     */
    private static String shortGamepadName(final String name) {
        if (name == null || name.isBlank()) {
            return Component.m_237115_("hud.mhwarfare.gamepad.connected").getString();
        }
        final String normalized = name.toUpperCase(Locale.ROOT);
        if (normalized.contains("DUALSENSE") || normalized.contains("PS5")) {
            return Component.m_237115_("hud.mhwarfare.gamepad.dualsense").getString();
        }
        if (normalized.contains("XBOX")) {
            return Component.m_237115_("hud.mhwarfare.gamepad.xbox").getString();
        }
        return name.length() <= 18 ? name : name.substring(0, 18);
    }

    /**
     * Rounds to the nearest whole percent: 0.456 gives "46%".
     */
    private static String percent(final float fraction) {
        return Math.round(fraction * 100.0F) + "%";
    }

    /**
     * Skips the base label drawing while in FPV so terminal titles do not appear over the HUD.
     */
    @Override
    protected void m_280003_(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        if (!this.fpvMode) {
            super.m_280003_(graphics, mouseX, mouseY);
        }
    }

    /**
     * In FPV the HUD is drawn before super so the widgets sit on top of it; the terminal path adds
     * m_280273_ before and m_280072_ after.
     */
    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        if (this.fpvMode) {
            this.renderFpvHud(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        } else {
            this.m_280273_(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            this.m_280072_(graphics, mouseX, mouseY);
        }
    }

    /**
     * Leaving while in FPV goes through exitFpv, so the failsafe packet and the manager stop
     * happen before super runs.
     */
    @Override
    public void m_7861_() {
        if (this.fpvMode) {
            this.exitFpv();
        }
        super.m_7861_();
    }

    public boolean isFpvMode() {
        return this.fpvMode;
    }

    /**
     * These two overrides switch together: the terminal uses responsive scaling, and FPV uses the
     * virtual fullscreen canvas the HUD buttons are laid out in.
     */
    @Override
    protected boolean isResponsiveScalingEnabled() {

        return !this.fpvMode;
    }

    @Override
    protected boolean usesVirtualFullscreenWidgetCanvas() {
        return this.fpvMode;
    }

    /**
     * Draws four one-pixel edges inside the given rectangle, so the border covers the outer ring
     * of the filled area without growing it.
     */
    private static void border(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int width,
            final int height,
            final int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

}
