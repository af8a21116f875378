/*
 * Runs a drone control screen with two views: a terminal panel of telemetry and buttons, and a
 * full-screen first-person HUD started through ClientDroneFpvManager. On each m_181908_ call it
 * refreshes button labels and enabled states from the menu data, polls the gamepad, smooths four
 * flight axes and streams them to the server as MavicControlInputC2SPacket, tagged with an
 * increasing sequence number. Discrete commands (arm, payload release, return, cancel) go through
 * sendMenuButton with ids 0 to 5, whether they come from buttons, keys, gamepad buttons or HUD hit
 * boxes. The fpvMode flag is the shared switch that decides what is drawn, how input is routed,
 * which widgets show, and what the scaling hooks report. Only enterFpv, exitFpv and the sync check
 * in m_181908_ change it.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import com.mojang.math.Axis;

import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvSensorMode;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepad;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;
import net.vallavia.mhwarfare.modules.drones.client.input.GamepadAxisMath;
import net.vallavia.mhwarfare.modules.drones.client.input.ThrottleControlMath;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneCameraAxes;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlAxes;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlInputResolver;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlProfile;
import net.vallavia.mhwarfare.modules.drones.client.screen.common.DroneControlUi;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicFlightMode;
import net.vallavia.mhwarfare.modules.drones.entity.MavicReturnMode;
import net.vallavia.mhwarfare.modules.drones.menu.MavicControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.MavicControlInputC2SPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

public final class MavicControlScreen extends ResponsiveContainerScreen<MavicControlMenu> {
    /**
     * Payload slot indices, also stored in selectedPayloadSlot; releasePayload maps LEFT to menu
     * button 1 and RIGHT to menu button 2.
     */
    private static final int LEFT_PAYLOAD_SLOT = 0;
    private static final int RIGHT_PAYLOAD_SLOT = 1;
    /**
     * ARGB colours shared by the FPV HUD drawing helpers; the terminal view uses literal colours
     * of its own.
     */
    private static final int HUD_WHITE = 0xfff1f5f7;
    private static final int HUD_MUTED = 0xffb8c2c8;
    private static final int HUD_GREEN = 0xff54f28a;
    private static final int HUD_RED = 0xffff5f63;
    private static final int HUD_AMBER = 0xffffcc5c;
    private static final int HUD_PANEL_LIGHT = 0xb0182228;
    private static final int HUD_TOP_BAR = 0xd20a0c0e;
    private static final int HUD_CAMERA_BAR = 0xa81a1e20;
    private static final int HUD_COMPASS = 0xc8131618;
    private static final int HUD_WARNING = 0xe2c96a14;

    /**
     * Terminal-view buttons and the three FPV-position buttons, all assigned in m_7856_;
     * updateVisibility null-checks each one because they stay null until then.
     */
    private Button armedButton;
    private Button fpvButton;
    private Button payload1Button;
    private Button payload2Button;
    private Button sensorButton;
    private Button terminalButton;
    private Button cameraResetButton;
    private Button returnControllerButton;
    private Button returnStationButton;
    private Button cancelReturnButton;

    private boolean fpvMode;
    /**
     * Payload used by the primary action key or gamepad button; changed by D-pad left/right, the Z
     * key, and every successful releasePayload call.
     */
    private int selectedPayloadSlot = LEFT_PAYLOAD_SLOT;
    /**
     * Incremented on every packet sent (stream, exit and return), so each
     * MavicControlInputC2SPacket carries a distinct, rising number.
     */
    private int controlSequence;
    /**
     * Throttles the stream in updateControlStream to every second call; see the trace there.
     */
    private int sendCooldown;
    /**
     * Counts m_181908_ calls while in FPV and resets on entry and exit; renderPilotTopBar shows it
     * as elapsed time at 20 counts per second.
     */
    private int fpvTicks;
    /**
     * Smoothed stick values that are actually sent; they move toward the raw axis targets by
     * per-call rise/fall rates, and are zeroed on FPV entry and on every return command.
     */
    private float smoothedVertical;
    private float smoothedForward;
    private float smoothedStrafe;
    private float smoothedYaw;
    private final DroneGamepad gamepad = new DroneGamepad();
    /**
     * Last polled gamepad state, kept so later steps of the same call read the same snapshot; it
     * starts disconnected until the first poll.
     */
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;

    public MavicControlScreen(MavicControlMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // f_97726_ and f_97727_ are used in m_7286_ as the terminal panel's width and height;
        // f_97728_ and f_97729_ are the title position used in m_280003_.
        this.f_97726_ = 430;
        this.f_97727_ = 264;
        this.f_97728_ = 12;
        this.f_97729_ = 9;
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The FPV design width is computed once here only to centre the sensor button; m_181908_
        // recomputes it every call so the button follows scale changes.
        float fpvScale = this.fullscreenHudScale();
        int fpvWidth = this.fullscreenHudDesignWidth(fpvScale);
        // Each callback clears focus after acting so that no button stays focused while flight
        // keys are held; the arm button sends menu id 0, which toggles between the arm and disarm
        // labels from armedText.
        this.armedButton = this.m_142416_(Button.m_253074_(
                this.armedText(),
                button -> {
                    this.sendMenuButton(0);
                    this.clearWidgetFocus();
                }
        ).m_252987_(this.f_97735_ + 18, this.f_97736_ + 190, 112, 20).m_253136_());
        // Enabled only when signal and battery are both above zero (set in m_181908_); enterFpv
        // may still fail if ClientDroneFpvManager.startMavic refuses.
        this.fpvButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.mavic.fpv"),
                button -> {
                    this.enterFpv();
                    this.clearWidgetFocus();
                }
        ).m_252987_(this.f_97735_ + 144, this.f_97736_ + 190, 112, 20).m_253136_());
        this.payload1Button = this.m_142416_(Button.m_253074_(
                this.payloadText(LEFT_PAYLOAD_SLOT),
                button -> {
                    this.releasePayload(LEFT_PAYLOAD_SLOT);
                    this.clearWidgetFocus();
                }
        ).m_252987_(this.f_97735_ + 270, this.f_97736_ + 190, 66, 20).m_253136_());
        this.payload2Button = this.m_142416_(Button.m_253074_(
                this.payloadText(RIGHT_PAYLOAD_SLOT),
                button -> {
                    this.releasePayload(RIGHT_PAYLOAD_SLOT);
                    this.clearWidgetFocus();
                }
        ).m_252987_(this.f_97735_ + 346, this.f_97736_ + 190, 66, 20).m_253136_());
        // These three buttons use absolute design coordinates rather than the f_97735_/f_97736_
        // panel origin, but updateVisibility always hides them, so in FPV the HUD's own drawn
        // controls, hit-tested in m_6375_, do this work instead.
        this.sensorButton = this.m_142416_(Button.m_253074_(
                ClientDroneFpvManager.getSensorModeButtonText(),
                button -> {
                    ClientDroneFpvManager.toggleSensorMode();
                    this.clearWidgetFocus();
                }
        ).m_252987_(fpvWidth / 2 - 54, 7, 108, 18).m_253136_());
        this.terminalButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.fpv.terminal"),
                button -> {
                    this.exitFpv();
                    this.clearWidgetFocus();
                }
        ).m_252987_(8, 7, 92, 18).m_253136_());
        this.cameraResetButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.mavic.camera_reset"),
                button -> {
                    ClientDroneFpvManager.resetCamera();
                    this.clearWidgetFocus();
                }
        ).m_252987_(8, 30, 92, 18).m_253136_());
        // Return ids 3 (controller) and 4 (ground station) go through beginReturn so a neutral
        // input packet is sent first; cancel (id 5) is a plain menu button.
        this.returnControllerButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.mavic.return_controller"),
                button -> {
                    this.beginReturn(3);
                    this.clearWidgetFocus();
                }
        ).m_252987_(this.f_97735_ + 18, this.f_97736_ + 214, 92, 20).m_253136_());
        this.returnStationButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.mavic.return_station"),
                button -> {
                    this.beginReturn(4);
                    this.clearWidgetFocus();
                }
        ).m_252987_(this.f_97735_ + 118, this.f_97736_ + 214, 92, 20).m_253136_());
        this.cancelReturnButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.mavic.return_cancel"),
                button -> {
                    this.sendMenuButton(5);
                    this.clearWidgetFocus();
                }
        ).m_252987_(this.f_97735_ + 218, this.f_97736_ + 214, 92, 20).m_253136_());
        // Runs last so every field is assigned and the initial fpvMode picks which buttons show.
        this.updateVisibility();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The labels and enabled flags below are re-derived from the menu on every call, so they
        // track server-side changes such as a payload being used or a return ending.
        this.armedButton.m_93666_(this.armedText());
        int fpvWidth = this.fullscreenHudDesignWidth(this.fullscreenHudScale());
        // In FPV the armed and return buttons move to fixed design coordinates near the top,
        // measured from the right edge for the return row; in the terminal view they go back to
        // panel-relative spots.
        if (this.fpvMode) {
            this.armedButton.m_252865_(8);
            this.armedButton.m_253211_(53);
        } else {
            this.armedButton.m_252865_(this.f_97735_ + 18);
            this.armedButton.m_253211_(this.f_97736_ + 190);
        }
        this.payload1Button.m_93666_(this.payloadText(LEFT_PAYLOAD_SLOT));
        this.payload2Button.m_93666_(this.payloadText(RIGHT_PAYLOAD_SLOT));
        this.fpvButton.f_93623_ = this.f_97732_.getSignalPercent() > 0 && this.f_97732_.getBatteryFraction() > 0.0F;
        this.payload1Button.f_93623_ = this.f_97732_.hasPayload1();
        this.payload2Button.f_93623_ = this.f_97732_.hasPayload2();
        this.returnControllerButton.f_93623_ = this.f_97732_.isArmed();
        // Return-to-station needs both an armed drone and a known ground-station target; cancel is
        // enabled only while a return mode other than NONE is active.
        this.returnStationButton.f_93623_ = this.f_97732_.isArmed()
                && this.f_97732_.hasGroundStationReturnTarget();
        this.cancelReturnButton.f_93623_ = this.f_97732_.getReturnMode()
                != MavicReturnMode.NONE;

        if (this.fpvMode) {
            this.returnControllerButton.m_252865_(fpvWidth - 304);
            this.returnControllerButton.m_253211_(34);
            this.returnStationButton.m_252865_(fpvWidth - 208);
            this.returnStationButton.m_253211_(34);
            this.cancelReturnButton.m_252865_(fpvWidth - 112);
            this.cancelReturnButton.m_253211_(34);
        } else {
            this.returnControllerButton.m_252865_(this.f_97735_ + 18);
            this.returnControllerButton.m_253211_(this.f_97736_ + 214);
            this.returnStationButton.m_252865_(this.f_97735_ + 118);
            this.returnStationButton.m_253211_(this.f_97736_ + 214);
            this.cancelReturnButton.m_252865_(this.f_97735_ + 218);
            this.cancelReturnButton.m_253211_(this.f_97736_ + 214);
        }

        // Drops back to the terminal view if the FPV session ended outside this screen, for
        // example when ClientDroneFpvManager stopped on its own, so fpvMode never claims an
        // inactive camera.
        if (this.fpvMode && !ClientDroneFpvManager.isActive()) {
            this.fpvMode = false;
            this.updateVisibility();
        }

        // Runs every call in both views, so the drone keeps getting stick input even while the
        // terminal panel is shown.
        this.updateControlStream();
        if (this.fpvMode) {
            this.fpvTicks++;
            // Recentres the sensor button and refreshes its text in case the scale or sensor mode
            // changed; focus is cleared each call while in FPV.
            this.sensorButton.m_252865_(fpvWidth / 2 - 54);
            this.sensorButton.m_93666_(ClientDroneFpvManager.getSensorModeButtonText());
            this.clearWidgetFocus();
        }
    }

    private void updateControlStream() {
        // Without a client instance there is no window handle to read keys from, so nothing is
        // polled or sent.
        if (this.f_96541_ == null) {
            return;
        }

        this.gamepadState = this.gamepad.poll();
        // A true result means START or the exit button was handled this call; axis reading and
        // sending are skipped so the view switch is not followed by stale input from the same
        // poll.
        if (this.handleGamepadButtons(this.gamepadState)) {
            return;
        }

        DroneGamepadSettings settings = DroneGamepadSettings.get();
        long window = this.f_96541_.m_91268_().m_85439_();
        // The camera layer only applies in FPV; when it is held, readAxes receives the flag so the
        // resolver can route the sticks to the camera rather than to flight.
        boolean cameraLayer = this.fpvMode
                && DroneControlInputResolver.gamepadCameraLayerDown(this.gamepadState);
        DroneControlAxes axes = DroneControlInputResolver.readAxes(
                DroneControlProfile.STABILIZED_BOMBER,
                window,
                this.gamepadState,
                settings,
                cameraLayer
        );

        float targetVertical = axes.vertical();
        float targetForward = axes.longitudinal();
        float targetStrafe = axes.lateral();
        float targetYaw = axes.yaw();

        // Vertical uses the gamepad's own rise/fall rates only when a pad is connected and no
        // keyboard throttle key is down; otherwise the same settings are passed through
        // scaledResponseRate so keyboard throttle ramps differently from analogue input.
        boolean analogueThrottle = this.gamepadState.connected()
                && !DroneControlInputResolver.isKeyboardThrottleActive(window);
        this.smoothedVertical = GamepadAxisMath.approach(
                this.smoothedVertical,
                targetVertical,
                analogueThrottle
                        ? ThrottleControlMath.gamepadAxisRiseRate(settings.axisRisePerTick)
                        : ThrottleControlMath.scaledResponseRate(settings.axisRisePerTick),
                analogueThrottle
                        ? ThrottleControlMath.gamepadAxisFallRate(settings.axisFallPerTick)
                        : ThrottleControlMath.scaledResponseRate(settings.axisFallPerTick)
        );
        this.smoothedForward = this.smooth(this.smoothedForward, targetForward, settings);
        this.smoothedStrafe = this.smooth(this.smoothedStrafe, targetStrafe, settings);
        this.smoothedYaw = this.smooth(this.smoothedYaw, targetYaw, settings);

        // Camera yaw/pitch and zoom are read only in FPV; outside it the gimbal receives nothing.
        if (this.fpvMode) {
            DroneCameraAxes cameraAxes = DroneControlInputResolver.readCameraAxes(
                    window,
                    this.gamepadState,
                    settings
            );
            ClientDroneFpvManager.setCameraInput(cameraAxes.yaw(), cameraAxes.pitch());

            double zoomDelta = DroneControlInputResolver.readZoomDelta(this.gamepadState, settings);
            // Zoom changes below 0.001 are ignored as noise, and the rest are scaled by 0.12, so a
            // full delta of 1.0 zooms by 0.12 per call.
            if (Math.abs(zoomDelta) > 0.001D) {
                ClientDroneFpvManager.adjustZoom(zoomDelta * 0.12D);
            }
        }

        // Post-decrement check: with cooldown 0 it sends and sets 1; next call sees 1, skips and
        // drops to 0; the call after sends again, so packets go out on every second call.
        if (this.sendCooldown-- <= 0) {
            ModNetworking.sendToServer(new MavicControlInputC2SPacket(
                    this.f_97732_.getDroneUUID(),
                    this.smoothedVertical,
                    this.smoothedForward,
                    this.smoothedStrafe,
                    this.smoothedYaw,
                    this.controlSequence++
            ));
            this.sendCooldown = 1;
        }
    }

    private boolean handleGamepadButtons(DroneGamepad.State state) {
        // With no pad connected no button can fire, and the caller continues with keyboard axes.
        if (!state.connected()) {
            return false;
        }

        // Arm, primary action and sensor are checked independently, so several can fire in the
        // same poll; primary action and sensor only count in FPV.
        if (DroneControlInputResolver.gamepadArmPressed(state)) {
            this.sendMenuButton(0);
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadPrimaryActionPressed(state)) {
            this.releasePayload(this.selectedPayloadSlot);
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadSensorPressed(state)) {
            ClientDroneFpvManager.toggleSensorMode();
        }

        // With the command layer held, D-pad left/right/down become return-to-controller,
        // return-to-station and cancel, and only the first matching direction fires; without it,
        // left/right only pick the payload slot.
        boolean commandLayer = DroneControlInputResolver.gamepadCommandLayerDown(state);
        if (commandLayer && state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT)) {
            this.beginReturn(3);
        } else if (commandLayer && state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT)) {
            this.beginReturn(4);
        } else if (commandLayer && state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN)) {
            this.sendMenuButton(5);
        } else {
            if (state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT)) {
                this.selectedPayloadSlot = LEFT_PAYLOAD_SLOT;
            }
            if (state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT)) {
                this.selectedPayloadSlot = RIGHT_PAYLOAD_SLOT;
            }
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadCameraCenterPressed(state)) {
            ClientDroneFpvManager.resetCamera();
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadCameraModePressed(state)) {
            ClientDroneFpvManager.toggleCameraMode();
        }

        // START toggles views: it exits FPV, or enters only when signal and battery are both above
        // zero, matching the FPV button's enable rule. It returns true even if entry was refused,
        // so the rest of that call is skipped.
        if (state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_START)) {
            if (this.fpvMode) {
                this.exitFpv();
            } else if (this.f_97732_.getSignalPercent() > 0
                    && this.f_97732_.getBatteryFraction() > 0.0F) {
                this.enterFpv();
            }
            return true;
        }

        // The dedicated exit button only acts in FPV; elsewhere it is ignored and the method
        // reports nothing handled.
        if (this.fpvMode && DroneControlInputResolver.gamepadExitPressed(state)) {
            this.exitFpv();
            return true;
        }
        return false;
    }

    /**
     * Smoothing for forward, strafe and yaw uses the raw settings rates, unlike vertical, which
     * goes through ThrottleControlMath.
     */
    private float smooth(float current, float target, DroneGamepadSettings settings) {
        return GamepadAxisMath.approach(
                current,
                target,
                settings.axisRisePerTick,
                settings.axisFallPerTick
        );
    }

    private void enterFpv() {
        // clientDrone may be null when the entity is not loaded client-side; it is still passed,
        // and entry depends only on startMavic returning true.
        MavicEntity clientDrone = this.findClientDrone();
        if (ClientDroneFpvManager.startMavic(
                this.f_97732_.getDroneUUID(),
                clientDrone,
                this.f_97732_.getCameraModule(),
                this.f_97732_.getMaximumZoom()
        )) {
            this.fpvMode = true;
            this.fpvTicks = 0;
            // Smoothed axes and gamepad edge state are reset on entry so stick values and presses
            // held before the switch do not carry into the first FPV packets.
            this.smoothedVertical = 0.0F;
            this.smoothedForward = 0.0F;
            this.smoothedStrafe = 0.0F;
            this.smoothedYaw = 0.0F;
            this.gamepad.reset();
            this.updateVisibility();
        }
    }

    private void exitFpv() {
        // Only a live FPV session gets the all-zero packet and stop call, so the drone is not left
        // flying on the last streamed input; the state reset after it runs in every case.
        if (this.fpvMode) {
            ModNetworking.sendToServer(new MavicControlInputC2SPacket(
                    this.f_97732_.getDroneUUID(),
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    this.controlSequence++
            ));
            ClientDroneFpvManager.stop();
        }
        this.fpvMode = false;
        this.fpvTicks = 0;
        this.gamepad.reset();
        this.updateVisibility();
    }

    private void releasePayload(int slot) {
        // Releasing an empty slot does nothing and leaves the selection unchanged; a successful
        // release also makes that slot the selected one.
        if (slot == LEFT_PAYLOAD_SLOT && !this.f_97732_.hasPayload1()) {
            return;
        }
        if (slot == RIGHT_PAYLOAD_SLOT && !this.f_97732_.hasPayload2()) {
            return;
        }
        this.selectedPayloadSlot = slot;
        this.sendMenuButton(slot == LEFT_PAYLOAD_SLOT
                ? 1
                : 2);
    }

    private void beginReturn(int buttonId) {
        // Zeroing the smoothed axes and sending one neutral packet before the return command means
        // the drone sees centred sticks as the return starts, and the stream then ramps up from
        // zero instead of resuming old values.
        this.smoothedVertical = 0.0F;
        this.smoothedForward = 0.0F;
        this.smoothedStrafe = 0.0F;
        this.smoothedYaw = 0.0F;
        ModNetworking.sendToServer(new MavicControlInputC2SPacket(
                this.f_97732_.getDroneUUID(),
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                this.controlSequence++
        ));
        this.sendMenuButton(buttonId);
    }

    private void sendMenuButton(int id) {
        // Both the client and the object reached through f_91072_ must be present; otherwise the
        // command is silently dropped.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
        }
    }

    private MavicEntity findClientDrone() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }
        // Linear scan over the client's entity list by UUID; returns the first match, or null when
        // none is loaded.
        for (Entity entity : this.f_96541_.f_91073_.m_104735_()) {
            if (entity instanceof MavicEntity drone
                    && this.f_97732_.getDroneUUID().equals(drone.m_20148_())) {
                return drone;
            }
        }
        return null;
    }

    private void updateVisibility() {
        // Terminal-only buttons follow !fpvMode; the sensor, terminal and camera-reset buttons are
        // forced hidden in both views.
        boolean terminal = !this.fpvMode;
        if (this.armedButton != null) {
            this.armedButton.f_93624_ = terminal;
        }
        if (this.fpvButton != null) {
            this.fpvButton.f_93624_ = terminal;
        }
        if (this.payload1Button != null) {
            this.payload1Button.f_93624_ = terminal;
        }
        if (this.payload2Button != null) {
            this.payload2Button.f_93624_ = terminal;
        }
        if (this.sensorButton != null) {
            this.sensorButton.f_93624_ = false;
        }
        if (this.terminalButton != null) {
            this.terminalButton.f_93624_ = false;
        }
        if (this.cameraResetButton != null) {
            this.cameraResetButton.f_93624_ = false;
        }
        if (this.returnControllerButton != null) {
            this.returnControllerButton.f_93624_ = terminal;
        }
        if (this.returnStationButton != null) {
            this.returnStationButton.f_93624_ = terminal;
        }
        if (this.cancelReturnButton != null) {
            this.cancelReturnButton.f_93624_ = terminal;
        }
        this.clearWidgetFocus();
    }

    private void clearWidgetFocus() {
        this.m_7522_(null);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // In FPV, fixed keys act before anything else: Z swaps the selected payload slot, and H, J
        // and K send return-to-controller, return-to-station and cancel. Checks run in order, so a
        // key matching two resolver predicates triggers only the first.
        if (this.fpvMode) {
            if (DroneControlInputResolver.isExitFpvKey(keyCode)) {
                this.exitFpv();
                return true;
            }
            if (DroneControlInputResolver.isSensorModeKey(keyCode)) {
                ClientDroneFpvManager.toggleSensorMode();
                this.clearWidgetFocus();
                return true;
            }
            if (DroneControlInputResolver.isPrimaryActionKey(keyCode)) {
                this.releasePayload(this.selectedPayloadSlot);
                this.clearWidgetFocus();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_Z) {
                this.selectedPayloadSlot = this.selectedPayloadSlot == LEFT_PAYLOAD_SLOT
                        ? RIGHT_PAYLOAD_SLOT
                        : LEFT_PAYLOAD_SLOT;
                this.clearWidgetFocus();
                return true;
            }
            if (DroneControlInputResolver.isCameraCenterKey(keyCode)) {
                ClientDroneFpvManager.resetCamera();
                this.clearWidgetFocus();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_H) {
                this.beginReturn(3);
                this.clearWidgetFocus();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_J) {
                this.beginReturn(4);
                this.clearWidgetFocus();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_K) {
                this.sendMenuButton(5);
                this.clearWidgetFocus();
                return true;
            }
            if (DroneControlInputResolver.isArmToggleKey(keyCode)) {
                this.sendMenuButton(0);
                this.clearWidgetFocus();
                return true;
            }
        }
        // In both views, continuous flight and gimbal keys plus both Enter keys are consumed here
        // and never reach the superclass, so holding them cannot activate widgets; all other keys
        // go to super.
        if (!isContinuousControlKey(keyCode)
                && keyCode != GLFW.GLFW_KEY_ENTER
                && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        this.clearWidgetFocus();
        return true;
    }

    private static boolean isContinuousControlKey(int keyCode) {
        return DroneControlInputResolver.isContinuousFlightKey(keyCode)
                || DroneControlInputResolver.isGimbalKey(keyCode);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Mouse positions are divided by the HUD scale to get design coordinates, the same space
        // renderFpvHud draws in; the 0.001 floor avoids dividing by zero. At scale 2.0 a click at
        // (100, 60) tests as (50, 30).
        if (this.fpvMode && button == 0) {
            float scale = this.fullscreenHudScale();
            double x = mouseX / Math.max(0.001F, scale);
            double y = mouseY / Math.max(0.001F, scale);
            int w = this.fullscreenHudDesignWidth(scale);
            int h = this.fullscreenHudDesignHeight(scale);

            // Each hit box matches a drawn element: the "<" mark, the sensor rail (y 86-196), the
            // gimbal block (y 202-230), and the right rail's "+" (y 126-160) and "-" (y 280-314)
            // blocks. Changing one layout means changing the other.
            if (inside(x, y, 8, 5, 34, 31)) {
                this.exitFpv();
                return true;
            }
            if (inside(x, y, 12, 86, 70, 196)) {
                ClientDroneFpvManager.toggleSensorMode();
                return true;
            }
            if (inside(x, y, 12, 202, 70, 230)) {
                ClientDroneFpvManager.resetCamera();
                return true;
            }

            if (inside(x, y, w - 64, 126, w - 12, 160)) {
                ClientDroneFpvManager.adjustZoom(1.0D);
                return true;
            }
            if (inside(x, y, w - 64, 280, w - 12, 314)) {
                ClientDroneFpvManager.adjustZoom(-1.0D);
                return true;
            }
            // The bottom command boxes match renderPilotOperationalControls and repeat the same
            // enable rules as the terminal buttons, so clicks on a disabled command fall through
            // to super.
            if (inside(x, y, 12, h - 55, 68, h - 31)
                    && this.f_97732_.isArmed()) {
                this.beginReturn(3);
                return true;
            }
            if (inside(x, y, 72, h - 55, 136, h - 31)
                    && this.f_97732_.isArmed()
                    && this.f_97732_.hasGroundStationReturnTarget()) {
                this.beginReturn(4);
                return true;
            }
            if (inside(x, y, 140, h - 55, 198, h - 31)
                    && this.f_97732_.getReturnMode() != MavicReturnMode.NONE) {
                this.sendMenuButton(5);
                return true;
            }

            // Payload boxes match the P1/P2 tiles at h-52 to h-24; releasePayload ignores empty
            // slots.
            if (inside(x, y, w - 126, h - 52, w - 72, h - 24)) {
                this.releasePayload(LEFT_PAYLOAD_SLOT);
                return true;
            }
            if (inside(x, y, w - 68, h - 52, w - 14, h - 24)) {
                this.releasePayload(RIGHT_PAYLOAD_SLOT);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private static boolean inside(
            double x,
            double y,
            int minX,
            int minY,
            int maxX,
            int maxY
    ) {
        // Half-open test: the min edges are inside, the max edges are not, so adjacent boxes such
        // as the two payload tiles never both claim a point.
        return x >= minX && y >= minY && x < maxX && y < maxY;
    }

    @Override
    public boolean m_6050_(
            double mouseX,
            double mouseY,
            double delta
    ) {
        // In FPV the wheel delta is passed to adjustZoom unscaled, unlike gamepad zoom (×0.12) and
        // the HUD +/- clicks (±1.0), and the event is always consumed.
        if (this.fpvMode) {
            ClientDroneFpvManager.adjustZoom(delta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // FPV replaces the terminal panel entirely with the HUD; both paths end by calling
        // restoreReadableWidgetRenderState.
        if (this.fpvMode) {
            this.renderFpvHud(graphics);
            this.restoreReadableWidgetRenderState();
            return;
        }

        int left = this.f_97735_;
        int top = this.f_97736_;
        // Panel background, then an inner frame, then two side-by-side boxes: telemetry on the
        // left (x 20-205) and payload/return status on the right (x 220-408).
        graphics.m_280509_(left, top, left + this.f_97726_, top + this.f_97727_, 0xff101820);
        graphics.m_280509_(left + 8, top + 24, left + 422, top + 178, 0xff1c2933);
        graphics.m_280509_(left + 20, top + 38, left + 205, top + 145, 0xff0e151b);
        graphics.m_280509_(left + 220, top + 38, left + 408, top + 145, 0xff0e151b);
        this.restoreReadableWidgetRenderState();
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // In FPV every label comes from renderFpvHud, so the terminal text is skipped.
        if (this.fpvMode) {
            return;
        }
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0xffeaf2f8, false);
        DroneControlUi.renderProfileBadge(
                graphics,
                this.f_96547_,
                DroneControlProfile.STABILIZED_BOMBER,
                this.f_97726_ - 10,
                7
        );
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.mhwarfare.mavic.mode",
                this.f_97732_.getFlightMode().name()
        ), 28, 44, 0xff66d9ef, false);
        // The battery fraction is shown as a rounded percent, e.g. 0.456 becomes 46.
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.mhwarfare.mavic.battery_status",
                Math.round(this.f_97732_.getBatteryFraction() * 100.0F)
        ), 28, 62, 0xffd6e2ea, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.mhwarfare.mavic.signal",
                this.f_97732_.getSignalPercent()
        ), 28, 80, 0xffd6e2ea, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.mhwarfare.mavic.speed",
                this.format(this.f_97732_.getSpeedBlocksPerSecond())
        ), 28, 98, 0xffd6e2ea, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.mhwarfare.mavic.altitude",
                this.format(this.f_97732_.getAltitudeBlocks())
        ), 28, 116, 0xffd6e2ea, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_(
                "screen.mhwarfare.mavic.payload_title"
        ), 238, 44, 0xffffd75a, false);
        graphics.m_280614_(this.f_96547_, this.payloadText(LEFT_PAYLOAD_SLOT), 238, 68,
                this.f_97732_.hasPayload1() ? HUD_GREEN : HUD_RED, false);
        graphics.m_280614_(this.f_96547_, this.payloadText(RIGHT_PAYLOAD_SLOT), 238, 88,
                this.f_97732_.hasPayload2() ? HUD_GREEN : HUD_RED, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_(
                "screen.mhwarfare.mavic.uuid",
                this.f_97732_.getDroneUUID().toString()
        ), 18, 158, 0xff8999a8, false);
        // Return status is muted when no return is active and green while one is running.
        graphics.m_280614_(this.f_96547_, this.returnStatusText(), 238, 112,
                this.f_97732_.getReturnMode() == MavicReturnMode.NONE ? 0xffb8c2c8 : 0xff54f28a,
                false);
    }

    private void renderFpvHud(GuiGraphics graphics) {
        // The pose is pushed, scaled, and popped, so every HUD helper below works in unscaled
        // design units w×h and m_6375_ can hit-test in the same space.
        float scale = this.fullscreenHudScale();
        int w = this.fullscreenHudDesignWidth(scale);
        int h = this.fullscreenHudDesignHeight(scale);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);

        this.renderPilotTopBar(graphics, w);
        this.renderPilotCameraStrip(graphics, w);
        this.renderPilotLeftRail(graphics, h);
        this.renderPilotRightRail(graphics, w);
        this.renderPilotReticle(graphics, w / 2, h / 2);
        this.renderPilotFlightCluster(graphics, w / 2, h);
        this.renderPilotOperationalControls(graphics, w, h);

        graphics.m_280168_().m_85849_();
    }

    private void renderPilotTopBar(GuiGraphics graphics, int w) {
        int batteryPercent = Math.round(this.f_97732_.getBatteryFraction() * 100.0F);
        // Elapsed FPV time in H:M:S from fpvTicks at 20 per second; e.g. 4000 ticks gives 200 s,
        // shown as "00:03:20".
        int seconds = this.fpvTicks / 20;
        String recTime = String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600,
                seconds / 60 % 60,
                seconds % 60);

        graphics.m_280509_(0, 0, w, 35, HUD_TOP_BAR);
        graphics.m_280509_(0, 34, w, 36, 0xe03fcf92);
        graphics.m_280056_(this.f_96547_, "<", 16, 13, HUD_WHITE, true);

        String warning = this.pilotWarning();
        // A warning box occupies x 48 up to 253, so the flight-mode text moves from x 54 to x 268
        // to clear it.
        int modeX = warning == null ? 54 : 268;
        if (warning != null) {
            // The box width is the text width plus 24 padding, capped at 205.
            int ww = Math.min(205, this.f_96547_.m_92895_(warning) + 24);
            graphics.m_280509_(48, 5, 48 + ww, 31, HUD_WARNING);
            graphics.m_280056_(this.f_96547_, warning, 60, 14, HUD_WHITE, true);
        }
        graphics.m_280056_(this.f_96547_, this.pilotFlightModeText(), modeX, 13,
                HUD_WHITE, true);

        // The recording marker sits near the centre, but at least 118 units right of the mode text
        // so the two never overlap.
        int recX = Math.max(w / 2 - 38, modeX + 118);
        drawDisc(graphics, recX, 17, 5, 0xffe94b5d);
        graphics.m_280056_(this.f_96547_, recTime, recX + 11, 13, HUD_WHITE, true);

        int right = w - 14;
        // Battery text is right-aligned to w-14 by subtracting its width, and turns red at 20% or
        // below; the RC label sits a fixed 58 units left of it.
        String batteryText = batteryPercent + "%  "
                + String.format(Locale.ROOT, "%.1fV",
                this.f_97732_.getBatteryVoltage());
        int batteryX = right - this.f_96547_.m_92895_(batteryText);
        graphics.m_280056_(this.f_96547_, batteryText, batteryX, 13,
                batteryPercent > 20 ? HUD_WHITE : HUD_RED, true);

        int rcX = batteryX - 58;
        graphics.m_280056_(this.f_96547_, "RC", rcX, 13,
                this.f_97732_.getSignalPercent() > 20 ? HUD_WHITE : HUD_RED, true);
        renderPilotSignalBars(graphics, rcX + 18, 9, this.f_97732_.getSignalPercent());
    }

    private static void renderPilotSignalBars(
            GuiGraphics graphics,
            int x,
            int y,
            int percent
    ) {
        // Lit bars are ceil(percent / 25), bounded to 0..4 by Mth.m_14045_: 60% gives ceil(2.4) =
        // 3 lit bars, and any non-zero signal lights at least one.
        int activeBars = Mth.m_14045_((int) Math.ceil(percent / 25.0), 0, 4);
        int activeColor = percent > 20 ? HUD_WHITE : HUD_RED;
        for (int i = 0; i < 4; ++i) {
            // Bars grow 4, 7, 10, 13 units tall, all sharing a bottom edge at y+14, spaced 5 apart
            // and 3 wide.
            int barHeight = 4 + i * 3;
            int color = i < activeBars ? activeColor : 0xff4f565a;
            graphics.m_280509_(x + i * 5, y + 14 - barHeight,
                    x + i * 5 + 3, y + 14, color);
        }
    }

    private void renderPilotCameraStrip(GuiGraphics graphics, int w) {
        FpvSensorMode sensor = ClientDroneFpvManager.getSensorMode();
        String zoom = String.format(Locale.ROOT, "ZOOM %.1fX",
                ClientDroneFpvManager.getCameraZoom());
        // The zoom chip is centred on the screen with 9 units of padding on each side of its text.
        int zoomWidth = this.f_96547_.m_92895_(zoom) + 18;
        int zoomX = w / 2 - zoomWidth / 2;
        graphics.m_280509_(zoomX, 44, zoomX + zoomWidth, 64, 0x84203027);
        drawOutline(graphics, zoomX, 44, zoomWidth, 20, 0xcc4ff0b2);
        graphics.m_280056_(this.f_96547_, zoom, zoomX + 9, 50, 0xff62e6b5, true);

        String sensorText = pilotSensorLabel(sensor);
        String settings = "ISO A   SHUT A   EV 0   AF-C   "
                + sensorText + "   STG";
        // The camera-settings panel is capped at 320 wide and ends 72 units from the right edge,
        // just clear of the right rail, which starts at w-64.
        int panelWidth = Math.min(320, this.f_96547_.m_92895_(settings) + 18);
        int x = w - panelWidth - 72;
        graphics.m_280509_(x, 42, x + panelWidth, 66, HUD_CAMERA_BAR);
        graphics.m_280056_(this.f_96547_, settings, x + 9, 50, HUD_MUTED, true);
    }

    private void renderPilotLeftRail(GuiGraphics graphics, int h) {
        int x = 12;
        int y = 88;
        int width = 58;
        FpvSensorMode sensor = ClientDroneFpvManager.getSensorMode();

        // Three 30-high sensor entries at y 88, 122 and 156 fill the 108-high rail, whose box
        // m_6375_ treats as one sensor-toggle target; the gimbal block below is the camera-reset
        // target.
        graphics.m_280509_(x, y, x + width, y + 108, 0x64111416);
        this.renderSensorRailEntry(graphics, x, y, width, "WIDE",
                sensor == FpvSensorMode.DAY,
                this.isMavicSensorSupported(FpvSensorMode.DAY));
        this.renderSensorRailEntry(graphics, x, y + 34, width, "NV",
                sensor == FpvSensorMode.NIGHT_VISION,
                this.isMavicSensorSupported(FpvSensorMode.NIGHT_VISION));
        this.renderSensorRailEntry(graphics, x, y + 68, width, "IR",
                sensor == FpvSensorMode.THERMAL,
                this.isMavicSensorSupported(FpvSensorMode.THERMAL));

        graphics.m_280509_(x, 202, x + width, 230, HUD_PANEL_LIGHT);
        drawOutline(graphics, x, 202, width, 28, HUD_MUTED);
        graphics.m_280137_(this.f_96547_, "GIMBAL", x + width / 2, 212,
                HUD_WHITE);
    }

    private void renderSensorRailEntry(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            String label,
            boolean active,
            boolean supported
    ) {
        // Active wins over supported: the current sensor is green even if the module would not
        // support it, supported ones are white, and the rest are dimmed.
        int fill = active ? 0x9a24312e : HUD_PANEL_LIGHT;
        int outline = active ? HUD_GREEN
                : supported ? 0x887b858b : 0x55474d50;
        int text = active ? HUD_GREEN
                : supported ? HUD_WHITE : 0xff6f777c;
        graphics.m_280509_(x, y, x + width, y + 30, fill);
        drawOutline(graphics, x, y, width, 30, outline);
        graphics.m_280137_(this.f_96547_, label, x + width / 2,
                y + 11, text);
    }

    private boolean isMavicSensorSupported(FpvSensorMode sensor) {
        // Exhaustive over the camera module: a single-sensor module supports only its own mode,
        // MULTISENSOR supports all three, and NONE supports none.
        return switch (this.f_97732_.getCameraModule()) {
            case NONE -> false;
            case DAY -> sensor == FpvSensorMode.DAY;
            case NIGHT_VISION -> sensor == FpvSensorMode.NIGHT_VISION;
            case THERMAL -> sensor == FpvSensorMode.THERMAL;
            case MULTISENSOR -> true;
        };
    }

    private void renderPilotRightRail(GuiGraphics graphics, int w) {
        int x = w - 64;
        int railTop = 126;
        int zoomRailBottom = 286;
        int railBottom = 314;

        graphics.m_280509_(x, railTop, w - 12, railBottom, 0x74101416);
        graphics.m_280509_(x, railTop, w - 12, railTop + 34, HUD_PANEL_LIGHT);
        graphics.m_280137_(this.f_96547_, "+", x + 26, railTop + 12,
                HUD_WHITE);

        int trackX = x + 24;
        graphics.m_280509_(trackX, railTop + 40, trackX + 4,
                zoomRailBottom - 40, 0xaa5b6368);
        // The zoom is bounded between 1 and maxZoom through Mth.m_14008_, and maxZoom is at least
        // 1, so the normalized value stays in 0..1 and a module with maxZoom 1 pins the marker at
        // the bottom.
        double maxZoom = Math.max(1.0D, this.f_97732_.getMaximumZoom());
        double zoom = Mth.m_14008_(
                ClientDroneFpvManager.getCameraZoom(),
                1.0D,
                maxZoom
        );
        double normalized = maxZoom <= 1.0D ? 0.0D
                : (zoom - 1.0D) / (maxZoom - 1.0D);
        // The marker runs from y 244 at 1× up to y 168 at maximum; e.g. maxZoom 4 and zoom 2.5
        // give normalized 0.5 and y = 244 - 0.5 × 76 = 206.
        int markerY = (int) Math.round(
                zoomRailBottom - 42 - normalized * (zoomRailBottom - railTop - 84)
        );
        graphics.m_280509_(trackX - 7, markerY - 1, trackX + 11, markerY + 2, HUD_WHITE);

        String zoomText = String.format(Locale.ROOT, "%.1fX", zoom);
        int labelWidth = Math.max(40, this.f_96547_.m_92895_(zoomText) + 10);
        graphics.m_280509_(x + 26 - labelWidth / 2, 202,
                x + 26 + labelWidth / 2, 222, 0xe8f3f3f3);
        graphics.m_280137_(this.f_96547_, zoomText, x + 26, 208,
                0xff202326);

        // The pitch offset is negated for display, so an offset of 15 shows "TILT -15°" and zero
        // shows "TILT +00°".
        float cameraTilt = -ClientDroneFpvManager.getCameraPitchOffset();
        String tiltText = String.format(Locale.ROOT, "TILT %+03.0f\u00b0",
                cameraTilt);
        int cameraLabelWidth = Math.max(48, this.f_96547_.m_92895_(tiltText) + 8);
        graphics.m_280509_(x + 26 - cameraLabelWidth / 2, 250,
                x + 26 + cameraLabelWidth / 2, 275, 0x8a101416);
        graphics.m_280137_(this.f_96547_, "CAM", x + 26, 252, 0xffb8c2c8);
        graphics.m_280137_(this.f_96547_, tiltText, x + 26, 263, HUD_WHITE);

        graphics.m_280509_(x, railBottom - 34, w - 12, railBottom, HUD_PANEL_LIGHT);
        graphics.m_280137_(this.f_96547_, "-", x + 26, railBottom - 23, HUD_WHITE);
    }

    private void renderPilotReticle(GuiGraphics graphics, int cx, int cy) {
        // Four 5-unit arms leave a gap around the centre pixel, which is drawn last in solid
        // white.
        int color = 0xcff0f3f4;
        graphics.m_280509_(cx - 8, cy, cx - 3, cy + 1, color);
        graphics.m_280509_(cx + 4, cy, cx + 9, cy + 1, color);
        graphics.m_280509_(cx, cy - 8, cx + 1, cy - 3, color);
        graphics.m_280509_(cx, cy + 4, cx + 1, cy + 9, color);
        graphics.m_280509_(cx, cy, cx + 1, cy + 1, HUD_WHITE);
    }

    private void renderPilotFlightCluster(GuiGraphics graphics, int cx, int h) {
        // The compass centre is 58 units above the bottom; the speed block is 150 units to its
        // left and the vertical-speed/altitude block 58 to its right.
        int compassCy = h - 58;
        int radius = 36;

        this.renderCompassDisc(graphics, cx, compassCy, radius,
                this.f_97732_.getHeadingDegrees());

        int leftX = cx - 150;
        graphics.m_280056_(this.f_96547_, "WS --.-", leftX, compassCy - 24,
                HUD_MUTED, true);
        graphics.m_280056_(this.f_96547_, "SPD", leftX, compassCy - 9,
                HUD_GREEN, true);
        // Zero-padded fixed widths keep the digits from shifting: 3.2 shows as "03.2" and an
        // altitude of 12.5 as "012.5".
        String speed = String.format(Locale.ROOT, "%04.1f",
                this.f_97732_.getSpeedBlocksPerSecond());
        graphics.m_280056_(this.f_96547_, speed, leftX + 28, compassCy - 10,
                HUD_GREEN, true);
        graphics.m_280056_(this.f_96547_, "m/s", leftX + 28, compassCy + 2,
                HUD_MUTED, true);

        int rightX = cx + 58;
        // Vertical speed always carries a sign, e.g. -1.5 shows "-1.5", and turns amber when its
        // magnitude is above 2.5.
        String vs = String.format(Locale.ROOT, "%+04.1f",
                this.f_97732_.getVerticalSpeedBlocksPerSecond());
        graphics.m_280056_(this.f_96547_, vs + " VS", rightX, compassCy - 24,
                Math.abs(this.f_97732_.getVerticalSpeedBlocksPerSecond()) > 2.5
                        ? HUD_AMBER : HUD_WHITE,
                true);
        graphics.m_280056_(this.f_96547_, "ALT", rightX, compassCy - 9,
                HUD_GREEN, true);
        graphics.m_280056_(this.f_96547_,
                String.format(Locale.ROOT, "%05.1f", this.f_97732_.getAltitudeBlocks()),
                rightX + 28, compassCy - 10, HUD_GREEN, true);
        graphics.m_280056_(this.f_96547_, "m",
                rightX + 28, compassCy + 2, HUD_MUTED, true);
    }

    private void renderCompassDisc(
            GuiGraphics graphics,
            int cx,
            int cy,
            int radius,
            int heading
    ) {
        drawVectorCircle(graphics, cx, cy, radius, 0xcc778087);
        drawVectorCircle(graphics, cx, cy, radius - 1, 0x55778087);
        // Ticks every 10 degrees, with major ones every 30 degrees drawn longer (7 vs 4) and
        // thicker. Subtracting the heading rotates the ring so the current heading sits at the
        // top, and the -90 offset turns 0 into screen-up, since screen y grows downward. With
        // heading 90, the 90 tick gets angle -90, which is straight up.
        for (int absolute = 0; absolute < 360; absolute += 10) {
            boolean major = absolute % 30 == 0;
            double angle = Math.toRadians(absolute - heading - 90.0D);
            double innerRadius = radius - (major ? 7.0D : 4.0D);
            double outerRadius = radius - 1.5D;
            float innerX = cx + (float) (Math.cos(angle) * innerRadius);
            float innerY = cy + (float) (Math.sin(angle) * innerRadius);
            float outerX = cx + (float) (Math.cos(angle) * outerRadius);
            float outerY = cy + (float) (Math.sin(angle) * outerRadius);
            drawVectorLine(graphics, innerX, innerY, outerX, outerY,
                    major ? 2 : 1, major ? HUD_WHITE : HUD_MUTED);
        }

        // Cardinal letters sit 14 units inside the rim and are centred by text width; north is
        // red.
        for (int absolute : new int[]{0, 90, 180, 270}) {
            double angle = Math.toRadians(absolute - heading - 90.0D);
            int tx = cx + (int) Math.round(Math.cos(angle) * (radius - 14));
            int ty = cy + (int) Math.round(Math.sin(angle) * (radius - 14));
            String label = compassLabel(absolute);
            graphics.m_280056_(this.f_96547_, label,
                    tx - this.f_96547_.m_92895_(label) / 2,
                    ty - 4,
                    absolute == 0 ? HUD_RED : HUD_WHITE,
                    true);
        }

        drawVectorLine(graphics, cx, cy - 9, cx, cy + 5, 2, HUD_WHITE);
        drawVectorLine(graphics, cx - 7, cy, cx + 7, cy, 2, HUD_WHITE);
        drawVectorLine(graphics, cx - 4, cy + 4, cx + 4, cy + 4, 1, HUD_WHITE);
        // The heading readout is wrapped into 0..359 and zero-padded, so -30 shows "330" and 5
        // shows "005".
        String headingText = String.format(Locale.ROOT, "%03d",
                Math.floorMod(heading, 360));
        graphics.m_280137_(this.f_96547_, headingText, cx,
                cy - radius - 14, HUD_GREEN);
    }

    private void renderPilotOperationalControls(
            GuiGraphics graphics,
            int w,
            int h
    ) {
        // These tiles must stay aligned with the hit boxes in m_6375_. The CANCEL tile is drawn
        // only during a return, matching when its click is accepted.
        renderCompactButton(graphics, 12, h - 55, 56, 24, "RTH C",
                this.f_97732_.isArmed() ? HUD_WHITE : HUD_MUTED);
        renderCompactButton(graphics, 72, h - 55, 64, 24, "RTH GS",
                this.f_97732_.hasGroundStationReturnTarget()
                        ? HUD_WHITE : HUD_MUTED);

        if (this.f_97732_.getReturnMode() != MavicReturnMode.NONE) {
            renderCompactButton(graphics, 140, h - 55, 58, 24, "CANCEL", HUD_AMBER);
        }

        int payloadY = h - 52;
        renderCompactButton(graphics, w - 126, payloadY, 54, 28,
                this.f_97732_.hasPayload1() ? "P1 READY" : "P1 EMPTY",
                this.f_97732_.hasPayload1() ? HUD_GREEN : HUD_MUTED);
        renderCompactButton(graphics, w - 68, payloadY, 54, 28,
                this.f_97732_.hasPayload2() ? "P2 READY" : "P2 EMPTY",
                this.f_97732_.hasPayload2() ? HUD_GREEN : HUD_MUTED);
    }

    private void renderCompactButton(GuiGraphics graphics, int x, int y,
            int width, int height, String text, int color) {
        graphics.m_280509_(x, y, x + width, y + height, HUD_PANEL_LIGHT);
        drawOutline(graphics, x, y, width, height, 0x88798288);
        graphics.m_280137_(this.f_96547_, text, x + width / 2,
                y + (height - 8) / 2, color);
    }

    private String pilotFlightModeText() {
        return switch (this.f_97732_.getFlightMode()) {
            case DISARMED -> "OFF";
            case POSITION_HOLD -> "N | POSITION";
            case FLYING -> "N | MANUAL";
            case CRASHED -> "AIRCRAFT ERROR";
        };
    }

    private String pilotWarning() {
        // Only one warning shows, in priority order: crash, then battery at or below 15%, then
        // signal at or below 20, then an active return. With 10% battery and 10 signal, only "LOW
        // BATTERY" appears.
        if (this.f_97732_.getFlightMode() == MavicFlightMode.CRASHED) {
            return "AIRCRAFT ERROR";
        }
        if (this.f_97732_.getBatteryFraction() <= 0.15F) {
            return "LOW BATTERY";
        }
        if (this.f_97732_.getSignalPercent() <= 20) {
            return "RC SIGNAL LOW";
        }
        if (this.f_97732_.getReturnMode() != MavicReturnMode.NONE) {
            return "RETURN TO HOME";
        }
        return null;
    }

    private static String pilotSensorLabel(FpvSensorMode sensor) {
        return switch (sensor) {
            case DAY -> "WIDE";
            case NIGHT_VISION -> "NV";
            case THERMAL -> "IR";
        };
    }

    private static void fillCircle(
            GuiGraphics graphics,
            int cx,
            int cy,
            int radius,
            int color
    ) {
        // Fills the disc one row at a time with a horizontal strip of half-width floor(sqrt(r² -
        // y²)); for radius 5 the middle row is 11 wide and the top and bottom rows are a single
        // pixel.
        int radiusSquared = radius * radius;
        for (int y = -radius; y <= radius; ++y) {
            int span = (int) Math.floor(
                    Math.sqrt(Math.max(0, radiusSquared - y * y))
            );
            graphics.m_280509_(cx - span, cy + y, cx + span + 1,
                    cy + y + 1, color);
        }
    }

    private static void drawVectorCircle(
            GuiGraphics graphics,
            float cx,
            float cy,
            float radius,
            int color
    ) {
        // 72 chords of 5 degrees each, starting at angle 0 (cx+radius, cy) and ending back at the
        // same point, so the outline closes.
        int segments = 72;
        float previousX = cx + radius;
        float previousY = cy;
        for (int i = 1; i <= segments; ++i) {
            double angle = Math.PI * 2.0D * i / segments;
            float nextX = cx + (float) Math.cos(angle) * radius;
            float nextY = cy + (float) Math.sin(angle) * radius;
            drawVectorLine(graphics, previousX, previousY, nextX, nextY, 1, color);
            previousX = nextX;
            previousY = nextY;
        }
    }

    private static void drawVectorLine(
            GuiGraphics graphics,
            float x0,
            float y0,
            float x1,
            float y1,
            int thickness,
            int color
    ) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Zero-length lines are skipped, since atan2 would give an undefined direction.
        if (length <= 0.001F) {
            return;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        // The line is drawn as an axis-aligned rectangle after translating to the start point and
        // rotating by the line's angle about the screen normal. Thickness is centred: 2 covers
        // rows -1..1, 1 covers rows 0..1. The pose push/pop keeps the transform from leaking into
        // later draws.
        int half = Math.max(0, thickness / 2);
        int height = Math.max(1, thickness);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x0, y0, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
        graphics.m_280509_(0, -half, Math.max(1, (int) Math.ceil(length)),
                -half + height, color);
        graphics.m_280168_().m_85849_();
    }

    private static void drawDisc(
            GuiGraphics graphics,
            int cx,
            int cy,
            int radius,
            int color
    ) {
        fillCircle(graphics, cx, cy, radius, color);
    }

    private void drawOutline(
            GuiGraphics graphics,
            int x,
            int y,
            int boxWidth,
            int boxHeight,
            int color
    ) {
        // Four 1-unit rectangles along the box's inner edges; the drawn outline stays within
        // x..x+boxWidth and y..y+boxHeight.
        graphics.m_280509_(x, y, x + boxWidth, y + 1, color);
        graphics.m_280509_(x, y + boxHeight - 1, x + boxWidth,
                y + boxHeight, color);
        graphics.m_280509_(x, y, x + 1, y + boxHeight, color);
        graphics.m_280509_(x + boxWidth - 1, y, x + boxWidth,
                y + boxHeight, color);
    }

    private Component returnStatusText() {
        return switch (this.f_97732_.getReturnMode()) {
            case CONTROLLER -> Component.m_237115_(
                    "screen.mhwarfare.mavic.return_status_controller"
            );
            case GROUND_STATION -> Component.m_237115_(
                    "screen.mhwarfare.mavic.return_status_station"
            );
            case NONE -> Component.m_237115_(
                    "screen.mhwarfare.mavic.return_status_none"
            );
        };
    }

    private Component armedText() {
        // The label names the action the arm button would perform next, derived from the current
        // armed state.
        return Component.m_237115_(this.f_97732_.isArmed()
                ? "screen.mhwarfare.mavic.disarm"
                : "screen.mhwarfare.mavic.arm");
    }

    private Component payloadText(int slot) {
        // Any slot other than LEFT is treated as the right slot.
        boolean ready = slot == LEFT_PAYLOAD_SLOT
                ? this.f_97732_.hasPayload1()
                : this.f_97732_.hasPayload2();
        Component side = Component.m_237115_(slot == LEFT_PAYLOAD_SLOT
                ? "hud.mhwarfare.side.left_short"
                : "hud.mhwarfare.side.right_short");
        // Builds "<side> | <ready or empty>" from translated parts; the side text is copied before
        // appending so the original component is not modified.
        return side.m_6881_().m_130946_(" | ").m_7220_(Component.m_237115_(
                ready ? "screen.mhwarfare.mavic.payload_ready"
                        : "screen.mhwarfare.mavic.payload_empty"
        ));
    }

    private static String compassLabel(int degrees) {
        // renderCompassDisc only passes 0, 90, 180 and 270; other values fall back to the wrapped
        // number.
        int normalized = Math.floorMod(degrees, 360);
        if (normalized == 0) return Component.m_237115_(
                "hud.mhwarfare.compass.n"
        ).getString();
        if (normalized == 90) return Component.m_237115_(
                "hud.mhwarfare.compass.e"
        ).getString();
        if (normalized == 180) return Component.m_237115_(
                "hud.mhwarfare.compass.s"
        ).getString();
        if (normalized == 270) return Component.m_237115_(
                "hud.mhwarfare.compass.w"
        ).getString();
        return Integer.toString(normalized);
    }

    private static float axis(boolean positive, boolean negative) {
        return (positive ? 1.0F : 0.0F) - (negative ? 1.0F : 0.0F);
    }

    private static float strongest(float first, float second) {
        return Math.abs(second) > Math.abs(first) ? second : first;
    }

    private static boolean pressed(long window, int key) {
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(window, key);
    }

    private String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    public boolean isFpvMode() {
        return this.fpvMode;
    }

    @Override
    protected boolean isResponsiveScalingEnabled() {
        // In FPV the superclass is told to disable responsive scaling, use the virtual fullscreen
        // canvas, and skip its tooltip, matching the HUD's own scaled coordinates.
        return !this.fpvMode;
    }

    @Override
    protected boolean usesVirtualFullscreenWidgetCanvas() {
        return this.fpvMode;
    }

    @Override
    protected boolean shouldRenderResponsiveTooltip() {
        return !this.fpvMode;
    }
}
