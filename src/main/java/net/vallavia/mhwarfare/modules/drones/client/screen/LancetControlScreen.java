/*
 * Runs the client screen for remote control of a deployed Lancet. It has two modes that switch on
 * fpvMode: a terminal panel of telemetry read from f_97732_, and a fullscreen FPV view with
 * on-screen display (OSD) tapes, warnings and four buttons. Mouse buttons, keyboard keys and
 * gamepad buttons all feed the same helpers: sendArmOrLaunchCommand, requestDetonation, enterFpv
 * and exitFpv. While FPV is on, each screen tick polls the gamepad, smooths the axes and sends one
 * LancetControlInputC2SPacket with an increasing sequence number. Leaving FPV by any path that
 * goes through exitFpv sends an all-zero input packet and stops ClientDroneFpvManager; closing the
 * screen also goes through exitFpv.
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
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.menu.LancetControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.LancetControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.LancetDetonateC2SPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

/**
 * Operator terminal for a deployed Lancet. In FPV mode the terminal panel is
 * replaced by a fullscreen OSD and control input is streamed to the server
 * until the operator exits.
 */
public final class LancetControlScreen extends ResponsiveContainerScreen<LancetControlMenu> {
    /**
     * Scale for all OSD text. osd and osdTextWidth both use it, so centred and right-aligned
     * labels are measured at the same size they are drawn.
     */
    private static final float FPV_OSD_TEXT_SCALE = 0.845F;
    /**
     * Scale for the battery icon. renderBatteryIcon and scaledIconWidth must share it so the
     * percentage text placed after the icon does not overlap it.
     */
    private static final float FPV_OSD_ICON_SCALE = 1.3F;

    /**
     * Always visible. Its label follows armedText each tick, and it moves between the terminal
     * panel and the FPV bottom centre.
     */
    private Button armedButton;
    private Button fpvButton;
    private Button detonateButton;
    private Button terminalButton;

    private boolean fpvMode;
    /**
     * Cleared on FPV entry so the first streamed tick loads the throttle reported by f_97732_
     * instead of reusing a stale local value.
     */
    private boolean throttleInitialized;
    /**
     * Local throttle command, kept within 0..1, that is sent to the server and shown as THR. It is
     * set to 0 on exit.
     */
    private float commandedThrottle;
    /**
     * Incremented once for every input packet, failsafe packets included, so packets carry
     * increasing numbers.
     */
    private int sequence;
    /**
     * Wall-clock time of FPV entry. It drives the mm:ss timer and, through elapsed time, the noise
     * pattern.
     */
    private long fpvStartMillis;

    /**
     * Each axis gets its own smoother with its own constants. All three are reset on FPV entry and
     * exit so a new session starts from neutral.
     */
    private final PilotAxisSmoother pitchSmoother = new PilotAxisSmoother(0.100F, 0.160F, 0.140F);
    private final PilotAxisSmoother rollSmoother = new PilotAxisSmoother(0.075F, 0.140F, 0.110F);
    private final PilotAxisSmoother yawSmoother = new PilotAxisSmoother(0.065F, 0.120F, 0.100F);

    /**
     * Gamepad buttons drive arm/launch, detonation, sensor mode and FPV
     * toggling; its axes are merged into the FPV flight stream.
     */
    private final DroneGamepad gamepad = new DroneGamepad();
    /**
     * Replaced by gamepad.poll() at the start of each tick's gamepad handling, and set to
     * DISCONNECTED whenever the gamepad is reset.
     */
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;

    public LancetControlScreen(LancetControlMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The terminal panel drawn in m_7286_ spans f_97726_ by f_97727_, here 390 by 224, from
        // the origin f_97735_, f_97736_.
        f_97726_ = 390;
        f_97727_ = 224;
        f_97728_ = 14;
        f_97729_ = 9;
        f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // FPV buttons are placed in the fullscreen HUD design space rather than relative to the
        // panel. For example, the terminal button sits 112 units from the right edge and 27 from
        // the bottom.
        float fpvScale = fullscreenHudScale();
        int fpvWidth = fullscreenHudDesignWidth(fpvScale);
        int fpvHeight = fullscreenHudDesignHeight(fpvScale);
        armedButton = m_142416_(Button.m_253074_(armedText(),
                        button -> sendArmOrLaunchCommand())
                .m_252987_(f_97735_ + 18, f_97736_ + 184, 108, 20)
                .m_253136_());
        fpvButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.lancet.control.fpv"),
                        button -> enterFpv())
                .m_252987_(f_97735_ + 141, f_97736_ + 184, 108, 20)
                .m_253136_());
        detonateButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.lancet.control.detonate"),
                        button -> requestDetonation())
                .m_252987_(12, fpvHeight - 27, 120, 20)
                .m_253136_());
        terminalButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.fpv.terminal"),
                        button -> exitFpv())
                .m_252987_(fpvWidth - 112, fpvHeight - 27, 100, 20)
                .m_253136_());
        // Buttons exist only from here on, which is why updateVisibility checks each one for null.
        updateVisibility();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Refreshed each tick because the launch-lock and armed state can change on the server
        // side while the screen is open.
        armedButton.m_93666_(armedText());
        if (fpvMode) {
            float fpvScale = fullscreenHudScale();
            int fpvWidth = fullscreenHudDesignWidth(fpvScale);
            int fpvHeight = fullscreenHudDesignHeight(fpvScale);
            // In FPV the 108-wide armed button is centred by offsetting it 54 from the middle of
            // the design width.
            armedButton.m_252865_(fpvWidth / 2 - 54);
            armedButton.m_253211_(fpvHeight - 27);
        } else {
            armedButton.m_252865_(f_97735_ + 18);
            armedButton.m_253211_(f_97736_ + 184);
        }
        // FPV entry needs a nonzero signal and some battery. START on the gamepad checks this same
        // flag below, so the flag must be computed before the gamepad is polled.
        fpvButton.f_93623_ = f_97732_.getSignalPercent() > 0 && f_97732_.getBatteryFraction() > 0.0F;
        // Mirrors the checks in requestDetonation, so the button is clickable only when a
        // detonation packet would actually be sent.
        detonateButton.f_93623_ = fpvMode && f_97732_.hasPayload() && f_97732_.isPayloadLive() && f_97732_.getSignalPercent() > 0;

        /* Gamepad buttons are polled once per screen tick. */
        gamepadState = gamepad.poll();
        if (gamepadState.connected()) {
            if (DroneControlInputResolver.gamepadArmPressed(gamepadState)) {
                sendArmOrLaunchCommand();
            }
            if (fpvMode && DroneControlInputResolver.gamepadPrimaryActionPressed(gamepadState)) {
                requestDetonation();
            }
            if (fpvMode && DroneControlInputResolver.gamepadSensorPressed(gamepadState)) {
                ClientDroneFpvManager.toggleSensorMode();
            }
            // START toggles between modes and then returns, so a tick that enters or leaves FPV
            // never also streams control input.
            if (gamepadState.pressed(GLFW.GLFW_GAMEPAD_BUTTON_START)) {
                if (fpvMode) {
                    exitFpv();
                } else if (fpvButton.f_93623_) {
                    enterFpv();
                }
                // The tick returns here even when START does nothing, for example in terminal mode
                // while FPV entry is blocked.
                return;
            }
            if (fpvMode && DroneControlInputResolver.gamepadExitPressed(gamepadState)) {
                exitFpv();
                return;
            }
        }
        if (!fpvMode) return;
        // If the FPV manager stops on its own, the screen drops back to the terminal view without
        // going through exitFpv, so no failsafe packet is sent on this path.
        if (!ClientDroneFpvManager.isActive()) {
            fpvMode = false;
            updateVisibility();
            return;
        }
        updateControlStream();
    }

    private void updateControlStream() {
        // Returns before any packet is built when f_96541_ is null, so a tick can pass with no
        // input sent.
        if (f_96541_ == null) return;
        if (!throttleInitialized) {
            commandedThrottle = f_97732_.getThrottleFraction();
            throttleInitialized = true;
        }
        DroneGamepadSettings settings = DroneGamepadSettings.get();
        long window = f_96541_.m_91268_().m_85439_();
        DroneControlAxes axes = DroneControlInputResolver.readAxes(DroneControlProfile.FIXED_WING, window, gamepadState, settings);
        float throttleDelta = DroneControlInputResolver.readRelativeThrottleDelta(window, gamepadState, settings, 0.018F, settings.p1SunThrottleRatePerTick);
        // The throttle is relative: each tick adds a delta and clamps the sum. For example, 0.99
        // plus 0.018 gives 1.0.
        commandedThrottle = Mth.m_14036_(commandedThrottle + throttleDelta, 0.0F, 1.0F);

        /* Keyboard and gamepad axes come merged from the resolver and are smoothed per axis here. */
        float pitch = pitchSmoother.update(-axes.longitudinal(), DroneControlInputResolver.isKeyboardPitchActive(window),
                settings.axisRisePerTick, settings.axisFallPerTick);
        float roll = rollSmoother.update(axes.lateral(), DroneControlInputResolver.isKeyboardRollActive(window),
                settings.axisRisePerTick, settings.axisFallPerTick);
        float yaw = yawSmoother.update(axes.yaw(), DroneControlInputResolver.isKeyboardYawActive(window),
                settings.axisRisePerTick, settings.axisFallPerTick);

        // Sends the drone's UUID, then throttle, pitch, roll and yaw, and the post-incremented
        // sequence number, once per FPV tick.
        ModNetworking.sendToServer(new LancetControlInputC2SPacket(f_97732_.getDroneUUID(), commandedThrottle,
                pitch, roll, yaw, sequence++));
    }

    private void enterFpv() {
        // May be null when the drone entity is not loaded on the client. The null is still passed
        // to startLancet, which decides whether FPV can start.
        LancetEntity drone = findClientDrone();
        // Local FPV state changes only when startLancet returns true, so a failed start leaves the
        // terminal view untouched.
        if (ClientDroneFpvManager.startLancet(f_97732_.getDroneUUID(), drone)) {
            fpvMode = true;
            fpvStartMillis = System.currentTimeMillis();
            throttleInitialized = false;
            pitchSmoother.reset();
            rollSmoother.reset();
            yawSmoother.reset();
            gamepad.reset();
            gamepadState = DroneGamepad.State.DISCONNECTED;
            updateVisibility();
        }
    }

    private void exitFpv() {
        // The zero-input packet and the manager stop happen only if FPV was active. The state
        // resets below run on every call.
        if (fpvMode) {
            sendFailsafeInput();
            ClientDroneFpvManager.stop();
        }
        fpvMode = false;
        commandedThrottle = 0.0F;
        pitchSmoother.reset();
        rollSmoother.reset();
        yawSmoother.reset();
        gamepad.reset();
        gamepadState = DroneGamepad.State.DISCONNECTED;
        updateVisibility();
    }

    /**
     * Sends zero throttle and zero on all axes, so the last command the server receives from a
     * closing FPV session is neutral.
     */
    private void sendFailsafeInput() {
        ModNetworking.sendToServer(new LancetControlInputC2SPacket(f_97732_.getDroneUUID(),
                0.0F, 0.0F, 0.0F, 0.0F, sequence++));
    }

    private void requestDetonation() {
        // Rechecked here because the keyboard and gamepad reach this method without going through
        // the button's active flag.
        if (fpvMode && f_97732_.hasPayload() && f_97732_.isPayloadLive() && f_97732_.getSignalPercent() > 0) {
            ModNetworking.sendToServer(new LancetDetonateC2SPacket(f_97732_.getDroneUUID()));
        }
    }

    private LancetEntity findClientDrone() {
        // Returns null when either f_96541_ or its f_91073_ is null, or when no loaded entity's
        // UUID from m_20148_ equals the menu's drone UUID.
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        for (Entity entity : f_96541_.f_91073_.m_104735_()) {
            if (entity instanceof LancetEntity drone && f_97732_.getDroneUUID().equals(drone.m_20148_())) return drone;
        }
        return null;
    }

    private void sendMenuButton(int id) {
        // Skips silently when f_96541_ or its f_91072_ is null. Otherwise it passes
        // f_97732_.f_38840_ and the id to m_105208_.
        if (f_96541_ != null && f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
    }

    private void sendArmOrLaunchCommand() {
        // While launch-locked, id 1 is sent with the launch label. Otherwise id 0 is sent with the
        // arm or disarm label, matching armedText.
        if (f_97732_.isLaunchLocked()) {
            // Raises the throttle to at least 0.86 and marks it initialised, so the next streamed
            // tick keeps this value instead of reloading the reported throttle. A throttle already
            // at 0.9 stays at 0.9.
            commandedThrottle = Math.max(commandedThrottle, 0.86F);
            throttleInitialized = true;
            sendMenuButton(1);
        } else {
            sendMenuButton(0);
        }
    }

    private Component armedText() {
        if (f_97732_.isLaunchLocked()) return Component.m_237115_("screen.mhwarfare.lancet.control.launch");
        return Component.m_237115_(f_97732_.isArmed() ? "screen.mhwarfare.lancet.control.disarm" : "screen.mhwarfare.lancet.control.arm");
    }

    private void updateVisibility() {
        // The armed button shows in both modes. The FPV button shows only in terminal mode; the
        // detonate button only in FPV with a payload; the terminal button only in FPV.
        boolean terminal = !fpvMode;
        if (armedButton != null) armedButton.f_93624_ = true;
        if (fpvButton != null) fpvButton.f_93624_ = terminal;
        // Visibility depends on hasPayload only at the moment this runs, at setup and on mode
        // changes. Whether the button works is rechecked each tick.
        if (detonateButton != null) detonateButton.f_93624_ = fpvMode && f_97732_.hasPayload();
        if (terminalButton != null) terminalButton.f_93624_ = fpvMode;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // The exit key is checked first, so when FPV is on it wins over any other binding the same
        // key might have.
        if (fpvMode && DroneControlInputResolver.isExitFpvKey(key)) {
            exitFpv();
            return true;
        }
        // Arm and launch works in both modes. The later checks act only in FPV.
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
        /* In FPV, continuous flight keys are consumed instead of reaching the default screen handling. */
        if (fpvMode && DroneControlInputResolver.isContinuousFlightKey(key)) return true;
        return super.m_7933_(key, scan, modifiers);
    }

    /**
     * In FPV the panel background is skipped, but restoreReadableWidgetRenderState still runs on
     * both paths.
     */
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        if (fpvMode) {
            restoreReadableWidgetRenderState();
            return;
        }
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xF010151A);
        border(graphics, f_97735_, f_97736_, f_97726_, f_97727_, 0xFF5FD6D0);
        graphics.m_280509_(f_97735_ + 14, f_97736_ + 30, f_97735_ + f_97726_ - 14, f_97736_ + 166, 0xFF1B242B);
        drawTerminalTelemetry(graphics);
        restoreReadableWidgetRenderState();
    }

    private void drawTerminalTelemetry(GuiGraphics graphics) {
        // Two columns of telemetry: the left column starts at panel x plus 24 and the right at
        // plus 218, with rows 16 apart from panel y plus 42.
        int x = f_97735_ + 24;
        int y = f_97736_ + 42;
        terminalLine(graphics, x, y, Component.m_237115_("hud.mhwarfare.uuid"), f_97732_.getDroneUUID().toString());
        terminalLine(graphics, x, y + 16, Component.m_237115_("hud.mhwarfare.state"), f_97732_.getFlightState().name());
        terminalLine(graphics, x, y + 32, Component.m_237115_("hud.mhwarfare.link"), f_97732_.getSignalPercent() + "%");
        terminalLine(graphics, x, y + 48, Component.m_237115_("hud.mhwarfare.battery_short_label"), percent(f_97732_.getBatteryFraction()));
        terminalLine(graphics, x, y + 64, Component.m_237115_("hud.mhwarfare.health_short"), percent(f_97732_.getHealthFraction()));

        int right = f_97735_ + 218;
        terminalLine(graphics, right, y + 16, Component.m_237115_("hud.mhwarfare.speed"), String.format(Locale.ROOT, "%.1f m/s", f_97732_.getSpeedBlocksPerSecond()));
        terminalLine(graphics, right, y + 32, Component.m_237115_("hud.mhwarfare.altitude"), String.format(Locale.ROOT, "%.1f m", f_97732_.getAltitudeBlocks()));
        terminalLine(graphics, right, y + 48, Component.m_237115_("hud.mhwarfare.throttle_label"), percent(f_97732_.getThrottleFraction()));
        terminalLine(graphics, right, y + 64, Component.m_237115_("hud.mhwarfare.motor_label"), percent(f_97732_.getMotorSpool()));
        terminalLine(graphics, right, y + 80, Component.m_237115_("hud.mhwarfare.warhead"), Component.m_237115_(f_97732_.getPayloadType().translationKey()).getString());
    }

    private void terminalLine(GuiGraphics graphics, int x, int y, Component label, String value) {
        // Appends two spaces and the value to a copy of the label and draws it without a shadow.
        graphics.m_280614_(f_96547_, label.m_6881_().m_130946_("  ").m_130946_(value), x, y, 0xFFDCE4E8, false);
    }

    private void renderFpvHud(GuiGraphics graphics) {
        int signal = f_97732_.getSignalPercent();
        // Clamped at zero so a wall clock that moves backwards cannot produce a negative timer.
        long elapsed = Math.max(0L, System.currentTimeMillis() - fpvStartMillis);
        long seconds = elapsed / 1000L;

        int osdColor = 0xFF73FF5A;
        int dimColor = 0xD052C843;
        int warningColor = 0xFFFF4A63;
        int amberColor = 0xFFFFB43F;
        // The RSSI readout turns to the warning colour at 25 or below. The low-signal message
        // further down needs a signal under 25, so at exactly 25 only the colour changes.
        int signalColor = signal > 25 ? osdColor : warningColor;

        /* Video interference is drawn beneath the OSD elements. */
        if (ClientDroneFpvManager.isRemoteViewReady()) {
            renderAnalogNoise(graphics, signal, elapsed);
        }

        renderArtificialHorizon(graphics, osdColor);
        renderCrosshair(graphics, osdColor);
        renderCompassTape(graphics, osdColor, dimColor);
        renderAirspeedTape(graphics, osdColor, amberColor);
        renderDiveAngleTape(graphics, warningColor);

        int margin = 10;
        int right = f_96543_ - margin;
        int centerX = f_96543_ / 2;

        osd(graphics, margin, 10, String.format(Locale.ROOT, "RSSI %3d", signal), signalColor);
        osd(graphics, margin, 32, String.format(Locale.ROOT, "THR %3d",
                Math.round(commandedThrottle * 100.0F)), dimColor);

        /* The battery icon and its percentage are centred together as one block. */
        int batteryPercent = Math.round(Mth.m_14036_(f_97732_.getBatteryFraction(), 0.0F, 1.0F) * 100.0F);
        String batteryText = String.format(Locale.ROOT, "BAT %3d%%", batteryPercent);
        // Centres the icon and text as one block. The width is the text width plus the scaled icon
        // width, 13 for 10 at scale 1.3, plus a 4-unit gap, all halved and taken from centerX.
        int batteryX = centerX - (osdTextWidth(batteryText) + scaledIconWidth(10) + 4) / 2;
        renderBatteryIcon(graphics, batteryX, 9, f_97732_.getBatteryFraction(), f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);
        osd(graphics, batteryX + scaledIconWidth(10) + 4, 9, batteryText,
                f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);

        rightAlignedOsd(graphics, right, 10, "LANCET", osdColor);
        rightAlignedOsd(graphics, right, 32, ClientDroneFpvManager.getSensorModeButtonText(), signalColor);

        renderHomeCue(graphics, centerX, 68, 0xFF56A9FF);

        // The three bottom rows sit 112, 88 and 64 above the screen bottom on the left, centre and
        // right.
        int bottom = f_96544_ - 112;
        osd(graphics, margin, bottom, String.format(Locale.ROOT, "E: %.0f Wh", displayStoredWattHours()), osdColor);
        osd(graphics, margin, bottom + 24, String.format(Locale.ROOT, "USED: %.0f Wh", displayConsumedWattHours()),
                f_97732_.getBatteryFraction() < 0.18F ? warningColor : osdColor);
        osd(graphics, margin, bottom + 48, String.format(Locale.ROOT, "D: %.1f km",
                f_97732_.getHomeDistanceBlocks() / 1000.0), dimColor);

        centered(graphics, Component.m_237115_(f_97732_.isTerminalAttack()
                        ? "hud.mhwarfare.lancet.terminal_attack" : "hud.mhwarfare.state.manual"),
                bottom + 1, f_97732_.isTerminalAttack() ? warningColor : osdColor);
        centered(graphics, Component.m_237115_(f_97732_.isArmed() ? "hud.mhwarfare.armed" : "hud.mhwarfare.disarmed"),
                bottom + 24, f_97732_.isArmed() ? osdColor : warningColor);
        if (f_97732_.isPayloadLive()) {
            centered(graphics, Component.m_237115_("hud.mhwarfare.warning.warhead_live"), bottom + 48, warningColor);
        }
        if (f_97732_.isTerminalAttack()) {
            renderTerminalAttackPresentation(graphics, warningColor);
        }

        // Elapsed seconds are split into minutes and seconds. For example, 125 s is shown as
        // 02:05.
        rightAlignedOsd(graphics, right, bottom, String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L), dimColor);
        rightAlignedOsd(graphics, right, bottom + 24, String.format(Locale.ROOT, "P:%+.0f", f_97732_.getPitchDegrees()), osdColor);
        rightAlignedOsd(graphics, right, bottom + 48, String.format(Locale.ROOT, "R:%+.0f  ALT:%dm", f_97732_.getRollDegrees(), Math.round(f_97732_.getAltitudeBlocks())), dimColor);

        // Only one centre warning is shown, in priority order: connection status while the view is
        // not ready, then low battery below 0.18, then signal below 25.
        if (!ClientDroneFpvManager.isRemoteViewReady()) {
            centered(graphics, ClientDroneFpvManager.getConnectionStatusMessage(), f_96544_ / 2 + 60, 0xFFFFC857);
        } else if (f_97732_.getBatteryFraction() < 0.18F) {
            centered(graphics, Component.m_237115_("hud.mhwarfare.warning.low_battery"), f_96544_ / 2 + 60, warningColor);
        } else if (signal < 25) {
            centered(graphics, Component.m_237115_("hud.mhwarfare.warning.video_signal_low"), f_96544_ / 2 + 60, warningColor);
        }
    }

    private void renderCompassTape(GuiGraphics graphics, int primaryColor, int dimColor) {
        int centerX = f_96543_ / 2;
        int y = 18;
        float heading = normalizeHeading(f_97732_.getHeadingDegrees());
        // Snaps the heading to the nearest 15-degree tick. For example, heading 37 gives base 30,
        // and the loop draws ticks from -30 to 90.
        int base = Math.round(heading / 15.0F) * 15;

        for (int offset = -4; offset <= 4; offset++) {
            int value = base + offset * 15;
            // Each degree of the result of Mth.m_14177_ on value minus heading moves the tick 2
            // pixels from the centre.
            float delta = Mth.m_14177_(value - heading);
            int x = Math.round(centerX + delta * 2.0F);
            // floorMod maps negative tick values into 0..359, so -30 becomes 330. Only multiples
            // of 45 get tall ticks and labels: 0 (N), 45 (NE) and 90 (E) in the example above.
            int normalized = Math.floorMod(value, 360);
            boolean major = normalized % 45 == 0;
            graphics.m_280509_(x, y + (major ? 11 : 14), x + 1, y + 19, major ? primaryColor : dimColor);

            if (major) {
                String label = compassLabel(normalized);
                osd(graphics, x - osdTextWidth(label) / 2, y, label, primaryColor);
            }
        }

        // Math.round can give 360, for example from 359.6, so the result is taken mod 360 and
        // shows 000.
        String degrees = String.format(Locale.ROOT, "%03d°", Math.round(heading) % 360);
        centered(graphics, Component.m_237113_(degrees), y + 24, primaryColor);
    }

    private void renderAirspeedTape(GuiGraphics graphics, int primaryColor, int amberColor) {
        int x = Math.max(82, f_96543_ / 4);
        int centerY = f_96544_ / 2;
        double speed = Math.max(0.0, f_97732_.getSpeedBlocksPerSecond());
        // Ticks every 5 m/s in a window of ±20 around the speed, never below 0. At 23.4 m/s the
        // base is 20 and values run from 0 to 40.
        int base = (int) Math.floor(speed / 5.0) * 5;

        osd(graphics, x - 62, centerY - 106, "AIRSPD", primaryColor);
        osd(graphics, x - 58, centerY - 92, "(m/s)", primaryColor);
        osd(graphics, x - 62, centerY - 72, String.format(Locale.ROOT, "GSPD : %.0f m/s", speed), primaryColor);
        graphics.m_280509_(x, centerY - 74, x + 1, centerY + 75, 0x9955CC45);

        for (int value = Math.max(0, base - 20); value <= base + 20; value += 5) {
            // Each speed unit moves the tick 3.2 pixels, and ticks beyond ±72 are skipped. At
            // 23.4, the 40 tick lands at centerY-53, while the 0 tick would land at +75 and is
            // dropped.
            int y = centerY - (int) Math.round((value - speed) * 3.2);
            if (y < centerY - 72 || y > centerY + 72) continue;
            // Values of 50 or more are drawn amber, and so is the centre marker when the speed is
            // 50 or higher.
            int color = value >= 50 ? amberColor : primaryColor;
            graphics.m_280509_(x - 8, y, x + 1, y + 1, color);
            osd(graphics, x - 34, y - 4, Integer.toString(value), color);
        }

        int markerColor = speed >= 50.0 ? amberColor : primaryColor;
        graphics.m_280509_(x - 2, centerY - 8, x + 34, centerY + 9, 0x880A140A);
        graphics.m_280509_(x, centerY, x + 14, centerY + 1, markerColor);
        osd(graphics, x + 17, centerY - 4, String.format(Locale.ROOT, "%.0f", speed), markerColor);
    }

    private void renderDiveAngleTape(GuiGraphics graphics, int color) {
        int x = Math.min(f_96543_ - 82, f_96543_ * 3 / 4);
        int centerY = f_96544_ / 2;
        /* Dive angle is the negated pitch, clamped to ±90 degrees. */
        double angle = Mth.m_14036_(-f_97732_.getPitchDegrees(), -90.0F, 90.0F);
        // Ticks are laid out like the airspeed tape but may go negative. Pitch -12 gives angle 12,
        // base 10, ticks from -10 to 30, and the 30 tick lands at centerY-58.
        int base = (int) Math.floor(angle / 5.0) * 5;

        graphics.m_280509_(x, centerY - 74, x + 1, centerY + 75, 0x99E53D55);
        for (int value = base - 20; value <= base + 20; value += 5) {
            int y = centerY - (int) Math.round((value - angle) * 3.2);
            if (y < centerY - 72 || y > centerY + 72) continue;
            graphics.m_280509_(x, y, x + 8, y + 1, color);
            osd(graphics, x + 12, y - 4, Integer.toString(value), color);
        }

        graphics.m_280509_(x - 34, centerY - 8, x + 2, centerY + 9, 0x8814080B);
        graphics.m_280509_(x - 14, centerY, x + 1, centerY + 1, color);
        rightAlignedOsd(graphics, x - 17, centerY - 4, String.format(Locale.ROOT, "%+.0f°", angle), color);
    }

    private static float normalizeHeading(float heading) {
        // The Java % operator keeps the sign, so negative results are shifted up. For example, -30
        // becomes 330, and 720 becomes 0.
        float normalized = heading % 360.0F;
        return normalized < 0.0F ? normalized + 360.0F : normalized;
    }

    private static String compassLabel(int heading) {
        return switch (Math.floorMod(heading, 360)) {
            case 0 -> "N";
            case 45 -> "NE";
            case 90 -> "E";
            case 135 -> "SE";
            case 180 -> "S";
            case 225 -> "SW";
            case 270 -> "W";
            case 315 -> "NW";
            // Non-compass angles fall back to the number. renderCompassTape calls this only for
            // multiples of 45, so that caller never reaches this case.
            default -> Integer.toString(Math.floorMod(heading, 360));
        };
    }

    private void renderArtificialHorizon(GuiGraphics graphics, int color) {
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        // Moves the horizon 0.62 pixels per degree of pitch, capped at ±42. The cap is reached
        // near ±67.7 degrees, so 30 degrees moves it 18.6 pixels.
        float pitchOffset = Mth.m_14036_(f_97732_.getPitchDegrees() * 0.62F, -42.0F, 42.0F);
        graphics.m_280168_().m_85836_();
        // The pose is pushed and popped around a translation to the shifted centre and a rotation
        // by the negated roll. The bars below are in rotated local coordinates.
        graphics.m_280168_().m_252880_(cx, cy + pitchOffset, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-f_97732_.getRollDegrees()));
        graphics.m_280509_(-58, 0, -9, 1, color);
        graphics.m_280509_(9, 0, 58, 1, color);
        // Two ladder rungs above and below the horizon, 10 and 20 units off it, with half-widths
        // of 18 and 23 and a 12-unit gap in the middle.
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
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        graphics.m_280509_(cx - 8, cy, cx - 3, cy + 1, color);
        graphics.m_280509_(cx + 3, cy, cx + 8, cy + 1, color);
        graphics.m_280509_(cx, cy - 2, cx + 1, cy + 3, color);
    }

    /**
     * Draws L-shaped corner brackets of a 68-unit box around the screen centre, with each side
     * broken by a 24-unit gap in the middle, and the attack label below.
     */
    private void renderTerminalAttackPresentation(GuiGraphics graphics, int color) {
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        int size = 34;
        graphics.m_280509_(cx - size, cy - size, cx - 12, cy - size + 2, color);
        graphics.m_280509_(cx + 12, cy - size, cx + size, cy - size + 2, color);
        graphics.m_280509_(cx - size, cy + size - 2, cx - 12, cy + size, color);
        graphics.m_280509_(cx + 12, cy + size - 2, cx + size, cy + size, color);
        graphics.m_280509_(cx - size, cy - size, cx - size + 2, cy - 12, color);
        graphics.m_280509_(cx - size, cy + 12, cx - size + 2, cy + size, color);
        graphics.m_280509_(cx + size - 2, cy - size, cx + size, cy - 12, color);
        graphics.m_280509_(cx + size - 2, cy + 12, cx + size, cy + size, color);
        centered(graphics, Component.m_237115_("hud.mhwarfare.lancet.terminal_attack"), cy + 46, color);
    }

    private void renderVario(GuiGraphics graphics, int x, int centerY, int color) {
        double verticalSpeed = f_97732_.getVerticalSpeedBlocksPerSecond();
        // Each 1.6 blocks/s of vertical speed adds one marker, up to 5. For example, 3.5 gives
        // ceil(2.19) = 3 markers, and zero speed draws a flat tick instead.
        int steps = Mth.m_14045_((int) Math.ceil(Math.abs(verticalSpeed) / 1.6), 0, 5);
        graphics.m_280509_(x, centerY - 60, x + 1, centerY + 61, 0x66888888);
        if (steps == 0) {
            graphics.m_280509_(x - 2, centerY, x + 4, centerY + 1, color);
            return;
        }
        String marker = verticalSpeed > 0.0 ? "^" : "v";
        for (int index = 0; index < steps; index++) {
            int dy = 7 + index * 11;
            // Markers stack upward from the centre when climbing and downward when descending, 11
            // units apart.
            int y = verticalSpeed > 0.0 ? centerY - dy - 8 : centerY + dy - 4;
            osd(graphics, x - osdTextWidth(marker) / 2, y, marker, color);
        }
    }

    private void renderHomeCue(GuiGraphics graphics, int centerX, int y, int color) {
        // The arrow turns by the result of Mth.m_14098_ applied to home bearing minus heading, so
        // it points straight up when the drone heads toward home.
        float relative = Mth.m_14098_(f_97732_.getHomeBearingDegrees() - f_97732_.getHeadingDegrees());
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
        // The fill scales into 6 inner units and is capped at 0..6. For example, a fraction of 0.5
        // fills 3, and an empty pack draws only the dark interior.
        int fill = Mth.m_14045_(Math.round(fraction * 6.0F), 0, 6);
        if (fill > 0) graphics.m_280509_(1, 2, 1 + fill, 6, color);
        graphics.m_280168_().m_85849_();
    }

    /** Icon width after the OSD icon scale is applied. */
    private int scaledIconWidth(int width) {
        return Math.round(width * FPV_OSD_ICON_SCALE);
    }

    private void rightAlignedOsd(GuiGraphics graphics, int right, int y, Component text, int color) {
        osd(graphics, right - osdTextWidth(text), y, text, color);
    }

    private void rightAlignedOsd(GuiGraphics graphics, int right, int y, String text, int color) {
        rightAlignedOsd(graphics, right, y, Component.m_237113_(text), color);
    }

    /**
     * Stored and consumed energy are shown against a nominal 300 Wh pack,
     * scaled by the clamped battery fraction; consumed is the complement.
     */
    private double displayStoredWattHours() {
        return Mth.m_14036_(f_97732_.getBatteryFraction(), 0.0F, 1.0F) * 300.0;
    }

    private double displayConsumedWattHours() {
        // For example, a fraction of 0.42 shows 126 Wh stored and 174 Wh used. Because the
        // fraction is clamped first, the sum is always 300.
        double usedWattHours = (1.0 - Mth.m_14036_(f_97732_.getBatteryFraction(), 0.0F, 1.0F)) * 300.0;
        return Math.max(0.0, usedWattHours);
    }

    /**
     * Draws analog video interference: scanlines, pseudo-random horizontal
     * bars and tearing, all growing stronger as the signal weakens.
     */
    private void renderAnalogNoise(GuiGraphics graphics, int signal, long time) {
        // Interference is 100 minus the signal, kept within 0..100. Signal 40 gives 60, for a
        // scanline alpha of 0x10+20, 7 bars of alpha 0x12+60, and the tearing band.
        int interference = Mth.m_14045_(100 - signal, 0, 100);
        int scanAlpha = 0x10 + interference / 3;

        /* CRT scanlines give the feed an analogue look. */
        for (int y = 0; y < f_96544_; y += 4) {
            graphics.m_280509_(0, y, f_96543_, y + 1, (scanAlpha << 24) | 0x00FFFFFF);
        }

        int bars = 1 + interference / 9;
        // The seed changes only every 45 ms of elapsed time and includes the drone UUID hash, so
        // the bar layout holds steady for that span. The linear-congruential step then yields one
        // position and one height, 1 to 4, per bar.
        long seed = (time / 45L) * 1103515245L + f_97732_.getDroneUUID().hashCode();
        for (int index = 0; index < bars; index++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // floorMod keeps the bar row within the screen height, and Math.max guards against a
            // zero height.
            int y = Math.floorMod(seed >>> 16, Math.max(1, f_96544_));
            int h = 1 + (int) Math.floorMod(seed >>> 32, 4L);
            int alpha = 0x12 + interference;
            graphics.m_280509_(0, y, f_96543_, Math.min(f_96544_, y + h), (alpha << 24) | 0x00E8F1F4);
        }

        /* Translucent tearing band on heavy interference. */
        if (interference > 55) {
            // The tear drifts in steps every 60 ms through offsets -11 to 11 around one third of
            // the screen height.
            int offset = (int) ((time / 60L) % 23L) - 11;
            graphics.m_280509_(0, f_96544_ / 3 + offset, f_96543_, f_96544_ / 3 + offset + 6, 0x44FFFFFF);
        }
    }

    /** Draws shadowed OSD text at the reduced OSD text scale. */
    private void osd(GuiGraphics graphics, int x, int y, Component text, int color) {
        // Pushes the pose, translates to x, y and scales, so the caller's coordinates are unscaled
        // while the glyphs shrink to the OSD scale.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(FPV_OSD_TEXT_SCALE, FPV_OSD_TEXT_SCALE, 1.0F);
        graphics.m_280614_(f_96547_, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private void osd(GuiGraphics graphics, int x, int y, String text, int color) {
        osd(graphics, x, y, Component.m_237113_(text), color);
    }

    private int osdTextWidth(Component text) {
        return Math.round(f_96547_.m_92852_(text) * FPV_OSD_TEXT_SCALE);
    }

    private int osdTextWidth(String text) {
        return Math.round(f_96547_.m_92895_(text) * FPV_OSD_TEXT_SCALE);
    }

    private void centered(GuiGraphics graphics, Component text, int y, int color) {
        osd(graphics, f_96543_ / 2 - osdTextWidth(text) / 2, y, text, color);
    }

    /** Converts a gamepad name into a short device label. */
    private static String shortGamepadName(String name) {
        // A null or blank name falls back to a generic connected label. Names containing
        // DUALSENSE, PS5 or XBOX, in any letter case, map to fixed labels, and any other name is
        // cut to 18 characters.
        if (name == null || name.isBlank()) return Component.m_237115_("hud.mhwarfare.gamepad.connected").getString();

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
        // Rounds to a whole percent without clamping. For example, 0.456 gives 46%, and values
        // above 1 show above 100%.
        return Math.round(fraction * 100.0F) + "%";
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // In FPV the superclass label pass is skipped entirely, so only the OSD text appears.
        if (!fpvMode) super.m_280003_(graphics, mouseX, mouseY);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // In FPV the HUD is drawn before the superclass pass, so the buttons sit on top of it. In
        // terminal mode, m_280273_ runs before that pass and m_280072_ after it.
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
        // Goes through exitFpv so closing during FPV still sends the zero-input packet and stops
        // the FPV manager before the superclass runs.
        if (fpvMode) exitFpv();
        super.m_7861_();
    }

    public boolean isFpvMode() {
        return fpvMode;
    }

    @Override
    protected boolean isResponsiveScalingEnabled() {
        // Responsive scaling applies only to the terminal panel. In FPV the buttons use the
        // virtual fullscreen canvas, matching the design width and height used to place them.
        return !fpvMode;
    }

    @Override
    protected boolean usesVirtualFullscreenWidgetCanvas() {
        return fpvMode;
    }

    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        // Draws four 1-pixel strips along the inside edges of the given rectangle.
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }
}
