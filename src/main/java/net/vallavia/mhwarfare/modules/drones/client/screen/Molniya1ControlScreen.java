/*
 * Runs the client-side control screen for one Molniya-1 drone in two modes: a terminal panel with
 * telemetry and arm/launch and FPV buttons, and a full-screen FPV view that draws an on-screen
 * display over the remote feed. On each m_181908_ tick it refreshes the arm button, enables
 * buttons from the link, battery and payload values read from f_97732_, and polls the gamepad for
 * actions. While FPV is active it then sends one smoothed throttle/pitch/roll/yaw packet tagged
 * with a rising sequence number. enterFpv starts ClientDroneFpvManager and resets the smoothers
 * and gamepad. exitFpv sends an all-zero input before stopping the manager, and m_7861_ calls it
 * so closing in FPV does the same.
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
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.Molniya1ControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.Molniya1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Molniya1DetonateC2SPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.JammingVisualOverlay;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class Molniya1ControlScreen extends ResponsiveContainerScreen<Molniya1ControlMenu> {
    /**
     * Applied by osd when drawing text and by osdTextWidth when measuring it, so alignment
     * arithmetic matches the drawn size.
     */
    private static final float FPV_OSD_TEXT_SCALE = 0.845F;
    /**
     * Used by renderBatteryIcon and scaledIconWidth; the 10-unit icon becomes round(10 × 1.3) = 13
     * pixels wide.
     */
    private static final float FPV_OSD_ICON_SCALE = 1.3F;

    private Button armedButton;
    private Button fpvButton;
    private Button detonateButton;
    private Button terminalButton;

    /**
     * Selects which layout, input handling and rendering path every method takes.
     */
    private boolean fpvMode;
    /**
     * False until the control stream seeds commandedThrottle, either from the drone's reported
     * throttle or from a launch command.
     */
    private boolean throttleInitialized;
    private float commandedThrottle;
    /**
     * Shared by control and failsafe packets and incremented after each send, so the values rise
     * monotonically until int overflow.
     */
    private int sequence;
    /**
     * Start of the FPV session; the OSD flight timer and the noise pattern are measured from it.
     */
    private long fpvStartMillis;
    /**
     * Each axis keeps its own smoother and constants; all three are reset on entering and leaving
     * FPV so no old deflection carries into a new session.
     */
    private final PilotAxisSmoother pitchSmoother = new PilotAxisSmoother(0.1F, 0.16F, 0.14F);
    private final PilotAxisSmoother rollSmoother = new PilotAxisSmoother(0.075F, 0.14F, 0.11F);
    private final PilotAxisSmoother yawSmoother = new PilotAxisSmoother(0.065F, 0.12F, 0.1F);
    private final DroneGamepad gamepad = new DroneGamepad();
    /**
     * Snapshot from the latest poll in m_181908_, reused by updateControlStream in the same tick
     * so both read identical input.
     */
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;

    public Molniya1ControlScreen(Molniya1ControlMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The 390 by 224 values set here are the extents that m_7286_ fills and borders for the
        // terminal panel.
        this.f_97726_ = 390;
        this.f_97727_ = 224;
        this.f_97728_ = 14;
        this.f_97729_ = 9;
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The FPV-only buttons are laid out against the fullscreen HUD design size, not the panel;
        // for example, with a design width of 480 the terminal button spans x 368 to 468, and both
        // sit 27 above the bottom edge.
        float fpvScale = fullscreenHudScale();
        int fpvWidth = fullscreenHudDesignWidth(fpvScale);
        int fpvHeight = fullscreenHudDesignHeight(fpvScale);
        this.armedButton = this.m_142416_(Button.m_253074_(armedText(), button -> sendArmOrLaunchCommand())
                .m_252987_(this.f_97735_ + 18, this.f_97736_ + 184, 108, 20).m_253136_());
        this.fpvButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.molniya_1.control.fpv"), button -> enterFpv())
                .m_252987_(this.f_97735_ + 141, this.f_97736_ + 184, 108, 20).m_253136_());
        this.detonateButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.molniya_1.control.detonate"), button -> requestDetonation())
                .m_252987_(12, fpvHeight - 27, 120, 20).m_253136_());
        this.terminalButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.fpv.terminal"), button -> exitFpv())
                .m_252987_(fpvWidth - 112, fpvHeight - 27, 100, 20).m_253136_());
        // The buttons exist only from this point, which is why updateVisibility null-checks them;
        // this call hides whichever set does not fit the current mode.
        updateVisibility();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Relabelled every tick because launch-lock and armed state can change while the screen is
        // open.
        this.armedButton.m_93666_(armedText());
        if (fpvMode) {
            float fpvScale = fullscreenHudScale();
            int fpvWidth = fullscreenHudDesignWidth(fpvScale);
            int fpvHeight = fullscreenHudDesignHeight(fpvScale);
            // The arm button is 108 wide, so subtracting 54 centers it horizontally in the FPV
            // layout.
            this.armedButton.m_252865_(fpvWidth / 2 - 54);
            this.armedButton.m_253211_(fpvHeight - 27);
        } else {
            this.armedButton.m_252865_(this.f_97735_ + 18);
            this.armedButton.m_253211_(this.f_97736_ + 184);
        }
        // FPV can be entered only with a nonzero link and some battery left; the gamepad toggle
        // below checks this same flag.
        this.fpvButton.f_93623_ = this.f_97732_.getSignalPercent() > 0 && this.f_97732_.getBatteryFraction() > 0.0F;
        // Uses the same condition as requestDetonation, so the button's enabled state matches what
        // keys and gamepad can trigger.
        this.detonateButton.f_93623_ = fpvMode && this.f_97732_.hasPayload() && this.f_97732_.isPayloadLive() && this.f_97732_.getSignalPercent() > 0;
        // Polled once per tick; every gamepad check below and the axis read in updateControlStream
        // use this one state.
        this.gamepadState = this.gamepad.poll();
        if (this.gamepadState.connected()) {
            if (DroneControlInputResolver.gamepadArmPressed(this.gamepadState)) {
                // The arm/launch action works in both terminal and FPV mode.
                sendArmOrLaunchCommand();
            }
            if (fpvMode && DroneControlInputResolver.gamepadPrimaryActionPressed(this.gamepadState)) {
                requestDetonation();
            }
            if (fpvMode && DroneControlInputResolver.gamepadSensorPressed(this.gamepadState)) {
                ClientDroneFpvManager.toggleSensorMode();
            }
            // Button 7 toggles between FPV and terminal view.
            if (this.gamepadState.pressed(7)) {
                if (fpvMode) {
                    exitFpv();
                } else if (this.fpvButton.f_93623_) {
                    enterFpv();
                }
                // Returning here skips the control stream for this tick, so no input packet goes
                // out on the tick of a toggle.
                return;
            }
            if (fpvMode && DroneControlInputResolver.gamepadExitPressed(this.gamepadState)) {
                exitFpv();
                return;
            }
        }
        if (!fpvMode) {
            return;
        }
        // If the FPV manager stopped on its own, the screen drops back to terminal layout without
        // sending a failsafe packet.
        if (!ClientDroneFpvManager.isActive()) {
            fpvMode = false;
            updateVisibility();
            return;
        }
        updateControlStream();
    }

    private void updateControlStream() {
        if (this.f_96541_ == null) {
            return;
        }
        // Seeding from the drone's current throttle on the first streamed tick keeps the relative
        // throttle from jumping to zero or to a stale value.
        if (!throttleInitialized) {
            commandedThrottle = this.f_97732_.getThrottleFraction();
            throttleInitialized = true;
        }
        DroneGamepadSettings settings = DroneGamepadSettings.get();
        long window = this.f_96541_.m_91268_().m_85439_();
        DroneControlAxes axes = DroneControlInputResolver.readAxes(
                DroneControlProfile.FIXED_WING,
                window,
                gamepadState,
                settings);
        // Throttle is relative: each tick adds a delta derived from keys or gamepad, scaled by the
        // two rate values, instead of mapping a stick position directly.
        float throttleDelta = DroneControlInputResolver.readRelativeThrottleDelta(
                window,
                gamepadState,
                settings,
                0.018F,
                settings.p1SunThrottleRatePerTick);
        // Clamped to 0–1 after adding the delta; for example, 0.99 + 0.018 gives 1.008, which is
        // stored as 1.0.
        commandedThrottle = Mth.m_14036_(commandedThrottle + throttleDelta, 0.0F, 1.0F);
        // The longitudinal axis is negated before smoothing, and each smoother is told whether the
        // keyboard is driving its axis.
        float pitch = pitchSmoother.update(-axes.longitudinal(), DroneControlInputResolver.isKeyboardPitchActive(window), settings.axisRisePerTick, settings.axisFallPerTick);
        float roll = rollSmoother.update(axes.lateral(), DroneControlInputResolver.isKeyboardRollActive(window), settings.axisRisePerTick, settings.axisFallPerTick);
        float yaw = yawSmoother.update(axes.yaw(), DroneControlInputResolver.isKeyboardYawActive(window), settings.axisRisePerTick, settings.axisFallPerTick);
        // Sent every tick while in FPV, even when no input changed, with the sequence incremented
        // after use.
        ModNetworking.sendToServer(new Molniya1ControlInputC2SPacket(this.f_97732_.getDroneUUID(), commandedThrottle, pitch, roll, yaw, sequence++));
    }

    private void enterFpv() {
        // The client-side entity may be null if it is not loaded; startMolniya1 decides whether
        // the session can start, and no local state changes when it returns false.
        Molniya1Entity drone = findClientDrone();
        if (ClientDroneFpvManager.startMolniya1(this.f_97732_.getDroneUUID(), drone, this.f_97732_.hasNightVisionUpgrade())) {
            fpvMode = true;
            fpvStartMillis = System.currentTimeMillis();
            // Cleared so the next control tick reseeds the throttle from the drone's reported
            // value.
            throttleInitialized = false;
            pitchSmoother.reset();
            rollSmoother.reset();
            yawSmoother.reset();
            this.gamepad.reset();
            this.gamepadState = DroneGamepad.State.DISCONNECTED;
            updateVisibility();
        }
    }

    private void exitFpv() {
        // The zeroed packet and the manager stop happen only when leaving an active session; the
        // resets below always run, so calling this from terminal mode only clears local state.
        if (fpvMode) {
            sendFailsafeInput();
            ClientDroneFpvManager.stop();
        }
        fpvMode = false;
        // Zeroed so a later launch command's Math.max starts from nothing rather than the last
        // flight throttle.
        commandedThrottle = 0.0F;
        pitchSmoother.reset();
        rollSmoother.reset();
        yawSmoother.reset();
        this.gamepad.reset();
        this.gamepadState = DroneGamepad.State.DISCONNECTED;
        updateVisibility();
    }

    private void sendFailsafeInput() {
        // Throttle and all three axes are zero, but the packet still takes the next sequence
        // number.
        ModNetworking.sendToServer(new Molniya1ControlInputC2SPacket(this.f_97732_.getDroneUUID(), 0.0F, 0.0F, 0.0F, 0.0F, sequence++));
    }

    private void requestDetonation() {
        // Keyboard and gamepad detonation both pass through this guard: FPV mode, a payload that
        // is live, and a nonzero link.
        if (fpvMode && this.f_97732_.hasPayload() && this.f_97732_.isPayloadLive() && this.f_97732_.getSignalPercent() > 0) {
            ModNetworking.sendToServer(new Molniya1DetonateC2SPacket(this.f_97732_.getDroneUUID()));
        }
    }

    /**
     * A linear scan of the client world's entities matching the drone UUID; returns null when
     * there is no client world or no match.
     */
    private Molniya1Entity findClientDrone() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }
        for (Entity entity : this.f_96541_.f_91073_.m_104735_()) {
            if (entity instanceof Molniya1Entity drone && this.f_97732_.getDroneUUID().equals(drone.m_20148_())) {
                return drone;
            }
        }
        return null;
    }

    /**
     * Forwards the id with f_38840_ through f_91072_; this screen sends 0 for arm/disarm and 1 for
     * launch.
     */
    private void sendMenuButton(int id) {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
        }
    }

    private void sendArmOrLaunchCommand() {
        // A launch raises the commanded throttle to at least 0.92 and marks it seeded, so the
        // first streamed tick keeps that value instead of overwriting it from telemetry; for
        // example, 0.4 becomes 0.92 while 0.95 stays.
        if (this.f_97732_.isLaunchLocked()) {
            commandedThrottle = Math.max(commandedThrottle, 0.92F);
            throttleInitialized = true;
            sendMenuButton(1);
        } else {
            sendMenuButton(0);
        }
    }

    /**
     * Launch-lock takes priority over the armed flag, giving three possible labels.
     */
    private Component armedText() {
        if (this.f_97732_.isLaunchLocked()) {
            return Component.m_237115_("screen.mhwarfare.molniya_1.control.launch");
        }
        return Component.m_237115_(this.f_97732_.isArmed() ? "screen.mhwarfare.molniya_1.control.disarm" : "screen.mhwarfare.molniya_1.control.arm");
    }

    private void updateVisibility() {
        boolean terminal = !fpvMode;
        if (this.armedButton != null) {
            // The arm button stays visible in both modes; only its position changes in m_181908_.
            this.armedButton.f_93624_ = true;
        }
        if (this.fpvButton != null) {
            this.fpvButton.f_93624_ = terminal;
        }
        if (this.detonateButton != null) {
            // Shown in FPV whenever a payload exists, even when not live; its enabled flag is set
            // separately each tick.
            this.detonateButton.f_93624_ = fpvMode && this.f_97732_.hasPayload();
        }
        if (this.terminalButton != null) {
            this.terminalButton.f_93624_ = fpvMode;
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Checked in order, so the exit key wins over any other meaning the same key might have.
        if (fpvMode && DroneControlInputResolver.isExitFpvKey(key)) {
            exitFpv();
            return true;
        }
        if (DroneControlInputResolver.isArmToggleKey(key)) {
            sendArmOrLaunchCommand();
            return true;
        }
        if (fpvMode && DroneControlInputResolver.isPrimaryActionKey(key)) {
            requestDetonation();
            return true;
        }
        if (fpvMode && DroneControlInputResolver.isSensorModeKey(key)) {
            ClientDroneFpvManager.toggleSensorMode();
            return true;
        }
        // Flight keys are consumed here so the superclass does not act on them; their state is
        // read by polling in updateControlStream.
        if (fpvMode && DroneControlInputResolver.isContinuousFlightKey(key)) {
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // In FPV the panel is not drawn, but the widget render state is still restored.
        if (fpvMode) {
            restoreReadableWidgetRenderState();
            return;
        }
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xF010151A);
        border(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_, 0xFFB47733);
        graphics.m_280509_(this.f_97735_ + 14, this.f_97736_ + 30, this.f_97735_ + this.f_97726_ - 14, this.f_97736_ + 166, 0xFF1B242B);
        drawTerminalTelemetry(graphics);
        restoreReadableWidgetRenderState();
    }

    /**
     * Two columns: the left starts at panel x + 24 with rows 16 pixels apart, and the right starts
     * at x + 218, one row lower.
     */
    private void drawTerminalTelemetry(GuiGraphics graphics) {
        int x = this.f_97735_ + 24;
        int y = this.f_97736_ + 42;
        terminalLine(graphics, x, y, Component.m_237115_("hud.mhwarfare.uuid"), this.f_97732_.getDroneUUID().toString());
        terminalLine(graphics, x, y + 16, Component.m_237115_("hud.mhwarfare.state"), this.f_97732_.getFlightState().name());
        terminalLine(graphics, x, y + 32, Component.m_237115_("hud.mhwarfare.link"), this.f_97732_.getSignalPercent() + "%");
        terminalLine(graphics, x, y + 48, Component.m_237115_("hud.mhwarfare.battery_short_label"), percent(this.f_97732_.getBatteryFraction()));
        terminalLine(graphics, x, y + 64, Component.m_237115_("hud.mhwarfare.health_short"), percent(this.f_97732_.getHealthFraction()));

        int right = this.f_97735_ + 218;
        terminalLine(graphics, right, y + 16, Component.m_237115_("hud.mhwarfare.speed"), String.format(Locale.ROOT, "%.1f m/s", this.f_97732_.getSpeedBlocksPerSecond()));
        terminalLine(graphics, right, y + 32, Component.m_237115_("hud.mhwarfare.altitude"), String.format(Locale.ROOT, "%.1f m", this.f_97732_.getAltitudeBlocks()));
        terminalLine(graphics, right, y + 48, Component.m_237115_("hud.mhwarfare.throttle_label"), percent(this.f_97732_.getThrottleFraction()));
        terminalLine(graphics, right, y + 64, Component.m_237115_("hud.mhwarfare.motor_label"), percent(this.f_97732_.getMotorSpool()));
        terminalLine(graphics, right, y + 80, Component.m_237115_("hud.mhwarfare.warhead"), Component.m_237115_(this.f_97732_.getPayloadType().translationKey()).getString());
    }

    private void terminalLine(GuiGraphics graphics, int x, int y, Component label, String value) {
        // The label is copied with m_6881_, then two spaces and the value are appended, and the
        // line is drawn without shadow.
        graphics.m_280614_(this.f_96547_, label.m_6881_().m_130946_("  ").m_130946_(value), x, y, 0xFFDCE4E8, false);
    }

    private void renderFpvHud(GuiGraphics graphics) {
        int signal = this.f_97732_.getSignalPercent();
        // Clamped at zero in case the system clock moves backwards; for example, 125 seconds
        // elapsed later shows as 02:05.
        long elapsed = Math.max(0L, System.currentTimeMillis() - fpvStartMillis);
        long seconds = elapsed / 1000L;
        int osdColor = 0xFFF0F0E8;
        int dimColor = 0xFFD4D4CC;
        int warningColor = 0xFFFF6860;
        int signalColor = signal > 25 ? osdColor : warningColor;

        // Simulated analog noise appears only when JammingVisualOverlay has no transport snapshot
        // for this drone.
        if (!JammingVisualOverlay.hasTransportSnapshot(this.f_97732_.getDroneUUID())) {
            renderAnalogNoise(graphics, signal, elapsed);
        }

        renderArtificialHorizon(graphics, osdColor);
        renderCrosshair(graphics, osdColor);

        int margin = 10;
        int right = this.f_96543_ - margin;
        int centerX = this.f_96543_ / 2;

        osd(graphics, margin, 10, String.format(Locale.ROOT, "RSSI %3d", signal), signalColor);
        osd(graphics, margin, 32, String.format(Locale.ROOT, "THR %3d", Math.round(commandedThrottle * 100.0F)), dimColor);
        float cellVoltage = displayCellVoltage();
        String cellText = String.format(Locale.ROOT, "%.2fV", cellVoltage);
        // Icon and cell text are centered as one group: text width + 13 icon pixels + 4 gap; with
        // 30-pixel text the group is 47 wide and starts at centerX − 23.
        int batteryX = centerX - (osdTextWidth(cellText) + scaledIconWidth(10) + 4) / 2;
        renderBatteryIcon(graphics, batteryX, 9, this.f_97732_.getBatteryFraction(), this.f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);
        osd(graphics, batteryX + scaledIconWidth(10) + 4, 9, cellText, this.f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);

        rightAlignedOsd(graphics, right, 10, String.format(Locale.ROOT, "%03d", this.f_97732_.getHeadingDegrees()), osdColor);
        rightAlignedOsd(graphics, right, 32, String.format(Locale.ROOT, "LQ %3d", signal), signalColor);
        renderHomeCue(graphics, centerX, 52, osdColor);

        int middleY = this.f_96544_ / 2 - 5;
        osd(graphics, margin + 4, middleY - 22, Component.m_237113_("SPD"), dimColor);
        // Speed in blocks per second times 3.6 is shown as km/h; for example, 10 becomes 36 KM/H.
        osd(graphics, margin + 4, middleY, String.format(Locale.ROOT, "%3d KM/H", Math.round(this.f_97732_.getSpeedBlocksPerSecond() * 3.6D)), osdColor);
        rightAlignedOsd(graphics, right - 18, middleY - 22, Component.m_237113_("ALT"), dimColor);
        rightAlignedOsd(graphics, right - 18, middleY, String.format(Locale.ROOT, "%4dm", Math.round(this.f_97732_.getAltitudeBlocks())), osdColor);
        renderVario(graphics, right - 8, middleY + 8, osdColor);

        // The bottom block sits 112 pixels above the screen bottom, with rows 24 pixels apart.
        int bottom = this.f_96544_ - 112;
        osd(graphics, margin, bottom, String.format(Locale.ROOT, "%.2fAh", displayConsumedAmpHours()), dimColor);
        renderBatteryIcon(graphics, margin, bottom + 24, this.f_97732_.getBatteryFraction(), this.f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);
        osd(graphics, margin + scaledIconWidth(10) + 4, bottom + 24, String.format(Locale.ROOT, "%.1fV", displayPackVoltage()), this.f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);
        centered(graphics, Component.m_237113_("ACRO"), bottom + 1, osdColor);
        centered(graphics, Component.m_237113_(this.f_97732_.isArmed() ? "ARMED" : "DISARM"), bottom + 24, this.f_97732_.isArmed() ? osdColor : warningColor);
        if (this.f_97732_.isPayloadLive()) {
            centered(graphics, Component.m_237113_("*** LIVE ***"), bottom + 48, warningColor);
        }
        rightAlignedOsd(graphics, right, bottom, String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L), dimColor);
        rightAlignedOsd(graphics, right, bottom + 24, String.format(Locale.ROOT, "%dm HOME", this.f_97732_.getHomeDistanceBlocks()), osdColor);
        rightAlignedOsd(graphics, right, bottom + 48, String.format(Locale.ROOT, "%+.1f VS", this.f_97732_.getVerticalSpeedBlocksPerSecond()), dimColor);

        // Only one centered message shows at a time: connection status first, then low battery
        // below 0.18, then a signal below 25.
        if (!ClientDroneFpvManager.isRemoteViewReady()) {
            centered(graphics, ClientDroneFpvManager.getConnectionStatusMessage(), this.f_96544_ / 2 + 60, 0xFFFFC857);
        } else if (this.f_97732_.getBatteryFraction() < 0.18F) {
            centered(graphics, Component.m_237115_("hud.mhwarfare.warning.low_battery"), this.f_96544_ / 2 + 60, warningColor);
        } else if (signal < 25) {
            centered(graphics, Component.m_237115_("hud.mhwarfare.warning.video_signal_low"), this.f_96544_ / 2 + 60, warningColor);
        }
    }

    private void renderArtificialHorizon(GuiGraphics graphics, int color) {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        // Pitch moves the horizon 0.62 pixels per degree, clamped to ±42; for example, 30° gives
        // 18.6, and 80° gives 49.6, clamped to 42.
        float pitchOffset = Mth.m_14036_(this.f_97732_.getPitchDegrees() * 0.62F, -42.0F, 42.0F);

        // Pushed and popped so the translate and roll rotation affect only the horizon bars and
        // rungs.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy + pitchOffset, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-this.f_97732_.getRollDegrees()));
        graphics.m_280509_(-58, 0, -9, 1, color);
        graphics.m_280509_(9, 0, 58, 1, color);
        // Two rungs above and two below, at 10 and 20 pixels, with half-widths of 18 and 23,
        // leaving a 12-pixel gap in the middle.
        for (int rung = 1; rung <= 2; rung++) {
            int y = rung * 10;
            int half = 13 + rung * 5;
            graphics.m_280509_(-half, -y, -6, -y + 1, 0xCCFFFFFF);
            graphics.m_280509_(6, -y, half, -y + 1, 0xCCFFFFFF);
            graphics.m_280509_(-half, y, -6, y + 1, 0xCCFFFFFF);
            graphics.m_280509_(6, y, half, y + 1, 0xCCFFFFFF);
        }
        graphics.m_280168_().m_85849_();
    }

    private void renderCrosshair(GuiGraphics graphics, int color) {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        graphics.m_280509_(cx - 8, cy, cx - 3, cy + 1, color);
        graphics.m_280509_(cx + 3, cy, cx + 8, cy + 1, color);
        graphics.m_280509_(cx, cy - 2, cx + 1, cy + 3, color);
    }

    private void renderVario(GuiGraphics graphics, int x, int centerY, int color) {
        double verticalSpeed = this.f_97732_.getVerticalSpeedBlocksPerSecond();
        // One marker per 1.6 blocks/s of vertical speed, rounded up and capped at 5; for example,
        // 4.0 gives ceil(2.5) = 3, and 8.0 gives 5.
        int steps = Mth.m_14045_((int) Math.ceil(Math.abs(verticalSpeed) / 1.6D), 0, 5);
        graphics.m_280509_(x, centerY - 60, x + 1, centerY + 61, 0x66888888);
        // At zero vertical speed, a short flat tick replaces the markers.
        if (steps == 0) {
            graphics.m_280509_(x - 2, centerY, x + 4, centerY + 1, color);
            return;
        }
        String marker = verticalSpeed > 0.0D ? "^" : "v";
        for (int index = 0; index < steps; index++) {
            // Markers are spaced 11 pixels apart, starting 7 from the center, stacking upward when
            // climbing and downward otherwise.
            int dy = 7 + index * 11;
            int y = verticalSpeed > 0.0D ? centerY - dy - 8 : centerY + dy - 4;
            osd(graphics, x - osdTextWidth(marker) / 2, y, marker, color);
        }
    }

    private void renderHomeCue(GuiGraphics graphics, int centerX, int y, int color) {
        // The arrow turns by the home bearing minus the heading, passed through Mth.m_14098_, so
        // it points relative to the nose.
        float relative = Mth.m_14098_(this.f_97732_.getHomeBearingDegrees() - this.f_97732_.getHeadingDegrees());
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(relative));
        graphics.m_280509_(-1, -8, 1, 4, color);
        graphics.m_280509_(-4, -7, -1, -6, color);
        graphics.m_280509_(1, -7, 4, -6, color);
        graphics.m_280168_().m_85849_();
    }

    private void renderBatteryIcon(GuiGraphics graphics, int x, int y, float fraction, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(FPV_OSD_ICON_SCALE, FPV_OSD_ICON_SCALE, 1.0F);
        graphics.m_280509_(0, 1, 8, 7, color);
        graphics.m_280509_(8, 3, 10, 5, color);
        graphics.m_280509_(1, 2, 7, 6, 0xCC111111);
        // The inner area is 6 units wide; the fill is round(fraction × 6), clamped to 0–6, so 0.5
        // fills 3 and 0.05 rounds to 0 and draws no fill.
        int fill = Mth.m_14045_(Math.round(fraction * 6.0F), 0, 6);
        if (fill > 0) {
            graphics.m_280509_(1, 2, 1 + fill, 6, color);
        }
        graphics.m_280168_().m_85849_();
    }

    private int scaledIconWidth(int width) {
        return Math.round(width * FPV_OSD_ICON_SCALE);
    }

    private void rightAlignedOsd(GuiGraphics graphics, int right, int y, Component text, int color) {
        osd(graphics, right - osdTextWidth(text), y, text, color);
    }

    private void rightAlignedOsd(GuiGraphics graphics, int right, int y, String text, int color) {
        rightAlignedOsd(graphics, right, y, Component.m_237113_(text), color);
    }

    private float displayCellVoltage() {
        float fraction = Mth.m_14036_(this.f_97732_.getBatteryFraction(), 0.0F, 1.0F);
        // Maps the battery fraction linearly onto 3.2–4.2 V per cell; for example, 0.5 shows
        // 3.70V.
        return 3.2F + (1.0F * fraction);
    }

    private float displayPackVoltage() {
        // Six cells in series, so the pack ranges from 19.2 to 25.2 V; 0.5 gives 22.2V.
        return displayCellVoltage() * 6.0F;
    }

    private double displayConsumedAmpHours() {
        // The used fraction of 720 Wh, divided by 22.2 V; for example, a fraction of 0.5 gives 360
        // / 22.2 ≈ 16.22 Ah, and an empty pack about 32.43 Ah.
        double usedWattHours = (1.0D - Mth.m_14036_(this.f_97732_.getBatteryFraction(), 0.0F, 1.0F)) * 720.0D;
        return Math.max(0.0D, usedWattHours / 22.2D);
    }

    private void renderAnalogNoise(GuiGraphics graphics, int signal, long time) {
        // Interference is 100 − signal, clamped to 0–100; signal 40 gives 60, so scanlines every 4
        // pixels get alpha 16 + 20 = 36.
        int interference = Mth.m_14045_(100 - signal, 0, 100);
        int scanAlpha = 16 + interference / 3;
        for (int y = 0; y < this.f_96544_; y += 4) {
            graphics.m_280509_(0, y, this.f_96543_, y + 1, (scanAlpha << 24) | 0xFFFFFF);
        }

        // Signal 40 gives 1 + 60/9 = 7 bars.
        int bars = 1 + (interference / 9);
        // The seed changes only every 45 ms of session time and mixes in the drone UUID hash, so
        // the bars hold still within that window.
        long seed = (time / 45L) * 1103515245L + this.f_97732_.getDroneUUID().hashCode();
        for (int index = 0; index < bars; index++) {
            // A fixed multiply-add advances the seed once per bar; the shifted bits pick the row
            // (modulo height) and a height of 1–4.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int y = Math.floorMod(seed >>> 16, Math.max(1, this.f_96544_));
            int h = 1 + (int) Math.floorMod(seed >>> 32, 4L);
            int alpha = 18 + interference;
            graphics.m_280509_(0, y, this.f_96543_, Math.min(this.f_96544_, y + h), (alpha << 24) | 0x00E8F1F4);
        }

        // Above 55 interference, a 6-pixel band drifts around one third of the height, with an
        // offset cycling from −11 to 11 every 60 ms step.
        if (interference > 55) {
            int offset = (int) ((time / 60L) % 23L) - 11;
            graphics.m_280509_(0, this.f_96544_ / 3 + offset, this.f_96543_, this.f_96544_ / 3 + offset + 6, 0x44FFFFFF);
        }
    }

    private void osd(GuiGraphics graphics, int x, int y, Component text, int color) {
        // Each call scales about its own translated origin inside a push/pop, so the scale never
        // accumulates across calls.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(FPV_OSD_TEXT_SCALE, FPV_OSD_TEXT_SCALE, 1.0F);
        graphics.m_280614_(this.f_96547_, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private void osd(GuiGraphics graphics, int x, int y, String text, int color) {
        osd(graphics, x, y, Component.m_237113_(text), color);
    }

    private int osdTextWidth(Component text) {
        // Measured width times the text scale, rounded; for example, 40 pixels becomes round(33.8)
        // = 34.
        return Math.round(this.f_96547_.m_92852_(text) * FPV_OSD_TEXT_SCALE);
    }

    private int osdTextWidth(String text) {
        return Math.round(this.f_96547_.m_92895_(text) * FPV_OSD_TEXT_SCALE);
    }

    private void centered(GuiGraphics graphics, Component text, int y, int color) {
        osd(graphics, this.f_96543_ / 2 - osdTextWidth(text) / 2, y, text, color);
    }

    private static String shortGamepadName(String name) {
        // A null or blank name falls back to a generic connected label; names containing the
        // matched substrings map to translated labels, and any other name is cut to 18 characters.
        if (name == null || name.isBlank()) {
            return Component.m_237115_("hud.mhwarfare.gamepad.connected").getString();
        }
        String normalized = name.toUpperCase(Locale.ROOT);
        if (normalized.contains("DUALSENSE") || normalized.contains("PS5")) {
            return Component.m_237115_("hud.mhwarfare.gamepad.dualsense").getString();
        }
        if (normalized.contains("XBOX")) {
            return Component.m_237115_("hud.mhwarfare.gamepad.xbox").getString();
        }
        return name.length() > 18 ? name.substring(0, 18) : name;
    }

    private static String percent(float fraction) {
        // Rounded to a whole percent; for example, 0.456 shows 46%.
        return Math.round(fraction * 100.0F) + "%";
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // In FPV the superclass drawing from m_280003_ is skipped entirely.
        if (!fpvMode) {
            super.m_280003_(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The HUD is drawn before the superclass so the FPV buttons render on top of it; terminal
        // mode wraps the superclass call with m_280273_ before and m_280072_ after.
        if (fpvMode) {
            renderFpvHud(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        } else {
            this.m_280273_(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            this.m_280072_(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void m_7861_() {
        // Leaving FPV first sends the zeroed input and stops the manager before the superclass
        // closes the screen.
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
        // Responsive scaling is turned off in FPV because that layout uses fullscreen HUD design
        // coordinates.
        return !fpvMode;
    }

    @Override
    protected boolean usesVirtualFullscreenWidgetCanvas() {
        // This matches m_7856_, where the FPV-only buttons are positioned against the fullscreen
        // HUD design size.
        return fpvMode;
    }

    /**
     * Four 1-pixel strips drawn inside the given rectangle: top, bottom, left and right.
     */
    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }
}
