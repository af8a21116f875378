/*
 * Runs the operator screen for one Baba Yaga drone, with a terminal panel and a full-screen FPV
 * camera view that the shared ClientDroneFpvManager drives. Each container tick refreshes the
 * buttons from the menu's drone data and polls the gamepad. It then eases the flight axes and,
 * every second tick, sends them to the server as a BabaYagaControlInputC2SPacket with a rising
 * sequence number. Keyboard, gamepad and button input feed one shared state: the FPV flag, the
 * selected payload slot and the smoothed axes. Entering FPV only sticks if the manager starts.
 * Leaving FPV, including on close, first sends an all-zero packet and then resets that state.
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
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.screen.common.DroneControlUi;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.BabaYagaControlInputC2SPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

/** <p>Baba Yaga drone operator screen: terminal view plus FPV camera mode via the shared {@link ClientDroneFpvManager}.</p> */
public final class BabaYagaControlScreen extends ResponsiveContainerScreen<BabaYagaControlMenu>
{
    /**
     * ARGB colours for the two HUDs: the terminal panel uses the first seven, the FPV overlay
     * mostly the thermal green.
     */
    private static final int HUD_WHITE = 0xFFF1F5F7;
    private static final int HUD_MUTED = 0xFFABB8BF;
    private static final int HUD_GREEN = 0xFF58ED91;
    private static final int HUD_RED = 0xFFFF6268;
    private static final int HUD_AMBER = 0xFFFFCF66;
    private static final int HUD_CYAN = 0xFF64DDEB;
    private static final int HUD_GOLD = 0xFFEAD071;
    private static final int HUD_THERMAL_GREEN = 0xFF63FF78;
    private final DroneGamepad gamepad = new DroneGamepad();
    /**
     * Last polled gamepad snapshot, replaced on every control tick and read by the button handler
     * and the axis resolver.
     */
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;

    private Button armedButton;
    private Button fpvButton;
    private Button copyUuidButton;
    private Button sensorButton;
    private Button terminalButton;
    private Button resetCameraButton;
    private Button gimbalModeButton;
    /**
     * One release button per payload slot 0..3; the array length fixes the slot count that the
     * loops below use.
     */
    private final Button[] payloadButtons = new Button[4];

    /**
     * True while the FPV camera view owns the screen; it chooses which buttons show, which HUD
     * renders and how keys are routed.
     */
    private boolean fpvMode;
    /**
     * Payload slot picked for release, kept in 0..3 by the wrap-around arithmetic; a loaded TM62B
     * slot overrides it every tick.
     */
    private int selectedPayload;
    /**
     * Increments once per control packet, including the zero packet sent on FPV exit, so packets
     * are numbered in send order.
     */
    private int controlSequence;
    /**
     * Tick countdown between control packets; with the reset value of 1 a packet goes out every
     * second tick.
     */
    private int sendCooldown;
    /**
     * Ticks spent in FPV since entry, shown as the recording timer; reset on entry and exit.
     */
    private int fpvTicks;

    /**
     * Eased axis values actually sent to the server; each moves towards its raw target by a capped
     * step per tick.
     */
    private float smoothedVertical;
    private float smoothedForward;
    private float smoothedStrafe;
    private float smoothedYaw;

    public BabaYagaControlScreen(BabaYagaControlMenu menu, Inventory inventory, Component title)
    {
        super(menu, inventory, title);
        // Sets a 430 by 264 terminal panel; the background and label code draws inside this area
        // relative to the panel origin.
        this.f_97726_ = 430;
        this.f_97727_ = 264;
        // Title label position inside the panel, read when the title is drawn.
        this.f_97728_ = 12;
        this.f_97729_ = 9;
        this.f_97731_ = 1000;
    }

    /**
     * Builds every button once: the terminal buttons sit at offsets from the panel origin, while
     * the FPV buttons use absolute coordinates in the scaled full-screen design space.
     */
    @Override
    protected void m_7856_()
    {
        super.m_7856_();
        final float fpvScale = this.fullscreenHudScale();
        final int fpvWidth = this.fullscreenHudDesignWidth(fpvScale);
        final int fpvHeight = this.fullscreenHudDesignHeight(fpvScale);
        // Bottom row for the FPV buttons, 24 units above the design height but never above 8; a
        // design height of 360 gives 336, a height of 20 gives 8.
        final int fpvButtonY = Math.max(8, fpvHeight - 24);

        // The arm button sends menu button id 0 whatever the current state; its label is refreshed
        // each tick from the armed flag.
        this.armedButton = this.m_142416_(Button.m_253074_(this.armedText(), button ->
                {
                    this.sendMenuButton(0);
                    this.clearWidgetFocus();
                })
                .m_252987_(this.f_97735_ + 18, this.f_97736_ + 190, 106, 20)
                .m_253136_());

        this.fpvButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.baba_yaga.fpv"), button ->
                {
                    this.enterFpv();
                    this.clearWidgetFocus();
                })
                .m_252987_(this.f_97735_ + 132, this.f_97736_ + 190, 106, 20)
                .m_253136_());

        // Copies the loop index into a final local so each lambda releases its own slot; slot 3
        // lands at 246 + 126 = 372 and ends at 412, inside the 430-wide panel.
        for (int i = 0; i < this.payloadButtons.length; i++)
        {
            final int index = i;
            this.payloadButtons[i] = this.m_142416_(Button.m_253074_(this.payloadButtonText(i), button ->
                    {
                        this.releasePayload(index);
                        this.clearWidgetFocus();
                    })
                    .m_252987_(this.f_97735_ + 246 + i * 42, this.f_97736_ + 190, 40, 20)
                    .m_253136_());
        }

        this.copyUuidButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.baba_yaga.copy_uuid"), button ->
                {
                    this.copyUuidToClipboard();
                    this.clearWidgetFocus();
                })
                .m_252987_(this.f_97735_ + 18, this.f_97736_ + 214, 106, 20)
                .m_253136_());

        this.terminalButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.fpv.terminal"), button ->
                {
                    this.exitFpv();
                    this.clearWidgetFocus();
                })
                .m_252987_(8, fpvButtonY, 92, 18)
                .m_253136_());

        this.resetCameraButton = this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.baba_yaga.reset_camera"), button ->
                {
                    ClientDroneFpvManager.resetCamera();
                    this.clearWidgetFocus();
                })
                .m_252987_(104, fpvButtonY, 92, 18)
                .m_253136_());

        // The gimbal and sensor buttons sit either side of the design-space centre; the gap
        // between them runs from 4 units left to 4 units right of centre.
        this.gimbalModeButton = this.m_142416_(Button.m_253074_(ClientDroneFpvManager.getCameraModeButtonText(), button ->
                {
                    ClientDroneFpvManager.toggleCameraMode();
                    this.clearWidgetFocus();
                })
                .m_252987_(fpvWidth / 2 - 112, fpvButtonY, 108, 18)
                .m_253136_());

        this.sensorButton = this.m_142416_(Button.m_253074_(ClientDroneFpvManager.getSensorModeButtonText(), button ->
                {
                    ClientDroneFpvManager.toggleSensorMode();
                    this.clearWidgetFocus();
                })
                .m_252987_(fpvWidth / 2 + 4, fpvButtonY, 108, 18)
                .m_253136_());

        // Applies the visibility for the current mode now, as all buttons start visible.
        this.updateVisibility();
    }

    /**
     * Per-tick refresh: moves the arm button between its terminal and FPV spots, refreshes
     * enablement and labels from the menu, notices an FPV session that ended elsewhere, then runs
     * the control stream.
     */
    @Override
    protected void m_181908_()
    {
        super.m_181908_();
        this.armedButton.m_93666_(this.armedText());

        // The design size is recomputed every tick, so FPV buttons follow a change in window size.
        final float fpvScale = this.fullscreenHudScale();
        final int fpvWidth = this.fullscreenHudDesignWidth(fpvScale);
        final int fpvHeight = this.fullscreenHudDesignHeight(fpvScale);
        final int fpvButtonY = Math.max(8, fpvHeight - 24);

        if (this.fpvMode)
        {
            this.terminalButton.m_252865_(8);
            this.terminalButton.m_253211_(fpvButtonY);
            this.resetCameraButton.m_252865_(104);
            this.resetCameraButton.m_253211_(fpvButtonY);
            this.gimbalModeButton.m_252865_(fpvWidth / 2 - 112);
            this.gimbalModeButton.m_253211_(fpvButtonY);
            this.sensorButton.m_252865_(fpvWidth / 2 + 4);
            this.sensorButton.m_253211_(fpvButtonY);
            this.armedButton.m_252865_(fpvWidth - 114);
            this.armedButton.m_253211_(fpvButtonY);
        }
        else
        {
            this.armedButton.m_252865_(this.f_97735_ + 18);
            this.armedButton.m_253211_(this.f_97736_ + 190);
        }

        // FPV entry needs both a live link and charge left; a signal of 0 or a battery fraction of
        // 0 disables the button and also blocks the gamepad Start shortcut, which checks this
        // flag.
        this.fpvButton.f_93623_ = this.f_97732_.getSignalPercent() > 0 && this.f_97732_.getBatteryFraction() > 0.0F;

        // While a TM62B payload is loaded its slot is forced as the selection every tick, so
        // manual slot changes last at most one tick.
        if (this.f_97732_.hasTm62bPayload())
        {
            this.selectedPayload = this.f_97732_.getTm62bPayloadSlot();
        }

        for (int i = 0; i < this.payloadButtons.length; i++)
        {
            // A payload button can only be pressed while the drone is armed and its slot is
            // loaded.
            this.payloadButtons[i].f_93623_ = this.f_97732_.isArmed() && this.f_97732_.hasPayload(i);
            this.payloadButtons[i].m_93666_(this.payloadButtonText(i));
        }

        // The manager can stop on its own; dropping the flag here returns the screen to the
        // terminal layout without sending the zero packet that exitFpv sends.
        if (this.fpvMode && !ClientDroneFpvManager.isActive())
        {
            this.fpvMode = false;
            this.fpvTicks = 0;
            this.updateVisibility();
        }

        this.updateControlStream();

        // The gimbal and sensor labels are refreshed only in FPV, as that is the only mode where
        // they are visible.
        if (this.fpvMode)
        {
            this.fpvTicks++;
            this.sensorButton.m_93666_(ClientDroneFpvManager.getSensorModeButtonText());
            this.gimbalModeButton.m_93666_(ClientDroneFpvManager.getCameraModeButtonText());
            this.clearWidgetFocus();
        }
    }

    /**
     * Reads the gamepad and keyboard, eases the flight axes and streams them to the server; in FPV
     * it also forwards camera look and zoom input. Packets are sent in both modes, not just in
     * FPV.
     */
    private void updateControlStream()
    {
        if (this.f_96541_ == null)
        {
            return;
        }

        this.gamepadState = this.gamepad.poll();
        // A true result means Start or the exit button changed modes this tick, so no axes are
        // read or sent until the next tick.
        if (this.handleGamepadButtons(this.gamepadState))
        {
            return;
        }

        final DroneGamepadSettings settings = DroneGamepadSettings.get();
        final long window = this.f_96541_.m_91268_().m_85439_();
        // The camera layer only counts in FPV; it is passed to readAxes along with the stabilised
        // bomber profile.
        final boolean cameraLayer = this.fpvMode && DroneControlInputResolver.gamepadCameraLayerDown(this.gamepadState);
        final DroneControlAxes axes = DroneControlInputResolver.readAxes(DroneControlProfile.STABILIZED_BOMBER, window, this.gamepadState, settings, cameraLayer);

        float targetVertical = axes.vertical();
        float targetForward = axes.longitudinal();
        float targetStrafe = axes.lateral();
        float targetYaw = axes.yaw();

        // Throttle is treated as analogue only when a gamepad is connected and no keyboard
        // throttle key is held, so a held key switches the vertical axis to the keyboard response
        // rates.
        final boolean analogueThrottle = this.gamepadState.connected() && !DroneControlInputResolver.isKeyboardThrottleActive(window);

        // Ease the sent axes towards their targets; throttle uses its own rise/fall rates
        this.smoothedVertical = GamepadAxisMath.approach(this.smoothedVertical, targetVertical,
                analogueThrottle ? ThrottleControlMath.gamepadAxisRiseRate(settings.axisRisePerTick)
                                 : ThrottleControlMath.scaledResponseRate(settings.axisRisePerTick),
                analogueThrottle ? ThrottleControlMath.gamepadAxisFallRate(settings.axisFallPerTick)
                                 : ThrottleControlMath.scaledResponseRate(settings.axisFallPerTick));
        // Yaw, forward and strafe all share the plain rise and fall rates from the settings.
        this.smoothedYaw = this.smooth(this.smoothedYaw, targetYaw, settings);
        this.smoothedForward = this.smooth(this.smoothedForward, targetForward, settings);
        this.smoothedStrafe = this.smooth(this.smoothedStrafe, targetStrafe, settings);

        if (this.fpvMode)
        {
            final DroneCameraAxes cameraAxes = DroneControlInputResolver.readCameraAxes(window, this.gamepadState, settings);
            ClientDroneFpvManager.setCameraInput(cameraAxes.yaw(), cameraAxes.pitch());

            final double zoomDelta = DroneControlInputResolver.readZoomDelta(this.gamepadState, settings);
            // Ignores stick noise below 0.001 and scales the rest by 0.12 before zooming, so a
            // full deflection of 1.0 zooms by 0.12 per tick.
            if (java.lang.Math.abs(zoomDelta) > 0.001D)
            {
                ClientDroneFpvManager.adjustZoom(zoomDelta * 0.12D);
            }
        }

        // Post-decrement: a cooldown of 0 sends and resets to 1, the next tick drops 1 to 0
        // without sending, and the tick after that sends again.
        if (this.sendCooldown-- <= 0)
        {
            ModNetworking.sendToServer(new BabaYagaControlInputC2SPacket(
                    this.f_97732_.getDroneUUID(), this.smoothedVertical, this.smoothedForward, this.smoothedStrafe, this.smoothedYaw, this.controlSequence++));
            this.sendCooldown = 1;
        }
    }

    /**
     * Handles gamepad buttons in a fixed order, so several presses in one poll can all act. Only
     * Start, and exit while in FPV, end the tick by returning true; the other actions fall through
     * to the axis reading.
     */
    private boolean handleGamepadButtons(final DroneGamepad.State state)
    {
        if (!state.connected())
        {
            return false;
        }

        // Arming works in both modes, while the payload, sensor, camera and selection actions
        // below need FPV.
        if (DroneControlInputResolver.gamepadArmPressed(state))
        {
            this.sendMenuButton(0);
        }

        if (this.fpvMode && DroneControlInputResolver.gamepadPrimaryActionPressed(state))
        {
            this.releasePayload(this.selectedPayload);
        }

        if (this.fpvMode && DroneControlInputResolver.gamepadSensorPressed(state))
        {
            ClientDroneFpvManager.toggleSensorMode();
        }

        if (this.fpvMode && DroneControlInputResolver.gamepadCameraModePressed(state))
        {
            ClientDroneFpvManager.toggleCameraMode();
        }

        if (this.fpvMode && state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP))
        {
            // floorMod wraps the selection upwards: slot 0 goes to 3 rather than -1.
            this.selectedPayload = Math.floorMod(this.selectedPayload - 1, 4);
        }

        if (this.fpvMode && state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN))
        {
            // Wraps the selection downwards: slot 3 goes back to 0.
            this.selectedPayload = (this.selectedPayload + 1) % 4;
        }

        if (this.fpvMode && DroneControlInputResolver.gamepadCameraCenterPressed(state))
        {
            ClientDroneFpvManager.resetCamera();
        }

        // Start toggles modes: it leaves FPV, or enters only when the FPV button is enabled. It
        // returns true even when nothing changed.
        if (state.pressed(GLFW.GLFW_GAMEPAD_BUTTON_START))
        {
            if (this.fpvMode)
            {
                this.exitFpv();
            }
            else if (this.fpvButton.f_93623_)
            {
                this.enterFpv();
            }
            return true;
        }

        if (this.fpvMode && DroneControlInputResolver.gamepadExitPressed(state))
        {
            this.exitFpv();
            return true;
        }

        return false;
    }

    /**
     * Moves one axis towards its target with the configured per-tick rise and fall limits.
     */
    private float smooth(final float current, final float target, final DroneGamepadSettings settings)
    {
        return GamepadAxisMath.approach(current, target, settings.axisRisePerTick, settings.axisFallPerTick);
    }

    /**
     * The drone entity may be null when it is not loaded on the client; it is still passed to the
     * manager. Local state resets only if the manager reports a successful start.
     */
    private void enterFpv()
    {
        final BabaYagaEntity drone = this.findClientDrone();
        if (ClientDroneFpvManager.startBabaYaga(this.f_97732_.getDroneUUID(), drone, this.f_97732_.getMaximumZoom()))
        {
            this.fpvMode = true;
            this.fpvTicks = 0;
            // Zeroing the eased axes and resetting the gamepad keeps input from the terminal phase
            // out of the first FPV packets.
            this.smoothedVertical = 0.0F;
            this.smoothedForward = 0.0F;
            this.smoothedStrafe = 0.0F;
            this.smoothedYaw = 0.0F;
            this.gamepad.reset();
            this.updateVisibility();
        }
    }

    /**
     * Sends an all-zero control packet first so the server drops any held input, even when FPV was
     * not active, as on screen close. The manager is stopped only if this screen had started it.
     */
    private void exitFpv()
    {
        ModNetworking.sendToServer(new BabaYagaControlInputC2SPacket(this.f_97732_.getDroneUUID(), 0.0F, 0.0F, 0.0F, 0.0F, this.controlSequence++));
        if (this.fpvMode)
        {
            ClientDroneFpvManager.stop();
        }
        this.fpvMode = false;
        this.fpvTicks = 0;
        this.smoothedVertical = 0.0F;
        this.smoothedForward = 0.0F;
        this.smoothedStrafe = 0.0F;
        this.smoothedYaw = 0.0F;
        this.gamepad.reset();
        this.updateVisibility();
    }

    /**
     * Ignores out-of-range or empty slots. Otherwise it selects the slot and asks the server to
     * release it.
     */
    private void releasePayload(final int payload)
    {
        if (payload < 0 || payload >= 4 || !this.f_97732_.hasPayload(payload))
        {
            return;
        }
        this.selectedPayload = payload;
        // Menu button ids 1..4 release payload slots 0..3
        this.sendMenuButton(1 + payload);
    }

    /**
     * Forwards a numbered button press for this menu to the server through the client's f_91072_;
     * nothing happens while the client or f_91072_ is null.
     */
    private void sendMenuButton(final int id)
    {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null)
        {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
        }
    }

    /**
     * Writes the drone UUID text to the system clipboard through the client's f_91068_.
     */
    private void copyUuidToClipboard()
    {
        if (this.f_96541_ != null)
        {
            this.f_96541_.f_91068_.m_90911_(this.f_97732_.getDroneUUID().toString());
        }
    }

    /**
     * Scans every entity of the client level for a BabaYagaEntity with the menu's drone UUID;
     * returns null when there is no client level or the drone is not loaded on the client.
     */
    private BabaYagaEntity findClientDrone()
    {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null)
        {
            return null;
        }
        for (final Entity entity : this.f_96541_.f_91073_.m_104735_())
        {
            if (entity instanceof BabaYagaEntity drone && this.f_97732_.getDroneUUID().equals(drone.m_20148_()))
            {
                return drone;
            }
        }
        return null;
    }

    /**
     * Shows the arm button in both modes, the FPV, UUID and payload buttons only in the terminal,
     * and the four camera buttons only in FPV. The null checks let it run before every button
     * exists.
     */
    private void updateVisibility()
    {
        final boolean terminal = !this.fpvMode;

        if (this.armedButton != null)
        {
            this.armedButton.f_93624_ = true;
        }
        if (this.fpvButton != null)
        {
            this.fpvButton.f_93624_ = terminal;
        }
        if (this.copyUuidButton != null)
        {
            this.copyUuidButton.f_93624_ = terminal;
        }
        for (final Button button : this.payloadButtons)
        {
            if (button != null)
            {
                button.f_93624_ = terminal;
            }
        }
        if (this.sensorButton != null)
        {
            this.sensorButton.f_93624_ = this.fpvMode;
        }
        if (this.terminalButton != null)
        {
            this.terminalButton.f_93624_ = this.fpvMode;
        }
        if (this.resetCameraButton != null)
        {
            this.resetCameraButton.f_93624_ = this.fpvMode;
        }
        if (this.gimbalModeButton != null)
        {
            this.gimbalModeButton.f_93624_ = this.fpvMode;
        }

        // Clears focus so no button that was just hidden stays focused.
        this.clearWidgetFocus();
    }

    private void clearWidgetFocus()
    {
        this.m_7522_(null);
    }

    /**
     * In FPV the full-screen HUD replaces the panel background; in the terminal the panel, its two
     * data panes and the footer bar are drawn relative to the panel origin.
     */
    @Override
    protected void m_7286_(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY)
    {

        if (this.fpvMode)
        {
            this.renderFpvHud(graphics);
            this.restoreReadableWidgetRenderState();
            return;
        }

        final int left = this.f_97735_;
        final int top = this.f_97736_;
        graphics.m_280509_(left, top, left + this.f_97726_, top + this.f_97727_, 0xFF0D151B);
        graphics.m_280509_(left + 8, top + 24, left + 422, top + 178, 0xFF1B272F);
        graphics.m_280509_(left + 20, top + 38, left + 205, top + 145, 0xFF0B1217);
        graphics.m_280509_(left + 220, top + 38, left + 408, top + 145, 0xFF0B1217);
        graphics.m_280509_(left + 8, top + 238, left + 422, top + 256, 0xFF111D23);

        // Borders trace the same rectangles as the two dark data panes: 185 = 205 - 20 and 107 =
        // 145 - 38.
        this.drawPanelBorder(graphics, left + 20, top + 38, 185, 107, HUD_GOLD);
        this.drawPanelBorder(graphics, left + 220, top + 38, 188, 107, HUD_GOLD);
        this.restoreReadableWidgetRenderState();
    }

    /**
     * Draws the terminal text, with coordinates relative to the panel origin; nothing is drawn in
     * FPV because the HUD covers the screen.
     */
    @Override
    protected void m_280003_(final GuiGraphics graphics, final int mouseX, final int mouseY)
    {
        if (this.fpvMode)
        {
            return;
        }

        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, HUD_WHITE, false);
        DroneControlUi.renderProfileBadge(graphics, this.f_96547_, DroneControlProfile.STABILIZED_BOMBER, this.f_97726_ - 10, 7);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("hud.mhwarfare.baba_yaga.flight_status"), 28, 44, HUD_CYAN, false);
        // Low-resource colouring: a battery fraction above 0.20 or a signal above 20 stays white;
        // exactly 0.20 or 20 already turns red.
        this.metric(graphics, 28, 62, Component.m_237115_("hud.mhwarfare.battery"), Math.round(this.f_97732_.getBatteryFraction() * 100.0F) + "%", this.f_97732_.getBatteryFraction() > 0.20F ? HUD_WHITE : HUD_RED);
        this.metric(graphics, 108, 62, Component.m_237115_("hud.mhwarfare.signal"), this.f_97732_.getSignalPercent() + "%", this.f_97732_.getSignalPercent() > 20 ? HUD_WHITE : HUD_RED);
        this.metric(graphics, 28, 92, Component.m_237115_("hud.mhwarfare.speed"), Component.m_237110_("hud.mhwarfare.value.blocks_per_second", format(this.f_97732_.getSpeedBlocksPerSecond())).getString(), HUD_WHITE);
        this.metric(graphics, 108, 92, Component.m_237115_("hud.mhwarfare.altitude"), Component.m_237110_("hud.mhwarfare.value.blocks", format(this.f_97732_.getAltitudeBlocks())).getString(), HUD_WHITE);
        // Heading is zero-padded to three digits, so 7 degrees reads "007°".
        this.metric(graphics, 28, 122, Component.m_237115_("hud.mhwarfare.heading"), String.format(Locale.ROOT, "%03d°", this.f_97732_.getHeadingDegrees()), HUD_WHITE);
        this.metric(graphics, 108, 122, Component.m_237115_("hud.mhwarfare.rotor"), Math.round(this.f_97732_.getMotorSpool() * 100.0F) + "%", this.f_97732_.isArmed() ? HUD_GREEN : HUD_MUTED);

        final int payloads = this.payloadCount();
        graphics.m_280614_(this.f_96547_, Component.m_237115_("hud.mhwarfare.baba_yaga.payload_system"), 228, 44, HUD_GOLD, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("hud.mhwarfare.baba_yaga.payload_summary", payloads, this.f_97732_.getPayloadCapacity(), format(this.f_97732_.getPayloadMassKilograms())), 228, 60, payloads > 0 ? HUD_WHITE : HUD_RED, false);
        // Payload rows sit 15 units apart at y 80, 95, 110 and 125. A TM62B label takes priority
        // over the loaded label, and the selected slot gets an arrow prefix.
        for (int i = 0; i < 4; i++)
        {
            final int rowY = 80 + i * 15;
            final int color = this.f_97732_.hasPayload(i) ? HUD_GREEN : HUD_RED;
            final String payloadState = Component.m_237115_(this.f_97732_.hasTm62bPayload(i) ? "hud.mhwarfare.baba_yaga.tm62b_loaded" : this.f_97732_.hasPayload(i) ? "hud.mhwarfare.baba_yaga.payload_armed" : "hud.mhwarfare.empty").getString();
            graphics.m_280056_(this.f_96547_, (this.selectedPayload == i ? "▶ " : "  ") + Component.m_237110_("hud.mhwarfare.payload_short", i + 1).getString() + "  " + payloadState, 228, rowY, color, false);
        }
        final Component conditionLine = Component.m_237110_("hud.mhwarfare.baba_yaga.condition_line", Math.round(this.f_97732_.getStructureCondition() * 100.0F), Math.round(this.f_97732_.getRotorCondition() * 100.0F), Math.round(this.f_97732_.getAvionicsCondition() * 100.0F));
        graphics.m_280614_(this.f_96547_, conditionLine, 228, 137, this.conditionColor(this.f_97732_.getOverallCondition()), false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.baba_yaga.uuid", this.f_97732_.getDroneUUID().toString()), 18, 158, 0xFF8999A8, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("hud.mhwarfare.baba_yaga.controls_flight"), 18, 174, HUD_MUTED, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("hud.mhwarfare.baba_yaga.controls_camera"), 18, 242, 0xFF73858F, false);

    }

    /**
     * Bands an overall condition fraction into colours: above 0.66 green, above 0.34 amber,
     * otherwise red; 0.5 gives amber, 0.34 exactly gives red.
     */
    private int conditionColor(final float condition)
    {
        if (condition > 0.66F)
        {
            return HUD_GREEN;
        }
        if (condition > 0.34F)
        {
            return HUD_AMBER;
        }
        return HUD_RED;
    }


    /**
     * Stacks centred FPV warnings downwards from y 43, 14 units apart, so only the warnings that
     * apply take up rows.
     */
    private void renderDamageWarnings(final GuiGraphics graphics, final int w, final int h)
    {
        int y = 43;
        if (this.f_97732_.getBatteryFireMask() != 0)
        {
            // A fire mask of 3 reads as both sides and 1 as left; any other non-zero mask reads as
            // right.
            final Component side = Component.m_237115_(this.f_97732_.getBatteryFireMask() == 3 ? "hud.mhwarfare.battery_side.both" : this.f_97732_.getBatteryFireMask() == 1 ? "hud.mhwarfare.battery_side.left" : "hud.mhwarfare.battery_side.right");
            final String warning = Component.m_237110_("hud.mhwarfare.warning.thermal_runaway", side).getString();
            this.drawOperatorWarning(graphics, w, y, warning, HUD_RED);
            y += 14;
        }
        if (this.f_97732_.isEmergencyDescent())
        {
            final String warning = Component.m_237115_("hud.mhwarfare.warning.emergency_descent").getString();
            this.drawOperatorWarning(graphics, w, y, warning, HUD_AMBER);
            y += 14;
        }
        // The degraded-flight warning is suppressed during emergency descent, which has its own
        // warning.
        if (this.f_97732_.getFailedRotorCount() > 0 && !this.f_97732_.isEmergencyDescent())
        {
            final String warning = Component.m_237110_("hud.mhwarfare.warning.degraded_flight", this.f_97732_.getFailedRotorCount()).getString();
            this.drawOperatorWarning(graphics, w, y, warning, HUD_AMBER);
        }
    }

    /**
     * Centres a translucent dark box 12 units wider than the text; 100-unit text on a 480-wide HUD
     * gives a box from 184 to 296 with the text centred at 240.
     */
    private void drawOperatorWarning(final GuiGraphics graphics, final int w, final int y, final String warning, final int color)
    {
        final int width = this.f_96547_.m_92895_(warning) + 12;
        graphics.m_280509_((w - width) / 2, y - 2, (w + width) / 2, y + 11, 0xA8000000);
        graphics.m_280137_(this.f_96547_, warning, w / 2, y, color);
    }

    /**
     * Draws a muted label with its value 10 units below it in the given colour.
     */
    private void metric(final GuiGraphics graphics, final int x, final int y, final Component label, final String value, final int valueColor)
    {
        graphics.m_280614_(this.f_96547_, label, x, y, 0xFF728791, false);
        graphics.m_280056_(this.f_96547_, value, x, y + 10, valueColor, false);
    }

    /**
     * Tooltips are drawn only in the terminal, since the FPV HUD has no slots to describe.
     */
    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick)
    {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!this.fpvMode)
        {
            this.m_280072_(graphics, mouseX, mouseY);
        }
    }

    /**
     * Scales the pose by the HUD scale so every FPV element can be laid out in design units w by
     * h; the pose push and pop must stay paired.
     */
    private void renderFpvHud(final GuiGraphics graphics)
    {
        final float scale = this.fullscreenHudScale();
        final int w = this.fullscreenHudDesignWidth(scale);
        final int h = this.fullscreenHudDesignHeight(scale);
        final int cx = w / 2;
        final int cy = h / 2;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        this.renderOperatorFrame(graphics, w, h);
        this.renderOperatorTopStatus(graphics, w, cx);
        this.renderThermalTargetReticle(graphics, cx, cy);
        this.renderGimbalScale(graphics, h, cy);
        this.renderZoomScale(graphics, w, h, cy);
        this.renderOperatorTelemetry(graphics, w, h, cx);
        this.renderPayloadStatus(graphics, w, h);
        this.renderDamageWarnings(graphics, w, h);
        graphics.m_280168_().m_85849_();

    }

    /**
     * Draws four L-shaped corner brackets, 36 units long, inset 20 from the sides, 34 from the top
     * and 36 from the bottom.
     */
    private void renderOperatorFrame(final GuiGraphics graphics, final int w, final int h)
    {
        final int left = 20;
        final int right = w - 20;
        final int top = 34;
        final int bottom = h - 36;
        final int corner = 36;
        final int color = 0xD963FF78;

        graphics.m_280509_(left, top, left + corner, top + 1, color);
        graphics.m_280509_(left, top, left + 1, top + corner, color);
        graphics.m_280509_(right - corner, top, right, top + 1, color);
        graphics.m_280509_(right - 1, top, right, top + corner, color);
        graphics.m_280509_(left, bottom - 1, left + corner, bottom, color);
        graphics.m_280509_(left, bottom - corner, left + 1, bottom, color);
        graphics.m_280509_(right - corner, bottom - 1, right, bottom, color);
        graphics.m_280509_(right - 1, bottom - corner, right, bottom, color);
    }

    private void renderOperatorTopStatus(final GuiGraphics graphics, final int w, final int cx)
    {
        final FpvSensorMode sensor = ClientDroneFpvManager.getSensorMode();
        final String sensorName = Component.m_237115_(sensor.getTranslationKey()).getString().toUpperCase(Locale.ROOT);
        graphics.m_280056_(this.f_96547_, sensorName, 32, 18, HUD_THERMAL_GREEN, false);
        graphics.m_280509_(32, 30, 49, 31, HUD_THERMAL_GREEN);

        // At 20 ticks per second, 1250 ticks gives 62 seconds, shown as "01:02".
        final int seconds = this.fpvTicks / 20;
        final String time = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        final String link = "LINK " + this.f_97732_.getSignalPercent() + "%";
        final String recording = Component.m_237110_("hud.mhwarfare.recording", time).getString() + "  ●";
        final int rightX = w - 32;
        graphics.m_280056_(this.f_96547_, recording, rightX - this.f_96547_.m_92895_(recording), 18, HUD_THERMAL_GREEN, false);
        // Places the link text to the left of the right-aligned recording label with a 16-unit
        // gap, measured from the same right edge w - 32.
        final int recLeft = rightX - this.f_96547_.m_92895_(recording) - 16 - this.f_96547_.m_92895_(link);
        graphics.m_280056_(this.f_96547_, link, recLeft, 18, this.f_97732_.getSignalPercent() > 20 ? HUD_THERMAL_GREEN : HUD_RED, false);
        graphics.m_280509_(rightX - 5, 30, rightX, 31, HUD_THERMAL_GREEN);

        this.renderTopCompassTape(graphics, cx, this.f_97732_.getHeadingDegrees());
    }

    /**
     * Draws nine compass ticks at 15-degree steps from -60 to +60 around the heading, 22 units
     * apart, so the tape spans 88 units either side of centre.
     */
    private void renderTopCompassTape(final GuiGraphics graphics, final int cx, final int heading)
    {
        final int baseY = 17;
        final int spacing = 22;
        for (int offset = -60; offset <= 60; offset += 15)
        {
            final int x = cx + (offset / 15) * spacing;
            // floorMod keeps labels in 0..359; a heading of 350 with offset +15 gives 5 and with
            // offset -60 gives 290.
            final int value = Math.floorMod(heading + offset, 360);
            // The centre tick is 8 tall, ticks at multiples of 30 degrees from centre are 6 tall,
            // and the rest are 4 tall.
            final int tickHeight = offset == 0 ? 8 : (offset % 30 == 0 ? 6 : 4);
            graphics.m_280509_(x, baseY + 11, x + 1, baseY + 11 + tickHeight, offset == 0 ? HUD_THERMAL_GREEN : 0xB863FF78);
            final String label = operatorCompassLabel(value);
            graphics.m_280056_(this.f_96547_, label, x - this.f_96547_.m_92895_(label) / 2, baseY, HUD_THERMAL_GREEN, false);
        }
        graphics.m_280509_(cx - 1, baseY + 24, cx + 2, baseY + 29, HUD_THERMAL_GREEN);
    }

    /**
     * Draws a split crosshair: two gapped dashes on each axis out to 86 units, plus paired
     * diagonal dashes at 45, 135, 225 and 315 degrees, and a small 11-unit centre cross.
     */
    private void renderThermalTargetReticle(final GuiGraphics graphics, final int cx, final int cy)
    {
        final int color = HUD_THERMAL_GREEN;
        drawVectorLine(graphics, cx - 86, cy, cx - 58, cy, 2, color);
        drawVectorLine(graphics, cx - 48, cy, cx - 20, cy, 2, color);
        drawVectorLine(graphics, cx + 20, cy, cx + 48, cy, 2, color);
        drawVectorLine(graphics, cx + 58, cy, cx + 86, cy, 2, color);
        drawVectorLine(graphics, cx, cy - 86, cx, cy - 58, 2, color);
        drawVectorLine(graphics, cx, cy - 48, cx, cy - 20, 2, color);
        drawVectorLine(graphics, cx, cy + 20, cx, cy + 48, 2, color);
        drawVectorLine(graphics, cx, cy + 58, cx, cy + 86, 2, color);

        for (final float angle : new float[] { 45.0f, 135.0f, 225.0f, 315.0f })
        {
            drawRadialSegment(graphics, cx, cy, angle, 42.0f, 60.0f, 2, color);
            drawRadialSegment(graphics, cx, cy, angle, 72.0f, 91.0f, 2, color);
        }

        graphics.m_280509_(cx - 5, cy, cx + 6, cy + 1, color);
        graphics.m_280509_(cx, cy - 5, cx + 1, cy + 6, color);
    }

    /**
     * Left-edge tilt scale, clamped to stay below y 64 and at least 112 units above the bottom; it
     * is skipped when the remaining span is 24 units or less.
     */
    private void renderGimbalScale(final GuiGraphics graphics, final int h, final int cy)
    {
        final int x = 42;
        final int top = Math.max(64, cy - 76);
        final int bottom = Math.min(h - 112, cy + 76);
        if (bottom <= top + 24) return;
        graphics.m_280509_(x, top, x + 1, bottom, 0xB863FF78);
        graphics.m_280509_(x, top, x + 8, top + 1, HUD_THERMAL_GREEN);
        graphics.m_280509_(x, bottom - 1, x + 8, bottom, HUD_THERMAL_GREEN);
        for (int y = top + 10; y < bottom; y += 12)
        {
            graphics.m_280509_(x, y, x + 5, y + 1, 0xB863FF78);
        }
        // Tilt is the negated pitch offset. The scale maps +30 to the top and -90 to the bottom,
        // so a tilt of -30 gives (30 + 30) / 120 = 0.5, mid-scale; values outside the range clamp
        // to the ends.
        final float cameraTilt = -ClientDroneFpvManager.getCameraPitchOffset();
        final float normalized = Mth.m_14036_((30.0F - cameraTilt) / 120.0F, 0.0F, 1.0F);
        final int markerY = Math.round(top + normalized * (bottom - top));
        graphics.m_280509_(x + 1, markerY, x + 11, markerY + 1, HUD_THERMAL_GREEN);
        // Signed, zero-padded tilt label: -30 reads "-30" and 5 reads "+05".
        final String tilt = String.format(Locale.ROOT, "%+03.0f", cameraTilt);
        graphics.m_280056_(this.f_96547_, tilt, x + 16, markerY - 4, HUD_THERMAL_GREEN, false);
    }

    /**
     * Right-edge zoom scale mirroring the tilt scale's bounds; 1x sits at the bottom and the
     * drone's maximum zoom at the top.
     */
    private void renderZoomScale(final GuiGraphics graphics, final int w, final int h, final int cy)
    {
        final int x = w - 43;
        final int top = Math.max(64, cy - 76);
        final int bottom = Math.min(h - 112, cy + 76);
        if (bottom <= top + 24) return;
        graphics.m_280509_(x, top, x + 1, bottom, 0xB863FF78);
        graphics.m_280509_(x - 7, top, x + 1, top + 1, HUD_THERMAL_GREEN);
        graphics.m_280509_(x - 7, bottom - 1, x + 1, bottom, HUD_THERMAL_GREEN);
        for (int y = top + 10; y < bottom; y += 12)
        {
            graphics.m_280509_(x - 4, y, x + 1, y + 1, 0xB863FF78);
        }
        // The maximum is floored at 1 and a maximum of 1 maps to 0, avoiding a division by zero.
        // With a maximum of 8, a zoom of 4.5 gives 3.5 / 7 = 0.5.
        final double maxZoom = java.lang.Math.max(1.0, this.f_97732_.getMaximumZoom());
        final double zoom = Mth.m_14008_(ClientDroneFpvManager.getCameraZoom(), 1.0, maxZoom);
        final double normalized = maxZoom <= 1.0 ? 0.0 : (zoom - 1.0) / (maxZoom - 1.0);
        final int markerY = (int) java.lang.Math.round(bottom - normalized * (bottom - top));
        graphics.m_280509_(x - 10, markerY, x, markerY + 1, HUD_THERMAL_GREEN);
        final String zoomText = String.format(Locale.ROOT, "x%.1f", zoom);
        graphics.m_280056_(this.f_96547_, zoomText, x + 8, markerY - 4, HUD_THERMAL_GREEN, false);
    }

    /**
     * Draws the two telemetry columns 100 units above the bottom, with the position, camera mode
     * and heading centred below.
     */
    private void renderOperatorTelemetry(final GuiGraphics graphics, final int w, final int h, final int cx)
    {
        final int leftX = 32;
        final int rightX = w - 118;
        final int y = h - 100;
        // The %05.1f format pads to five characters, so 12.34 reads "012.3".
        graphics.m_280056_(this.f_96547_, "ALT  " + String.format(Locale.ROOT, "%05.1f", this.f_97732_.getAltitudeBlocks()), leftX, y, HUD_THERMAL_GREEN, false);
        graphics.m_280056_(this.f_96547_, "SPD  " + String.format(Locale.ROOT, "%05.1f", this.f_97732_.getSpeedBlocksPerSecond()), leftX, y + 12, HUD_THERMAL_GREEN, false);
        // Vertical speed turns amber only when descending faster than 2 blocks per second.
        graphics.m_280056_(this.f_96547_, "V/S  " + String.format(Locale.ROOT, "%+05.1f", this.f_97732_.getVerticalSpeedBlocksPerSecond()), leftX, y + 24, this.f_97732_.getVerticalSpeedBlocksPerSecond() < -2.0 ? HUD_AMBER : HUD_THERMAL_GREEN, false);

        final int batteryPercent = Math.round(this.f_97732_.getBatteryFraction() * 100.0F);
        final int powerPercent = Math.round(this.f_97732_.getMotorSpool() * 100.0F);
        graphics.m_280056_(this.f_96547_, String.format(Locale.ROOT, "HDG  %03d", this.f_97732_.getHeadingDegrees()), rightX, y, HUD_THERMAL_GREEN, false);
        // The FPV battery colouring uses the rounded percent, so a fraction of 0.204 rounds to 20
        // and already shows red.
        graphics.m_280056_(this.f_96547_, "BAT  " + batteryPercent + "%", rightX, y + 12, batteryPercent > 20 ? HUD_THERMAL_GREEN : HUD_RED, false);
        graphics.m_280056_(this.f_96547_, "PWR  " + powerPercent + "%", rightX, y + 24, this.f_97732_.isArmed() ? HUD_THERMAL_GREEN : HUD_MUTED, false);

        final Component coordinates = this.currentCoordinatesText();
        graphics.m_280653_(this.f_96547_, coordinates, cx, h - 70, HUD_THERMAL_GREEN);
        final String cameraMode = Component.m_237115_(ClientDroneFpvManager.getCameraMode().getTranslationKey()).getString();
        graphics.m_280137_(this.f_96547_, cameraMode, cx, h - 58, 0xC863FF78);
        final String heading = String.format(Locale.ROOT, "[%03d]", this.f_97732_.getHeadingDegrees());
        graphics.m_280137_(this.f_96547_, heading, cx, h - 44, HUD_THERMAL_GREEN);
        graphics.m_280509_(cx - 82, h - 40, cx - 20, h - 39, 0x8063FF78);
        graphics.m_280509_(cx + 20, h - 40, cx + 82, h - 39, 0x8063FF78);
    }

    /**
     * Prefers the remote camera entity's position, falls back to the client-side drone, and shows
     * dashes when neither is available.
     */
    private Component currentCoordinatesText()
    {
        Entity source = RemoteViewClientEngine.getRemoteCameraEntity();
        if (source == null)
        {
            source = this.findClientDrone();
        }
        if (source == null)
        {
            return Component.m_237110_("hud.mhwarfare.position_xyz", "--", "--", "--");
        }
        return Component.m_237110_("hud.mhwarfare.position_xyz",
                Mth.m_14107_(source.m_20185_()),
                Mth.m_14107_(source.m_20186_()),
                Mth.m_14107_(source.m_20189_()));
    }

    /**
     * Shows the remaining payload count against capacity, the selected slot (clamped to 0..3 and
     * shown 1-based) in red when empty, and the arm state right-aligned at w - 32.
     */
    private void renderPayloadStatus(final GuiGraphics graphics, final int w, final int h)
    {
        final int remaining = this.payloadCount();
        final int capacity = this.f_97732_.getPayloadCapacity();
        final int selected = Mth.m_14045_(this.selectedPayload, 0, 3);
        final boolean selectedReady = this.f_97732_.hasPayload(selected);

        final String payload = String.format(Locale.ROOT, "PAYLOAD  %d/%d", remaining, capacity);
        final String selectedText = "SEL " + (selected + 1);

        final int y = h - 54;

        graphics.m_280056_(this.f_96547_, payload, 32, y, remaining > 0 ? HUD_THERMAL_GREEN : HUD_RED, false);
        graphics.m_280056_(this.f_96547_, selectedText, 32, y + 12, selectedReady ? HUD_THERMAL_GREEN : HUD_RED, false);

        final String armState = this.f_97732_.isArmed() ? "ARMED" : "SAFE";
        final int stateColor = this.f_97732_.isArmed() ? HUD_THERMAL_GREEN : HUD_AMBER;
        final int x = w - 32 - this.f_96547_.m_92895_(armState);
        graphics.m_280056_(this.f_96547_, armState, x, y, stateColor, false);
    }

    /**
     * Converts an angle and two radii around the centre into the end points of one line; screen y
     * grows downwards, so 45 degrees points down-right.
     */
    private static void drawRadialSegment(final GuiGraphics graphics, final int cx, final int cy, final float angleDegrees, final float innerRadius, final float outerRadius, final int thickness, final int color)
    {
        final double radians = java.lang.Math.toRadians(angleDegrees);
        final float x0 = cx + (float) java.lang.Math.cos(radians) * innerRadius;
        final float y0 = cy + (float) java.lang.Math.sin(radians) * innerRadius;
        final float x1 = cx + (float) java.lang.Math.cos(radians) * outerRadius;
        final float y1 = cy + (float) java.lang.Math.sin(radians) * outerRadius;
        drawVectorLine(graphics, x0, y0, x1, y1, thickness, color);
    }

    /**
     * Draws a thick line as a rotated rectangle: the pose moves to the start point and turns by
     * the line's atan2 angle, then one fill of ceil(length) by thickness is drawn. Lines shorter
     * than 0.001 are skipped.
     */
    private static void drawVectorLine(final GuiGraphics graphics, final float x0, final float y0, final float x1, final float y1, final int thickness, final int color)
    {
        final float dx = x1 - x0;
        final float dy = y1 - y0;
        final float length = (float) java.lang.Math.sqrt(dx * dx + dy * dy);
        if (length <= 0.001F)
        {
            return;
        }

        final float angle = (float) java.lang.Math.toDegrees(java.lang.Math.atan2(dy, dx));
        final int height = java.lang.Math.max(1, thickness);
        // Centres the thickness on the line: a thickness of 2 gives half 1, filling rows -1 to 1.
        final int half = java.lang.Math.max(0, height / 2);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x0, y0, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
        graphics.m_280509_(0, -half, java.lang.Math.max(1, (int) java.lang.Math.ceil(length)), -half + height, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Uses a letter within 7 degrees of each cardinal direction and the heading's tens otherwise,
     * two digits wide: 45 reads "04", 135 reads "13", 355 reads "N".
     */
    private static String operatorCompassLabel(final int heading)
    {
        final int normalized = Math.floorMod(heading, 360);
        if (normalized >= 353 || normalized <= 7)
        {
            return "N";
        }
        if (normalized >= 83 && normalized <= 97)
        {
            return "E";
        }
        if (normalized >= 173 && normalized <= 187)
        {
            return "S";
        }
        if (normalized >= 263 && normalized <= 277)
        {
            return "W";
        }
        return String.format(Locale.ROOT, "%02d", normalized / 10);
    }

    /**
     * Draws the top edge in the given colour and the other three edges in a fixed grey.
     */
    private void drawPanelBorder(final GuiGraphics graphics, final int x, final int y, final int width, final int height, final int color)
    {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, 0xFF35434B);
        graphics.m_280509_(x, y, x + 1, y + height, 0xFF35434B);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, 0xFF35434B);
    }

    /**
     * In FPV, handles exit first, then arm, sensor, gimbal, camera reset, the slot keys 1 to 4,
     * release and slot cycling, each ending the key. In both modes, continuous flight or gimbal
     * keys and Enter are swallowed so they never reach the base key handling; flight input is read
     * by polling instead.
     */
    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers)
    {
        if (this.fpvMode)
        {
            if (DroneControlInputResolver.isExitFpvKey(keyCode))
            {
                this.exitFpv();
                return true;
            }
            if (DroneControlInputResolver.isArmToggleKey(keyCode))
            {
                this.sendMenuButton(0);
                this.clearWidgetFocus();
                return true;
            }
            if (DroneControlInputResolver.isSensorModeKey(keyCode) || keyCode == GLFW.GLFW_KEY_V)
            {
                ClientDroneFpvManager.toggleSensorMode();
                this.clearWidgetFocus();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_G)
            {
                ClientDroneFpvManager.toggleCameraMode();
                this.clearWidgetFocus();
                return true;
            }
            if (DroneControlInputResolver.isCameraCenterKey(keyCode) || keyCode == GLFW.GLFW_KEY_R)
            {
                ClientDroneFpvManager.resetCamera();
                this.clearWidgetFocus();
                return true;
            }
            if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_4)
            {
                // Maps key 1 to slot 0 through key 4 to slot 3.
                this.selectedPayload = keyCode - GLFW.GLFW_KEY_1;
                this.clearWidgetFocus();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_F || DroneControlInputResolver.isPrimaryActionKey(keyCode))
            {
                this.releasePayload(this.selectedPayload);
                this.clearWidgetFocus();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_Z)
            {
                // Z cycles forward through slots 0 to 3 and wraps round.
                this.selectedPayload = (this.selectedPayload + 1) % 4;
                this.clearWidgetFocus();
                return true;
            }
        }

        if (isContinuousControlKey(keyCode) || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
        {
            this.clearWidgetFocus();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private static boolean isContinuousControlKey(final int keyCode)
    {
        return DroneControlInputResolver.isContinuousFlightKey(keyCode) || DroneControlInputResolver.isGimbalKey(keyCode);
    }

    /**
     * In FPV the raw scroll delta zooms the camera directly, without the 0.12 factor applied to
     * gamepad zoom.
     */
    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta)
    {
        if (this.fpvMode)
        {
            ClientDroneFpvManager.adjustZoom(delta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Exits FPV before the base close so the server receives a zero-input packet and the FPV
     * manager stops while the screen is still open.
     */
    @Override
    public void m_7379_()
    {
        this.exitFpv();
        super.m_7379_();
    }

    @Override
    public boolean m_7043_()
    {
        return false;
    }

    public boolean isFpvMode()
    {
        return this.fpvMode;
    }

    /**
     * Armed drones report their motor spool but never less than 0.10, so a spool of 0.04 gives
     * 0.10; disarmed drones report 0.
     */
    public float getOperatorSoundSpool()
    {
        return this.f_97732_.isArmed() ? java.lang.Math.max(0.10F, this.f_97732_.getMotorSpool()) : 0.0F;
    }

    private Component armedText()
    {
        return Component.m_237115_(this.f_97732_.isArmed() ? "screen.mhwarfare.baba_yaga.disarm" : "screen.mhwarfare.baba_yaga.arm");
    }

    /**
     * Labels the button TM for a TM62B slot or with the 1-based slot number otherwise, prefixed
     * with an arrow when the slot is selected.
     */
    private Component payloadButtonText(final int index)
    {
        final Component label = this.f_97732_.hasTm62bPayload(index) ? Component.m_237113_("TM") : Component.m_237110_("hud.mhwarfare.payload_short", index + 1);
        return Component.m_237113_(this.selectedPayload == index ? "▶" : "").m_7220_(label);
    }

    /**
     * Counts the loaded slots among 0 to 3.
     */
    private int payloadCount()
    {
        int count = 0;
        for (int i = 0; i < 4; i++)
        {
            if (this.f_97732_.hasPayload(i))
            {
                count++;
            }
        }
        return count;
    }

    private static String compassLabel(final int heading)
    {
        final int normalized = Math.floorMod(heading, 360);
        if (normalized >= 338 || normalized < 23)
        {
            return Component.m_237115_("hud.mhwarfare.compass.n").getString();
        }
        if (normalized < 68)
        {
            return Component.m_237115_("hud.mhwarfare.compass.ne").getString();
        }
        if (normalized < 113)
        {
            return Component.m_237115_("hud.mhwarfare.compass.e").getString();
        }
        if (normalized < 158)
        {
            return Component.m_237115_("hud.mhwarfare.compass.se").getString();
        }
        if (normalized < 203)
        {
            return Component.m_237115_("hud.mhwarfare.compass.s").getString();
        }
        if (normalized < 248)
        {
            return Component.m_237115_("hud.mhwarfare.compass.sw").getString();
        }
        if (normalized < 293)
        {
            return Component.m_237115_("hud.mhwarfare.compass.w").getString();
        }
        if (normalized < 338)
        {
            return Component.m_237115_("hud.mhwarfare.compass.nw").getString();
        }
        return Integer.toString(normalized);
    }

    private static boolean pressed(final long window, final int key)
    {
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(window, key);
    }

    private static float axis(final boolean positive, final boolean negative)
    {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }

    private static float strongest(final float first, final float second)
    {
        return java.lang.Math.abs(second) > java.lang.Math.abs(first) ? second : first;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the player's locale; 3.14159 gives
     * "3.1".
     */
    private static String format(final double value)
    {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * The panel is scaled responsively only in the terminal; FPV instead draws on a virtual
     * full-screen canvas, matching the design-space coordinates used by the FPV buttons.
     */
    @Override
    protected boolean isResponsiveScalingEnabled()
    {
        return !this.fpvMode;
    }

    @Override
    protected boolean usesVirtualFullscreenWidgetCanvas()
    {
        return this.fpvMode;
    }

    @Override
    protected boolean shouldRenderResponsiveTooltip()
    {
        return !this.fpvMode;
    }
}
