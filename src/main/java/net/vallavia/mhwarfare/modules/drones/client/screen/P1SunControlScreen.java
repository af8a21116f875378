/*
 * Runs a two-mode drone control screen. In terminal mode it draws a framed telemetry panel with
 * arm and FPV buttons. Entering FPV hands the view to ClientDroneFpvManager and switches to a
 * scaled on-screen display. After that, each tick polls the gamepad, smooths pitch, roll and yaw,
 * and sends one control packet with a rising sequence number, while each frame projects the
 * targets tracked in P1SunTargetClientState into corner boxes that clicks and the guidance command
 * read back. The fpvMode flag drives widget visibility, button placement, key capture and the
 * scaling hooks, and exitFpv and the close override send a zeroed input packet before stopping
 * FPV.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.ModKeyMappings;
import net.vallavia.mhwarfare.modules.drones.client.camera.FpvSensorMode;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepad;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;
import net.vallavia.mhwarfare.modules.drones.client.input.FpvInputModeMath;
import net.vallavia.mhwarfare.modules.drones.client.input.GamepadAxisMath;
import net.vallavia.mhwarfare.modules.drones.client.input.PilotAxisSmoother;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlAxes;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlInputResolver;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlProfile;
import net.vallavia.mhwarfare.modules.drones.client.p1sun.P1SunTargetClientState;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.screen.common.DroneControlUi;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.menu.P1SunControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunGuidanceCommandC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.P1SunSelectTargetC2SPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class P1SunControlScreen extends ResponsiveContainerScreen<P1SunControlMenu> {
    /**
     * Full vertical field of view used by createCameraBasis; half of 96 is 48 degrees, whose
     * tangent is about 1.1106, and that value scales every projected target.
     */
    private static final double VERTICAL_FOV_DEGREES = 96.0D;

    private static final float FPV_OSD_TEXT_SCALE = 1.10f;
    /**
     * Battery thresholds for the single warning line. LAND NOW is tested first, so a fraction of
     * 0.10 shows LAND NOW, 0.20 shows LOW BATTERY, and 0.30 shows neither.
     */
    private static final float LOW_BATTERY_WARNING_FRACTION = 0.28f;
    private static final float LAND_NOW_WARNING_FRACTION = 0.14f;
    /**
     * Attitude row geometry: the stride is 11 + 6 = 17, so the dashes on each side start 10, 27
     * and 44 units from centre and the outermost ends at 55.
     */
    private static final int ATTITUDE_DASH_WIDTH = 11;
    private static final int ATTITUDE_DASH_GAP = 6;
    private static final int ATTITUDE_DASH_COUNT_PER_SIDE = 3;
    private static final int ATTITUDE_CENTER_GAP = 10;
    /**
     * The roll slew rate times the 0.05 s frame bound allows at most 11 degrees of visual roll
     * change in one frame, even after a long stall.
     */
    private static final float ATTITUDE_ROLL_SLEW_DEGREES_PER_SECOND = 220.0f;
    private static final float ATTITUDE_MAX_FRAME_SECONDS = 0.05f;

    private Button motorsButton;
    private Button fpvButton;
    private Button safetyButton;
    private Button guidanceButton;
    private Button detonateButton;
    private Button terminalButton;
    private Button sensorButton;

    private boolean fpvMode;
    private boolean throttleInitialized;
    private float commandedThrottle;
    /**
     * One smoother per axis, each reset on entering FPV and on the zeroed failsafe input so no
     * stale deflection carries over.
     */
    private final PilotAxisSmoother pitchSmoother = new PilotAxisSmoother(0.10f, 0.16f, 0.14f);
    private final PilotAxisSmoother rollSmoother = new PilotAxisSmoother(0.075f, 0.14f, 0.11f);
    private final PilotAxisSmoother yawSmoother = new PilotAxisSmoother(0.065f, 0.12f, 0.10f);
    /**
     * Each control packet, failsafe included, carries the current value and then increments it.
     */
    private int controlSequence;
    private long fpvStartMillis;
    /**
     * Rebuilt on every FPV frame by renderFpvHud; mouse hit tests and sendGuidanceCommand read the
     * list from the most recent frame, and exitFpv empties it.
     */
    private List<ProjectedTarget> projectedTargets = List.of();
    /**
     * Set by clicking a target box or by rendering a target the client state marks selected;
     * preferred by sendGuidanceCommand and cleared on entering FPV.
     */
    private UUID pendingTargetUuid;

    private final DroneGamepad gamepad = new DroneGamepad();
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;
    private FpvInputModeMath.Mode fpvInputMode = FpvInputModeMath.Mode.KEYBOARD;

    /**
     * Visual roll state for the attitude bar; while the flag is false the next frame snaps
     * straight to the measured roll instead of slewing.
     */
    private boolean attitudeVisualInitialized;
    private float attitudeVisualRollDegrees;
    private long attitudeVisualLastFrameNanos;

    public P1SunControlScreen(final P1SunControlMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        // 430 by 250 are the panel extents that the background fill and border span from the
        // f_97735_/f_97736_ origin.
        this.f_97726_ = 430;
        this.f_97727_ = 250;
        this.f_97728_ = 12;
        this.f_97729_ = 9;
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The FPV-only buttons are placed in fullscreen HUD design coordinates, not relative to
        // the panel origin, so they hug the screen edges in FPV.
        final float fpvScale = fullscreenHudScale();
        final int fpvWidth = fullscreenHudDesignWidth(fpvScale);
        final int fpvHeight = fullscreenHudDesignHeight(fpvScale);

        // Sends menu button 0, which this screen uses as the arm toggle; m_181908_ moves this
        // button between the panel and the HUD top-left each tick.
        this.motorsButton = this.m_142416_(Button
            .m_253074_(
                this.motorsText(),
                button -> this.sendMenuButton(0)
            )
            .m_252987_(this.f_97735_ + 18, this.f_97736_ + 198, 118, 20)
            .m_253136_()
        );
        this.fpvButton = this.m_142416_(Button
            .m_253074_(
                Component.m_237115_("screen.mhwarfare.p1_sun.control.fpv"),
                button -> this.enterFpv(FpvInputModeMath.Mode.KEYBOARD)
            )
            .m_252987_(this.f_97735_ + 156, this.f_97736_ + 198, 118, 20)
            .m_253136_()
        );
        this.safetyButton = this.m_142416_(Button
            .m_253074_(
                this.safetyText(),
                button -> this.sendMenuButton(1)
            )
            .m_252987_(12, fpvHeight - 27, 130, 20)
            .m_253136_()
        );
        this.guidanceButton = this.m_142416_(Button
            .m_253074_(
                this.guidanceText(),
                button -> this.sendGuidanceCommand()
            )
            .m_252987_(fpvWidth / 2 - 86, fpvHeight - 27, 172, 20)
            .m_253136_()
        );
        this.detonateButton = this.m_142416_(Button
            .m_253074_(
                this.detonationButtonText(),
                button -> this.requestDetonation()
            )
            .m_252987_(fpvWidth - 270, fpvHeight - 52, 128, 20)
            .m_253136_()
        );
        this.sensorButton = this.m_142416_(Button
            .m_253074_(
                ClientDroneFpvManager.getSensorModeButtonText(),
                button -> ClientDroneFpvManager.toggleSensorMode()
            )
            .m_252987_(12, fpvHeight - 52, 130, 20)
            .m_253136_()
        );
        this.terminalButton = this.m_142416_(Button
            .m_253074_(
                Component.m_237115_("screen.mhwarfare.fpv.terminal"),
                button -> this.exitFpv()
            )
            .m_252987_(fpvWidth - 130, fpvHeight - 27, 118, 20)
            .m_253136_()
        );
        // Applied at once so the FPV-only buttons are hidden before the first terminal frame.
        this.updateVisibility();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Labels are rebuilt every tick because the arm, safety and guidance states are read fresh
        // from f_97732_ and can change between ticks.
        this.motorsButton.m_93666_(this.motorsText());
        if (this.fpvMode) {
            this.motorsButton.m_252865_(12);
            this.motorsButton.m_253211_(7);
        } else {
            this.motorsButton.m_252865_(this.f_97735_ + 18);
            this.motorsButton.m_253211_(this.f_97736_ + 198);
        }
        this.safetyButton.m_93666_(this.safetyText());
        this.guidanceButton.m_93666_(this.guidanceText());
        // FPV entry needs a live link (signal above 0) and any battery left, the same test the
        // gamepad entry path uses.
        this.fpvButton.f_93623_ = this.f_97732_.getSignalPercent() > 0 && this.f_97732_.getBatteryFraction() > 0.0F;
        this.safetyButton.f_93623_ = this.f_97732_.getSignalPercent() > 0;
        // Guidance stays pressable while active so it can be turned off, or when a new request is
        // allowed.
        this.guidanceButton.f_93623_ = this.f_97732_.getSignalPercent() > 0
            && (this.f_97732_.isGuidanceActive() || this.f_97732_.canRequestGuidance());
        this.sensorButton.f_93623_ = this.fpvMode && ClientDroneFpvManager.isActive();
        this.detonateButton.f_93623_ = this.canRequestDetonation();
        this.detonateButton.m_93666_(this.detonationButtonText());
        this.sensorButton.m_93666_(ClientDroneFpvManager.getSensorModeButtonText());
        // Polled once per tick; the stored state feeds both the button handling below and the axis
        // reading in updateControlStream.
        this.gamepadState = this.gamepad.poll();
        // A gamepad action that entered or left FPV ends the tick here, so no control packet is
        // sent in the tick where the mode changed.
        if (this.handleGamepadButtons(this.gamepadState)) {
            return;
        }
        if (!this.fpvMode) {
            return;
        }
        // If the FPV manager stopped on its own, fall back to terminal mode; no failsafe packet is
        // sent on this path.
        if (!ClientDroneFpvManager.isActive()) {
            this.fpvMode = false;
            this.updateVisibility();
            return;
        }
        this.updateControlStream();
    }

    private void updateControlStream() {
        if (this.f_96541_ == null) {
            return;
        }
        // The first tick after entering FPV seeds the throttle from the drone's reported throttle,
        // so the command starts from its current level rather than from whatever value was left
        // over.
        if (!this.throttleInitialized) {
            this.commandedThrottle = this.f_97732_.getThrottleFraction();
            this.throttleInitialized = true;
        }
        final DroneGamepadSettings settings = DroneGamepadSettings.get();
        final long window = this.f_96541_.m_91268_().m_85439_();
        final DroneControlAxes axes = DroneControlInputResolver.readAxes(
            DroneControlProfile.FPV_ACRO,
            window,
            this.gamepadState,
            settings
        );
        // The input mode is resolved from its previous value each tick and kept in the field, so
        // it persists across ticks until the resolver changes it.
        this.fpvInputMode = DroneControlInputResolver.resolveFpvInputMode(
            this.fpvInputMode,
            window,
            this.gamepadState,
            settings
        );
        this.commandedThrottle = DroneControlInputResolver.resolveModeAwareFpvThrottle(
            this.commandedThrottle,
            this.fpvInputMode,
            window,
            this.gamepadState,
            settings,
            0.02f
        );
        // Longitudinal input is negated to form pitch, so a positive longitudinal axis becomes a
        // negative pitch command.
        final float targetPitch = -axes.longitudinal();
        final float targetRoll = axes.lateral();
        final float targetYaw = axes.yaw();
        // Rise and fall rates come from the gamepad settings and are shared by all three
        // smoothers; each smoother also gets whether its keyboard keys are held.
        final float fpvAxisRise = GamepadAxisMath.fpvAxisRiseRate(settings.axisRisePerTick);
        final float fpvAxisFall = GamepadAxisMath.fpvAxisFallRate(settings.axisFallPerTick);
        final float smoothedPitch = this.pitchSmoother.update(
            targetPitch,
            DroneControlInputResolver.isKeyboardPitchActive(window),
            fpvAxisRise,
            fpvAxisFall
        );
        final float smoothedRoll = this.rollSmoother.update(
            targetRoll,
            DroneControlInputResolver.isKeyboardRollActive(window),
            fpvAxisRise,
            fpvAxisFall
        );
        final float smoothedYaw = this.yawSmoother.update(
            targetYaw,
            DroneControlInputResolver.isKeyboardYawActive(window),
            fpvAxisRise,
            fpvAxisFall
        );
        // Exactly one input packet per FPV tick, carrying the commanded throttle and the smoothed
        // axes.
        ModNetworking.sendToServer(new P1SunControlInputC2SPacket(
            this.f_97732_.getDroneUUID(),
            this.commandedThrottle,
            smoothedPitch,
            smoothedRoll,
            smoothedYaw,
            this.controlSequence++
        ));
    }

    /**
     * Returns true only when the start-type button or the exit button was handled, which makes the
     * caller skip the control stream; other presses act and let the tick continue.
     */
    private boolean handleGamepadButtons(final DroneGamepad.State state) {
        if (!state.connected()) {
            return false;
        }
        if (DroneControlInputResolver.gamepadArmPressed(state)) {
            this.sendMenuButton(0);
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadSensorPressed(state)) {
            ClientDroneFpvManager.toggleSensorMode();
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadPrimaryActionPressed(state)) {
            this.requestDetonation();
        }
        // Buttons 4 and 5 act only in FPV, sending the safety toggle (menu button 1) and the
        // guidance command.
        if (this.fpvMode && state.pressed(4)) {
            this.sendMenuButton(1);
        }
        if (this.fpvMode && state.pressed(5)) {
            this.sendGuidanceCommand();
        }
        // Button 7 toggles FPV. In terminal mode without signal or battery it still returns true,
        // so the tick ends without entering FPV.
        if (state.pressed(7)) {
            if (this.fpvMode) {
                this.exitFpv();
            } else if (this.f_97732_.getSignalPercent() > 0 && this.f_97732_.getBatteryFraction() > 0.0F) {
                this.enterFpv(FpvInputModeMath.Mode.GAMEPAD);
            }
            return true;
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadExitPressed(state)) {
            this.exitFpv();
            return true;
        }
        return false;
    }

    /**
     * Nothing changes unless startP1Sun reports success; the drone entity found on the client is
     * passed along and may be null.
     */
    private void enterFpv(final FpvInputModeMath.Mode inputMode) {
        final P1SunEntity clientDrone = this.findClientDrone();
        if (ClientDroneFpvManager.startP1Sun(this.f_97732_.getDroneUUID(), clientDrone)) {
            this.fpvMode = true;
            // A null mode falls back to KEYBOARD.
            this.fpvInputMode = inputMode == null ? FpvInputModeMath.Mode.KEYBOARD : inputMode;
            // Clearing the flag makes the next updateControlStream reseed the throttle from the
            // drone.
            this.throttleInitialized = false;
            this.pitchSmoother.reset();
            this.rollSmoother.reset();
            this.yawSmoother.reset();
            this.fpvStartMillis = System.currentTimeMillis();
            this.resetAttitudeVisualSmoothing();
            this.pendingTargetUuid = null;
            // The gamepad is reset and its state marked disconnected, so the next poll starts from
            // fresh state.
            this.gamepad.reset();
            this.gamepadState = DroneGamepad.State.DISCONNECTED;
            this.updateVisibility();
        }
    }

    /**
     * The failsafe packet and FPV stop happen only when FPV was on; the rest of the cleanup always
     * runs, including a global clear of P1SunTargetClientState.
     */
    private void exitFpv() {
        if (this.fpvMode) {
            this.sendFailsafeInput();
            ClientDroneFpvManager.stop();
        }
        this.fpvMode = false;
        this.projectedTargets = List.of();
        this.resetAttitudeVisualSmoothing();
        P1SunTargetClientState.clear();
        this.gamepad.reset();
        this.gamepadState = DroneGamepad.State.DISCONNECTED;
        this.updateVisibility();
    }

    /**
     * Sends zero throttle and zero axes with the next sequence number, then zeroes the local
     * command, so THR and the sound spool read 0 afterwards.
     */
    private void sendFailsafeInput() {
        ModNetworking.sendToServer(new P1SunControlInputC2SPacket(
            this.f_97732_.getDroneUUID(),
            0.0F,
            0.0F,
            0.0F,
            0.0F,
            this.controlSequence++
        ));
        this.commandedThrottle = 0.0F;
        this.pitchSmoother.reset();
        this.rollSmoother.reset();
        this.yawSmoother.reset();
    }

    /**
     * Linear scan of the entities from m_104735_, matching on m_20148_ against the drone UUID;
     * returns null when the client or its level is absent or no entity matches. While the remote
     * view is not ready this runs up to three times per frame, once each for roll, heading and
     * position.
     */
    private P1SunEntity findClientDrone() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }
        for (final var entity : this.f_96541_.f_91073_.m_104735_()) {
            if (entity instanceof P1SunEntity drone && this.f_97732_.getDroneUUID().equals(drone.m_20148_())) {
                return drone;
            }
        }
        return null;
    }

    private void updateVisibility() {
        final boolean terminal = !this.fpvMode;
        this.motorsButton.f_93624_ = true;
        this.fpvButton.f_93624_ = terminal;
        this.safetyButton.f_93624_ = this.fpvMode;
        this.guidanceButton.f_93624_ = this.fpvMode;
        // The detonate button is shown only in FPV and only when a warhead is fitted;
        // canRequestDetonation separately controls whether it is active.
        this.detonateButton.f_93624_ = this.fpvMode && this.f_97732_.hasWarhead();
        this.terminalButton.f_93624_ = this.fpvMode;
        this.sensorButton.f_93624_ = this.fpvMode;
    }

    private Component motorsText() {
        return Component.m_237115_(
            this.f_97732_.isMotorsArmed()
                ? "screen.mhwarfare.p1_sun.control.disarm"
                : "screen.mhwarfare.p1_sun.control.arm"
        );
    }

    private Component safetyText() {
        return Component.m_237115_(
            this.f_97732_.isDetonationLocked()
                ? "screen.mhwarfare.p1_sun.control.safety_locked"
                : "screen.mhwarfare.p1_sun.control.safety_live"
        );
    }

    private Component guidanceText() {
        return Component.m_237115_(
            this.f_97732_.isGuidanceActive()
                ? "screen.mhwarfare.p1_sun.control.guidance_off"
                : "screen.mhwarfare.p1_sun.control.guidance_on"
        );
    }

    private Component detonationButtonText() {
        return Component.m_237115_("screen.mhwarfare.p1_sun.control.remote_detonate");
    }

    /**
     * All four conditions must hold: FPV on, warhead present, fuse not locked, and a live link.
     */
    private boolean canRequestDetonation() {
        return this.fpvMode
            && this.f_97732_.hasWarhead()
            && !this.f_97732_.isDetonationLocked()
            && this.f_97732_.getSignalPercent() > 0;
    }

    private void requestDetonation() {
        if (this.canRequestDetonation()) {
            // Menu button 3 is the id this screen uses for remote detonation.
            this.sendMenuButton(3);
        }
    }

    /**
     * The target is chosen in this order: the pending UUID, then the first projected target marked
     * selected, then null. The packet asks for the opposite of the current guidance state.
     */
    private void sendGuidanceCommand() {
        UUID targetUuid = this.pendingTargetUuid;
        if (targetUuid == null) {
            for (final ProjectedTarget projected : this.projectedTargets) {
                if (projected.selected()) {
                    targetUuid = projected.uuid();
                    break;
                }
            }
        }
        ModNetworking.sendToServer(new P1SunGuidanceCommandC2SPacket(
            this.f_97732_.getDroneUUID(),
            !this.f_97732_.isGuidanceActive(),
            targetUuid
        ));
    }

    private void sendMenuButton(final int buttonId) {
        // Silently does nothing when the client or the field f_91072_ is missing.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, buttonId);
        }
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // The detonate mapping is checked before target picking, so if it is bound to the left
        // button it wins over selecting a box.
        if (this.fpvMode && ModKeyMappings.P1_SUN_DETONATE.m_90830_(button)) {
            this.requestDetonation();
            return true;
        }
        if (this.fpvMode && button == 0) {
            // Boxes may overlap, and the first one in list order that contains the click is the
            // one picked; a click outside every box falls through to the superclass.
            for (final ProjectedTarget projected : this.projectedTargets) {
                if (projected.contains(mouseX, mouseY)) {
                    this.pendingTargetUuid = projected.uuid();
                    ModNetworking.sendToServer(new P1SunSelectTargetC2SPacket(
                        this.f_97732_.getDroneUUID(),
                        projected.uuid()
                    ));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        // In FPV each matched key is handled and consumed without reaching the superclass.
        if (this.fpvMode && DroneControlInputResolver.isExitFpvKey(keyCode)) {
            this.exitFpv();
            return true;
        }
        if (this.fpvMode && DroneControlInputResolver.isArmToggleKey(keyCode)) {
            this.sendMenuButton(0);
            return true;
        }
        if (this.fpvMode && keyCode == 76) {
            this.sendMenuButton(1);
            return true;
        }
        if (this.fpvMode && keyCode == 71) {
            this.sendGuidanceCommand();
            return true;
        }
        if (this.fpvMode && (DroneControlInputResolver.isSensorModeKey(keyCode) || keyCode == 67)) {
            ClientDroneFpvManager.toggleSensorMode();
            return true;
        }
        if (this.fpvMode && ModKeyMappings.P1_SUN_DETONATE.m_90832_(keyCode, scanCode)) {
            this.requestDetonation();
            return true;
        }
        // Flight keys are swallowed in FPV so the superclass never sees them while the drone is
        // being flown.
        if (this.fpvMode && isControlKey(keyCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Key codes consumed while flying; the smoothed axes and throttle are read from the window
     * state in updateControlStream, not from these events.
     */
    private static boolean isControlKey(final int keyCode) {
        return keyCode == 87
            || keyCode == 65
            || keyCode == 83
            || keyCode == 68
            || keyCode == 81
            || keyCode == 69
            || keyCode == 32
            || keyCode == 340
            || keyCode == 344
            || keyCode == 67
            || keyCode == 78;
    }

    @Override
    protected void m_7286_(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        // In FPV no panel is drawn; only the widget render state is restored so the buttons over
        // the HUD stay readable.
        if (this.fpvMode) {
            this.restoreReadableWidgetRenderState();
            return;
        }
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xFF0D1318);
        border(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_, 0xFF4E7F8C);
        // Inner telemetry panel inset 14 units on each side, spanning 30 to 175 units below the
        // top edge.
        graphics.m_280509_(this.f_97735_ + 14, this.f_97736_ + 30, this.f_97735_ + this.f_97726_ - 14, this.f_97736_ + 175, 0xFF172229);
        this.drawTerminalTelemetry(graphics);
        this.restoreReadableWidgetRenderState();
    }

    private void drawTerminalTelemetry(final GuiGraphics graphics) {
        // Two columns, the second 205 units to the right of the first, with rows 14 units apart.
        final int x = this.f_97735_ + 24;
        final int y = this.f_97736_ + 42;
        line(graphics, x, y, Component.m_237115_("hud.mhwarfare.uuid"), this.f_97732_.getDroneUUID().toString());
        line(
            graphics,
            x,
            y + 14,
            Component.m_237115_("hud.mhwarfare.state"),
            Component.m_237115_("hud.mhwarfare.p1_sun.state." + this.f_97732_.getFlightState().name().toLowerCase(Locale.ROOT)).getString()
        );
        line(graphics, x, y + 28, Component.m_237115_("hud.mhwarfare.link"), this.f_97732_.getSignalPercent() + "%");
        line(graphics, x, y + 42, Component.m_237115_("hud.mhwarfare.battery_short_label"), percent(this.f_97732_.getBatteryFraction()));
        line(graphics, x, y + 56, Component.m_237115_("hud.mhwarfare.health_short"), percent(this.f_97732_.getHealthFraction()));

        line(
            graphics,
            x + 205,
            y + 14,
            Component.m_237115_("hud.mhwarfare.warhead"),
            Component.m_237110_("screen.mhwarfare.assembly.value.tier", this.f_97732_.getWarheadTier()).getString()
        );
        line(
            graphics,
            x + 205,
            y + 28,
            Component.m_237115_("hud.mhwarfare.fuse"),
            Component.m_237115_(this.f_97732_.isDetonationLocked()
                ? "hud.mhwarfare.state.locked"
                : "hud.mhwarfare.state.live").getString()
        );
        line(
            graphics,
            x + 205,
            y + 42,
            Component.m_237115_("hud.mhwarfare.target"),
            this.f_97732_.hasTarget()
                ? Component.m_237110_("hud.mhwarfare.distance_m", this.f_97732_.getTargetDistanceBlocks()).getString()
                : Component.m_237115_("hud.mhwarfare.none").getString()
        );
        line(
            graphics,
            x + 205,
            y + 56,
            Component.m_237115_("hud.mhwarfare.guidance"),
            Component.m_237115_(this.f_97732_.isGuidanceActive()
                ? "hud.mhwarfare.state.active"
                : "hud.mhwarfare.state.manual").getString()
        );
    }

    private void line(final GuiGraphics graphics, final int x, final int y, final Component label, final String value) {
        // Draws the label, two spaces, then the value as one component at the given point.
        graphics.m_280614_(this.f_96547_, label.m_6881_().m_130946_("  ").m_130946_(value), x, y, 0xFFDCE8EC, false);
    }

    /**
     * Target boxes are drawn in raw screen coordinates before the HUD scale is pushed; everything
     * between the push and the pop uses design coordinates of hudWidth by hudHeight.
     */
    private void renderFpvHud(
        final GuiGraphics graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick
    ) {
        final int color = 0xFFF2F2F2;
        final int signal = this.f_97732_.getSignalPercent();
        // Elapsed time is bounded at zero in case the clock steps back; 125 seconds formats below
        // as 02:05.
        final long elapsed = Math.max(0L, System.currentTimeMillis() - this.fpvStartMillis);
        final long seconds = elapsed / 1000L;

        // Reprojected every frame, replacing the list used by clicks and guidance.
        this.projectedTargets = this.projectTargets(partialTick);
        for (final ProjectedTarget target : this.projectedTargets) {
            // A target the client state marks selected overrides any earlier click as the pending
            // target.
            if (target.selected()) {
                this.pendingTargetUuid = target.uuid();
            }
            final int targetColor = target.selected() ? 0xFFFFD33D : 0xFF75F5FF;
            drawBox(graphics, target, targetColor);
            final Component label = Component.m_237110_(
                "hud.mhwarfare.target_label",
                targetLabel(target.typeId()),
                Math.round(target.distance())
            );
            graphics.m_280653_(this.f_96547_, label, target.centerX(), target.top() - 10, targetColor);
        }

        // The scale and design size are recomputed each frame, so HUD layout follows window
        // resizes.
        final float hudScale = this.fullscreenHudScale();
        final int hudWidth = this.fullscreenHudDesignWidth(hudScale);
        final int hudHeight = this.fullscreenHudDesignHeight(hudScale);
        final FpvSensorMode sensorMode = ClientDroneFpvManager.getSensorMode();
        final Vec3 fpvPosition = this.currentFpvPosition(partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(hudScale, hudScale, 1.0f);

        osd(graphics, 12, 10, this.f_97732_.isMotorsArmed() ? "ARM" : "DISARM", color);
        osd(
            graphics,
            12,
            31,
            this.f_97732_.isDetonationLocked() ? "FUSE SAFE" : "FUSE LIVE",
            this.f_97732_.isDetonationLocked() ? color : 0xFFFF5B47
        );
        osd(
            graphics,
            12,
            52,
            this.f_97732_.isGuidanceActive() ? "GUIDE" : "MANUAL",
            this.f_97732_.isGuidanceActive() ? 0xFFFFD65C : color
        );

        osdRight(graphics, hudWidth - 12, 10, "LQ " + signal, color);
        osdRight(graphics, hudWidth - 12, 31, Component.m_237115_(sensorMode.getShortTranslationKey()), sensorMode.getHudColor());
        final String targetText = this.f_97732_.hasTarget()
            ? "TGT " + this.f_97732_.getTargetDistanceBlocks() + "m"
            : "SEARCH";
        // The target text turns yellow when guidance is active or can engage; otherwise it uses
        // the base colour.
        osdCentered(
            graphics,
            hudWidth / 2,
            10,
            targetText,
            !this.f_97732_.isGuidanceActive() && !this.f_97732_.canEngageGuidance() ? color : 0xFFFFD65C
        );

        osd(graphics, 12, hudHeight - 108, "BAT " + percent(this.f_97732_.getBatteryFraction()), color);
        // The health line appears only below 0.995, so 0.996 hides it and 0.99 shows SYS 99%,
        // turning orange below half.
        if (this.f_97732_.getHealthFraction() < 0.995f) {
            osd(graphics, 12, hudHeight - 87, "SYS " + percent(this.f_97732_.getHealthFraction()), this.f_97732_.getHealthFraction() < 0.5f ? 0xFFFFA63D : color);
        }
        // Speed in blocks per second times 3.6 is shown as km/h, so 10 blocks per second reads 36
        // KM/H.
        final String motion = Math.round(this.f_97732_.getSpeedBlocksPerSecond() * 3.6D) + " KM/H   H "
            + Math.round(this.f_97732_.getAltitudeBlocks()) + "m";
        osdCentered(graphics, hudWidth / 2, hudHeight - 108, motion, color);
        osdCentered(graphics, hudWidth / 2, hudHeight - 87, formatCoordinates(fpvPosition), color);
        osdCentered(graphics, hudWidth / 2, hudHeight - 66, String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L), color);
        final int heading = this.currentFpvHeadingDegrees(partialTick);
        osdRight(graphics, hudWidth - 12, hudHeight - 108, "HDG " + String.format(Locale.ROOT, "%03d", heading), color);
        // Shows the locally commanded throttle, not a value reported by the drone; 0.42 shows THR
        // 42.
        osdRight(graphics, hudWidth - 12, hudHeight - 87, "THR " + Math.round(this.commandedThrottle * 100.0f), color);

        this.renderP1SunAttitudeBar(graphics, hudWidth, hudHeight, partialTick, color);

        // Only one warning is shown, and the first match wins in this order: battery fire, control
        // damage, motor failures, land now, low battery, then a link below 25.
        String warning = null;
        int warningColor = 0xFFFF6A52;
        if (this.f_97732_.isBatteryBurning()) {
            warning = "BATTERY FIRE";
            warningColor = 0xFFFF3A28;
        } else if (this.f_97732_.isControlDamaged()) {
            warning = "CTRL DAMAGED";
            warningColor = 0xFFFFA63D;
        } else if (this.f_97732_.getMotorFailureMask() != 0) {
            warning = motorFailureText(this.f_97732_.getMotorFailureMask());
            warningColor = 0xFFFFA63D;
        } else if (this.f_97732_.getBatteryFraction() <= LAND_NOW_WARNING_FRACTION) {
            warning = "LAND NOW";
        } else if (this.f_97732_.getBatteryFraction() <= LOW_BATTERY_WARNING_FRACTION) {
            warning = "LOW BATTERY";
        } else if (signal < 25) {
            warning = "VIDEO LOW";
        }
        if (warning != null) {
            osdCentered(graphics, hudWidth / 2, hudHeight / 2 + 58, warning, warningColor);
        }
        // This extra line appears only when a target exists and is farther than 2000.
        if (this.f_97732_.hasTarget() && this.f_97732_.getTargetDistanceBlocks() > 2000) {
            osdCentered(graphics, hudWidth / 2, hudHeight / 2 + 79, "GUIDANCE < 2000m", 0xFFFFB45C);
        }
        if (!this.f_97732_.isDetonationLocked()) {
            osdCentered(graphics, hudWidth / 2, hudHeight / 2 + 100, "WARHEAD LIVE", 0xFFFF3E2F);
        }
        // The hint shows the key currently bound to the detonate mapping, and only while a
        // detonation request would be accepted.
        if (this.canRequestDetonation()) {
            final Component keyName = ModKeyMappings.P1_SUN_DETONATE.m_90863_();
            osdRight(graphics, hudWidth - 12, hudHeight - 66, Component.m_237113_("DET [").m_7220_(keyName).m_130946_("]"), 0xFFFF5A47);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * The row is drawn about the HUD centre, rotated by the negative of the slewed visual roll
     * rather than the raw roll.
     */
    private void renderP1SunAttitudeBar(
        final GuiGraphics graphics,
        final int hudWidth,
        final int hudHeight,
        final float partialTick,
        final int color
    ) {
        final int cx = hudWidth / 2;
        final int cy = hudHeight / 2;
        final float targetRollDegrees = Mth.m_14177_(this.currentFpvRollDegrees(partialTick));
        this.updateAttitudeRollSmoothing(targetRollDegrees);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy, 0.0f);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-this.attitudeVisualRollDegrees));
        drawSingleFpvAttitudeRow(graphics, color);
        graphics.m_280168_().m_85849_();
    }

    private static void drawSingleFpvAttitudeRow(final GuiGraphics graphics, final int color) {
        // Each side draws three dashes along a one-unit-tall line; two overlapping rectangles, 3
        // by 5 and 5 by 3 units, form a small cross at the origin.
        final int stride = ATTITUDE_DASH_WIDTH + ATTITUDE_DASH_GAP;
        for (int index = 0; index < ATTITUDE_DASH_COUNT_PER_SIDE; index++) {
            final int inner = ATTITUDE_CENTER_GAP + index * stride;
            graphics.m_280509_(-inner - ATTITUDE_DASH_WIDTH, 0, -inner, 1, color);
            graphics.m_280509_(inner, 0, inner + ATTITUDE_DASH_WIDTH, 1, color);
        }
        graphics.m_280509_(-1, -2, 2, 3, color);
        graphics.m_280509_(-2, -1, 3, 2, color);
    }

    /**
     * The first call after a reset snaps to the target and records the time. Later calls take the
     * frame time, bounded between 0 and 0.05 s, and move toward the target by at most the slew
     * rate times that time, so at 60 fps a step is about 3.7 degrees.
     */
    private void updateAttitudeRollSmoothing(final float targetRollDegrees) {
        final long now = System.nanoTime();
        if (!this.attitudeVisualInitialized) {
            this.attitudeVisualRollDegrees = targetRollDegrees;
            this.attitudeVisualLastFrameNanos = now;
            this.attitudeVisualInitialized = true;
            return;
        }
        final float deltaSeconds = Mth.m_14036_(
            (now - this.attitudeVisualLastFrameNanos) / 1_000_000_000.0f,
            0.0f,
            ATTITUDE_MAX_FRAME_SECONDS
        );
        this.attitudeVisualLastFrameNanos = now;
        // The difference and the sum are both passed through m_14177_, so the roll is tracked as
        // an angle rather than as a raw float difference.
        final float rollDelta = Mth.m_14177_(targetRollDegrees - this.attitudeVisualRollDegrees);
        final float rollStep = ATTITUDE_ROLL_SLEW_DEGREES_PER_SECOND * deltaSeconds;
        this.attitudeVisualRollDegrees = Mth.m_14177_(
            this.attitudeVisualRollDegrees + Mth.m_14036_(rollDelta, -rollStep, rollStep)
        );
    }

    private void resetAttitudeVisualSmoothing() {
        this.attitudeVisualInitialized = false;
        this.attitudeVisualRollDegrees = 0.0f;
        this.attitudeVisualLastFrameNanos = 0L;
    }

    /**
     * The remote view camera is preferred; otherwise the client drone entity is used, and 0 is
     * returned when neither is available.
     */
    private float currentFpvRollDegrees(final float partialTick) {
        if (RemoteViewClientEngine.isReady()) {
            return RemoteViewClientEngine.getCameraRoll(partialTick);
        }
        final P1SunEntity drone = this.findClientDrone();
        return drone == null ? 0.0f : drone.getRollDegrees();
    }

    private int currentFpvHeadingDegrees(final float partialTick) {
        final float yaw;
        if (RemoteViewClientEngine.isReady()) {
            yaw = RemoteViewClientEngine.getCameraYaw(partialTick);
        } else {
            final P1SunEntity drone = this.findClientDrone();
            yaw = drone == null ? 0.0f : Mth.m_14189_(partialTick, drone.f_19859_, drone.m_146908_());
        }
        // Rounding before floorMod maps any yaw into 0 to 359: -90.4 becomes 270, and 359.6 rounds
        // to 360, which becomes 0.
        return Math.floorMod(Math.round(yaw), 360);
    }

    /**
     * Returns null when neither the remote camera nor the client drone is available;
     * formatCoordinates then prints dashes.
     */
    private Vec3 currentFpvPosition(final float partialTick) {
        final Entity cameraEntity = RemoteViewClientEngine.getRemoteCameraEntity();
        if (RemoteViewClientEngine.isReady() && cameraEntity != null) {
            return cameraEntity.m_20318_(partialTick);
        }
        final P1SunEntity drone = this.findClientDrone();
        return drone == null ? null : drone.m_20318_(partialTick);
    }

    private static String formatCoordinates(final Vec3 position) {
        if (position == null) {
            return "X --   Y --   Z --";
        }
        return "X " + Mth.m_14107_(position.f_82479_)
            + "   Y " + Mth.m_14107_(position.f_82480_)
            + "   Z " + Mth.m_14107_(position.f_82481_);
    }

    /**
     * Boxes exist only while the remote view is ready and both its camera entity and level exist;
     * otherwise the list is empty, so clicks select nothing.
     */
    private List<ProjectedTarget> projectTargets(final float partialTick) {
        final Entity cameraEntity = RemoteViewClientEngine.getRemoteCameraEntity();
        final ClientLevel remoteLevel = RemoteViewClientEngine.getRemoteLevel();
        if (cameraEntity == null || remoteLevel == null || !RemoteViewClientEngine.isReady()) {
            return List.of();
        }

        final CameraBasis camera = createCameraBasis(
            cameraEntity.m_20318_(partialTick),
            RemoteViewClientEngine.getCameraYaw(partialTick),
            RemoteViewClientEngine.getCameraPitch(partialTick),
            RemoteViewClientEngine.getCameraRoll(partialTick)
        );
        final List<ProjectedTarget> result = new ArrayList<>();
        final double predictionTicks = P1SunTargetClientState.predictionTicks(this.f_97732_.getDroneUUID());
        for (final P1SunTargetClientState.Target target : P1SunTargetClientState.get(this.f_97732_.getDroneUUID())) {
            // The rendered entity is used only if its id resolves to an entity with the same UUID
            // and m_213877_ is false; this guards against the id pointing at a different entity.
            Entity renderedTarget = remoteLevel.m_6815_(target.entityId());
            if (renderedTarget != null && (!target.uuid().equals(renderedTarget.m_20148_()) || renderedTarget.m_213877_())) {
                renderedTarget = null;
            }

            final AABB worldBounds;
            final Vec3 center;
            if (renderedTarget != null) {
                final Vec3 interpolatedPosition = renderedTarget.m_20318_(partialTick);
                // The live bounds are shifted by the gap between the interpolated and current
                // positions, so the box follows the frame-interpolated entity.
                final Vec3 positionDelta = interpolatedPosition.m_82546_(renderedTarget.m_20182_());
                worldBounds = renderedTarget.m_20191_().m_82386_(
                    positionDelta.f_82479_,
                    positionDelta.f_82480_,
                    positionDelta.f_82481_
                );
                center = worldBounds.m_82399_();
            } else {
                // Without a live entity, the reported position is extrapolated along its velocity;
                // a velocity of 0.5 in x with 4 prediction ticks moves the centre 2 blocks.
                center = target.position().m_82549_(target.velocity().m_82490_(predictionTicks));
                worldBounds = fallbackTargetBounds(center, target.typeId());
            }

            final ProjectedBounds bounds = this.projectBounds(camera, worldBounds, center);
            // Targets whose centre falls behind the camera or outside the view margin are left
            // out.
            if (bounds == null) {
                continue;
            }
            final double distance = camera.position().m_82554_(center);
            result.add(new ProjectedTarget(
                target.uuid(),
                target.typeId(),
                distance,
                target.selected(),
                bounds.left(),
                bounds.top(),
                bounds.right(),
                bounds.bottom()
            ));
        }
        // The returned list is an immutable copy.
        return List.copyOf(result);
    }

    /**
     * The centre must project in front of the camera and within 1.10 normalised units, which
     * allows 10 percent past each edge; otherwise null is returned.
     */
    private ProjectedBounds projectBounds(
        final CameraBasis camera,
        final AABB worldBounds,
        final Vec3 center
    ) {
        final ScreenProjection centerProjection = this.projectPoint(camera, center);
        if (centerProjection == null
            || Math.abs(centerProjection.normalizedX()) > 1.10D
            || Math.abs(centerProjection.normalizedY()) > 1.10D) {
            return null;
        }

        double minimumX = Double.POSITIVE_INFINITY;
        double minimumY = Double.POSITIVE_INFINITY;
        double maximumX = Double.NEGATIVE_INFINITY;
        double maximumY = Double.NEGATIVE_INFINITY;
        int projectedCorners = 0;
        // All eight box corners are projected and the ones behind the camera are skipped; if none
        // are left, the box collapses to the centre point.
        for (final double x : new double[] { worldBounds.f_82288_, worldBounds.f_82291_ }) {
            for (final double y : new double[] { worldBounds.f_82289_, worldBounds.f_82292_ }) {
                for (final double z : new double[] { worldBounds.f_82290_, worldBounds.f_82293_ }) {
                    final ScreenProjection projection = this.projectPoint(camera, new Vec3(x, y, z));
                    if (projection == null) {
                        continue;
                    }
                    minimumX = Math.min(minimumX, projection.screenX());
                    minimumY = Math.min(minimumY, projection.screenY());
                    maximumX = Math.max(maximumX, projection.screenX());
                    maximumY = Math.max(maximumY, projection.screenY());
                    projectedCorners++;
                }
            }
        }
        if (projectedCorners == 0) {
            minimumX = centerProjection.screenX();
            maximumX = centerProjection.screenX();
            minimumY = centerProjection.screenY();
            maximumY = centerProjection.screenY();
        }

        final double distance = Math.max(1.0D, center.m_82554_(camera.position()));
        // The minimum half size shrinks with distance before m_14045_ applies 6 and 17: at
        // distance 100 the raw value is 22, and at distance 900 it is round(7.33), which is 7.
        final int minimumHalfSize = Mth.m_14045_((int) Math.round(220.0D / Math.sqrt(distance)), 6, 17);
        // The box is the larger of that minimum and the corner spread plus 2, capped at 46; a
        // corner spread 30 units wide gives a half width of 17.
        double halfWidth = Math.max(minimumHalfSize, (maximumX - minimumX) * 0.5D + 2.0D);
        double halfHeight = Math.max(minimumHalfSize, (maximumY - minimumY) * 0.5D + 2.0D);
        halfWidth = Math.min(46.0D, halfWidth);
        halfHeight = Math.min(46.0D, halfHeight);
        final int centerX = (int) Math.round(centerProjection.screenX());
        final int centerY = (int) Math.round(centerProjection.screenY());
        final int left = (int) Math.floor(centerX - halfWidth);
        final int top = (int) Math.floor(centerY - halfHeight);
        final int right = (int) Math.ceil(centerX + halfWidth);
        final int bottom = (int) Math.ceil(centerY + halfHeight);
        // Each edge is passed through m_14045_ with a margin of 4 beyond the screen size on every
        // side.
        return new ProjectedBounds(
            Mth.m_14045_(left, -4, this.f_96543_ + 4),
            Mth.m_14045_(top, -4, this.f_96544_ + 4),
            Mth.m_14045_(right, -4, this.f_96543_ + 4),
            Mth.m_14045_(bottom, -4, this.f_96544_ + 4)
        );
    }

    private ScreenProjection projectPoint(final CameraBasis camera, final Vec3 worldPoint) {
        final Vec3 relative = worldPoint.m_82546_(camera.position());
        final double depth = relative.m_82526_(camera.forward());
        // Points at or behind 0.08 along the forward axis are rejected, which also keeps the
        // divisions below away from zero or negative depth.
        if (depth <= 0.08D) {
            return null;
        }
        // A normalised value of plus or minus 1 lands on the edge of the field of view.
        final double normalizedX = relative.m_82526_(camera.right()) / (depth * camera.tanHorizontal());
        final double normalizedY = relative.m_82526_(camera.up()) / (depth * camera.tanVertical());
        // Screen Y is subtracted because screen rows grow downward; on an 800-wide screen a
        // normalised x of 0.5 maps to 400 + 200 = 600.
        final double screenX = this.f_96543_ * 0.5D + normalizedX * this.f_96543_ * 0.5D;
        final double screenY = this.f_96544_ * 0.5D - normalizedY * this.f_96544_ * 0.5D;
        return new ScreenProjection(normalizedX, normalizedY, screenX, screenY);
    }

    private CameraBasis createCameraBasis(
        final Vec3 position,
        final float yawDegrees,
        final float pitchDegrees,
        final float rollDegrees
    ) {
        // The forward vector comes from m_82498_ of pitch and yaw. Up is built by applying roll,
        // then pitch, then the negated yaw to a unit vertical vector.
        final Vec3 forward = Vec3.m_82498_(pitchDegrees, yawDegrees).m_82541_();
        final double yaw = Math.toRadians(-yawDegrees);
        final double pitch = Math.toRadians(pitchDegrees);
        final double roll = Math.toRadians(rollDegrees);

        final double xAfterRoll = -Math.sin(roll);
        final double yAfterPitch = Math.cos(roll) * Math.cos(pitch);
        final double zAfterPitch = Math.cos(roll) * Math.sin(pitch);
        Vec3 up = new Vec3(
            xAfterRoll * Math.cos(yaw) + zAfterPitch * Math.sin(yaw),
            yAfterPitch,
            -xAfterRoll * Math.sin(yaw) + zAfterPitch * Math.cos(yaw)
        );
        // Forward scaled by the m_82526_ result is removed from up. If what remains has a squared
        // length below 1e-10, a world axis is used instead: Y, unless forward's f_82480_ magnitude
        // is 0.95 or more, in which case Z.
        up = up.m_82546_(forward.m_82490_(up.m_82526_(forward)));
        if (up.m_82556_() < 1.0e-10D) {
            up = Math.abs(forward.f_82480_) < 0.95D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(0.0D, 0.0D, 1.0D);
            up = up.m_82546_(forward.m_82490_(up.m_82526_(forward)));
        }
        up = up.m_82541_();
        // Right is derived from forward and up, then up is rebuilt from right and forward so the
        // three vectors stay mutually consistent after normalisation.
        final Vec3 right = forward.m_82537_(up).m_82541_();
        up = right.m_82537_(forward).m_82541_();

        final double tanVertical = Math.tan(Math.toRadians(VERTICAL_FOV_DEGREES * 0.5D));
        // The horizontal tangent is the vertical one times the aspect ratio, with each dimension
        // floored at 1; at 1920 by 1080 it is about 1.1106 times 1.778, or 1.974.
        final double tanHorizontal = tanVertical * Math.max(1.0D, this.f_96543_) / Math.max(1.0D, this.f_96544_);
        return new CameraBasis(position, forward, right, up, tanHorizontal, tanVertical);
    }

    private static AABB fallbackTargetBounds(final Vec3 center, final String typeId) {
        // Box sizes depend on the type id, and unknown types get the smallest; the width is used
        // for both horizontal axes.
        final double width = "p1_sun".equals(typeId) ? 1.55D : "sych_1".equals(typeId) ? 1.75D : 1.10D;
        final double height = "p1_sun".equals(typeId) ? 0.62D : "sych_1".equals(typeId) ? 0.72D : 0.58D;
        return new AABB(
            center.f_82479_ - width * 0.5D,
            center.f_82480_ - height * 0.5D,
            center.f_82481_ - width * 0.5D,
            center.f_82479_ + width * 0.5D,
            center.f_82480_ + height * 0.5D,
            center.f_82481_ + width * 0.5D
        );
    }

    /**
     * Only the four low bits are read, and the labels are joined with slashes: mask 0x05 gives
     * FL/RL. A mask with only higher bits set gives an empty list, so the joined text is empty.
     */
    private static String motorFailureText(final int mask) {
        final List<String> failed = new ArrayList<>();
        if ((mask & 0x01) != 0) {
            failed.add("FL");
        }
        if ((mask & 0x02) != 0) {
            failed.add("FR");
        }
        if ((mask & 0x04) != 0) {
            failed.add("RL");
        }
        if ((mask & 0x08) != 0) {
            failed.add("RR");
        }
        return Component.m_237110_("hud.mhwarfare.warning.motor_failure", String.join("/", failed)).getString();
    }

    /**
     * Two type ids share one label key, and any unmatched id gets the generic UAV key.
     */
    private static Component targetLabel(final String typeId) {
        if ("sych_1".equals(typeId)) {
            return Component.m_237115_("entity.mhwarfare.sych_1");
        }
        if ("khizhak_13_reboff".equals(typeId) || "wild_hornets".equals(typeId)) {
            return Component.m_237115_("entity.mhwarfare.wild_hornets");
        }
        if ("mavic".equals(typeId)) {
            return Component.m_237115_("entity.mhwarfare.mavic");
        }
        if ("p1_sun".equals(typeId)) {
            return Component.m_237115_("entity.mhwarfare.p1_sun");
        }
        return Component.m_237115_("hud.mhwarfare.uav");
    }

    private static void drawBox(
        final GuiGraphics graphics,
        final ProjectedTarget target,
        final int color
    ) {
        // The bracket arm length is a quarter of the box width with a floor of 4, so a 40-wide box
        // has 10-unit arms. Each corner gets one horizontal and one vertical strip one unit thick.
        final int corner = Math.max(4, (target.right() - target.left()) / 4);
        graphics.m_280509_(target.left(), target.top(), target.left() + corner, target.top() + 1, color);
        graphics.m_280509_(target.right() - corner, target.top(), target.right(), target.top() + 1, color);
        graphics.m_280509_(target.left(), target.bottom() - 1, target.left() + corner, target.bottom(), color);
        graphics.m_280509_(target.right() - corner, target.bottom() - 1, target.right(), target.bottom(), color);
        graphics.m_280509_(target.left(), target.top(), target.left() + 1, target.top() + corner, color);
        graphics.m_280509_(target.left(), target.bottom() - corner, target.left() + 1, target.bottom(), color);
        graphics.m_280509_(target.right() - 1, target.top(), target.right(), target.top() + corner, color);
        graphics.m_280509_(target.right() - 1, target.bottom() - corner, target.right(), target.bottom(), color);
    }

    private void osd(
        final GuiGraphics graphics,
        final int x,
        final int y,
        final Component text,
        final int color
    ) {
        // The pose is moved to the text position before scaling, so the 1.10 text scale grows
        // outward from that point and stacks on top of the HUD scale.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0f);
        graphics.m_280168_().m_85841_(FPV_OSD_TEXT_SCALE, FPV_OSD_TEXT_SCALE, 1.0f);
        graphics.m_280614_(this.f_96547_, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private void osd(
        final GuiGraphics graphics,
        final int x,
        final int y,
        final String text,
        final int color
    ) {
        this.osd(graphics, x, y, Component.m_237113_(text), color);
    }

    /**
     * The measured width is scaled by the same 1.10 and rounded, so right and centre alignment
     * match the drawn text: 50 becomes 55.
     */
    private int osdTextWidth(final Component text) {
        return Math.round(this.f_96547_.m_92852_(text) * FPV_OSD_TEXT_SCALE);
    }

    private int osdTextWidth(final String text) {
        return Math.round(this.f_96547_.m_92895_(text) * FPV_OSD_TEXT_SCALE);
    }

    private void osdRight(
        final GuiGraphics graphics,
        final int rightX,
        final int y,
        final Component text,
        final int color
    ) {
        this.osd(graphics, rightX - this.osdTextWidth(text), y, text, color);
    }

    private void osdRight(
        final GuiGraphics graphics,
        final int rightX,
        final int y,
        final String text,
        final int color
    ) {
        this.osd(graphics, rightX - this.osdTextWidth(text), y, text, color);
    }

    private void osdCentered(
        final GuiGraphics graphics,
        final int centerX,
        final int y,
        final Component text,
        final int color
    ) {
        this.osd(graphics, centerX - this.osdTextWidth(text) / 2, y, text, color);
    }

    private void osdCentered(
        final GuiGraphics graphics,
        final int centerX,
        final int y,
        final String text,
        final int color
    ) {
        this.osd(graphics, centerX - this.osdTextWidth(text) / 2, y, text, color);
    }

    /**
     * The fraction is passed through m_14036_ with 0 and 1, then multiplied by 100 and rounded, so
     * 0.284 shows as 28%.
     */
    private static String percent(final float fraction) {
        return Math.round(Mth.m_14036_(fraction, 0.0f, 1.0f) * 100.0f) + "%";
    }

    private static float axis(final boolean positive, final boolean negative) {
        return (positive ? 1.0f : 0.0f) - (negative ? 1.0f : 0.0f);
    }

    private static float strongest(final float first, final float second) {
        return Math.abs(second) > Math.abs(first) ? second : first;
    }

    private static float approach(final float current, final float target, final float delta) {
        if (Math.abs(target - current) <= delta) {
            return target;
        }
        return current + Math.copySign(delta, target - current);
    }

    private static boolean pressed(final long window, final int key) {
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(window, key);
    }

    @Override
    protected void m_280003_(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        // In FPV no labels are drawn; in terminal mode the superclass labels are drawn plus a
        // profile badge 10 units in from the right edge.
        if (!this.fpvMode) {
            super.m_280003_(graphics, mouseX, mouseY);
            DroneControlUi.renderProfileBadge(
                graphics,
                this.f_96547_,
                DroneControlProfile.FPV_ACRO,
                this.f_97726_ - 10,
                7
            );
        }
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // In FPV the HUD is drawn first so the superclass widgets render on top of it.
        if (this.fpvMode) {
            this.renderFpvHud(graphics, mouseX, mouseY, partialTick);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * The failsafe packet and FPV stop run only when FPV is on; the target state, visual roll and
     * gamepad are cleared on every close.
     */
    @Override
    public void m_7861_() {
        if (this.fpvMode) {
            this.sendFailsafeInput();
            ClientDroneFpvManager.stop();
        }
        this.resetAttitudeVisualSmoothing();
        P1SunTargetClientState.clear();
        this.gamepad.reset();
        this.gamepadState = DroneGamepad.State.DISCONNECTED;
        super.m_7861_();
    }

    public boolean isFpvMode() {
        return this.fpvMode;
    }

    /**
     * Returns 0 outside FPV, when disarmed, or while the battery burns; otherwise the throttle
     * with a floor of 0.08, so a throttle of 0 gives 0.08 and 0.5 gives 0.5.
     */
    public float getOperatorSoundSpool() {
        if (!this.fpvMode
            || !this.f_97732_.isMotorsArmed()
            || this.f_97732_.isBatteryBurning()) {
            return 0.0F;
        }
        return Mth.m_14036_(Math.max(this.commandedThrottle, 0.08f), 0.0f, 1.0f);
    }

    /**
     * Uses the same conditions under which getOperatorSoundSpool returns a non-zero value.
     */
    public boolean isOperatorSoundArmed() {
        return this.fpvMode
            && this.f_97732_.isMotorsArmed()
            && !this.f_97732_.isBatteryBurning();
    }

    private static void border(
        final GuiGraphics graphics,
        final int x,
        final int y,
        final int width,
        final int height,
        final int color
    ) {
        // Each call covers a one-unit strip along one edge of the given rectangle.
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * A camera frame from createCameraBasis: position, the forward, right and up vectors, and the
     * tangents of the half fields of view that projectPoint divides by.
     */
    private record CameraBasis(
        Vec3 position,
        Vec3 forward,
        Vec3 right,
        Vec3 up,
        double tanHorizontal,
        double tanVertical
    ) {
    }

    /**
     * Normalised values run from -1 to 1 across the field of view; the screen values are in screen
     * units with Y pointing down.
     */
    private record ScreenProjection(
        double normalizedX,
        double normalizedY,
        double screenX,
        double screenY
    ) {
    }

    private record ProjectedBounds(
        int left,
        int top,
        int right,
        int bottom
    ) {
    }

    /**
     * The edge bounds are integers that include their edges for hit testing; centerX uses integer
     * division, so bounds 10 and 15 give 12.
     */
    private record ProjectedTarget(
        UUID uuid,
        String typeId,
        double distance,
        boolean selected,
        int left,
        int top,
        int right,
        int bottom
    ) {
        private boolean contains(final double x, final double y) {
            return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
        }

        private int centerX() {
            return (this.left + this.right) / 2;
        }
    }

    /**
     * These three hooks flip with fpvMode: responsive scaling and tooltips apply only to the
     * terminal panel, and the virtual fullscreen canvas only to FPV.
     */
    @Override
    protected boolean isResponsiveScalingEnabled() {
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
