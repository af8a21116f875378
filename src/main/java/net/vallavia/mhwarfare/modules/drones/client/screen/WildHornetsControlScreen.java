/*
 * Drives a drone from a two-mode container screen: a terminal panel that shows telemetry and can
 * bind the held remote controller to a typed UUID, and a fullscreen FPV view with an on-screen
 * display. The fpvMode flag is the shared switch that picks which widgets are visible, what is
 * drawn, how keys are handled and which scaling the base screen applies. While FPV is active, each
 * update polls the gamepad, reads and smooths the stick or keyboard axes, and sends a control
 * packet to the server with a rising sequence number. Entering FPV resets the smoothers and
 * reseeds the throttle from the drone. Leaving FPV or closing the screen sends an all-zero input
 * before the FPV manager is stopped.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import com.mojang.math.Axis;

import java.util.Locale;
import java.util.UUID;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepad;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;
import net.vallavia.mhwarfare.modules.drones.client.input.FpvInputModeMath;
import net.vallavia.mhwarfare.modules.drones.client.input.GamepadAxisMath;
import net.vallavia.mhwarfare.modules.drones.client.input.PilotAxisSmoother;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlAxes;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlInputResolver;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlProfile;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.client.screen.common.DroneControlUi;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsFlightState;
import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.vallavia.mhwarfare.modules.drones.menu.WildHornetsControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.BindRemoteControllerByUuidC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.WildHornetsControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.WildHornetsDetonateC2SPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.JammingVisualOverlay;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public final class WildHornetsControlScreen extends ResponsiveContainerScreen<WildHornetsControlMenu> {

    /**
     * Used both to scale OSD glyphs and to measure them in osdTextWidth, so right and centre
     * alignment match the drawn size; text 40 units wide is measured as round(52.0) = 52.
     */
    private static final float FPV_OSD_TEXT_SCALE = 1.3F;

    private Button armedButton;
    private Button fpvButton;
    private Button sensorButton;
    private Button terminalButton;

    private Button detonateButton;
    private Button uuidConnectButton;
    private EditBox uuidField;

    /**
     * Set true only when ClientDroneFpvManager.startWildHornets succeeds, and cleared by exitFpv
     * or by the update loop when the manager is no longer active.
     */
    private boolean fpvMode;
    /**
     * Cleared on entering FPV, so the first control update seeds commandedThrottle from the
     * drone's reported throttle instead of a value left over from an earlier session.
     */
    private boolean throttleInitialized;
    /**
     * Carried between updates and passed back into resolveModeAwareFpvThrottle as the base value,
     * so throttle is accumulated rather than read fresh each time; the failsafe sets it to zero.
     */
    private float commandedThrottle;
    /**
     * Each axis has its own constructor constants; all three are reset on entering FPV and by the
     * failsafe so no earlier deflection carries over.
     */
    private final PilotAxisSmoother pitchSmoother = new PilotAxisSmoother(0.1F, 0.16F, 0.14F);
    private final PilotAxisSmoother rollSmoother = new PilotAxisSmoother(0.075F, 0.14F, 0.11F);
    private final PilotAxisSmoother yawSmoother = new PilotAxisSmoother(0.065F, 0.12F, 0.1F);
    /**
     * Post-incremented for every control packet, the failsafe included, so each send has a new
     * number; being an int, it wraps to negative after 2^31 sends.
     */
    private int controlSequence;
    /**
     * Post-decremented before being reset to 0 after each send, so starting from 0 the test 0 <= 0
     * passes every update: a packet goes out on every call while FPV runs.
     */
    private int sendCooldown;

    /**
     * Wall-clock start of the FPV session; the HUD timer and the noise seed both count from it.
     */
    private long fpvStartMillis;
    /**
     * An empty component means no message; drawTerminalTelemetry draws it only when its string is
     * non-empty.
     */
    private Component uuidValidation = Component.m_237119_();
    private final DroneGamepad gamepad = new DroneGamepad();
    /**
     * Holds the latest poll so updateControlStream can read it after handleGamepadButtons; set to
     * DISCONNECTED on every mode change so an old poll is not reused.
     */
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;
    /**
     * Fed back into resolveFpvInputMode each update, so the resolver decides from the previous
     * mode whether to switch between keyboard and gamepad.
     */
    private FpvInputModeMath.Mode fpvInputMode = FpvInputModeMath.Mode.KEYBOARD;


    public WildHornetsControlScreen(WildHornetsControlMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);

        // Fixed panel size of 430 by 250; the background fill and border use these two fields as
        // the panel width and height.
        this.f_97726_ = 430;
        this.f_97727_ = 250;
        this.f_97728_ = 12;
        this.f_97729_ = 9;
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        // Widgets use two coordinate systems: terminal widgets are offset from the panel origin
        // f_97735_/f_97736_, while FPV widgets are placed in the fullscreen HUD design canvas and
        // anchored 27 units above its bottom edge.
        super.m_7856_();

        // Scale is computed once here so every FPV widget uses the same design width and height.
        final float fpvScale = fullscreenHudScale();
        final int fpvWidth = fullscreenHudDesignWidth(fpvScale);
        final int fpvHeight = fullscreenHudDesignHeight(fpvScale);

        this.armedButton = this.m_142416_(Button.m_253074_(
                this.armedText(),
                button -> this.sendMenuButton(0)
        ).m_252987_(this.f_97735_ + 18, this.f_97736_ + 198, 122, 20).m_253136_());

        this.fpvButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.wild_hornets.control.fpv"),
                button -> this.enterFpv(FpvInputModeMath.Mode.KEYBOARD)
        ).m_252987_(this.f_97735_ + 154, this.f_97736_ + 198, 122, 20).m_253136_());

        this.sensorButton = this.m_142416_(Button.m_253074_(
                ClientDroneFpvManager.getSensorModeButtonText(),
                button -> ClientDroneFpvManager.toggleSensorMode()
        ).m_252987_(fpvWidth / 2 - 92, fpvHeight - 27, 184, 20).m_253136_());
        this.terminalButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.fpv.terminal"),
                button -> this.exitFpv()
        ).m_252987_(fpvWidth - 112, fpvHeight - 27, 100, 20).m_253136_());

        // The detonate button covers x 12 to 136; in FPV the update loop moves the arm button to x
        // 142, just right of it.
        this.detonateButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.wild_hornets.control.detonate"),
                button -> this.requestDetonation()
        ).m_252987_(12, fpvHeight - 27, 124, 20).m_253136_());

        this.uuidField = new EditBox(this.f_96547_, this.f_97735_ + 18, this.f_97736_ + 156, 292, 20,
                Component.m_237115_("screen.mhwarfare.uuid_field"));
        // 36 is the length of a UUID in its standard hyphenated text form, so a full UUID fits and
        // longer input is refused.
        this.uuidField.m_94199_(36);
        // Prefilled with the currently bound drone so Connect can be pressed without typing.
        this.uuidField.m_94144_(this.f_97732_.getDroneUUID().toString());
        this.uuidField.m_257771_(Component.m_237115_("screen.mhwarfare.uuid_hint"));
        this.m_142416_(this.uuidField);
        this.uuidConnectButton = this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mhwarfare.remote_link.connect"),
                button -> this.connectUuid()
        ).m_252987_(this.f_97735_ + 318, this.f_97736_ + 156, 94, 20).m_253136_());
        // Applies the current mode right away, so a rebuild of the widgets while in FPV does not
        // bring back the terminal widgets.
        this.updateVisibility();
    }

    /**
     * Binding needs a remote controller in one hand; without one, only the error message is set
     * and nothing is sent.
     */
    private void connectUuid() {
        final InteractionHand hand = this.controllerHand();
        if (hand == null) {
            this.uuidValidation = Component.m_237115_("screen.mhwarfare.remote_link.controller_missing");
            return;
        }

        try {
            // Surrounding spaces are trimmed; UUID.fromString throws IllegalArgumentException for
            // malformed text, which the catch turns into the invalid-UUID message, and the packet
            // is sent only after a successful parse.
            final UUID uuid = UUID.fromString(this.uuidField.m_94155_().trim());
            this.uuidValidation = Component.m_237119_();
            ModNetworking.sendToServer(new BindRemoteControllerByUuidC2SPacket(uuid, hand, false));
        } catch (IllegalArgumentException exception) {
            this.uuidValidation = Component.m_237115_("screen.mhwarfare.uuid_invalid");
        }
    }

    /**
     * The main hand is checked first, so when both hands hold a controller the main hand is
     * returned; null covers a missing client or player as well as no controller.
     */
    private InteractionHand controllerHand() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return null;
        }
        if (this.f_96541_.f_91074_.m_21205_().m_41720_() instanceof RemoteControllerItem) {
            return InteractionHand.MAIN_HAND;
        }
        if (this.f_96541_.f_91074_.m_21206_().m_41720_() instanceof RemoteControllerItem) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    @Override
    protected void m_181908_() {
        // Runs the arm label, layout and enabled states before any early return, so they stay
        // current in both modes.
        super.m_181908_();

        this.armedButton.m_93666_(this.armedText());

        if (this.fpvMode) {
            final float fpvScale = fullscreenHudScale();
            final int fpvHeight = fullscreenHudDesignHeight(fpvScale);
            this.armedButton.m_252865_(142);
            this.armedButton.m_253211_(fpvHeight - 27);
        } else {
            this.armedButton.m_252865_(this.f_97735_ + 18);
            this.armedButton.m_253211_(this.f_97736_ + 198);
        }

        // Entering FPV, by button or gamepad, needs both a signal above zero and a non-empty
        // battery.
        this.fpvButton.f_93623_ = this.f_97732_.getSignalPercent() > 0 && this.f_97732_.getBatteryFraction() > 0.0F;
        this.detonateButton.f_93624_ = this.fpvMode && this.f_97732_.hasHighExplosiveWarhead();
        // The detonate button is visible only in FPV with a high-explosive warhead, and usable
        // only while the drone is FLYING and has signal.
        this.detonateButton.f_93623_ = this.detonateButton.f_93624_
                && this.f_97732_.getFlightState() == WildHornetsFlightState.FLYING
                && this.f_97732_.getSignalPercent() > 0;
        this.gamepadState = this.gamepad.poll();
        // A true result means the mode was toggled or FPV was left; the rest is skipped so no
        // control packet is sent in the same update as the switch.
        if (this.handleGamepadButtons(this.gamepadState)) {
            return;
        }

        if (!this.fpvMode) {
            return;
        }
        // If the FPV manager was stopped somewhere else, the screen falls back to terminal mode
        // instead of streaming input without a camera session.
        if (!ClientDroneFpvManager.isActive()) {
            this.fpvMode = false;
            this.updateVisibility();
            return;
        }

        this.updateControlStream();
        this.sensorButton.m_93666_(ClientDroneFpvManager.getSensorModeButtonText());
        this.sensorButton.f_93623_ = this.f_97732_.canSwitchSensorMode();
    }

    /**
     * Resolves the axes with the FPV_ACRO profile, updates the input mode, then the throttle with
     * a step argument of 0.018, turns axes into pitch, roll and yaw targets, smooths them and
     * sends the result.
     */
    private void updateControlStream() {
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
                DroneControlProfile.FPV_ACRO,
                window,
                this.gamepadState,
                settings);
        this.fpvInputMode = DroneControlInputResolver.resolveFpvInputMode(this.fpvInputMode, window, this.gamepadState, settings);
        this.commandedThrottle = DroneControlInputResolver.resolveModeAwareFpvThrottle(
                this.commandedThrottle,
                this.fpvInputMode,
                window,
                this.gamepadState,
                settings,
                0.018F);

        // Longitudinal and lateral are negated to form pitch and roll, while yaw passes through
        // unchanged.
        final float targetPitch = -axes.longitudinal();
        final float targetRoll = -axes.lateral();
        final float targetYaw = axes.yaw();
        // Shared rise and fall rates are derived from the gamepad settings; each smoother also
        // receives a flag telling whether keyboard keys for that axis are held.
        final float fpvAxisRise = GamepadAxisMath.fpvAxisRiseRate(settings.axisRisePerTick);
        final float fpvAxisFall = GamepadAxisMath.fpvAxisFallRate(settings.axisFallPerTick);
        final float smoothedPitch = this.pitchSmoother.update(
                targetPitch,
                DroneControlInputResolver.isKeyboardPitchActive(window),
                fpvAxisRise,
                fpvAxisFall);
        final float smoothedRoll = this.rollSmoother.update(
                targetRoll,
                DroneControlInputResolver.isKeyboardRollActive(window),
                fpvAxisRise,
                fpvAxisFall);
        final float smoothedYaw = this.yawSmoother.update(
                targetYaw,
                DroneControlInputResolver.isKeyboardYawActive(window),
                fpvAxisRise,
                fpvAxisFall);

        if (this.sendCooldown-- <= 0) {
            ModNetworking.sendToServer(new WildHornetsControlInputC2SPacket(
                    this.f_97732_.getDroneUUID(),
                    this.commandedThrottle,
                    smoothedPitch,
                    smoothedRoll,
                    smoothedYaw,
                    this.controlSequence++));
            this.sendCooldown = 0;
        }
    }

    /**
     * Returns false when no pad is connected. Arm works in both modes, and detonate and sensor
     * only in FPV; these three do not return true, so the control stream still runs after them.
     */
    private boolean handleGamepadButtons(DroneGamepad.State state) {
        if (!state.connected()) {
            return false;
        }

        if (DroneControlInputResolver.gamepadArmPressed(state)) {
            this.sendMenuButton(0);
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadPrimaryActionPressed(state)) {
            this.requestDetonation();
        }
        if (this.fpvMode && DroneControlInputResolver.gamepadSensorPressed(state)) {
            ClientDroneFpvManager.toggleSensorMode();
        }
        // Button 7 toggles between the terminal and the FPV view
        if (state.pressed(7)) {
            if (this.fpvMode) {
                this.exitFpv();
            } else if (this.fpvButton.f_93623_) {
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
     * State changes only when the FPV manager accepts the start. The drone found on the client may
     * be null and is passed as is; a null input mode falls back to keyboard.
     */
    private void enterFpv(FpvInputModeMath.Mode inputMode) {
        final WildHornetsEntity clientDrone = this.findClientDrone();
        if (ClientDroneFpvManager.startWildHornets(
                this.f_97732_.getDroneUUID(),
                clientDrone,
                this.f_97732_.getCameraModule(),
                this.f_97732_.hasNightVisionUpgrade())) {
            this.fpvMode = true;
            this.fpvInputMode = inputMode == null ? FpvInputModeMath.Mode.KEYBOARD : inputMode;
            this.throttleInitialized = false;
            this.pitchSmoother.reset();
            this.rollSmoother.reset();
            this.yawSmoother.reset();
            // Restarts the HUD timer and the noise seed for the new session.
            this.fpvStartMillis = System.currentTimeMillis();
            this.gamepad.reset();
            this.gamepadState = DroneGamepad.State.DISCONNECTED;
            this.updateVisibility();
        }
    }

    /**
     * Checks the same conditions as the detonate button's enabled state, because gamepad and key
     * presses reach this method without going through the button.
     */
    private void requestDetonation() {
        if (this.fpvMode
                && this.f_97732_.getFlightState() == WildHornetsFlightState.FLYING
                && this.f_97732_.hasHighExplosiveWarhead()
                && this.f_97732_.getSignalPercent() > 0) {
            ModNetworking.sendToServer(new WildHornetsDetonateC2SPacket(this.f_97732_.getDroneUUID()));
        }
    }

    /**
     * The failsafe and stop happen only when FPV is active; called in terminal mode, it only
     * resets the gamepad and visibility.
     */
    private void exitFpv() {
        if (this.fpvMode) {
            // The zero input is sent before the FPV manager is stopped.
            this.sendFailsafeInput();
            ClientDroneFpvManager.stop();
        }

        this.fpvMode = false;
        this.gamepad.reset();
        this.gamepadState = DroneGamepad.State.DISCONNECTED;
        this.updateVisibility();
    }

    /**
     * Sends zero throttle and zero axes with a fresh sequence number, then clears the local
     * throttle and smoothers to match what was sent.
     */
    private void sendFailsafeInput() {
        ModNetworking.sendToServer(new WildHornetsControlInputC2SPacket(
                this.f_97732_.getDroneUUID(),
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                this.controlSequence++));
        this.commandedThrottle = 0.0F;
        this.pitchSmoother.reset();
        this.rollSmoother.reset();
        this.yawSmoother.reset();
    }

    /**
     * Linear scan of the client level's entities for the bound UUID; null when there is no level
     * or the drone is not loaded client-side. Called on every frame by the attitude fallbacks, so
     * its cost grows with the entity count.
     */
    private WildHornetsEntity findClientDrone() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }

        for (final var entity : this.f_96541_.f_91073_.m_104735_()) {
            if (entity instanceof WildHornetsEntity drone
                    && this.f_97732_.getDroneUUID().equals(drone.m_20148_())) {
                return drone;
            }
        }

        return null;
    }

    /**
     * Null checks allow a call before the widgets exist. The arm button stays visible in both
     * modes; the sensor button's enabled state mirrors canSwitchSensorMode.
     */
    private void updateVisibility() {
        final boolean terminal = !this.fpvMode;

        if (this.armedButton != null) {
            this.armedButton.f_93624_ = true;
        }
        if (this.fpvButton != null) {
            this.fpvButton.f_93624_ = terminal;
        }
        if (this.uuidField != null) {
            this.uuidField.f_93624_ = terminal;
        }
        if (this.uuidConnectButton != null) {
            this.uuidConnectButton.f_93624_ = terminal;
        }
        if (this.sensorButton != null) {
            this.sensorButton.f_93624_ = this.fpvMode;
            this.sensorButton.f_93623_ = this.f_97732_.canSwitchSensorMode();
        }
        if (this.detonateButton != null) {
            this.detonateButton.f_93624_ = this.fpvMode && this.f_97732_.hasHighExplosiveWarhead();
        }
        if (this.terminalButton != null) {
            this.terminalButton.f_93624_ = this.fpvMode;
        }
    }

    /**
     * The label names the action a press would take: disarm while armed, arm otherwise.
     */
    private Component armedText() {
        return Component.m_237115_(this.f_97732_.isArmed()
                ? "screen.mhwarfare.wild_hornets.control.disarm"
                : "screen.mhwarfare.wild_hornets.control.arm");
    }

    /**
     * Id 0 is used by every caller here for the arm toggle; nothing is sent when the client or
     * f_96541_.f_91072_ is null.
     */
    private void sendMenuButton(int buttonId) {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, buttonId);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // FPV key checks come first and each consumes the key, so exit, sensor, arm and detonate
        // keys never reach the UUID field or the base handler.
        if (this.fpvMode && DroneControlInputResolver.isExitFpvKey(keyCode)) {
            this.exitFpv();
            return true;
        }

        if (this.fpvMode && DroneControlInputResolver.isSensorModeKey(keyCode)) {
            ClientDroneFpvManager.toggleSensorMode();
            return true;
        }

        if (this.fpvMode && DroneControlInputResolver.isArmToggleKey(keyCode)) {
            this.sendMenuButton(0);
            return true;
        }

        if (this.fpvMode && DroneControlInputResolver.isPrimaryActionKey(keyCode)) {
            this.requestDetonation();
            return true;
        }

        // Held flight keys are consumed so they do not fall through to the base handler while
        // flying.
        if (this.fpvMode && isControlKey(keyCode)) {
            return true;
        }
        // Enter / keypad enter in the UUID field binds the controller
        if (!this.fpvMode && (keyCode == 257 || keyCode == 335) && this.uuidField.m_93696_()) {
            this.connectUuid();
            return true;
        }
        // Escape is left out so the base handler can still close the screen while the UUID field
        // has focus; other keys are consumed when the field handles them or when m_94204_ reports
        // true.
        if (!this.fpvMode && keyCode != GLFW.GLFW_KEY_ESCAPE
                && (this.uuidField.m_7933_(keyCode, scanCode, modifiers) || this.uuidField.m_94204_())) {
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Continuous flight keys plus X count as control keys.
     */
    private static boolean isControlKey(int keyCode) {
        return DroneControlInputResolver.isContinuousFlightKey(keyCode)
                || keyCode == GLFW.GLFW_KEY_X;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Nothing is drawn behind the HUD in FPV; only the widget render state is restored.
        if (this.fpvMode) {
            this.restoreReadableWidgetRenderState();
            return;
        }

        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xff12171b);
        border(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_, 0xff6e7a80);
        graphics.m_280509_(this.f_97735_ + 14, this.f_97736_ + 30, this.f_97735_ + this.f_97726_ - 14,
                this.f_97736_ + 140, 0xff20282e);
        this.drawTerminalTelemetry(graphics);
        this.restoreReadableWidgetRenderState();
    }

    /**
     * A broken fiber takes priority over the linked state.
     */
    private Component fiberLinkText() {
        return Component.m_237115_(this.f_97732_.isFiberBroken()
                ? "hud.mhwarfare.fiber.broken"
                : this.f_97732_.isFiberLinked() ? "hud.mhwarfare.fiber.connected"
                : "hud.mhwarfare.fiber.disconnected");
    }

    /**
     * Two columns at x and x + 205, with rows 14 units apart. Translation keys are built from
     * lowercased enum names with Locale.ROOT, so state FLYING reads
     * "hud.mhwarfare.wild_hornets.state.flying".
     */
    private void drawTerminalTelemetry(GuiGraphics graphics) {
        final int x = this.f_97735_ + 24;
        final int y = this.f_97736_ + 42;

        this.line(graphics, x, y, Component.m_237115_("hud.mhwarfare.uuid"), this.f_97732_.getDroneUUID().toString());
        this.line(graphics, x, y + 14, Component.m_237115_("hud.mhwarfare.state"),
                Component.m_237115_("hud.mhwarfare.wild_hornets.state."
                        + this.f_97732_.getFlightState().name().toLowerCase(Locale.ROOT)).getString());
        // In fiber mode the link row moves to y + 84, below the spool row at y + 70; with y = top
        // + 42 that is top + 126, still inside the inner panel that ends at top + 140.
        this.line(graphics, x, this.f_97732_.isFiberMode() ? y + 84 : y + 28, Component.m_237115_("hud.mhwarfare.link"),
                this.f_97732_.isFiberMode() ? this.fiberLinkText().getString() : this.f_97732_.getSignalPercent() + "%");
        this.line(graphics, x, y + 42, Component.m_237115_("hud.mhwarfare.battery_short_label"),
                percent(this.f_97732_.getBatteryFraction()));
        this.line(graphics, x + 205, y + 14, Component.m_237115_("hud.mhwarfare.camera_short"),
                Component.m_237115_("hud.mhwarfare.wild_hornets.camera."
                        + this.f_97732_.getCameraModule().name().toLowerCase(java.util.Locale.ROOT)).getString());
        this.line(graphics, x + 205, y + 28, Component.m_237115_("hud.mhwarfare.voltage_short"), format(this.f_97732_.getVoltage()));
        this.line(graphics, x + 205, y + 42, Component.m_237115_("hud.mhwarfare.current_short"), format(this.f_97732_.getCurrent()));
        this.line(graphics, x + 205, y + 56, Component.m_237115_("hud.mhwarfare.warhead"),
                Component.m_237115_("hud.mhwarfare.wild_hornets.warhead."
                        + this.f_97732_.getWarheadType().name().toLowerCase(Locale.ROOT)).getString());

        if (this.f_97732_.isFiberMode()) {
            // Shows the remaining fiber and tension as a percentage, e.g. tension 0.456 gives
            // "46%", or the broken text when the fiber has snapped.
            this.line(graphics, x, y + 70, Component.m_237115_("screen.mhwarfare.fiber.spool"), this.f_97732_.isFiberBroken()
                    ? Component.m_237115_("hud.mhwarfare.fiber.broken").getString()
                    : this.f_97732_.getFiberRemaining() + "m / " + Math.round(this.f_97732_.getFiberTension() * 100.0F) + "%");
        }

        // Drawn at top + 181, between the UUID field (156 to 176) and the button row at 198.
        if (this.uuidValidation.getString().length() > 0) {
            graphics.m_280614_(this.f_96547_, this.uuidValidation, this.f_97735_ + 18,
                    this.f_97736_ + 181, 0xffff6868, false);
        }
    }

    private void line(GuiGraphics graphics, int x, int y, Component label, String value) {
        graphics.m_280614_(this.f_96547_, label.m_6881_().m_130946_("  ").m_130946_(value), x, y, 0xffd9e0e3, false);
    }

    /**
     * Analog noise is drawn only for radio links without a jamming transport snapshot, and a fiber
     * link with zero signal blacks out the whole screen; the OSD is then drawn in scaled design
     * coordinates.
     */
    private void renderFpvHud(GuiGraphics graphics, float partialTick) {
        final int signal = this.f_97732_.getSignalPercent();
        // Clamped at zero in case the clock goes backwards; 125000 ms gives 125 s, shown as
        // "02:05".
        final long elapsed = Math.max(0L, System.currentTimeMillis() - this.fpvStartMillis);
        final long seconds = elapsed / 1000L;

        if (!this.f_97732_.isFiberMode() && !JammingVisualOverlay.hasTransportSnapshot(this.f_97732_.getDroneUUID())) {
            renderAnalogNoise(graphics, signal, elapsed);
        }
        if (this.f_97732_.isFiberMode() && this.f_97732_.getSignalPercent() <= 0) {
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xff000000);
        }

        final float hudScale = fullscreenHudScale();
        final int hudWidth = fullscreenHudDesignWidth(hudScale);
        final int hudHeight = fullscreenHudDesignHeight(hudScale);
        final int color = 0xfff2f2f2;
        // This push must be matched by the pop at the end of the method, or the HUD scale leaks
        // into the widgets drawn afterwards.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(hudScale, hudScale, 1.0F);
        osd(graphics, 12, 10, this.f_97732_.isArmed() ? "ARM" : "DISARM", color);
        osd(graphics, 12, 32, this.f_97732_.isFiberMode() ? "ACRO / FIBER" : "ACRO", color);
        if (this.f_97732_.isFiberMode()) {
            osd(graphics, 12, 54, "FIBER " + this.f_97732_.getFiberRemaining() + "m", color);
            osdRight(graphics, hudWidth - 12, 54, "TENSION " + Math.round(this.f_97732_.getFiberTension() * 100.0F) + "%", color);
        }
        osdRight(graphics, hudWidth - 12, 10, this.f_97732_.isFiberMode()
                ? this.fiberLinkText().getString() : "LQ " + signal, color);
        osdRight(graphics, hudWidth - 12, 32, format(this.f_97732_.getVoltage()) + "V", color);
        osd(graphics, 12, hudHeight - 86, this.f_97732_.getConsumedMah() + "mAh", color);
        osd(graphics, 12, hudHeight - 64, formatCurrent(this.f_97732_.getCurrent()) + "A", color);
        // Blocks per second times 3.6 treats a block as one metre, so 10 blocks per second shows
        // as 36 KM/H.
        final String motion = Math.round(this.f_97732_.getSpeedBlocksPerSecond() * 3.6D) + " KM/H   H "
                + Math.round(this.f_97732_.getAltitudeBlocks()) + "m";
        osdCentered(graphics, hudWidth / 2, hudHeight - 86, motion, color);
        osdCentered(graphics, hudWidth / 2, hudHeight - 64,
                String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L), color);

        renderFpvAttitudeLadder(graphics, hudWidth, hudHeight, partialTick, color);

        String warning = null;
        int warningColor = 0xffff6a52;
        // Only the first matching warning is shown: a broken fiber hides a low battery, and
        // tension counts only above 0.70, battery only below 0.18 and video only below 25 signal.
        if (this.f_97732_.isFiberBroken()) {
            warning = Component.m_237115_("hud.mhwarfare.fiber.broken").getString();
        } else if (this.f_97732_.isFiberMode() && this.f_97732_.getFiberTension() > 0.70F) {
            warning = Component.m_237115_("hud.mhwarfare.fiber.tension").getString();
        } else if (this.f_97732_.isBatteryBurning()) {
            warning = "BAT FIRE";
        } else if (this.f_97732_.getBatteryFraction() < 0.18F) {
            warning = "LOW BAT";
        } else if (signal < 25) {
            warning = "VIDEO LOW";
        }
        if (warning != null) {
            osdCentered(graphics, hudWidth / 2, hudHeight / 2 + 58, warning, warningColor);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Pitch shifts the ladder at 0.55 units per degree, clamped to plus or minus 34, so 80 degrees
     * gives 44 and is clamped to 34. The ladder is then rotated by minus the roll, and the centre
     * dot is drawn after the pop so it stays fixed and upright.
     */
    private void renderFpvAttitudeLadder(GuiGraphics graphics, int hudWidth, int hudHeight, float partialTick, int color) {
        final int cx = hudWidth / 2;
        final int cy = hudHeight / 2;
        final float pitchDegrees = this.currentFpvPitchDegrees(partialTick);
        final float rollDegrees = this.currentFpvRollDegrees(partialTick);
        final float pitchOffset = Mth.m_14036_(pitchDegrees * 0.55F, -34.0F, 34.0F);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy + pitchOffset, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-rollDegrees));

        graphics.m_280509_(-43, 0, -14, 1, color);
        graphics.m_280509_(14, 0, 43, 1, color);
        drawAttitudeStep(graphics, -22, 25, color);
        drawAttitudeStep(graphics, -11, 20, 0xe6f2f2f2);
        drawAttitudeStep(graphics, 11, 20, 0xe6f2f2f2);
        drawAttitudeStep(graphics, 22, 25, color);

        graphics.m_280168_().m_85849_();
        graphics.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, color);
    }

    /**
     * Draws two segments of the given length, one on each side of the centre, leaving a 32-unit
     * gap around it.
     */
    private static void drawAttitudeStep(GuiGraphics graphics, int y, int length, int color) {
        final int inner = 16;
        graphics.m_280509_(-inner - length, y, -inner, y + 1, color);
        graphics.m_280509_(inner, y, inner + length, y + 1, color);
    }

    /**
     * Uses the remote view camera when it is ready; otherwise it blends the drone's f_19860_ and
     * m_146909_ by partialTick through Mth.m_14189_, or returns 0 when the drone is not found.
     */
    private float currentFpvPitchDegrees(float partialTick) {
        if (RemoteViewClientEngine.isReady()) {
            return RemoteViewClientEngine.getCameraPitch(partialTick);
        }

        final WildHornetsEntity drone = this.findClientDrone();
        return drone == null ? 0.0F : Mth.m_14189_(partialTick, drone.f_19860_, drone.m_146909_());
    }

    /**
     * The fallback roll comes straight from the drone without partial-tick blending.
     */
    private float currentFpvRollDegrees(float partialTick) {
        if (RemoteViewClientEngine.isReady()) {
            return RemoteViewClientEngine.getCameraRoll(partialTick);
        }

        final WildHornetsEntity drone = this.findClientDrone();
        return drone == null ? 0.0F : drone.getRollDegrees();
    }

    private void renderAnalogNoise(GuiGraphics graphics, int signal, long time) {
        // Interference is 100 minus signal, kept in 0 to 100. At signal 40 it is 60, giving
        // scanline alpha 38, 7 bars with alpha 80, and the moving band, which appears only above
        // 55.
        final int interference = Mth.m_14045_(100 - signal, 0, 100);
        final int scanAlpha = 18 + interference / 3;
        for (int y = 0; y < this.f_96544_; y += 4) {
            graphics.m_280509_(0, y, this.f_96543_, y + 1, scanAlpha << 24 | 0x00ffffff);
        }

        final int bars = 1 + interference / 9;
        // Pseudo-random noise bars, reseeded every 45 ms and varied per drone
        long seed = (time / 45L) * 1103515245L + this.f_97732_.getDroneUUID().hashCode();
        for (int index = 0; index < bars; index++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // Math.max keeps the modulus at least 1 for a zero-height screen; bar heights come out
            // as 1 to 4 rows and are clipped at the bottom edge.
            final int y = Math.floorMod(seed >>> 16, Math.max(1, this.f_96544_));
            final int h = 1 + (int) Math.floorMod(seed >>> 32, 4L);
            final int alpha = 20 + interference;
            graphics.m_280509_(0, y, this.f_96543_, Math.min(this.f_96544_, y + h), (alpha << 24) | 0x00e8f1f4);
        }

        if (interference > 55) {
            // Band offset steps every 60 ms through the range -11 to 11, moving the band around
            // one third of the screen height.
            final int offset = (int) ((time / 60L) % 23L) - 11;
            graphics.m_280509_(0, this.f_96544_ / 3 + offset, this.f_96543_, this.f_96544_ / 3 + offset + 6, 0x44ffffff);
        }
    }

    /**
     * Translating first and then scaling keeps x and y in unscaled HUD units while only the glyphs
     * grow; the text is drawn with a shadow.
     */
    private void osd(GuiGraphics graphics, int x, int y, Component text, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(FPV_OSD_TEXT_SCALE, FPV_OSD_TEXT_SCALE, 1.0F);
        graphics.m_280614_(this.f_96547_, text, 0, 0, color, true);
        graphics.m_280168_().m_85849_();
    }

    private void osd(GuiGraphics graphics, int x, int y, String text, int color) {
        this.osd(graphics, x, y, Component.m_237113_(text), color);
    }

    private int osdTextWidth(String text) {
        return Math.round(this.f_96547_.m_92895_(text) * FPV_OSD_TEXT_SCALE);
    }

    /**
     * Right-aligns by subtracting the scaled width, so rightX marks where the text ends.
     */
    private void osdRight(GuiGraphics graphics, int rightX, int y, String text, int color) {
        this.osd(graphics, rightX - this.osdTextWidth(text), y, text, color);
    }

    private void osdCentered(GuiGraphics graphics, int centerX, int y, String text, int color) {
        this.osd(graphics, centerX - this.osdTextWidth(text) / 2, y, text, color);
    }

    private void centered(GuiGraphics graphics, Component text, int y, int color) {
        graphics.m_280653_(this.f_96547_, text, this.f_96543_ / 2, y, color);
    }

    /**
     * Blank or null names get the generic connected label. Matching is case-insensitive, two known
     * name markers map to their own labels, and other names are cut to 18 characters.
     */
    private static String shortGamepadName(String name) {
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
        return name.length() > 18 ? name.substring(0, 18) : name;
    }

    private static String percent(float fraction) {
        return Math.round(fraction * 100.0F) + "%";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * From 10 upward the value is rounded to a whole number (12.6 gives "13"); below 10 it keeps
     * one decimal, so 9.96 gives "10.0".
     */
    private static String formatCurrent(double value) {
        return value >= 10.0D
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Labels and the FPV_ACRO profile badge, placed 10 units inside the right edge at y 7, are
        // drawn only in terminal mode.
        if (!this.fpvMode) {
            super.m_280003_(graphics, mouseX, mouseY);
            DroneControlUi.renderProfileBadge(graphics, this.f_96547_,
                    DroneControlProfile.FPV_ACRO, this.f_97726_ - 10, 7);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // FPV draws the HUD beneath the widgets and skips the background and the tooltip pass that
        // terminal mode uses.
        if (this.fpvMode) {
            this.renderFpvHud(graphics, partialTick);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        } else {
            this.m_280273_(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            this.m_280072_(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void m_7861_() {
        // Closing while flying sends the zero-input failsafe before stopping the manager, the same
        // order as exitFpv.
        if (this.fpvMode) {
            this.sendFailsafeInput();
            ClientDroneFpvManager.stop();
        }
        super.m_7861_();
    }

    public boolean isFpvMode() {
        return this.fpvMode;
    }

    /**
     * Draws four one-unit edges just inside the given box.
     */
    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    @Override
    protected boolean isResponsiveScalingEnabled() {
        // Responsive scaling is turned off in FPV so the widgets placed in HUD design coordinates
        // line up with the virtual fullscreen canvas enabled below.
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
