/*
 * Runs a drone control screen in two modes: a terminal panel of buttons and readouts, and a
 * fullscreen FPV HUD with its own button panel. Each user action becomes either a numeric id sent
 * through sendMenuButton or, with a controller in FPV, an analogue packet. The displayed values
 * are read back from f_97732_, ClientDroneFpvManager and the ground-station route state. The
 * periodic m_181908_ pass pushes telemetry to the FPV manager, refreshes labels, settles pending
 * direct-control requests and auto-entry into FPV, polls the gamepad, and then sends one control
 * output. enterFpvMode and exitFpvMode own the fpvMode flag and reset the shared input state and
 * button visibility together; rendering and input handlers branch on that flag.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvSensorMode;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvSensorOverlayRenderer;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationRouteClientState;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepad;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;
import net.vallavia.mhwarfare.modules.drones.client.input.GamepadAxisMath;
import net.vallavia.mhwarfare.modules.drones.client.input.ThrottleControlMath;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneCameraAxes;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlAxes;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlInputResolver;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlProfile;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.screen.common.DroneControlUi;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1FlightMode;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.Sych1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.AABB;

import org.lwjgl.glfw.GLFW;

public class DroneControlScreen extends ResponsiveContainerScreen<DroneControlMenu> {
    /**
     * Colours are ARGB. The three greens share the RGB part 68FF86 and differ only in alpha (FF,
     * A8, 55), so the HUD can layer bright, dim and faint strokes of one hue. Amber and red mark
     * warnings such as low signal, low battery, fast descent and connection status.
     */
    private static final int SYCH_HUD_GREEN = 0xFF68FF86;
    private static final int SYCH_HUD_GREEN_DIM = 0xA868FF86;
    private static final int SYCH_HUD_GREEN_FAINT = 0x5568FF86;
    private static final int SYCH_HUD_AMBER = 0xFFFFC861;
    private static final int SYCH_HUD_RED = 0xFFFF6464;

    /**
     * Both button sets exist for the whole life of the screen, and only updateButtonVisibility
     * decides which set is shown. The first six plus relayButton form the terminal layout and the
     * fpv-prefixed ones the FPV panel. Gear, control, flight mode and relay send the same menu id
     * from either set.
     */
    private Button engineButton;
    private Button takeoffLandingButton;
    private Button gearButton;
    private Button directControlButton;
    private Button flightModeButton;
    private Button fpvEnterButton;
    private Button relayButton;
    private Button fpvPanelToggleButton;
    private Button fpvLandButton;
    private Button fpvGearButton;
    private Button fpvControlButton;
    private Button fpvFlightModeButton;
    private Button fpvRelayButton;
    private Button fpvParkingBrakeButton;
    private Button fpvCameraModeButton;
    private Button fpvSensorModeButton;
    private Button fpvTargetLockButton;
    private Button fpvCenterCameraButton;
    private Button fpvTerminalButton;
    /**
     * Set to true only by enterFpvMode, and cleared by exitFpvMode, by m_7861_ or when the FPV
     * manager stops on its own. Rendering, key handling and the responsive-scaling overrides at
     * the end all branch on it.
     */
    private boolean fpvMode;
    /**
     * Starts true and is forced true again on every FPV entry, so the FPV button panel always
     * opens expanded. After that, the ▼/▲ toggle flips it.
     */
    private boolean fpvPanelExpanded = true;
    /**
     * Starts true, so the first eligible m_181908_ pass opens FPV without a click. It is cleared
     * once FPV starts or when a direct-control request times out. The takeoff/landing button and
     * enterFpvMode set it again.
     */
    private boolean autoEnterFpvPending = true;
    /**
     * True while a direct-control request (menu id 5) is outstanding. It stops enterFpvMode from
     * sending the request twice and greys out fpvEnterButton; directControlEnableWaitTicks counts
     * the passes spent waiting.
     */
    private boolean directControlEnablePending;
    private int directControlEnableWaitTicks;
    /**
     * Counts m_181908_ passes spent in FPV and is zeroed on entry; the REC timer divides it by 20
     * to show seconds.
     */
    private int fpvSessionTicks;
    /**
     * -1 can never equal a real mask, which is always 0 to 255, so after resetControlSending the
     * next mask is sent at once.
     */
    private int previousControlMask = -1;
    /**
     * Passes left before an unchanged key mask is resent; the send logic at the end of m_181908_
     * sets and counts it down.
     */
    private int controlSendCooldown;
    /**
     * Makes G act once per press: m_7933_ sends the gear id only while this is false, and m_7920_
     * clears it on release.
     */
    private boolean gearKeyHeld;
    private final DroneGamepad gamepad = new DroneGamepad();
    /**
     * Replaced by gamepad.poll() on every m_181908_ pass. It is forced back to DISCONNECTED on FPV
     * entry and exit and in m_7861_, so the next pass works from a fresh poll.
     */
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;
    /**
     * Smoothed analogue axes that carry over between calls of updateGamepadFlightControls.
     * resetGamepadControl returns all four to 0 and zeroes gamepadSendCooldown, so the next packet
     * goes out immediately.
     */
    private float gamepadPitch;
    private float gamepadRoll;
    private float gamepadYaw;
    private float gamepadThrottle;
    private int gamepadSendCooldown;

    public DroneControlScreen(DroneControlMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // drawTerminalBackground fills f_97726_ by f_97727_ from the panel origin, so these two
        // values size the 248 by 298 terminal panel that holds the terminal buttons and labels.
        this.f_97726_ = 248;
        this.f_97727_ = 298;
        this.f_97728_ = 12;
        this.f_97729_ = 10;
        this.f_97731_ = 1000;
    }

    /**
     * Builds both button sets, then applies visibility and labels. updateButtonVisibility and
     * updateButtons read every button field, so both create methods must run before them or those
     * fields would still be null.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        createTerminalButtons();
        createFpvButtons();
        updateButtonVisibility();
        updateButtons();
    }

    /**
     * Places the terminal buttons on a two-column grid offset from f_97735_ and f_97736_. The
     * columns are at +18 and +132 and each button is 98 wide; the rows are at +200, +224, +248 and
     * +272. The handlers send these ids: 0 engine, 1 takeoff/landing, 4 gear, 2 direct control, 3
     * flight mode, 6 relay.
     */
    private void createTerminalButtons() {
        engineButton = this.m_142416_(Button
                .m_253074_(getEngineButtonText(), button -> this.sendMenuButton(0))
                .m_252987_(this.f_97735_ + 18, this.f_97736_ + 224, 98, 20)
                .m_253136_());

        takeoffLandingButton = this.m_142416_(Button
                .m_253074_(getTakeoffLandingButtonText(), button -> {
                    this.sendMenuButton(1);
                    // Enter FPV automatically as soon as the drone can stream again.
                    this.autoEnterFpvPending = true;
                })
                .m_252987_(this.f_97735_ + 132, this.f_97736_ + 224, 98, 20)
                .m_253136_());

        gearButton = this.m_142416_(Button
                .m_253074_(getGearButtonText(), button -> this.sendMenuButton(4))
                .m_252987_(this.f_97735_ + 18, this.f_97736_ + 248, 98, 20)
                .m_253136_());

        directControlButton = this.m_142416_(Button
                .m_253074_(getDirectControlButtonText(), button -> this.sendMenuButton(2))
                .m_252987_(this.f_97735_ + 18, this.f_97736_ + 272, 98, 20)
                .m_253136_());

        flightModeButton = this.m_142416_(Button
                .m_253074_(getFlightModeButtonText(), button -> this.sendMenuButton(3))
                .m_252987_(this.f_97735_ + 132, this.f_97736_ + 248, 98, 20)
                .m_253136_());

        relayButton = this.m_142416_(Button
                .m_253074_(getRelayButtonText(), button -> this.sendMenuButton(6))
                .m_252987_(this.f_97735_ + 132, this.f_97736_ + 200, 98, 20)
                .m_253136_());

        // Sends no menu id itself. enterFpvMode may first request direct control with id 5 and
        // attaches the camera only once that is granted.
        fpvEnterButton = this.m_142416_(Button
                .m_253074_(Component.m_237115_("screen.mhwarfare.control.fpv_enter"), button -> enterFpvMode())
                .m_252987_(this.f_97735_ + 132, this.f_97736_ + 272, 98, 20)
                .m_253136_());
    }

    /**
     * Positions the FPV buttons in the fullscreen HUD design space from fullscreenHudScale, not
     * relative to f_97735_/f_97736_. The size is taken once, when the buttons are built. Two
     * centred rows sit above the bottom edge: camera controls at height minus 68 and flight
     * controls at height minus 44, with the panel toggle at height minus 18.
     */
    private void createFpvButtons() {
        float fpvScale = fullscreenHudScale();
        int fpvWidth = fullscreenHudDesignWidth(fpvScale);
        int fpvHeight = fullscreenHudDesignHeight(fpvScale);
        // Calling updateButtonVisibility right after flipping the flag hides or shows the whole
        // panel in the same click. drawScaledFpvHud also reads the flag to move contentBottom.
        fpvPanelToggleButton = this.m_142416_(Button
                .m_253074_(getPanelToggleText(), button -> {
                    fpvPanelExpanded = !fpvPanelExpanded;
                    updateButtonVisibility();
                })
                .m_252987_(fpvWidth / 2 - 18, fpvHeight - 18, 36, 14)
                .m_253136_());

        int gap = 5;
        int landWidth = 72;
        int gearWidth = 82;
        int modeWidth = 104;
        int relayWidth = 104;
        int parkingBrakeWidth = 104;
        int controlWidth = 112;
        int centerCameraWidth = 104;
        int cameraModeWidth = 138;
        int sensorModeWidth = 96;
        int targetLockWidth = 112;
        int terminalWidth = 86;
        // Seven buttons with six gaps: 72 + 82 + 104 + 104 + 104 + 112 + 86 + 30 = 694. Each
        // button's left edge below is flightRowX plus the widths of all earlier buttons plus one
        // gap per button passed.
        int flightRowWidth = landWidth + gearWidth + modeWidth + relayWidth + parkingBrakeWidth
                + controlWidth + terminalWidth + gap * 6;
        // Centres the row but keeps it at least 4 from the left edge. On a canvas 960 wide, x is
        // (960 - 694) / 2 = 133; any canvas narrower than 702 clamps x to 4.
        int flightRowX = Math.max(4, (fpvWidth - flightRowWidth) / 2);
        int buttonY = fpvHeight - 44;

        // Four camera buttons and three gaps: 96 + 138 + 112 + 104 + 15 = 465, centred the same
        // way as the flight row.
        int cameraRowWidth = sensorModeWidth + cameraModeWidth + targetLockWidth + centerCameraWidth + gap * 3;
        int cameraRowX = Math.max(4, (fpvWidth - cameraRowWidth) / 2);
        int cameraButtonY = fpvHeight - 68;
        // The FPV land button reuses takeoff/landing id 1. updateButtons enables it only while the
        // drone is FLYING, so from FPV it can only land.
        fpvLandButton = this.m_142416_(Button
                .m_253074_(Component.m_237115_("screen.mhwarfare.control.land"),
                        button -> this.sendMenuButton(1))
                .m_252987_(flightRowX, buttonY, landWidth, 20)
                .m_253136_());
        fpvGearButton = this.m_142416_(Button
                .m_253074_(getGearButtonText(), button -> this.sendMenuButton(4))
                .m_252987_(flightRowX + landWidth + gap, buttonY, gearWidth, 20)
                .m_253136_());
        fpvFlightModeButton = this.m_142416_(Button
                .m_253074_(getFlightModeButtonText(), button -> this.sendMenuButton(3))
                .m_252987_(flightRowX + landWidth + gearWidth + gap * 2, buttonY, modeWidth, 20)
                .m_253136_());
        fpvRelayButton = this.m_142416_(Button
                .m_253074_(getFpvRelayButtonText(), button -> this.sendMenuButton(6))
                .m_252987_(flightRowX + landWidth + gearWidth + modeWidth + gap * 3, buttonY, relayWidth, 20)
                .m_253136_());
        // Parking brake (id 7) exists only in the FPV panel; the terminal layout has no button for
        // it.
        fpvParkingBrakeButton = this.m_142416_(Button
                .m_253074_(getParkingBrakeButtonText(), button -> this.sendMenuButton(7))
                .m_252987_(flightRowX + landWidth + gearWidth + modeWidth + relayWidth + gap * 4, buttonY,
                        parkingBrakeWidth, 20)
                .m_253136_());
        fpvControlButton = this.m_142416_(Button
                .m_253074_(getDirectControlButtonText(), button -> this.sendMenuButton(2))
                .m_252987_(flightRowX + landWidth + gearWidth + modeWidth + relayWidth + parkingBrakeWidth + gap * 5,
                        buttonY, controlWidth, 20)
                .m_253136_());
        // The four camera buttons act on ClientDroneFpvManager directly and send nothing through
        // the menu. updateButtons enables them only while canUseCameraControls is true.
        fpvSensorModeButton = this.m_142416_(Button
                .m_253074_(ClientDroneFpvManager.getSensorModeButtonText(), button -> ClientDroneFpvManager.toggleSensorMode())
                .m_252987_(cameraRowX, cameraButtonY, sensorModeWidth, 20)
                .m_253136_());
        fpvCameraModeButton = this.m_142416_(Button
                .m_253074_(ClientDroneFpvManager.getCameraModeButtonText(), button -> ClientDroneFpvManager.toggleCameraMode())
                .m_252987_(cameraRowX + sensorModeWidth + gap, cameraButtonY, cameraModeWidth, 20)
                .m_253136_());
        fpvTargetLockButton = this.m_142416_(Button
                .m_253074_(ClientDroneFpvManager.getTargetLockButtonText(), button -> ClientDroneFpvManager.toggleTargetLock())
                .m_252987_(cameraRowX + sensorModeWidth + cameraModeWidth + gap * 2, cameraButtonY, targetLockWidth, 20)
                .m_253136_());
        fpvCenterCameraButton = this.m_142416_(Button
                .m_253074_(Component.m_237115_("screen.mhwarfare.fpv.center_camera"),
                        button -> ClientDroneFpvManager.resetCamera())
                .m_252987_(cameraRowX + sensorModeWidth + cameraModeWidth + targetLockWidth + gap * 3, cameraButtonY,
                        centerCameraWidth, 20)
                .m_253136_());
        // Placed after the control button at the end of the flight row. It leaves FPV through
        // exitFpvMode, which also sends the empty key mask.
        fpvTerminalButton = this.m_142416_(Button
                .m_253074_(Component.m_237115_("screen.mhwarfare.fpv.terminal"), button -> exitFpvMode())
                .m_252987_(flightRowX + landWidth + gearWidth + modeWidth + relayWidth + parkingBrakeWidth + controlWidth + gap * 6,
                        buttonY, terminalWidth, 20)
                .m_253136_());
    }

    /**
     * Periodic update, and the order of its steps matters. First telemetry goes to the FPV manager
     * and the labels are refreshed. Then come pending direct-control and auto-FPV work, gamepad
     * buttons and FPV camera input. Last comes exactly one control output: gamepad axes in FPV
     * with a controller, otherwise the key mask.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();

        // The FPV manager gets the current attitude, flight mode and camera limits from f_97732_
        // before anything else runs, so later steps in this pass work with this pass's values.
        ClientDroneFpvManager.updateTelemetry(
                this.f_97732_.getDroneUUID(),
                this.f_97732_.getPitchDegrees(),
                this.f_97732_.getRollDegrees(),
                this.f_97732_.getFlightMode(),
                this.f_97732_.getCameraFieldOfViewDegrees(),
                this.f_97732_.getCameraMaximumZoom()
        );

        updateButtons();
        // Settles an outstanding direct-control request. If direct control is now on, the wait
        // ends. If it still has not appeared once the counter passes 60, the request is dropped
        // and auto-entry is cancelled, so the screen stops retrying on its own.
        if (directControlEnablePending) {
            if (this.f_97732_.isDirectControlEnabled()) {
                directControlEnablePending = false;
                directControlEnableWaitTicks = 0;
            } else if (++directControlEnableWaitTicks > 60) {
                directControlEnablePending = false;
                directControlEnableWaitTicks = 0;
                autoEnterFpvPending = false;
            }
        }
        // While auto-entry is pending, this calls enterFpvMode on every eligible pass. That method
        // either attaches the camera or sends at most one direct-control request and keeps
        // auto-entry pending.
        if (autoEnterFpvPending && !fpvMode && canStartFpv()) {
            enterFpvMode();
        }
        // Polled on every pass, in or out of FPV, so gamepad buttons also drive the terminal
        // layout.
        gamepadState = gamepad.poll();
        // A true result means FPV was just entered or left from the gamepad. The rest of the pass
        // is skipped, so no control output is sent under the old mode.
        if (handleGamepadButtons()) {
            return;
        }

        // fpvSessionTicks advances only while FPV is active. If the FPV manager has stopped by
        // itself, the screen returns to the terminal layout and drops the smoothed gamepad axes,
        // without the empty mask that exitFpvMode sends.
        if (fpvMode) {
            fpvSessionTicks++;
            updateFpvCameraControls();
            if (!ClientDroneFpvManager.isActive()) {
                fpvMode = false;
                resetGamepadControl();
                updateButtonVisibility();
            }
        }

        // Control output goes out only while direct control is on and the drone is FLYING or in
        // GROUND_TAKEOFF. In any other case the key-mask state is reset, so the first mask after
        // control resumes is sent at once rather than waiting for a change.
        Sych1State controlState = this.f_97732_.getDroneState();
        if (!this.f_97732_.isDirectControlEnabled()
                || controlState != Sych1State.FLYING && controlState != Sych1State.GROUND_TAKEOFF) {
            resetControlSending();
            return;
        }

        // With a controller in FPV, the analogue input path replaces the key mask.
        if (fpvMode && gamepadState.connected()) {
            updateGamepadFlightControls();
            return;
        }

        // The mask is sent as id 100 + mask whenever it changes, and otherwise every third pass.
        // After a send the cooldown is 2, the next two unchanged passes count it down to 0, and
        // the pass after that resends. Holding W alone gives mask 1, which goes out as id 101 on
        // passes 1, 4, 7 and so on.
        int controlMask = readControlMask();
        if (controlMask != previousControlMask || controlSendCooldown <= 0) {
            this.sendMenuButton(100 + controlMask);
            previousControlMask = controlMask;
            controlSendCooldown = 2;
        } else {
            controlSendCooldown--;
        }
    }

    /**
     * Runs on every FPV pass. Camera yaw and pitch are passed on each call, even when both are
     * zero. Zoom is applied only when the delta exceeds 0.001 in magnitude, and it is scaled by
     * 0.12, so a resolver delta of 1.0 adjusts zoom by 0.12; mouse scroll in m_6050_ passes its
     * delta unscaled.
     */
    private void updateFpvCameraControls() {
        // Camera look and zoom come from the resolver's camera bindings.
        if (this.f_96541_ == null || !fpvMode) {
            return;
        }
        long window = this.f_96541_.m_91268_().m_85439_();
        DroneGamepadSettings settings = DroneGamepadSettings.get();
        DroneCameraAxes cameraAxes = DroneControlInputResolver.readCameraAxes(window, gamepadState, settings);
        ClientDroneFpvManager.setCameraInput(cameraAxes.yaw(), cameraAxes.pitch());
        double zoomDelta = DroneControlInputResolver.readZoomDelta(gamepadState, settings);
        if (Math.abs(zoomDelta) > 0.001) {
            ClientDroneFpvManager.adjustZoom(zoomDelta * 0.12);
        }
    }

    /**
     * Turns gamepad input into a Sych1ControlInputC2SPacket instead of the key mask. Axes are
     * always read with the FIXED_WING profile, and whether the gamepad camera layer is held is
     * passed along with them.
     */
    private void updateGamepadFlightControls() {
        if (!gamepadState.connected() || this.f_96541_ == null) {
            return;
        }

        DroneGamepadSettings settings = DroneGamepadSettings.get();
        long window = this.f_96541_.m_91268_().m_85439_();
        boolean cameraLayer = DroneControlInputResolver.gamepadCameraLayerDown(gamepadState);
        DroneControlAxes axes = DroneControlInputResolver.readAxes(
                DroneControlProfile.FIXED_WING,
                window,
                gamepadState,
                settings,
                cameraLayer);

        // Each stored axis moves from its previous value toward the resolver's new target through
        // GamepadAxisMath.approach, using separate rise and fall rates from the settings. The
        // values therefore carry over from pass to pass until resetGamepadControl zeroes them.
        gamepadPitch = GamepadAxisMath.approach(gamepadPitch, axes.longitudinal(),
                settings.axisRisePerTick, settings.axisFallPerTick);
        gamepadRoll = GamepadAxisMath.approach(gamepadRoll, axes.lateral(),
                settings.axisRisePerTick, settings.axisFallPerTick);
        gamepadYaw = GamepadAxisMath.approach(gamepadYaw, axes.yaw(),
                settings.axisRisePerTick, settings.axisFallPerTick);
        // Throttle has its own rates. It uses the gamepad axis rates when the keyboard throttle is
        // idle, and the scaled response rate in both directions when the keyboard throttle is
        // active in the window.
        boolean analogueThrottle = gamepadState.connected()
                && !DroneControlInputResolver.isKeyboardThrottleActive(window);
        gamepadThrottle = GamepadAxisMath.approach(gamepadThrottle, axes.vertical(),
                analogueThrottle
                ? ThrottleControlMath.gamepadAxisRiseRate(settings.axisRisePerTick)
                : ThrottleControlMath.scaledResponseRate(settings.axisRisePerTick),
                analogueThrottle
                ? ThrottleControlMath.gamepadAxisFallRate(settings.axisFallPerTick)
                : ThrottleControlMath.scaledResponseRate(settings.axisFallPerTick));

        // The post-decrement plus the reset to 1 sends on every other pass. At 0 the test passes
        // and the packet goes out; the next pass sees 1 and counts down to 0, and the one after
        // sends again. resetGamepadControl sets the cooldown to 0, so the first pass after a reset
        // always sends.
        if (gamepadSendCooldown-- <= 0) {
            ModNetworking.sendToServer(new Sych1ControlInputC2SPacket(
                    this.f_97732_.getDroneUUID(), gamepadPitch, gamepadRoll, gamepadYaw, gamepadThrottle));
            gamepadSendCooldown = 1;
        }
    }

    /**
     * Checks each gamepad action independently, so several menu ids can go out in one pass.
     * Engine, takeoff/landing, gear, direct control and relay use the same can* checks as their
     * buttons; flight mode has no check, and the camera actions work only in FPV. Returns true
     * only when FPV is entered or left, which ends the current m_181908_ pass.
     */
    private boolean handleGamepadButtons() {
        if (!gamepadState.connected()) {
            return false;
        }

        if (DroneControlInputResolver.gamepadArmPressed(gamepadState) && this.f_97732_.canUseEngineButton()) {
            sendMenuButton(0);
        }
        if (DroneControlInputResolver.gamepadPrimaryActionPressed(gamepadState)
                && this.f_97732_.canUseTakeoffLandingButton()) {
            sendMenuButton(1);
        }
        if (fpvMode && DroneControlInputResolver.gamepadSensorPressed(gamepadState)) {
            ClientDroneFpvManager.toggleSensorMode();
        }
        if (fpvMode && DroneControlInputResolver.gamepadCameraModePressed(gamepadState)) {
            ClientDroneFpvManager.toggleCameraMode();
        }
        // Target lock, flight mode, direct control, relay and gear read fixed button indices 9,
        // 12, 11, 13 and 14 rather than going through a resolver lookup.
        if (fpvMode && gamepadState.pressed(9)) {
            ClientDroneFpvManager.toggleTargetLock();
        }
        if (fpvMode && DroneControlInputResolver.gamepadCameraCenterPressed(gamepadState)) {
            ClientDroneFpvManager.resetCamera();
        }
        if (gamepadState.pressed(14) && this.f_97732_.canToggleGear()) {
            sendMenuButton(4);
        }
        if (gamepadState.pressed(12)) {
            sendMenuButton(3);
        }
        if (gamepadState.pressed(11) && this.f_97732_.canToggleDirectControl()) {
            sendMenuButton(2);
        }
        if (gamepadState.pressed(13) && this.f_97732_.canToggleRelay()) {
            sendMenuButton(6);
        }
        // Index 7 toggles FPV either way and reports true even when enterFpvMode declines, for
        // example while it waits for direct control.
        if (gamepadState.pressed(7)) {
            if (fpvMode) {
                exitFpvMode();
            } else {
                enterFpvMode();
            }
            return true;
        }
        // The resolver's exit action only leaves FPV; in the terminal layout it does nothing.
        if (fpvMode && DroneControlInputResolver.gamepadExitPressed(gamepadState)) {
            exitFpvMode();
            return true;
        }
        return false;
    }

    /**
     * Folds a pair of opposing digital inputs into one axis: +1 for positive only, -1 for negative
     * only, and 0 when both or neither are held.
     */
    private static float axis(boolean positive, boolean negative) {
        return (positive ? 1.0F : 0.0F) - (negative ? 1.0F : 0.0F);
    }

    /**
     * Picks the input with the larger magnitude and keeps the first on a tie; for 0.4 and -0.7 the
     * result is -0.7.
     */
    private static float strongest(float first, float second) {
        return Math.abs(second) > Math.abs(first) ? second : first;
    }

    /**
     * Finds the client-side drone entity whose m_20148_ matches the menu's UUID, searching a box
     * built from f_91074_ with a 2048.0 margin, and returns the first match. Returns null when
     * f_91073_ or f_91074_ is missing or nothing matches, so every caller must accept null.
     */
    private Sych1Entity findClientDrone() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || this.f_96541_.f_91074_ == null) {
            return null;
        }

        AABB searchArea = this.f_96541_.f_91074_.m_20191_().m_82400_(2048.0);
        List<Sych1Entity> drones = this.f_96541_.f_91073_.m_6443_(
                Sych1Entity.class,
                searchArea,
                drone -> drone.m_20148_().equals(this.f_97732_.getDroneUUID())
        );
        return drones.isEmpty() ? null : drones.get(0);
    }

    /**
     * Returns true when FPV is active afterwards. When the drone cannot stream, it returns false
     * and changes nothing. When direct control is off, it returns false after sending at most one
     * direct-control request (id 5) and keeps auto-entry pending, so m_181908_ retries until the
     * request succeeds or times out.
     */
    private boolean enterFpvMode() {
        if (fpvMode) {
            return true;
        }
        if (!canStartFpv()) {
            return false;
        }

        // The lookup may yield null, and the result is passed to ClientDroneFpvManager.start
        // unchanged.
        Sych1Entity drone = findClientDrone();
        // FPV only attaches once the server reports direct control as enabled; request it first.
        if (!this.f_97732_.isDirectControlEnabled()) {
            if (!directControlEnablePending) {
                sendMenuButton(5);
                directControlEnablePending = true;
                directControlEnableWaitTicks = 0;
            }
            autoEnterFpvPending = true;
            return false;
        }

        directControlEnablePending = false;
        directControlEnableWaitTicks = 0;
        // If the FPV manager refuses to start, nothing else changes and autoEnterFpvPending keeps
        // its value, so a pending auto-entry is tried again on later passes.
        if (!ClientDroneFpvManager.start(this.f_97732_.getDroneUUID(), drone)) {
            return false;
        }

        // Entry resets the session time, the key-mask state, the smoothed axes and the gamepad,
        // and marks the gamepad DISCONNECTED until the next poll, so input from before entry is
        // not carried over. It also clears auto-entry, so leaving FPV later does not re-enter on
        // its own.
        fpvMode = true;
        autoEnterFpvPending = false;
        fpvPanelExpanded = true;
        fpvSessionTicks = 0;
        resetControlSending();
        resetGamepadControl();
        gamepad.reset();
        gamepadState = DroneGamepad.State.DISCONNECTED;
        updateButtonVisibility();
        return true;
    }

    /**
     * Leaves FPV and restores the terminal layout. autoEnterFpvPending is not touched here, and
     * entry already cleared it, so the screen stays in the terminal until the takeoff/landing
     * button or enterFpvMode sets it again.
     */
    private void exitFpvMode() {
        if (!fpvMode) {
            return;
        }

        // Id 100 is the key mask with no bits set. It is sent before the FPV manager stops.
        sendMenuButton(100);
        ClientDroneFpvManager.stop();
        fpvMode = false;
        directControlEnablePending = false;
        directControlEnableWaitTicks = 0;
        resetControlSending();
        resetGamepadControl();
        gamepad.reset();
        gamepadState = DroneGamepad.State.DISCONNECTED;
        updateButtonVisibility();
    }

    /**
     * Never shows both sets. Terminal buttons appear only outside FPV. In FPV the toggle is always
     * shown and the rest only while the panel is expanded. Both relay buttons also need
     * hasRelayModule, which is checked when this method runs, not on every pass.
     */
    private void updateButtonVisibility() {
        boolean terminalVisible = !fpvMode;
        engineButton.f_93624_ = terminalVisible;
        takeoffLandingButton.f_93624_ = terminalVisible;
        gearButton.f_93624_ = terminalVisible;
        directControlButton.f_93624_ = terminalVisible;
        flightModeButton.f_93624_ = terminalVisible;
        fpvEnterButton.f_93624_ = terminalVisible;
        relayButton.f_93624_ = terminalVisible && this.f_97732_.hasRelayModule();

        fpvPanelToggleButton.f_93624_ = fpvMode;
        boolean panelVisible = fpvMode && fpvPanelExpanded;
        fpvLandButton.f_93624_ = panelVisible;
        fpvGearButton.f_93624_ = panelVisible;
        fpvControlButton.f_93624_ = panelVisible;
        fpvFlightModeButton.f_93624_ = panelVisible;
        fpvRelayButton.f_93624_ = panelVisible && this.f_97732_.hasRelayModule();
        fpvParkingBrakeButton.f_93624_ = panelVisible;
        fpvSensorModeButton.f_93624_ = panelVisible;
        fpvCameraModeButton.f_93624_ = panelVisible;
        fpvTargetLockButton.f_93624_ = panelVisible;
        fpvCenterCameraButton.f_93624_ = panelVisible;
        fpvTerminalButton.f_93624_ = panelVisible;
        // The toggle label is refreshed here, next to the visibility change, because updateButtons
        // never sets it.
        fpvPanelToggleButton.m_93666_(getPanelToggleText());
    }

    /**
     * Runs at build time and on every m_181908_ pass. It recomputes labels from the current state
     * and gates each button through the matching can* check on f_97732_. Paired terminal and FPV
     * buttons share one computed label; the two flight-mode buttons get new labels but no gate.
     */
    private void updateButtons() {
        engineButton.m_93666_(getEngineButtonText());
        engineButton.f_93623_ = this.f_97732_.canUseEngineButton();
        takeoffLandingButton.m_93666_(getTakeoffLandingButtonText());
        takeoffLandingButton.f_93623_ = this.f_97732_.canUseTakeoffLandingButton();
        Component gearText = getGearButtonText();
        gearButton.m_93666_(gearText);
        gearButton.f_93623_ = this.f_97732_.canToggleGear();
        fpvGearButton.m_93666_(gearText);
        fpvGearButton.f_93623_ = this.f_97732_.canToggleGear();
        Component controlText = getDirectControlButtonText();
        directControlButton.m_93666_(controlText);
        directControlButton.f_93623_ = this.f_97732_.canToggleDirectControl();
        fpvControlButton.m_93666_(controlText);
        fpvControlButton.f_93623_ = this.f_97732_.canToggleDirectControl();
        Component modeText = getFlightModeButtonText();
        flightModeButton.m_93666_(modeText);
        fpvFlightModeButton.m_93666_(modeText);
        fpvRelayButton.m_93666_(getFpvRelayButtonText());
        fpvRelayButton.f_93623_ = this.f_97732_.canToggleRelay();
        fpvParkingBrakeButton.m_93666_(getParkingBrakeButtonText());
        fpvParkingBrakeButton.f_93623_ = this.f_97732_.canToggleParkingBrake();
        fpvSensorModeButton.m_93666_(ClientDroneFpvManager.getSensorModeButtonText());
        fpvCameraModeButton.m_93666_(ClientDroneFpvManager.getCameraModeButtonText());
        fpvTargetLockButton.m_93666_(ClientDroneFpvManager.getTargetLockButtonText());
        boolean cameraControlsAvailable = ClientDroneFpvManager.canUseCameraControls();
        fpvSensorModeButton.f_93623_ = cameraControlsAvailable;
        fpvCameraModeButton.f_93623_ = cameraControlsAvailable;
        fpvTargetLockButton.f_93623_ = cameraControlsAvailable;
        fpvCenterCameraButton.f_93623_ = cameraControlsAvailable;
        relayButton.m_93666_(getRelayButtonText());
        relayButton.f_93623_ = this.f_97732_.canToggleRelay();
        // The enter button is also disabled while a direct-control request is pending, matching
        // enterFpvMode's own guard against a second request.
        fpvEnterButton.f_93623_ = canStartFpv() && !directControlEnablePending;
        // Because the FPV land button shares id 1 with takeoff, it is limited to the FLYING state
        // on top of the usual takeoff/landing check.
        fpvLandButton.f_93623_ = this.f_97732_.canUseTakeoffLandingButton()
                && this.f_97732_.getDroneState() == Sych1State.FLYING;
    }

    private Component getPanelToggleText() {
        // ▼ while the panel is expanded, ▲ while it is collapsed.
        return Component.m_237113_(fpvPanelExpanded ? "▼" : "▲");
    }

    /**
     * FPV needs a state that supports remote view and a signal above zero. This check applies both
     * to the enter button and to auto-entry on each pass.
     */
    private boolean canStartFpv() {
        Sych1State state = this.f_97732_.getDroneState();
        return state.supportsRemoteView() && this.f_97732_.getSignalStrength() > 0;
    }

    /**
     * Any flight mode other than ACROBAT is labelled stabilized. The mode name goes into the
     * screen.mhwarfare.flight_mode key as an argument.
     */
    private Component getFlightModeButtonText() {
        Component modeName = this.f_97732_.getFlightMode() == Sych1FlightMode.ACROBAT
                ? Component.m_237115_("screen.mhwarfare.flight_mode.acrobat")
                : Component.m_237115_("screen.mhwarfare.flight_mode.stabilized");
        return Component.m_237110_("screen.mhwarfare.flight_mode", modeName);
    }

    /**
     * The stop label shows only in IDLE_ON_GROUND; every other state shows start.
     */
    private Component getEngineButtonText() {
        return this.f_97732_.getDroneState() == Sych1State.IDLE_ON_GROUND
                ? Component.m_237115_("screen.mhwarfare.control.engine_stop")
                : Component.m_237115_("screen.mhwarfare.control.engine_start");
    }

    /**
     * Shows land in FLYING and takeoff in every other state, GROUND_TAKEOFF included.
     */
    private Component getTakeoffLandingButtonText() {
        return this.f_97732_.getDroneState() == Sych1State.FLYING
                ? Component.m_237115_("screen.mhwarfare.control.land")
                : Component.m_237115_("screen.mhwarfare.control.takeoff");
    }

    /**
     * The label is the opposite of the current gear state: retracted gear shows deploy, otherwise
     * it shows retract.
     */
    private Component getGearButtonText() {
        return Component.m_237115_(this.f_97732_.isGearRetracted()
                ? "screen.mhwarfare.control.gear_deploy"
                : "screen.mhwarfare.control.gear_retract");
    }

    private Component getRelayButtonText() {
        return Component.m_237115_(this.f_97732_.isRelayEnabled()
                ? "screen.mhwarfare.control.relay_disable"
                : "screen.mhwarfare.control.relay_enable");
    }

    /**
     * Makes the same choice as getRelayButtonText, but with keys from the fpv namespace so the FPV
     * panel can use its own wording.
     */
    private Component getFpvRelayButtonText() {
        return Component.m_237115_(this.f_97732_.isRelayEnabled()
                ? "screen.mhwarfare.fpv.relay_disable"
                : "screen.mhwarfare.fpv.relay_enable");
    }

    private Component getParkingBrakeButtonText() {
        return Component.m_237115_(this.f_97732_.isParkingBrakeEnabled()
                ? "screen.mhwarfare.fpv.parking_brake_on"
                : "screen.mhwarfare.fpv.parking_brake_off");
    }

    private Component getDirectControlButtonText() {
        return this.f_97732_.isDirectControlEnabled()
                ? Component.m_237115_("screen.mhwarfare.control.direct_disable")
                : Component.m_237115_("screen.mhwarfare.control.direct_enable");
    }

    /**
     * Every menu action goes through here with a numeric id: 0 engine, 1 takeoff/landing, 2 direct
     * control, 3 flight mode, 4 gear, 5 direct-control request from enterFpvMode, 6 relay, 7
     * parking brake, and 100 to 355 for key masks. If f_96541_ or its f_91072_ is null, the id is
     * dropped without notice.
     */
    private void sendMenuButton(int buttonId) {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, buttonId);
        }
    }

    // One bit per held flight key; sent to the server as button id 100 + mask.
    private int readControlMask() {
        if (this.f_96541_ == null) {
            return 0;
        }

        long window = this.f_96541_.m_91268_().m_85439_();
        int mask = 0;
        // For example, W, D and Space held give 0x01 | 0x08 | 0x40 = 0x49 = 73, sent as id 173.
        // Both shift keys set the same bit, 0x80.
        if (isKeyPressed(window, GLFW.GLFW_KEY_W)) mask |= 0x01;
        if (isKeyPressed(window, GLFW.GLFW_KEY_S)) mask |= 0x02;
        if (isKeyPressed(window, GLFW.GLFW_KEY_A)) mask |= 0x04;
        if (isKeyPressed(window, GLFW.GLFW_KEY_D)) mask |= 0x08;
        if (isKeyPressed(window, GLFW.GLFW_KEY_Q)) mask |= 0x10;
        if (isKeyPressed(window, GLFW.GLFW_KEY_E)) mask |= 0x20;
        if (isKeyPressed(window, GLFW.GLFW_KEY_SPACE)) mask |= 0x40;
        if (isKeyPressed(window, GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyPressed(window, GLFW.GLFW_KEY_RIGHT_SHIFT)) {
            mask |= 0x80;
        }
        return mask;
    }

    /**
     * Reads the held state straight from the window through InputConstants rather than from key
     * events. That is how the mask still sees W, A, S, D and the other flight keys even though
     * m_7933_ consumes their events.
     */
    private boolean isKeyPressed(long window, int keyCode) {
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(window, keyCode);
    }

    /**
     * In FPV, any nonzero scroll goes to the camera zoom unscaled and is consumed; outside FPV,
     * scrolling falls through to the base screen.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (fpvMode && scrollDelta != 0.0) {
            ClientDroneFpvManager.adjustZoom(scrollDelta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    /**
     * The order of checks matters. FPV shortcuts come first and apply only in FPV; the arm key and
     * G apply in both modes. Any other reserved flight or camera key is consumed without action so
     * it never reaches the base handler. In FPV, Escape only leaves FPV.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (fpvMode && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            exitFpvMode();
            return true;
        }
        if (fpvMode && keyCode == GLFW.GLFW_KEY_C) {
            ClientDroneFpvManager.toggleCameraMode();
            return true;
        }
        if (fpvMode && keyCode == GLFW.GLFW_KEY_N) {
            ClientDroneFpvManager.toggleSensorMode();
            return true;
        }
        if (fpvMode && keyCode == GLFW.GLFW_KEY_L) {
            ClientDroneFpvManager.toggleTargetLock();
            return true;
        }
        if (fpvMode && (keyCode == GLFW.GLFW_KEY_EQUAL || keyCode == GLFW.GLFW_KEY_KP_ADD)) {
            ClientDroneFpvManager.adjustZoom(1.0);
            return true;
        }
        if (fpvMode && (keyCode == GLFW.GLFW_KEY_MINUS || keyCode == GLFW.GLFW_KEY_KP_SUBTRACT)) {
            ClientDroneFpvManager.adjustZoom(-1.0);
            return true;
        }
        if (fpvMode && keyCode == GLFW.GLFW_KEY_R) {
            ClientDroneFpvManager.resetCamera();
            return true;
        }
        // The arm key is consumed even when the engine button is unavailable, so it never reaches
        // the base handler.
        if (DroneControlInputResolver.isArmToggleKey(keyCode)) {
            if (this.f_97732_.canUseEngineButton()) {
                sendMenuButton(0);
            }
            return true;
        }
        // Sends gear id 4 only on the first press event. Repeats while G is held see gearKeyHeld
        // true and do nothing until m_7920_ clears it.
        if (keyCode == GLFW.GLFW_KEY_G) {
            if (!gearKeyHeld && this.f_97732_.canToggleGear()) {
                sendMenuButton(4);
            }
            gearKeyHeld = true;
            return true;
        }
        // W, A, S, D and the other control keys are read through the mask each pass, so their
        // events are swallowed here. The FPV shortcut keys are on the same list, so in the
        // terminal layout they are swallowed too.
        if (isReservedControlKey(keyCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Releasing G re-arms the gear key. Releases of reserved keys are swallowed just like their
     * presses.
     */
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_G) {
            gearKeyHeld = false;
            return true;
        }
        if (isReservedControlKey(keyCode)) {
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    /**
     * Covers the eight mask keys, the arrow keys, R, C, L, N and the four zoom keys. G and Escape
     * are not on the list.
     */
    private boolean isReservedControlKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_W
                || keyCode == GLFW.GLFW_KEY_S
                || keyCode == GLFW.GLFW_KEY_A
                || keyCode == GLFW.GLFW_KEY_D
                || keyCode == GLFW.GLFW_KEY_Q
                || keyCode == GLFW.GLFW_KEY_E
                || keyCode == GLFW.GLFW_KEY_SPACE
                || keyCode == GLFW.GLFW_KEY_LEFT_SHIFT
                || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT
                || keyCode == GLFW.GLFW_KEY_LEFT
                || keyCode == GLFW.GLFW_KEY_RIGHT
                || keyCode == GLFW.GLFW_KEY_UP
                || keyCode == GLFW.GLFW_KEY_DOWN
                || keyCode == GLFW.GLFW_KEY_R
                || keyCode == GLFW.GLFW_KEY_C
                || keyCode == GLFW.GLFW_KEY_L
                || keyCode == GLFW.GLFW_KEY_N
                || keyCode == GLFW.GLFW_KEY_EQUAL
                || keyCode == GLFW.GLFW_KEY_MINUS
                || keyCode == GLFW.GLFW_KEY_KP_ADD
                || keyCode == GLFW.GLFW_KEY_KP_SUBTRACT;
    }

    /**
     * Draws the FPV HUD or the terminal background depending on the mode, then calls
     * restoreReadableWidgetRenderState whichever branch ran.
     */
    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        if (fpvMode) {
            drawFpvHud(guiGraphics, partialTick);
        } else {
            drawTerminalBackground(guiGraphics);
        }
        restoreReadableWidgetRenderState();
    }

    /**
     * Fills the whole f_97726_ by f_97727_ panel and draws a 3-high accent strip along its top. It
     * then adds three framed panels and the live gauges, all offset from f_97735_ and f_97736_.
     * The text inside is drawn by m_280003_.
     */
    private void drawTerminalBackground(GuiGraphics guiGraphics) {
        int left = this.f_97735_;
        int top = this.f_97736_;

        guiGraphics.m_280509_(left, top, left + this.f_97726_, top + this.f_97727_, 0xFF11171C);
        guiGraphics.m_280509_(left, top, left + this.f_97726_, top + 3, 0xFF39B9E8);

        drawPanel(guiGraphics, left + 10, top + 25, 108, 98);
        drawPanel(guiGraphics, left + 128, top + 25, 110, 98);
        drawPanel(guiGraphics, left + 10, top + 126, 228, 70);
        drawAirframeConditionBar(guiGraphics, left + 140, top + 70, 86, 9);
        drawSignalBar(guiGraphics, left + 140, top + 100, 86, 9);
        drawArtificialHorizon(guiGraphics, left + 92, top + 143, 64, 42);
    }

    /**
     * Lays out the HUD in design units and scales the pose by hudScale once, so every draw call
     * below uses unscaled numbers. The scale is applied between m_85836_ and m_85849_ on
     * m_280168_.
     */
    private void drawFpvHud(GuiGraphics guiGraphics, float partialTick) {
        float hudScale = fullscreenHudScale();
        int hudWidth = fullscreenHudDesignWidth(hudScale);
        int hudHeight = fullscreenHudDesignHeight(hudScale);
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(hudScale, hudScale, 1.0F);
        drawScaledFpvHud(guiGraphics, partialTick, hudWidth, hudHeight);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Draw order decides what covers what. First the sensor overlay, then a near-opaque fill while
     * connecting, then frame, status, reticle, scales, mission and telemetry. After that come the
     * target box and warnings, and the backing for the bottom panel last.
     */
    private void drawScaledFpvHud(GuiGraphics guiGraphics, float partialTick, int hudWidth, int hudHeight) {
        int centerX = hudWidth / 2;
        int centerY = hudHeight / 2;
        // The reticle and the target box share this point, 4 left of centre, so the two stay
        // aligned.
        int sightCenterX = centerX - 4;
        boolean connecting = ClientDroneFpvManager.isWaitingForDrone();

        if (!connecting) {
            FpvSensorOverlayRenderer.render(guiGraphics, hudWidth, hudHeight, ClientDroneFpvManager.getSensorMode(), partialTick);
        }

        if (connecting) {
            guiGraphics.m_280509_(0, 0, hudWidth, hudHeight, 0xEE020607);
        }

        // With the panel expanded, 96 units at the bottom are left to the buttons, and the panel
        // backing starts 88 from the bottom. Collapsed, only 18 are left, for the toggle. The
        // frame, mission panel and telemetry rows all follow this value.
        int contentBottom = fpvPanelExpanded ? hudHeight - 96 : hudHeight - 18;
        drawSychOperatorFrame(guiGraphics, hudWidth, contentBottom);
        drawSychTopStatus(guiGraphics, hudWidth, centerX);
        drawSychCameraAndAutopilotStatus(guiGraphics);
        drawSychReconReticle(guiGraphics, sightCenterX, centerY);
        drawSychAltitudeScale(guiGraphics, centerY);
        drawSychMissionPanel(guiGraphics, hudWidth, centerX, contentBottom);
        drawSychBottomTelemetry(guiGraphics, hudWidth, contentBottom, centerX);
        drawCameraTargetHud(guiGraphics, sightCenterX, centerY);
        // Any power status other than NOMINAL adds a centred warning at y 72, in the colour from
        // getPowerStatusColor.
        if (this.f_97732_.getPowerStatus() != DronePowerStatus.NOMINAL) {
            guiGraphics.m_280653_(this.f_96547_,
                    Component.m_237115_(this.f_97732_.getPowerStatus().getTranslationKey()),
                    centerX,
                    72,
                    getPowerStatusColor());
        }

        // While waiting for the drone, a 192 by 34 box with the connection status text is drawn
        // over the middle of the HUD.
        if (connecting) {
            guiGraphics.m_280509_(centerX - 96, centerY - 17, centerX + 96, centerY + 17, 0xD007100D);
            guiGraphics.m_280653_(this.f_96547_,
                    ClientDroneFpvManager.getConnectionStatusMessage(),
                    centerX,
                    centerY - 4,
                    SYCH_HUD_AMBER);
        }

        if (fpvPanelExpanded) {
            guiGraphics.m_280509_(0, hudHeight - 88, hudWidth, hudHeight, 0xB0050B08);
            guiGraphics.m_280509_(0, hudHeight - 89, hudWidth, hudHeight - 88, SYCH_HUD_GREEN_FAINT);
        }
    }

    /**
     * Draws eight 1-wide strokes that form L-shaped corners 34 long, inset 16 from the sides and
     * top. The bottom edge follows the content area but stays at least 80 below the top, at 96, so
     * even a short canvas gets a visible frame.
     */
    private void drawSychOperatorFrame(GuiGraphics graphics, int width, int bottom) {
        int left = 16;
        int right = width - 16;
        int top = 16;
        int safeBottom = Math.max(top + 80, bottom);
        int corner = 34;

        graphics.m_280509_(left, top, left + corner, top + 1, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(left, top, left + 1, top + corner, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(right - corner, top, right, top + 1, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(right - 1, top, right, top + corner, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(left, safeBottom - 1, left + corner, safeBottom, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(left, safeBottom - corner, left + 1, safeBottom, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(right - corner, safeBottom - 1, right, safeBottom, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(right - 1, safeBottom - corner, right, safeBottom, SYCH_HUD_GREEN_DIM);
    }

    /**
     * Top row: the callsign on the left, the compass tape in the middle, and from the right edge
     * inwards the REC timer, the link percentage and the signal bars. The link text turns red at
     * 20% and below.
     */
    private void drawSychTopStatus(GuiGraphics graphics, int width, int centerX) {
        graphics.m_280056_(this.f_96547_, "SYCH-1", 30, 26, SYCH_HUD_GREEN, false);
        graphics.m_280509_(30, 38, 66, 39, SYCH_HUD_GREEN_DIM);

        drawSychCompassTape(graphics, centerX, this.f_97732_.getHeadingDegrees());

        String link = "LINK " + this.f_97732_.getSignalStrength() + "%";
        // Shows session time as mm:ss. After 1300 passes, seconds is 65 and the text reads REC
        // 01:05. Minutes are not capped, so past 99 they simply take more digits.
        int seconds = fpvSessionTicks / 20;
        String recording = String.format(Locale.ROOT, "REC %02d:%02d  ●", seconds / 60, seconds % 60);
        int right = width - 30;
        graphics.m_280056_(this.f_96547_, recording, right - this.f_96547_.m_92895_(recording), 26, SYCH_HUD_GREEN, false);
        // The link text ends 26 left of the REC text and the bars start 34 left of the link text,
        // so all three stay right-aligned as the texts change width.
        int linkX = right - this.f_96547_.m_92895_(recording) - 26 - this.f_96547_.m_92895_(link);
        graphics.m_280056_(this.f_96547_, link, linkX, 26,
                this.f_97732_.getSignalStrength() > 20 ? SYCH_HUD_GREEN : SYCH_HUD_RED, false);
        drawSychSignalBars(graphics, linkX - 34, 25, this.f_97732_.getSignalStrength());
    }

    /**
     * Five bars with heights 3, 5, 7, 9 and 11, bottoms aligned at y + 11, placed 5 apart. The
     * number of lit bars is (signal + 19) / 20 clamped to 0..5, so 0 lights none, 1 to 20 light
     * one, 41 lights three, and 81 or more light all five.
     */
    private void drawSychSignalBars(GuiGraphics graphics, int x, int y, int signalPercent) {
        int active = Mth.m_14045_((signalPercent + 19) / 20, 0, 5);
        for (int index = 0; index < 5; index++) {
            int barHeight = 3 + index * 2;
            int color = index < active ? SYCH_HUD_GREEN : SYCH_HUD_GREEN_FAINT;
            graphics.m_280509_(x + index * 5, y + 11 - barHeight, x + index * 5 + 3, y + 11, color);
        }
    }

    /**
     * Shows a ±75 degree window around the heading as 11 ticks every 15 degrees, at 2.15 units per
     * degree, so the outer ticks sit 161 either side of centre. The centre tick is 9 tall, ticks
     * at multiples of 30 from centre are 7, and the rest are 4.
     */
    private void drawSychCompassTape(GuiGraphics graphics, int centerX, float heading) {
        int baseline = 31;
        int left = centerX - 180;
        int right = centerX + 180;
        graphics.m_280509_(left, baseline, right, baseline + 1, SYCH_HUD_GREEN_FAINT);

        for (int offset = -75; offset <= 75; offset += 15) {
            int x = centerX + Math.round(offset * 2.15F);
            // floorMod keeps the labels in 0..359 across north. For example, heading 358.6 rounds
            // to 359, and offset +15 gives 374, which is labelled 014.
            int value = Math.floorMod(Math.round(heading) + offset, 360);
            int tickHeight = offset == 0 ? 9 : offset % 30 == 0 ? 7 : 4;
            graphics.m_280509_(x, baseline, x + 1, baseline + tickHeight, offset == 0 ? SYCH_HUD_GREEN : SYCH_HUD_GREEN_DIM);
            String label = sychCompassLabel(value);
            graphics.m_280137_(this.f_96547_, label, x, 17, SYCH_HUD_GREEN);
        }

        // The boxed readout is the rounded heading as three digits. The box is the text width plus
        // 8, and its right side uses (boxWidth + 1) / 2 so that odd widths still close.
        String headingText = String.format(Locale.ROOT, "%03d", Math.floorMod(Math.round(heading), 360));
        int boxWidth = this.f_96547_.m_92895_(headingText) + 8;
        graphics.m_280509_(centerX - boxWidth / 2, 7, centerX + (boxWidth + 1) / 2, 8, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(centerX - boxWidth / 2, 8, centerX - boxWidth / 2 + 1, 19, SYCH_HUD_GREEN_DIM);
        graphics.m_280509_(centerX + (boxWidth + 1) / 2 - 1, 8, centerX + (boxWidth + 1) / 2, 19, SYCH_HUD_GREEN_DIM);
        graphics.m_280137_(this.f_96547_, headingText, centerX, 10, SYCH_HUD_GREEN);
        graphics.m_280509_(centerX - 1, 42, centerX + 2, 48, SYCH_HUD_GREEN);
    }

    /**
     * Lists the three sensor modes with the active one boxed and bright. Below AUTO MODE it shows
     * the autopilot label, bright only when the route is enabled.
     */
    private void drawSychCameraAndAutopilotStatus(GuiGraphics graphics) {
        int x = 30;
        int y = 54;
        graphics.m_280056_(this.f_96547_, "CAM MODE", x, y, SYCH_HUD_GREEN_DIM, false);
        FpvSensorMode active = ClientDroneFpvManager.getSensorMode();
        FpvSensorMode[] modes = {FpvSensorMode.DAY, FpvSensorMode.NIGHT_VISION, FpvSensorMode.THERMAL};
        for (int index = 0; index < modes.length; index++) {
            FpvSensorMode mode = modes[index];
            // The switch has no default, so the compiler requires it to cover every FpvSensorMode
            // constant. A new mode must get a label here, and an entry in modes, before it is
            // shown.
            String label = switch (mode) {
                case DAY -> "DAY";
                case NIGHT_VISION -> "NV";
                case THERMAL -> "THERMAL";
            };
            int lineY = y + 16 + index * 14;
            if (mode == active) {
                int width = this.f_96547_.m_92895_(label) + 8;
                graphics.m_280509_(x, lineY - 2, x + width, lineY - 1, SYCH_HUD_GREEN_DIM);
                graphics.m_280509_(x, lineY + 9, x + width, lineY + 10, SYCH_HUD_GREEN_DIM);
                graphics.m_280509_(x, lineY - 2, x + 1, lineY + 10, SYCH_HUD_GREEN_DIM);
                graphics.m_280509_(x + width - 1, lineY - 2, x + width, lineY + 10, SYCH_HUD_GREEN_DIM);
            }
            graphics.m_280056_(this.f_96547_, label, x + 4, lineY,
                    mode == active ? SYCH_HUD_GREEN : SYCH_HUD_GREEN_DIM, false);
        }

        GroundStationRouteClientState.RouteSnapshot route = currentSychRoute();
        String autoMode = sychAutopilotLabel(route);
        int autoY = y + 66;
        graphics.m_280056_(this.f_96547_, "AUTO MODE", x, autoY, SYCH_HUD_GREEN_DIM, false);
        graphics.m_280056_(this.f_96547_, "▶ " + autoMode, x, autoY + 15,
                route.enabled() ? SYCH_HUD_GREEN : SYCH_HUD_GREEN_DIM, false);
    }

    /**
     * Draws a dashed crosshair. Each axis has two dashes per side, spanning 10 to 28 and 38 to 72
     * from centre. Four diagonal ticks run from radius 38 to 50, and a small solid cross marks the
     * middle.
     */
    private void drawSychReconReticle(GuiGraphics graphics, int centerX, int centerY) {
        int color = SYCH_HUD_GREEN_DIM;
        drawSychVectorLine(graphics, centerX - 72, centerY, centerX - 38, centerY, 1, color);
        drawSychVectorLine(graphics, centerX - 28, centerY, centerX - 10, centerY, 1, color);
        drawSychVectorLine(graphics, centerX + 10, centerY, centerX + 28, centerY, 1, color);
        drawSychVectorLine(graphics, centerX + 38, centerY, centerX + 72, centerY, 1, color);
        drawSychVectorLine(graphics, centerX, centerY - 72, centerX, centerY - 38, 1, color);
        drawSychVectorLine(graphics, centerX, centerY - 28, centerX, centerY - 10, 1, color);
        drawSychVectorLine(graphics, centerX, centerY + 10, centerX, centerY + 28, 1, color);
        drawSychVectorLine(graphics, centerX, centerY + 38, centerX, centerY + 72, 1, color);

        for (float angle : new float[]{45.0F, 135.0F, 225.0F, 315.0F}) {
            drawSychRadialSegment(graphics, centerX, centerY, angle, 38.0F, 50.0F, 1, color);
        }

        graphics.m_280509_(centerX - 4, centerY, centerX + 5, centerY + 1, SYCH_HUD_GREEN);
        graphics.m_280509_(centerX, centerY - 4, centerX + 1, centerY + 5, SYCH_HUD_GREEN);
    }

    /**
     * Draws a vertical altitude ladder at x 42 with a tick every 10 units of altitude, 2 screen
     * units per unit, so ±30 covers ±60 inside the ±66 line. Labels appear only at multiples of 20
     * from the current value, with higher values above. At altitude 64 the labels read 84, 64 and
     * 44.
     */
    private void drawSychAltitudeScale(GuiGraphics graphics, int centerY) {
        int x = 42;
        int top = centerY - 66;
        int bottom = centerY + 66;
        int altitude = this.f_97732_.getPositionY();
        graphics.m_280509_(x, top, x + 1, bottom, SYCH_HUD_GREEN_DIM);
        for (int delta = -30; delta <= 30; delta += 10) {
            int y = centerY - delta * 2;
            if (y < top || y > bottom) {
                continue;
            }
            int tick = delta % 20 == 0 ? 9 : 5;
            graphics.m_280509_(x, y, x + tick, y + 1, SYCH_HUD_GREEN_DIM);
            if (delta % 20 == 0) {
                String value = Integer.toString(altitude + delta);
                graphics.m_280056_(this.f_96547_, value, x + 13, y - 4, SYCH_HUD_GREEN_DIM, false);
            }
        }

        // The current altitude is boxed to the right of the ladder, with a pointer stub on the
        // ladder's left at centre height.
        String current = Integer.toString(altitude);
        int boxX = x + 26;
        int boxWidth = this.f_96547_.m_92895_(current) + 8;
        graphics.m_280509_(x - 7, centerY, x + 1, centerY + 1, SYCH_HUD_GREEN);
        graphics.m_280509_(boxX, centerY - 7, boxX + boxWidth, centerY - 6, SYCH_HUD_GREEN);
        graphics.m_280509_(boxX, centerY + 6, boxX + boxWidth, centerY + 7, SYCH_HUD_GREEN);
        graphics.m_280509_(boxX, centerY - 7, boxX + 1, centerY + 7, SYCH_HUD_GREEN);
        graphics.m_280509_(boxX + boxWidth - 1, centerY - 7, boxX + boxWidth, centerY + 7, SYCH_HUD_GREEN);
        graphics.m_280056_(this.f_96547_, current, boxX + 4, centerY - 4, SYCH_HUD_GREEN, false);
        graphics.m_280056_(this.f_96547_, "ALT", x, bottom + 10, SYCH_HUD_GREEN_DIM, false);
    }

    /**
     * Shows the active ground-station route. A one-line summary is drawn on small canvases.
     * Otherwise a framed panel plots every waypoint and the drone on a map scaled to fit them,
     * with range and ETA to the active waypoint underneath.
     */
    private void drawSychMissionPanel(GuiGraphics graphics, int hudWidth, int centerX, int contentBottom) {
        GroundStationRouteClientState.RouteSnapshot route = currentSychRoute();
        List<DroneRouteData.MissionPoint> points = route.missionPoints();
        // Below 760 wide or under 300 of content height, only the right-aligned line at y 62 is
        // drawn. Its waypoint number is clamped, so active index 5 with three points reads WP 3/3.
        if (hudWidth < 760 || contentBottom < 300) {
            String compact = points.isEmpty()
                    ? "MISSION  STANDBY"
                    : String.format(Locale.ROOT, "MISSION %s  WP %d/%d",
                    sychAutopilotLabel(route),
                    Mth.m_14045_(route.activeIndex() + 1, 1, points.size()),
                    points.size());
            graphics.m_280056_(this.f_96547_, compact, hudWidth - 30 - this.f_96547_.m_92895_(compact), 62,
                    route.enabled() ? SYCH_HUD_GREEN : SYCH_HUD_GREEN_DIM, false);
            return;
        }

        int panelWidth = 190;
        int panelHeight = 146;
        int x = hudWidth - panelWidth - 28;
        int y = 82;
        drawSychBox(graphics, x, y, panelWidth, panelHeight, SYCH_HUD_GREEN_DIM);
        if (points.isEmpty()) {
            graphics.m_280056_(this.f_96547_, "MISSION: STANDBY", x + 8, y + 8, SYCH_HUD_GREEN_DIM, false);
            graphics.m_280137_(this.f_96547_, "NO ROUTE DATA", x + panelWidth / 2, y + 68, SYCH_HUD_GREEN_DIM);
            return;
        }

        // The active index is clamped into the list, so an out-of-range index highlights the first
        // or last waypoint instead of failing.
        int active = Mth.m_14045_(route.activeIndex(), 0, points.size() - 1);
        String title = "MISSION: " + sychAutopilotLabel(route);
        String wp = "WP " + (active + 1) + "/" + points.size();
        graphics.m_280056_(this.f_96547_, title, x + 8, y + 8, SYCH_HUD_GREEN, false);
        graphics.m_280056_(this.f_96547_, wp, x + panelWidth - 8 - this.f_96547_.m_92895_(wp), y + 8, SYCH_HUD_GREEN, false);

        int mapLeft = x + 9;
        int mapTop = y + 25;
        int mapRight = x + panelWidth - 9;
        int mapBottom = y + panelHeight - 30;
        for (int grid = 1; grid < 4; grid++) {
            int gridX = mapLeft + (mapRight - mapLeft) * grid / 4;
            int gridY = mapTop + (mapBottom - mapTop) * grid / 4;
            graphics.m_280509_(gridX, mapTop, gridX + 1, mapBottom, 0x3068FF86);
            graphics.m_280509_(mapLeft, gridY, mapRight, gridY + 1, 0x3068FF86);
        }

        // The bounds start at the drone's own position, so the drone is always on the map, and
        // then grow to include every waypoint.
        double currentX = currentSychX();
        double currentZ = currentSychZ();
        double minX = currentX;
        double maxX = currentX;
        double minZ = currentZ;
        double maxZ = currentZ;
        for (DroneRouteData.MissionPoint point : points) {
            minX = Math.min(minX, point.position().m_123341_());
            maxX = Math.max(maxX, point.position().m_123341_());
            minZ = Math.min(minZ, point.position().m_123343_());
            maxZ = Math.max(maxZ, point.position().m_123343_());
        }
        // Each span is at least 16 and is then padded by 8% per side. Waypoints from X 100 to 140
        // with the drone at 90 give a span of 50 and bounds 86 to 144. A single waypoint at the
        // drone's position still gets a span of 16 instead of zero.
        double spanX = Math.max(16.0, maxX - minX);
        double spanZ = Math.max(16.0, maxZ - minZ);
        minX -= spanX * 0.08;
        maxX += spanX * 0.08;
        minZ -= spanZ * 0.08;
        maxZ += spanZ * 0.08;

        int previousX = 0;
        int previousY = 0;
        // Waypoints are joined by lines in list order. The active one is drawn larger (radius 4
        // instead of 2) and brighter, and each waypoint is numbered from 1.
        for (int index = 0; index < points.size(); index++) {
            BlockPos point = points.get(index).position();
            int px = sychMapX(point.m_123341_(), minX, maxX, mapLeft, mapRight);
            int py = sychMapY(point.m_123343_(), minZ, maxZ, mapTop, mapBottom);
            if (index > 0) {
                drawSychVectorLine(graphics, previousX, previousY, px, py, 1, SYCH_HUD_GREEN_DIM);
            }
            int radius = index == active ? 4 : 2;
            graphics.m_280509_(px - radius, py - radius, px + radius + 1, py + radius + 1,
                    index == active ? SYCH_HUD_GREEN : SYCH_HUD_GREEN_DIM);
            String number = Integer.toString(index + 1);
            graphics.m_280056_(this.f_96547_, number, px + 5, py - 4,
                    index == active ? SYCH_HUD_GREEN : SYCH_HUD_GREEN_DIM, false);
            previousX = px;
            previousY = py;
        }

        // The drone is a small cross drawn after the route, so it stays on top of it.
        int droneX = sychMapX(currentX, minX, maxX, mapLeft, mapRight);
        int droneY = sychMapY(currentZ, minZ, maxZ, mapTop, mapBottom);
        graphics.m_280509_(droneX - 4, droneY, droneX + 5, droneY + 1, SYCH_HUD_GREEN);
        graphics.m_280509_(droneX, droneY - 4, droneX + 1, droneY + 5, SYCH_HUD_GREEN);

        // ETA divides the 3D distance to the active waypoint by airspeed, with airspeed floored at
        // 1. The result is capped at 5999 seconds, so it never exceeds 99:59; 250 away at 12.5
        // gives 20 seconds, shown as 00:20.
        DroneRouteData.MissionPoint next = points.get(active);
        double distance = sychDistanceTo(next.position());
        double speed = Math.max(1.0, this.f_97732_.getAirspeed());
        int etaSeconds = (int) Math.min(5999L, Math.round(distance / speed));
        String footer = String.format(Locale.ROOT, "NEXT WP   RNG %.0fm   ETA %02d:%02d",
                distance, etaSeconds / 60, etaSeconds % 60);
        graphics.m_280137_(this.f_96547_, footer, x + panelWidth / 2, y + panelHeight - 16, SYCH_HUD_GREEN);
    }

    /**
     * Draws a telemetry row 54 above the content bottom. Speed, vertical speed, range and throttle
     * sit at fixed x from the left, and gimbal, zoom and FOV at fixed steps from hudWidth - 510.
     * The attitude strip and coordinate box are placed from the same baseline. Vertical speed
     * turns amber when falling faster than 3.
     */
    private void drawSychBottomTelemetry(GuiGraphics graphics, int hudWidth, int contentBottom, int centerX) {
        int y = contentBottom - 54;
        GroundStationRouteClientState.RouteSnapshot route = currentSychRoute();
        double range = currentRouteRange(route);
        String rangeText = Double.isFinite(range)
                ? String.format(Locale.ROOT, "%.0f m", range)
                : "--";
        drawSychTelemetryCell(graphics, 30, y, "SPD", String.format(Locale.ROOT, "%.1f m/s", this.f_97732_.getAirspeed()), SYCH_HUD_GREEN);
        drawSychTelemetryCell(graphics, 132, y, "V/S", String.format(Locale.ROOT, "%+.1f m/s", this.f_97732_.getVerticalSpeed()),
                this.f_97732_.getVerticalSpeed() < -3.0F ? SYCH_HUD_AMBER : SYCH_HUD_GREEN);
        drawSychTelemetryCell(graphics, 234, y, "RNG", rangeText, SYCH_HUD_GREEN);
        drawSychTelemetryCell(graphics, 336, y, "THR", this.f_97732_.getThrottlePercent() + "%", SYCH_HUD_GREEN);

        // Zoom is floored at 1, and the shown FOV is the base value divided by it, floored at 1
        // degree; for example, 70 degrees at 4x reads 17.5°.
        double zoom = Math.max(1.0, ClientDroneFpvManager.getCameraZoom());
        double fov = Math.max(1.0, this.f_97732_.getCameraFieldOfViewDegrees() / zoom);
        int rightBase = hudWidth - 510;
        drawSychTelemetryCell(graphics, rightBase, y, "GIMBAL",
                String.format(Locale.ROOT, "%+.1f°", ClientDroneFpvManager.getCameraPitchOffset()), SYCH_HUD_GREEN);
        drawSychTelemetryCell(graphics, rightBase + 112, y, "ZOOM",
                String.format(Locale.ROOT, "%.1fx", zoom), SYCH_HUD_GREEN);
        drawSychTelemetryCell(graphics, rightBase + 214, y, "FOV",
                String.format(Locale.ROOT, "%.1f°", fov), SYCH_HUD_GREEN);

        drawSychAttitudeStrip(graphics, centerX, contentBottom - 28);
        drawSychCoordinateStatus(graphics, hudWidth, y - 22);
    }

    private void drawSychTelemetryCell(GuiGraphics graphics, int x, int y, String label, String value, int valueColor) {
        graphics.m_280056_(this.f_96547_, label, x, y, SYCH_HUD_GREEN_DIM, false);
        graphics.m_280056_(this.f_96547_, value, x, y + 13, valueColor, false);
    }

    /**
     * Draws a scale 232 wide with ticks every 2 degrees of roll, at 10 units per degree. The
     * marker shows roll clamped to ±10 and rounded, so a 27 degree roll sits at the +100 end.
     * Pitch is printed below as a signed value of at least two digits, such as +05° or -12°.
     */
    private void drawSychAttitudeStrip(GuiGraphics graphics, int centerX, int y) {
        int left = centerX - 116;
        int right = centerX + 116;
        graphics.m_280509_(left, y, right, y + 1, SYCH_HUD_GREEN_FAINT);
        for (int offset = -10; offset <= 10; offset += 2) {
            int x = centerX + offset * 10;
            int height = offset == 0 ? 8 : offset % 4 == 0 ? 5 : 3;
            graphics.m_280509_(x, y - height / 2, x + 1, y + height / 2 + 1, SYCH_HUD_GREEN_DIM);
        }
        int roll = Math.round(Mth.m_14036_(this.f_97732_.getRollDegrees(), -10.0F, 10.0F));
        int markerX = centerX + roll * 10;
        graphics.m_280509_(markerX - 2, y - 6, markerX + 3, y - 2, SYCH_HUD_GREEN);
        String pitch = String.format(Locale.ROOT, "%+03d°", Math.round(this.f_97732_.getPitchDegrees()));
        graphics.m_280137_(this.f_96547_, pitch, centerX, y + 7, SYCH_HUD_GREEN);
    }

    /**
     * Draws a 140 by 68 box near the right edge. It lists X, Y and Z from the position source,
     * then battery percent (red at 20 and below) and SYS OK or SYS WARN from the power status.
     */
    private void drawSychCoordinateStatus(GuiGraphics graphics, int hudWidth, int y) {
        int panelWidth = 140;
        int x = hudWidth - panelWidth - 28;
        int panelY = y - 24;
        drawSychBox(graphics, x, panelY, panelWidth, 68, SYCH_HUD_GREEN_FAINT);
        graphics.m_280056_(this.f_96547_, String.format(Locale.ROOT, "X   %.1f", currentSychX()), x + 8, panelY + 7, SYCH_HUD_GREEN, false);
        graphics.m_280056_(this.f_96547_, String.format(Locale.ROOT, "Y   %.1f", currentSychY()), x + 8, panelY + 19, SYCH_HUD_GREEN, false);
        graphics.m_280056_(this.f_96547_, String.format(Locale.ROOT, "Z   %.1f", currentSychZ()), x + 8, panelY + 31, SYCH_HUD_GREEN, false);
        graphics.m_280509_(x, panelY + 43, x + panelWidth, panelY + 44, SYCH_HUD_GREEN_FAINT);
        graphics.m_280056_(this.f_96547_, "BAT " + this.f_97732_.getBatteryPercent() + "%", x + 8, panelY + 49,
                this.f_97732_.getBatteryPercent() > 20 ? SYCH_HUD_GREEN : SYCH_HUD_RED, false);
        String system = this.f_97732_.getPowerStatus() == DronePowerStatus.NOMINAL ? "SYS OK" : "SYS WARN";
        graphics.m_280056_(this.f_96547_, system, x + panelWidth - 8 - this.f_96547_.m_92895_(system), panelY + 49,
                this.f_97732_.getPowerStatus() == DronePowerStatus.NOMINAL ? SYCH_HUD_GREEN : SYCH_HUD_AMBER, false);
    }

    /**
     * Not cached: each draw method that calls this in a frame fetches the snapshot for the menu's
     * drone UUID again.
     */
    private GroundStationRouteClientState.RouteSnapshot currentSychRoute() {
        return GroundStationRouteClientState.get(this.f_97732_.getDroneUUID());
    }

    /**
     * With an enabled route that has waypoints, the label is the active waypoint's command name,
     * clamped the same way as in the mission panel. Otherwise it is MANUAL when direct control is
     * on and STANDBY when it is off.
     */
    private String sychAutopilotLabel(GroundStationRouteClientState.RouteSnapshot route) {
        if (route.enabled() && !route.missionPoints().isEmpty()) {
            int index = Mth.m_14045_(route.activeIndex(), 0, route.missionPoints().size() - 1);
            return route.missionPoints().get(index).command().name();
        }
        return this.f_97732_.isDirectControlEnabled() ? "MANUAL" : "STANDBY";
    }

    /**
     * Returns NaN when the route has no waypoints, and drawSychBottomTelemetry shows -- in that
     * case. Otherwise it returns the 3D distance to the clamped active waypoint.
     */
    private double currentRouteRange(GroundStationRouteClientState.RouteSnapshot route) {
        if (route.missionPoints().isEmpty()) {
            return Double.NaN;
        }
        int index = Mth.m_14045_(route.activeIndex(), 0, route.missionPoints().size() - 1);
        return sychDistanceTo(route.missionPoints().get(index).position());
    }

    /**
     * Measures to the centre of the block, hence the +0.5 on each axis, while the drone's position
     * is used as is.
     */
    private double sychDistanceTo(BlockPos point) {
        double dx = point.m_123341_() + 0.5 - currentSychX();
        double dy = point.m_123342_() + 0.5 - currentSychY();
        double dz = point.m_123343_() + 0.5 - currentSychZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Each coordinate getter resolves its source separately. It tries the remote camera entity
     * first, then the client drone found by UUID, and only when both are missing uses the position
     * reported through f_97732_.
     */
    private double currentSychX() {
        Entity source = currentSychPositionSource();
        return source == null ? this.f_97732_.getPositionX() : source.m_20185_();
    }

    private double currentSychY() {
        Entity source = currentSychPositionSource();
        return source == null ? this.f_97732_.getPositionY() : source.m_20186_();
    }

    private double currentSychZ() {
        Entity source = currentSychPositionSource();
        return source == null ? this.f_97732_.getPositionZ() : source.m_20189_();
    }

    private Entity currentSychPositionSource() {
        Entity source = RemoteViewClientEngine.getRemoteCameraEntity();
        if (source != null) {
            return source;
        }
        return findClientDrone();
    }

    /**
     * Maps a world value into [left, right] after clamping it to the bounds, with a range below 1
     * treated as 1. For example, 115 in 86..144 on a 0..172 map gives round(0.5 × 172) = 86.
     */
    private static int sychMapX(double value, double minimum, double maximum, int left, int right) {
        double range = Math.max(1.0, maximum - minimum);
        double normalized = Mth.m_14008_((value - minimum) / range, 0.0, 1.0);
        return left + (int) Math.round(normalized * (right - left));
    }

    /**
     * Works like sychMapX but measures up from bottom, so larger Z plots nearer the top of the
     * map.
     */
    private static int sychMapY(double value, double minimum, double maximum, int top, int bottom) {
        double range = Math.max(1.0, maximum - minimum);
        double normalized = Mth.m_14008_((value - minimum) / range, 0.0, 1.0);
        return bottom - (int) Math.round(normalized * (bottom - top));
    }

    /**
     * Draws four 1-wide strokes along the inside of the rectangle and leaves the interior undrawn.
     */
    private void drawSychBox(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Draws a line along one ray from the centre, between the two radii. Angles are in degrees,
     * and because y grows downward, 45 points to the lower right.
     */
    private static void drawSychRadialSegment(GuiGraphics graphics, int centerX, int centerY, float angleDegrees,
                                              float innerRadius, float outerRadius, int thickness, int color) {
        double radians = Math.toRadians(angleDegrees);
        drawSychVectorLine(graphics,
                centerX + (float) Math.cos(radians) * innerRadius,
                centerY + (float) Math.sin(radians) * innerRadius,
                centerX + (float) Math.cos(radians) * outerRadius,
                centerY + (float) Math.sin(radians) * outerRadius,
                thickness,
                color);
    }

    /**
     * Draws a line at any angle as one filled rectangle. The frame is moved to the start point and
     * turned by atan2 of the direction, then a strip as long as the rounded-up length is filled.
     * From (0,0) to (3,4) that is a strip 5 long turned by about 53.13 degrees. Lines no longer
     * than 0.001 draw nothing, and thickness is raised to at least 1.
     */
    private static void drawSychVectorLine(GuiGraphics graphics, float x0, float y0, float x1, float y1,
                                           int thickness, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length <= 0.001F) {
            return;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        int height = Math.max(1, thickness);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x0, y0, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
        graphics.m_280509_(0, -height / 2, Math.max(1, (int) Math.ceil(length)), -height / 2 + height, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Each of the eight compass letters covers ±7 degrees around its bearing, for example N from
     * 353 to 7 and NE from 38 to 52. Any other heading prints as three digits, so 40 reads NE, 30
     * reads 030, and -10 normalises to 350.
     */
    private static String sychCompassLabel(int heading) {
        int normalized = Math.floorMod(heading, 360);
        if (normalized >= 353 || normalized <= 7) return "N";
        if (normalized >= 38 && normalized <= 52) return "NE";
        if (normalized >= 83 && normalized <= 97) return "E";
        if (normalized >= 128 && normalized <= 142) return "SE";
        if (normalized >= 173 && normalized <= 187) return "S";
        if (normalized >= 218 && normalized <= 232) return "SW";
        if (normalized >= 263 && normalized <= 277) return "W";
        if (normalized >= 308 && normalized <= 322) return "NW";
        return String.format(Locale.ROOT, "%03d", normalized);
    }

    /**
     * Draws nothing when there is no target and the status is empty. Otherwise the status sits 62
     * above the sight, green when tracking and amber when not. Only a tracked target adds bracket
     * corners 8 long on a 48 square plus a 3 by 3 centre dot.
     */
    private void drawCameraTargetHud(GuiGraphics guiGraphics, int centerX, int centerY) {
        Component status = ClientDroneFpvManager.getCameraTargetStatus();
        boolean tracking = ClientDroneFpvManager.hasCameraTarget();
        if (!tracking && status.getString().isEmpty()) {
            return;
        }

        int color = tracking ? 0xFF7CFF9A : 0xFFFFC65C;
        guiGraphics.m_280653_(this.f_96547_, status, centerX, centerY - 62, color);
        if (!tracking) {
            return;
        }

        int radius = 24;
        int corner = 8;
        int thickness = 1;
        guiGraphics.m_280509_(centerX - radius, centerY - radius, centerX - radius + corner, centerY - radius + thickness, color);
        guiGraphics.m_280509_(centerX - radius, centerY - radius, centerX - radius + thickness, centerY - radius + corner, color);
        guiGraphics.m_280509_(centerX + radius - corner, centerY - radius, centerX + radius, centerY - radius + thickness, color);
        guiGraphics.m_280509_(centerX + radius - thickness, centerY - radius, centerX + radius, centerY - radius + corner, color);
        guiGraphics.m_280509_(centerX - radius, centerY + radius - thickness, centerX - radius + corner, centerY + radius, color);
        guiGraphics.m_280509_(centerX - radius, centerY + radius - corner, centerX - radius + thickness, centerY + radius, color);
        guiGraphics.m_280509_(centerX + radius - corner, centerY + radius - thickness, centerX + radius, centerY + radius, color);
        guiGraphics.m_280509_(centerX + radius - thickness, centerY + radius - corner, centerX + radius, centerY + radius, color);
        guiGraphics.m_280509_(centerX - 1, centerY - 1, centerX + 2, centerY + 2, color);
    }

    /**
     * A solid fill with a 1-wide border drawn over its edges.
     */
    private void drawPanel(GuiGraphics guiGraphics, int x, int y, int panelWidth, int panelHeight) {
        guiGraphics.m_280509_(x, y, x + panelWidth, y + panelHeight, 0xFF1B252C);
        guiGraphics.m_280509_(x, y, x + panelWidth, y + 1, 0xFF4A6978);
        guiGraphics.m_280509_(x, y + panelHeight - 1, x + panelWidth, y + panelHeight, 0xFF4A6978);
        guiGraphics.m_280509_(x, y, x + 1, y + panelHeight, 0xFF4A6978);
        guiGraphics.m_280509_(x + panelWidth - 1, y, x + panelWidth, y + panelHeight, 0xFF4A6978);
    }

    /**
     * Fill width is (barWidth - 2) × the clamped fraction, so 50% on an 86 bar fills 42. Above 60%
     * is green, above 25% amber and the rest red. These limits are strict, while drawSignalBar
     * switches at 60 and 25 inclusive.
     */
    private void drawAirframeConditionBar(GuiGraphics guiGraphics, int x, int y, int barWidth, int barHeight) {
        float percentage = Mth.m_14036_(this.f_97732_.getAirframeConditionPercent() / 100.0F, 0.0F, 1.0F);
        guiGraphics.m_280509_(x, y, x + barWidth, y + barHeight, 0xFF080B0D);
        guiGraphics.m_280509_(x + 1, y + 1, x + 1 + Math.round((barWidth - 2) * percentage), y + barHeight - 1,
                percentage > 0.60F ? 0xFF42DD72 : percentage > 0.25F ? 0xFFFFCB45 : 0xFFFF4C4C);
    }

    /**
     * Signal is clamped to 0..100 first, so out-of-range values draw an empty or full bar.
     */
    private void drawSignalBar(GuiGraphics guiGraphics, int x, int y, int barWidth, int barHeight) {
        int signal = Mth.m_14045_(this.f_97732_.getSignalStrength(), 0, 100);
        guiGraphics.m_280509_(x, y, x + barWidth, y + barHeight, 0xFF080B0D);
        guiGraphics.m_280509_(x + 1, y + 1, x + 1 + Math.round((barWidth - 2) * signal / 100.0F), y + barHeight - 1,
                signal >= 60 ? 0xFF42DD72 : signal >= 25 ? 0xFFFFCB45 : 0xFFFF4C4C);
    }

    /**
     * Clipped to the inside of the frame by enableResponsiveScissor, sky and ground are drawn
     * around the centre. They are turned by the negative roll and shifted 0.55 units per degree of
     * pitch, so 20 degrees moves the line by 11. Each half is 180 by 90, far larger than the 64 by
     * 42 window.
     */
    private void drawArtificialHorizon(GuiGraphics guiGraphics, int x, int y, int horizonWidth, int horizonHeight) {
        guiGraphics.m_280509_(x, y, x + horizonWidth, y + horizonHeight, 0xFF080B0D);
        enableResponsiveScissor(guiGraphics, x + 1, y + 1, x + horizonWidth - 1, y + horizonHeight - 1);
        PoseStack poseStack = guiGraphics.m_280168_();
        poseStack.m_85836_();
        poseStack.m_252880_(x + horizonWidth / 2.0F, y + horizonHeight / 2.0F, 0.0F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-this.f_97732_.getRollDegrees()));
        int pitchOffset = Math.round(this.f_97732_.getPitchDegrees() * 0.55F);
        guiGraphics.m_280509_(-90, -90 + pitchOffset, 90, pitchOffset, 0xFF246783);
        guiGraphics.m_280509_(-90, pitchOffset, 90, 90 + pitchOffset, 0xFF56462F);
        guiGraphics.m_280509_(-90, pitchOffset - 1, 90, pitchOffset + 1, 0xFFF1F5F7);
        poseStack.m_85849_();
        guiGraphics.m_280618_();
    }

    /**
     * Draws the terminal text, only outside FPV. Positions such as 17, 31 line up with the panel
     * that drawTerminalBackground places at +10, +25, so they are offsets from the same origin.
     */
    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (fpvMode) {
            return;
        }
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 12, 10, 0xFFEAF8FF, false);
        DroneControlUi.renderProfileBadge(guiGraphics, this.f_96547_, DroneControlProfile.FIXED_WING,
                this.f_97726_ - 12, 7);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.control.telemetry"), 17, 31, 0xFF58CFF5, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.control.systems"), 135, 31, 0xFF58CFF5, false);

        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.uuid_value", shortUuid()), 17, 47, 0xFFDCE7ED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.position_xyz_commas",
                this.f_97732_.getPositionX(), this.f_97732_.getPositionY(), this.f_97732_.getPositionZ()), 17, 63, 0xFFDCE7ED, false);
        guiGraphics.m_280614_(this.f_96547_, getStateText(), 17, 79, 0xFFDCE7ED, false);

        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("tooltip.mhwarfare.condition", this.f_97732_.getAirframeConditionPercent()), 135, 52, 0xFFE6EDF2, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.battery_power",
                this.f_97732_.getBatteryPercent(), this.f_97732_.getBatteryPowerWatts()), 135, 68, getPowerStatusColor(), false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.signal_value", this.f_97732_.getSignalStrength()), 135, 84, 0xFFE6EDF2, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.endurance",
                formatBatteryRemaining(this.f_97732_.getBatteryRemainingSeconds())), 135, 100, 0xFFB8C8CE, false);
        // Packs voltage, current and temperature to one decimal together with the airframe
        // condition, and turns red once the battery temperature reaches 75.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.electrical_condition",
                formatOneDecimal((float) this.f_97732_.getBatteryVoltage()),
                formatOneDecimal((float) this.f_97732_.getBatteryCurrent()),
                formatOneDecimal((float) this.f_97732_.getBatteryTemperature()),
                this.f_97732_.getAirframeConditionPercent()), 135, 116,
                this.f_97732_.getBatteryTemperature() >= 75.0D ? 0xFFFF6868 : 0xFFB8C8CE, false);

        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.control.flight_data"), 17, 132, 0xFF58CFF5, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.speed_short_value",
                formatOneDecimal(this.f_97732_.getAirspeed())), 17, 149, 0xFFDCE7ED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.vertical_speed_short_value",
                formatSignedOneDecimal(this.f_97732_.getVerticalSpeed())), 17, 164, 0xFFDCE7ED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.throttle_short",
                this.f_97732_.getThrottlePercent()), 17, 179, 0xFFDCE7ED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.heading_short_value",
                formatOneDecimal(this.f_97732_.getHeadingDegrees())), 164, 149, 0xFFDCE7ED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.pitch_short_value",
                formatSignedOneDecimal(this.f_97732_.getPitchDegrees())), 164, 164, 0xFFDCE7ED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.roll_short_value",
                formatSignedOneDecimal(this.f_97732_.getRollDegrees())), 164, 179, 0xFFDCE7ED, false);

        // Relay status uses three keys: missing module, on and off. The colour checks only
        // isRelayEnabled.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(this.f_97732_.hasRelayModule()
                ? this.f_97732_.isRelayEnabled() ? "hud.mhwarfare.relay_status_on" : "hud.mhwarfare.relay_status_off"
                : "hud.mhwarfare.relay_status_missing"), 17, 204,
                this.f_97732_.isRelayEnabled() ? 0xFF73F6A4 : 0xFF8FA0A8, false);
    }

    /**
     * Shows the first 8 characters of the UUID string followed by ..., or the whole string if it
     * is 8 characters or shorter.
     */
    private String shortUuid() {
        String value = this.f_97732_.getDroneUUID().toString();
        return value.length() <= 8 ? value : value.substring(0, 8) + "...";
    }

    /**
     * Builds the key from the lower-cased state name, so FLYING becomes
     * screen.mhwarfare.control.state.flying and every Sych1State constant needs its own key.
     */
    private Component getStateText() {
        return Component.m_237115_("screen.mhwarfare.control.state." + this.f_97732_.getDroneState().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Null or blank gives the generic connected text. Names containing DUALSENSE, PS5 or XBOX, in
     * any case, give their family label, and anything else is cut to 18 characters.
     */
    private static String shortGamepadName(String name) {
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

    private String formatOneDecimal(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private String formatSignedOneDecimal(float value) {
        return String.format(Locale.ROOT, "%+.1f", value);
    }

    /**
     * No default branch, so the compiler requires every DronePowerStatus constant to be listed;
     * DEPLETED and MISSING_BATTERY share red.
     */
    private int getPowerStatusColor() {
        return switch (this.f_97732_.getPowerStatus()) {
            case NOMINAL -> 0xFF7CFF9A;
            case LOW -> 0xFFFFD45C;
            case CRITICAL -> 0xFFFF8A45;
            case DEPLETED, MISSING_BATTERY -> 0xFFFF4C4C;
        };
    }

    /**
     * A negative value shows --:--. Hours appear only when nonzero, so 3725 seconds reads 01:02:05
     * and 125 reads 02:05.
     */
    private String formatBatteryRemaining(int totalSeconds) {
        if (totalSeconds < 0) {
            return "--:--";
        }
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    /**
     * Gives the FPV session time as mm:ss, the same conversion the REC timer in drawSychTopStatus
     * does inline.
     */
    private String formatSessionTime() {
        int totalSeconds = fpvSessionTicks / 20;
        return String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * With the mask at -1 and the cooldown at 0, the next eligible pass sends the current mask at
     * once.
     */
    private void resetControlSending() {
        previousControlMask = -1;
        controlSendCooldown = 0;
    }

    private void resetGamepadControl() {
        gamepadPitch = 0.0F;
        gamepadRoll = 0.0F;
        gamepadYaw = 0.0F;
        gamepadThrottle = 0.0F;
        gamepadSendCooldown = 0;
    }

    /**
     * m_280273_ runs only outside FPV, while the base rendering and m_280072_ run in both modes.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!fpvMode) {
            this.m_280273_(guiGraphics);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Lets code outside the screen read the same mode flag the overrides below use.
     */
    public boolean isFpvMode() {
        return fpvMode;
    }

    /**
     * In FPV, the first call only leaves FPV and keeps the screen open. A second call, now in the
     * terminal layout, resets the key mask and passes on to the base behaviour.
     */
    @Override
    public void m_7379_() {
        if (fpvMode) {
            exitFpvMode();
            return;
        }

        resetControlSending();
        super.m_7379_();
    }

    /**
     * Stops the FPV manager whether or not FPV was active and clears the mode, pending request and
     * gamepad state. Unlike exitFpvMode, it sends no empty key mask.
     */
    @Override
    public void m_7861_() {
        ClientDroneFpvManager.stop();
        fpvMode = false;
        directControlEnablePending = false;
        directControlEnableWaitTicks = 0;
        resetGamepadControl();
        gamepad.reset();
        gamepadState = DroneGamepad.State.DISCONNECTED;
        super.m_7861_();
    }

    /**
     * Responsive scaling and tooltips apply only to the terminal layout and the virtual fullscreen
     * canvas only to FPV, so all three switch together with fpvMode.
     */
    @Override
    protected boolean isResponsiveScalingEnabled() {
        return !fpvMode;
    }

    @Override
    protected boolean usesVirtualFullscreenWidgetCanvas() {
        return fpvMode;
    }

    @Override
    protected boolean shouldRenderResponsiveTooltip() {
        return !fpvMode;
    }
}
