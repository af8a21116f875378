package net.vallavia.mhwarfare.modules.drones.client.screen;

import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepad;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;
import net.vallavia.mhwarfare.modules.drones.client.input.PilotAxisSmoother;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlAxes;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlInputResolver;
import net.vallavia.mhwarfare.modules.drones.client.input.profile.DroneControlProfile;
import net.vallavia.mhwarfare.modules.drones.client.p1sun.P1SunTargetClientState;
import net.vallavia.mhwarfare.modules.drones.client.remote.RemoteViewClientEngine;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.menu.AlexaSpatiumControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.AlexaSpatiumControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.AlexaSpatiumSelectTargetC2SPacket;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavEnginePhase;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

public final class AlexaSpatiumControlScreen extends ResponsiveContainerScreen<AlexaSpatiumControlMenu> {

    private static final int CYAN = 0xFF68E8FF;
    private static final int GREEN = 0xFF68F58E;
    private static final int AMBER = 0xFFFFC45B;
    private static final int DIM = 0xFF8AA7B0;
    /**
     * Vertical field of view used only for target projection; createCameraBasis turns it into
     * tanVertical = tan(48°) ≈ 1.11 and scales that by the screen aspect ratio for the horizontal
     * tangent.
     */
    private static final double TARGET_VERTICAL_FOV_DEGREES = 96.0;

    private Button engineButton;
    private Button releaseButton;
    private Button videoButton;
    private Button sensorButton;
    private Button detonateButton;
    private Button terminalButton;
    private boolean fpvMode;
    /**
     * Stays false until the first control tick copies the drone's reported throttle into
     * commandedThrottle, and is cleared whenever the control stream stops, so each new stream
     * starts from the drone's current throttle.
     */
    private boolean throttleInitialized;
    private float commandedThrottle;
    /**
     * Pre-incremented before each control packet, so the first packet carries 1.
     */
    private int controlSequence;
    /**
     * Rebuilt on every FPV frame by renderFpvHud and emptied on entering or leaving FPV; the click
     * handler reads whatever the last frame stored.
     */
    private List<ProjectedTarget> projectedTargets = List.of();
    /**
     * Each axis has its own smoother with different constants; all three are reset when the
     * control stream becomes unavailable.
     */
    private final PilotAxisSmoother pitchSmoother = new PilotAxisSmoother(0.10F, 0.16F, 0.14F);
    private final PilotAxisSmoother rollSmoother = new PilotAxisSmoother(0.075F, 0.14F, 0.11F);
    private final PilotAxisSmoother yawSmoother = new PilotAxisSmoother(0.065F, 0.12F, 0.10F);
    private final DroneGamepad gamepad = new DroneGamepad();
    /**
     * Replaced by gamepad.poll() each tick; set to DISCONNECTED on mode changes so
     * handleGamepadActions ignores buttons until the next poll.
     */
    private DroneGamepad.State gamepadState = DroneGamepad.State.DISCONNECTED;

    public AlexaSpatiumControlScreen(AlexaSpatiumControlMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The terminal background draws its panel and border over f_97726_ by f_97727_, so these
        // values fix that panel at 430 by 244; the button and text offsets below assume that size.
        this.f_97726_ = 430;
        this.f_97727_ = 244;
        this.f_97728_ = 15;
        this.f_97729_ = 10;
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Terminal buttons are placed relative to f_97735_ and f_97736_ in one row 203 pixels down
        // the panel.
        engineButton = m_142416_(Button.m_253074_(engineLabel(), button -> sendMenuButton(0))
                .m_252987_(f_97735_ + 16, f_97736_ + 203, 126, 20)
                .m_253136_());
        releaseButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mhwarfare.alexa_spatium.control.release"),
                        button -> sendMenuButton(1))
                .m_252987_(f_97735_ + 152, f_97736_ + 203, 126, 20)
                .m_253136_());
        videoButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mhwarfare.alexa_spatium.control.video"),
                        button -> enterFpv())
                .m_252987_(f_97735_ + 288, f_97736_ + 203, 126, 20)
                .m_253136_());
        // FPV buttons instead use absolute coordinates in the fullscreen HUD design space, 27
        // pixels above its bottom; with a design width of 960 the detonate button spans 416 to
        // 544, centred.
        float hudScale = fullscreenHudScale();
        int hudWidth = fullscreenHudDesignWidth(hudScale);
        int hudHeight = fullscreenHudDesignHeight(hudScale);
        sensorButton = m_142416_(Button.m_253074_(
                        ClientDroneFpvManager.getSensorModeButtonText(),
                        button -> ClientDroneFpvManager.toggleSensorMode())
                .m_252987_(12, hudHeight - 27, 112, 20)
                .m_253136_());
        detonateButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mhwarfare.alexa_spatium.control.air_detonate"),
                        button -> sendMenuButton(2))
                .m_252987_(hudWidth / 2 - 64, hudHeight - 27, 128, 20)
                .m_253136_());
        terminalButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.mhwarfare.fpv.terminal"),
                        button -> exitFpv())
                .m_252987_(hudWidth - 112, hudHeight - 27, 100, 20)
                .m_253136_());
        // Buttons are recreated on every m_7856_ call, so visibility has to be reapplied for the
        // current mode.
        updateVisibility();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        gamepadState = gamepad.poll();
        handleGamepadActions();
        engineButton.m_93666_(engineLabel());
        // The engine button needs a locked catapult and some signal, and stays disabled while the
        // spool winds down or the engine has failed.
        engineButton.f_93623_ = f_97732_.isCatapultLocked() && f_97732_.getSignalPercent() > 0
                && !isEngineSpinningDown() && !isEngineFailed();
        // Release uses the same spool threshold of 0.82 as isLaunchReady, plus the signal check.
        releaseButton.f_93623_ = f_97732_.isCatapultLocked() && f_97732_.getSignalPercent() > 0
                && isCombusting(f_97732_.getEnginePhase())
                && f_97732_.getEngineSpool() >= 0.82F;
        videoButton.f_93623_ = f_97732_.getSignalPercent() > 0;
        sensorButton.m_93666_(ClientDroneFpvManager.getSensorModeButtonText());
        detonateButton.f_93623_ = fpvMode && f_97732_.isFlightReleased() && f_97732_.getSignalPercent() > 0;

        // If the FPV manager stopped on its own, drop back to the terminal layout so the screen
        // and manager agree.
        if (fpvMode && !ClientDroneFpvManager.isActive()) {
            fpvMode = false;
            updateVisibility();
        }

        // Control packets flow only with signal and while the drone is either held on the catapult
        // or released into flight; otherwise the throttle seed and smoothers are reset.
        boolean controlStreamAvailable = f_97732_.getSignalPercent() > 0
                && (f_97732_.isCatapultLocked() || f_97732_.isFlightReleased());
        if (controlStreamAvailable) {
            updateControlStream();
        } else {
            throttleInitialized = false;
            pitchSmoother.reset();
            rollSmoother.reset();
            yawSmoother.reset();
        }
    }

    /**
     * Reads the fixed-wing axes and a relative throttle delta each tick, smooths pitch, roll and
     * yaw, and sends one control packet.
     */
    private void updateControlStream() {
        if (f_96541_ == null) {
            return;
        }
        if (!throttleInitialized) {
            commandedThrottle = f_97732_.getThrottleFraction();
            throttleInitialized = true;
        }
        DroneGamepadSettings settings = DroneGamepadSettings.get();
        long window = f_96541_.m_91268_().m_85439_();
        DroneControlAxes axes =
                DroneControlInputResolver.readAxes(DroneControlProfile.FIXED_WING, window, gamepadState, settings);
        // Throttle is relative: each tick's delta (built with rates 0.014F and
        // settings.p1SunThrottleRatePerTick) is added to the stored value, and the sum is passed
        // through Mth.m_14036_ with bounds 0.0F and 1.0F.
        commandedThrottle = Mth.m_14036_(commandedThrottle
                        + DroneControlInputResolver.readRelativeThrottleDelta(
                        window, gamepadState, settings, 0.014F, settings.p1SunThrottleRatePerTick),
                0.0F, 1.0F);
        boolean keyboardPitchActive = DroneControlInputResolver.isKeyboardPitchActive(window);
        // Pitch and yaw intents are negated before smoothing while roll is passed as read; the
        // keyboard-active flags let each smoother treat keyboard and analog input differently.
        float pitchIntent = -axes.longitudinal();
        float pitch = pitchSmoother.update(pitchIntent, keyboardPitchActive,
                settings.axisRisePerTick, settings.axisFallPerTick);
        float roll = rollSmoother.update(axes.lateral(),
                DroneControlInputResolver.isKeyboardRollActive(window),
                settings.axisRisePerTick, settings.axisFallPerTick);
        float yaw = yawSmoother.update(-axes.yaw(),
                DroneControlInputResolver.isKeyboardYawActive(window),
                settings.axisRisePerTick, settings.axisFallPerTick);
        ModNetworking.sendToServer(new AlexaSpatiumControlInputC2SPacket(
                f_97732_.getDroneUUID(), commandedThrottle, pitch, roll, yaw, ++controlSequence));
    }

    /**
     * Target state is cleared before the FPV start so boxes from an earlier session cannot show;
     * the mode flips only if startAlexaSpatium reports success, which is handed the drone found in
     * the client level or null.
     */
    private void enterFpv() {
        P1SunTargetClientState.clear();
        projectedTargets = List.of();
        if (ClientDroneFpvManager.startAlexaSpatium(f_97732_.getDroneUUID(), findClientDrone())) {
            fpvMode = true;
            // Resetting the gamepad and marking it DISCONNECTED means handleGamepadActions sees no
            // presses until the next poll.
            gamepad.reset();
            gamepadState = DroneGamepad.State.DISCONNECTED;
            updateVisibility();
        }
    }

    /**
     * Can be called outside FPV; then it only clears target and gamepad state and reapplies
     * visibility without stopping the manager.
     */
    private void exitFpv() {
        if (fpvMode) {
            ClientDroneFpvManager.stop();
        }
        P1SunTargetClientState.clear();
        projectedTargets = List.of();
        fpvMode = false;
        gamepad.reset();
        gamepadState = DroneGamepad.State.DISCONNECTED;
        updateVisibility();
    }

    /**
     * Order matters: the arm and FPV actions are checked first, then button 7 toggles FPV and
     * returns early so the exit check below cannot act on the same poll after a toggle.
     */
    private void handleGamepadActions() {
        if (!gamepadState.connected()) {
            return;
        }
        if (DroneControlInputResolver.gamepadArmPressed(gamepadState)) {
            requestPrimaryAircraftAction();
        }
        if (fpvMode && DroneControlInputResolver.gamepadPrimaryActionPressed(gamepadState)) {
            requestAirDetonation();
        }
        if (fpvMode && DroneControlInputResolver.gamepadSensorPressed(gamepadState)) {
            ClientDroneFpvManager.toggleSensorMode();
        }
        // Button 7 enters FPV only when there is signal, mirroring the video button's enablement.
        if (gamepadState.pressed(7)) {
            if (fpvMode) {
                exitFpv();
            } else if (f_97732_.getSignalPercent() > 0) {
                enterFpv();
            }
            return;
        }
        if (fpvMode && DroneControlInputResolver.gamepadExitPressed(gamepadState)) {
            exitFpv();
        }
    }

    /**
     * One control both starts the engine and launches: if launch is ready it sends release (1),
     * else if the engine is idle (not combusting, not spinning down, not failed) it sends start
     * (0); while combusting below 0.82 spool it sends nothing, so this path never stops the
     * engine.
     */
    private void requestPrimaryAircraftAction() {
        if (!f_97732_.isCatapultLocked() || f_97732_.getSignalPercent() <= 0) {
            return;
        }
        if (isLaunchReady()) {
            sendMenuButton(1);
        } else if (!isCombusting(f_97732_.getEnginePhase()) && !isEngineSpinningDown()
                && !isEngineFailed()) {
            sendMenuButton(0);
        }
    }

    private boolean isLaunchReady() {
        return f_97732_.isCatapultLocked()
                && isCombusting(f_97732_.getEnginePhase())
                && f_97732_.getEngineSpool() >= 0.82F;
    }

    private void requestAirDetonation() {
        if (fpvMode && f_97732_.isFlightReleased() && f_97732_.getSignalPercent() > 0) {
            sendMenuButton(2);
        }
    }

    /**
     * Linear scan of every entity in the client level for an AlexaSpatiumEntity whose UUID matches
     * the drone's; returns null when there is no client or level, or no match.
     */
    private AlexaSpatiumEntity findClientDrone() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return null;
        }
        for (Entity entity : f_96541_.f_91073_.m_104735_()) {
            if (entity instanceof AlexaSpatiumEntity drone
                    && f_97732_.getDroneUUID().equals(drone.m_20148_())) {
                return drone;
            }
        }
        return null;
    }

    /**
     * Terminal buttons show only outside FPV and HUD buttons only inside it; the null checks let
     * this run before m_7856_ has created the buttons.
     */
    private void updateVisibility() {
        boolean terminal = !fpvMode;
        if (engineButton != null) {
            engineButton.f_93624_ = terminal;
        }
        if (releaseButton != null) {
            releaseButton.f_93624_ = terminal;
        }
        if (videoButton != null) {
            videoButton.f_93624_ = terminal;
        }
        if (sensorButton != null) {
            sensorButton.f_93624_ = fpvMode;
        }
        if (detonateButton != null) {
            detonateButton.f_93624_ = fpvMode;
        }
        if (terminalButton != null) {
            terminalButton.f_93624_ = fpvMode;
        }
    }

    private static boolean isCombusting(JetUavEnginePhase phase) {
        return phase == JetUavEnginePhase.STARTING || phase == JetUavEnginePhase.RUNNING;
    }

    /**
     * Counts as spinning down when the phase is STOPPED or FLAMEOUT but the spool is still above
     * 0.03; for example STOPPED at spool 0.10 blocks the engine button until the spool falls to
     * 0.03 or below.
     */
    private boolean isEngineSpinningDown() {
        JetUavEnginePhase phase = f_97732_.getEnginePhase();
        return (phase == JetUavEnginePhase.STOPPED || phase == JetUavEnginePhase.FLAMEOUT)
                && f_97732_.getEngineSpool() > 0.03F;
    }

    private boolean isEngineFailed() {
        return f_97732_.getEnginePhase() == JetUavEnginePhase.FAILED;
    }

    /**
     * Labels follow a fixed priority: failed, then stopping, then stop while combusting, and start
     * otherwise.
     */
    private Component engineLabel() {
        final String key;
        if (isEngineFailed()) {
            key = "screen.mhwarfare.alexa_spatium.control.engine_failed";
        } else if (isEngineSpinningDown()) {
            key = "screen.mhwarfare.alexa_spatium.control.engine_stopping";
        } else if (isCombusting(f_97732_.getEnginePhase())) {
            key = "screen.mhwarfare.alexa_spatium.control.engine_stop";
        } else {
            key = "screen.mhwarfare.alexa_spatium.control.engine_start";
        }
        return Component.m_237115_(key);
    }

    /**
     * Forwards the id with f_97732_.f_38840_ through f_96541_.f_91072_.m_105208_; if either of
     * those is null the press is silently dropped.
     */
    private void sendMenuButton(int id) {
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // In FPV a left click goes to the first stored target whose box contains the point, before
        // any widget sees it, so a box overlapping a HUD button takes the click.
        if (fpvMode && button == 0) {
            for (ProjectedTarget target : projectedTargets) {
                if (target.contains(mouseX, mouseY)) {
                    ModNetworking.sendToServer(new AlexaSpatiumSelectTargetC2SPacket(
                            f_97732_.getDroneUUID(), target.uuid()));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (fpvMode && DroneControlInputResolver.isExitFpvKey(key)) {
            exitFpv();
            return true;
        }
        if (fpvMode && DroneControlInputResolver.isPrimaryActionKey(key)) {
            requestAirDetonation();
            return true;
        }
        if (fpvMode && DroneControlInputResolver.isSensorModeKey(key)) {
            ClientDroneFpvManager.toggleSensorMode();
            return true;
        }
        if (key == GLFW.GLFW_KEY_U) {
            sendMenuButton(0);
            return true;
        }
        if (key == GLFW.GLFW_KEY_I) {
            sendMenuButton(1);
            return true;
        }
        // Flight control keys are consumed here so they do not reach the container screen.
        if (key == GLFW.GLFW_KEY_W
                || key == GLFW.GLFW_KEY_S
                || key == GLFW.GLFW_KEY_A
                || key == GLFW.GLFW_KEY_D
                || key == GLFW.GLFW_KEY_Q
                || key == GLFW.GLFW_KEY_E
                || key == GLFW.GLFW_KEY_SPACE
                || key == GLFW.GLFW_KEY_LEFT_SHIFT
                || key == GLFW.GLFW_KEY_RIGHT_SHIFT) {
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // In FPV no panel is drawn, so the remote camera view stays visible behind the HUD.
        if (fpvMode) {
            restoreReadableWidgetRenderState();
            return;
        }
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xF00A131A);
        border(graphics, f_97735_, f_97736_, f_97726_, f_97727_, CYAN);
        graphics.m_280509_(f_97735_ + 14, f_97736_ + 32, f_97735_ + f_97726_ - 14, f_97736_ + 188, 0xF016252E);

        // Two columns of telemetry, each row 18 pixels below the previous one.
        int left = f_97735_ + 27;
        int right = f_97735_ + 224;
        int y = f_97736_ + 45;
        // The first 13 characters of the UUID string are its first two hyphen-separated groups (8
        // hex digits, a hyphen, 4 hex digits).
        line(graphics, left, y, "UUID", f_97732_.getDroneUUID().toString().substring(0, 13).toUpperCase(Locale.ROOT));
        line(graphics, left, y + 18, "SESSION", "REMOTE CTRL", GREEN);
        // Signal turns amber at 25% or lower; fuel turns amber at a fraction of 0.20 or lower.
        line(graphics, left, y + 36, "RF", f_97732_.getSignalPercent() + "%",
                f_97732_.getSignalPercent() > 25 ? GREEN : AMBER);
        line(graphics, left, y + 54, "JET", f_97732_.getEnginePhase().name());
        line(graphics, left, y + 72, "SPOOL", percent(f_97732_.getEngineSpool()));
        line(graphics, left, y + 90, "EXH", percent(f_97732_.getExhaustHeat()));
        line(graphics, left, y + 108, "MODE", f_97732_.isFlightReleased() ? "MANUAL" : "CATAPULT");
        line(graphics, left, y + 126, "FUEL", percent(f_97732_.getFuelFraction()),
                f_97732_.getFuelFraction() > 0.20F ? GREEN : AMBER);

        line(graphics, right, y, "SPD", f_97732_.getSpeedKmh() + " km/h");
        line(graphics, right, y + 18, "ALT", f_97732_.getAltitudeMeters() + " m");
        line(graphics, right, y + 36, "V/S", signed(f_97732_.getVerticalSpeedKmh()) + " km/h");
        line(graphics, right, y + 54, "HDG", String.format(Locale.ROOT, "%03d deg", f_97732_.getHeadingDegrees()));
        line(graphics, right, y + 72, "THR", percent(f_97732_.getThrottleFraction()));
        line(graphics, right, y + 90, "P/R", String.format(Locale.ROOT, "%+.1f / %+.1f",
                f_97732_.getPitchDegrees(), f_97732_.getRollDegrees()));
        // RPM shows the same spool value as the SPOOL row, as a percentage.
        line(graphics, right, y + 108, "RPM", percent(f_97732_.getEngineSpool()));
        line(graphics, right, y + 126, "SENSOR", ClientDroneFpvManager.getSensorMode().name());

        graphics.m_280614_(f_96547_, Component.m_237115_("screen.mhwarfare.alexa_spatium.control.hint"),
                f_97735_ + 24, f_97736_ + 178, DIM, false);
        restoreReadableWidgetRenderState();
    }

    /**
     * Target boxes are computed first and stored for the click handler, then drawn with their
     * label 10 pixels above the box; the selected target is drawn yellow and marked TRACK.
     */
    private void renderFpvHud(GuiGraphics graphics, float partialTick) {
        projectedTargets = projectTargets(partialTick);
        for (ProjectedTarget target : projectedTargets) {
            int color = target.selected() ? 0xFFFFD33D : CYAN;
            drawTargetBox(graphics, target, color);
            String state = target.selected() ? "TRACK" : "DETECTED";
            String label = state + "  " + targetLabel(target.typeId()) + "  "
                    + Math.round(target.distance()) + "m";
            graphics.m_280137_(f_96547_, label, target.centerX(), target.top() - 10, color);
        }
        renderFlightHud(graphics);
        if (ClientDroneFpvManager.isWaitingForDrone()) {
            Component status = ClientDroneFpvManager.getConnectionStatusMessage();
            graphics.m_280653_(f_96547_, status, f_96543_ / 2, f_96544_ / 2 + 72, AMBER);
        }
    }

    /**
     * Draws the graphic elements first, then the text rows; the right-hand strings are placed at
     * f_96543_ minus the margin minus their m_92895_ width.
     */
    private void renderFlightHud(GuiGraphics graphics) {
        final int primary = 0xFF73FF5A;
        final int dim = 0xCC4DBB45;
        final int cyan = 0xFF66E8FF;
        final int warning = 0xFFFF526A;
        int signalColor = f_97732_.getSignalPercent() > 25 ? primary : warning;
        int fuelColor = f_97732_.getFuelFraction() > 0.20F ? primary : warning;
        renderAttitudeLadder(graphics, primary, cyan);
        renderFpvReticle(graphics, cyan);
        renderHeadingTape(graphics, primary, dim);
        renderSpeedTape(graphics, primary, dim, warning);
        renderAltitudeTape(graphics, primary, dim);

        int margin = 12;
        graphics.m_280056_(f_96547_, String.format(Locale.ROOT, "LQ %3d%%", f_97732_.getSignalPercent()),
                margin, 10, signalColor, true);
        graphics.m_280056_(f_96547_, String.format(Locale.ROOT, "THR %3d%%",
                Math.round(f_97732_.getThrottleFraction() * 100.0F)), margin, 27, primary, true);
        graphics.m_280056_(f_96547_, String.format(Locale.ROOT, "RPM %3d%%",
                Math.round(f_97732_.getEngineSpool() * 100.0F)), margin, 44, dim, true);
        graphics.m_280056_(f_96547_, String.format(Locale.ROOT, "XYZ %d / %d / %d",
                f_97732_.getCoordinateX(), f_97732_.getAltitudeMeters(), f_97732_.getCoordinateZ()),
                margin, 61, dim, true);
        String name = "ALEXA SPATIUM";
        graphics.m_280056_(f_96547_, name, f_96543_ - margin - f_96547_.m_92895_(name), 10, cyan, true);
        String sensor = "SENSOR " + ClientDroneFpvManager.getSensorMode().name();
        graphics.m_280056_(f_96547_, sensor, f_96543_ - margin - f_96547_.m_92895_(sensor), 27,
                ClientDroneFpvManager.getSensorMode().getHudColor(), true);
        String fuel = String.format(Locale.ROOT, "FUEL %3d%%", Math.round(f_97732_.getFuelFraction() * 100.0F));
        graphics.m_280056_(f_96547_, fuel, f_96543_ - margin - f_96547_.m_92895_(fuel), 44, fuelColor, true);
        String mode = f_97732_.isFlightReleased() ? "INTERCEPT / MANUAL" : "CATAPULT / STANDBY";
        graphics.m_280137_(f_96547_, mode, f_96543_ / 2, f_96544_ - 58,
                f_97732_.isFlightReleased() ? primary : AMBER);
        String attitude = String.format(Locale.ROOT, "P %+.1f   R %+.1f   V/S %+d KM/H",
                f_97732_.getPitchDegrees(), f_97732_.getRollDegrees(), f_97732_.getVerticalSpeedKmh());
        graphics.m_280137_(f_96547_, attitude, f_96543_ / 2, f_96544_ - 43, dim);
    }

    /**
     * Ticks every 15° at 2 pixels per degree, nine of them around the heading rounded to the
     * nearest 15°; multiples of 45° are taller and labeled.
     */
    private void renderHeadingTape(GuiGraphics graphics, int primary, int dim) {
        int centerX = f_96543_ / 2;
        int y = 14;
        float heading = normalizeHeading(f_97732_.getHeadingDegrees());
        // Example: heading 352 gives 352/15 ≈ 23.47, rounded to 23, so base is 345 and ticks run
        // from 285 to 405; value 360 has a delta of 8, sits 16 pixels right of centre and is
        // labeled N, and 405 wraps to 45 for NE.
        int base = Math.round(heading / 15.0F) * 15;
        for (int offset = -4; offset <= 4; offset++) {
            int value = base + offset * 15;
            float delta = Mth.m_14177_(value - heading);
            int x = Math.round(centerX + delta * 2.0F);
            int normalized = Math.floorMod(value, 360);
            boolean major = normalized % 45 == 0;
            graphics.m_280509_(x, y + (major ? 11 : 14), x + 1, y + 20, major ? primary : dim);
            if (major) {
                String label = compassLabel(normalized);
                graphics.m_280056_(f_96547_, label, x - f_96547_.m_92895_(label) / 2, y, primary, true);
            }
        }
        // The readout is rounded before the modulo, so 359.6 becomes 360 and then 0, shown as 000.
        String degrees = String.format(Locale.ROOT, "%03d°", Math.round(heading) % 360);
        graphics.m_280137_(f_96547_, degrees, centerX, y + 24, primary);
    }

    /**
     * Vertical speed scale at 0.30 pixels per km/h with ticks every 50, placed at a quarter of the
     * width but no closer than 92 pixels to the left edge; ticks more than 80 pixels from centre
     * are skipped.
     */
    private void renderSpeedTape(GuiGraphics graphics, int primary, int dim, int warning) {
        int x = Math.max(92, f_96543_ / 4);
        int cy = f_96544_ / 2;
        double speed = Math.max(0.0, f_97732_.getSpeedKmh());
        int base = (int) Math.floor(speed / 50.0) * 50;
        graphics.m_280056_(f_96547_, "SPD", x - 44, cy - 104, primary, true);
        graphics.m_280509_(x, cy - 82, x + 1, cy + 83, 0x884DBB45);
        // Example: at 230 km/h the base is 200 and values run from 0 (the lower bound never goes
        // negative) to 450; value 300 lands round(70 × 0.30) = 21 pixels above centre.
        for (int value = Math.max(0, base - 250); value <= base + 250; value += 50) {
            int y = cy - (int) Math.round((value - speed) * 0.30);
            if (y < cy - 80 || y > cy + 80) {
                continue;
            }
            // Ticks strictly between 0 and 150 use the warning colour, other multiples of 100 the
            // primary colour, and the rest dim.
            int color = value < 150 && value > 0 ? warning : value % 100 == 0 ? primary : dim;
            graphics.m_280509_(x - 8, y, x + 1, y + 1, color);
            String label = Integer.toString(value);
            graphics.m_280056_(f_96547_, label, x - 13 - f_96547_.m_92895_(label), y - 4, color, true);
        }
        graphics.m_280509_(x - 2, cy - 8, x + 46, cy + 9, 0x9907110A);
        graphics.m_280509_(x, cy, x + 13, cy + 1, primary);
        graphics.m_280056_(f_96547_, String.format(Locale.ROOT, "%03d", f_97732_.getSpeedKmh()),
                x + 17, cy - 4, primary, true);
        graphics.m_280056_(f_96547_, "KM/H", x - 46, cy - 89, dim, true);
    }

    /**
     * Altitude scale at 0.15 pixels per metre with ticks every 100, placed at three quarters of
     * the width but no closer than 92 pixels to the right edge; the ±80 pixel window covers about
     * ±533 m, so the ±500 m loop fills it.
     */
    private void renderAltitudeTape(GuiGraphics graphics, int primary, int dim) {
        int x = Math.min(f_96543_ - 92, f_96543_ * 3 / 4);
        int cy = f_96544_ / 2;
        double altitude = f_97732_.getAltitudeMeters();
        int base = (int) Math.floor(altitude / 100.0) * 100;
        graphics.m_280056_(f_96547_, "ALT", x + 18, cy - 104, primary, true);
        graphics.m_280056_(f_96547_, "M", x + 24, cy - 89, dim, true);
        graphics.m_280509_(x, cy - 82, x + 1, cy + 83, 0x884DBB45);
        for (int value = base - 500; value <= base + 500; value += 100) {
            // Example: at 1234 m the base is 1200 and the 1300 tick sits round(66 × 0.15) = 10
            // pixels above centre; multiples of 200 use the primary colour.
            int y = cy - (int) Math.round((value - altitude) * 0.15);
            if (y < cy - 80 || y > cy + 80) {
                continue;
            }
            int color = value % 200 == 0 ? primary : dim;
            graphics.m_280509_(x, y, x + 8, y + 1, color);
            String label = Integer.toString(value);
            graphics.m_280056_(f_96547_, label, x + 13, y - 4, color, true);
        }
        graphics.m_280509_(x - 48, cy - 8, x + 2, cy + 9, 0x9907110A);
        graphics.m_280509_(x - 13, cy, x + 1, cy + 1, primary);
        String value = Integer.toString(f_97732_.getAltitudeMeters());
        graphics.m_280056_(f_96547_, value, x - 17 - f_96547_.m_92895_(value), cy - 4, primary, true);
    }

    /**
     * Draws pitch rungs in a pose translated to the screen centre and rotated by the negated roll,
     * popped afterwards so the reticle and tapes stay unrotated.
     */
    private void renderAttitudeLadder(GuiGraphics graphics, int primary, int horizonColor) {
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        // Pitch is passed through Mth.m_14036_ with bounds -45 and 45 before placing the rungs.
        float pitch = Mth.m_14036_(f_97732_.getPitchDegrees(), -45.0F, 45.0F);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy, 0.0F);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-f_97732_.getRollDegrees()));
        for (int mark = -30; mark <= 30; mark += 5) {
            // Rungs every 5° from -30 to 30 at 3.6 pixels per degree; at pitch 10 the 10° rung
            // sits at the centre and the horizon 36 pixels below it, and rungs more than 92 pixels
            // away are skipped.
            int y = Math.round((pitch - mark) * 3.6F);
            if (Math.abs(y) > 92) {
                continue;
            }
            boolean horizon = mark == 0;
            boolean major = mark % 10 == 0;
            // The horizon is widest (half-width 46), 10° rungs 31 and 5° rungs 22; only non-zero
            // 10° rungs get their absolute value as a label on both sides.
            int half = horizon ? 46 : major ? 31 : 22;
            int inner = horizon ? 10 : 8;
            int color = horizon ? horizonColor : major ? primary : 0xBFEAFFF1;
            graphics.m_280509_(-half, y, -inner, y + 1, color);
            graphics.m_280509_(inner, y, half, y + 1, color);
            if (major && mark != 0) {
                String label = Integer.toString(Math.abs(mark));
                graphics.m_280056_(f_96547_, label, -half - f_96547_.m_92895_(label) - 4, y - 4, color, true);
                graphics.m_280056_(f_96547_, label, half + 4, y - 4, color, true);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    private void renderFpvReticle(GuiGraphics graphics, int color) {
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        graphics.m_280509_(cx - 20, cy, cx - 7, cy + 1, color);
        graphics.m_280509_(cx + 7, cy, cx + 20, cy + 1, color);
        graphics.m_280509_(cx - 7, cy - 3, cx - 6, cy + 4, color);
        graphics.m_280509_(cx + 6, cy - 3, cx + 7, cy + 4, color);
        graphics.m_280509_(cx, cy - 4, cx + 1, cy + 5, color);
    }

    /**
     * Builds screen boxes for the targets reported for this drone, or returns an empty list until
     * the remote camera entity, level and engine are all ready.
     */
    private List<ProjectedTarget> projectTargets(float partialTick) {
        Entity cameraEntity = RemoteViewClientEngine.getRemoteCameraEntity();
        ClientLevel remoteLevel = RemoteViewClientEngine.getRemoteLevel();
        if (cameraEntity == null || remoteLevel == null || !RemoteViewClientEngine.isReady()) {
            return List.of();
        }
        CameraBasis camera = createCameraBasis(
                cameraEntity.m_20318_(partialTick),
                RemoteViewClientEngine.getCameraYaw(partialTick),
                RemoteViewClientEngine.getCameraPitch(partialTick),
                RemoteViewClientEngine.getCameraRoll(partialTick));
        double predictionTicks = P1SunTargetClientState.predictionTicks(f_97732_.getDroneUUID());
        List<ProjectedTarget> result = new ArrayList<>();
        for (P1SunTargetClientState.Target target : P1SunTargetClientState.get(f_97732_.getDroneUUID())) {
            // The looked-up entity is used only if its UUID matches the target's and m_213877_
            // reports false; otherwise the target is drawn from its reported position.
            Entity renderedTarget = remoteLevel.m_6815_(target.entityId());
            if (renderedTarget != null
                    && (!target.uuid().equals(renderedTarget.m_20148_())
                    || renderedTarget.m_213877_())) {
                renderedTarget = null;
            }
            AABB worldBounds;
            Vec3 center;
            if (renderedTarget != null) {
                Vec3 interpolated = renderedTarget.m_20318_(partialTick);
                // Shifts the entity's box by the gap between its interpolated and current
                // positions, so the box follows the same partial-tick interpolation as the
                // rendered entity.
                Vec3 delta = interpolated.m_82546_(renderedTarget.m_20182_());
                worldBounds = renderedTarget.m_20191_().m_82386_(delta.f_82479_, delta.f_82480_, delta.f_82481_);
                center = worldBounds.m_82399_();
            } else {
                // Without a rendered entity the reported position is extrapolated along its
                // velocity by the prediction tick count, and a box sized by type is built around
                // it.
                center = target.position().m_82549_(target.velocity().m_82490_(predictionTicks));
                worldBounds = fallbackTargetBounds(center, target.typeId());
            }
            ProjectedBounds bounds = projectBounds(camera, worldBounds, center);
            if (bounds == null) {
                continue;
            }
            result.add(new ProjectedTarget(target.uuid(), target.typeId(),
                    camera.position().m_82554_(center), target.selected(),
                    bounds.left(), bounds.top(), bounds.right(), bounds.bottom()));
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Returns null when the centre is behind the camera or more than 10% beyond a screen edge in
     * normalized coordinates, so those targets get no box.
     */
    private ProjectedBounds projectBounds(CameraBasis camera, AABB worldBounds, Vec3 center) {
        ScreenProjection centerProjection = projectPoint(camera, center);
        if (centerProjection == null || Math.abs(centerProjection.normalizedX()) > 1.10
                || Math.abs(centerProjection.normalizedY()) > 1.10) {
            return null;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        int projectedCorners = 0;
        // The eight corners of the box are projected, skipping any that fall behind the camera; if
        // none project, the span collapses to the centre point.
        double[] xs = {worldBounds.f_82288_, worldBounds.f_82291_};
        double[] ys = {worldBounds.f_82289_, worldBounds.f_82292_};
        double[] zs = {worldBounds.f_82290_, worldBounds.f_82293_};
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    ScreenProjection projection = projectPoint(camera, new Vec3(x, y, z));
                    if (projection == null) {
                        continue;
                    }
                    minX = Math.min(minX, projection.screenX());
                    minY = Math.min(minY, projection.screenY());
                    maxX = Math.max(maxX, projection.screenX());
                    maxY = Math.max(maxY, projection.screenY());
                    projectedCorners++;
                }
            }
        }
        if (projectedCorners == 0) {
            minX = maxX = centerProjection.screenX();
            minY = maxY = centerProjection.screenY();
        }
        double distance = Math.max(1.0, center.m_82554_(camera.position()));
        // Minimum half-size is 220 divided by the square root of distance, passed through
        // Mth.m_14045_ with bounds 6 and 17: 100 m gives 22, so 17; 400 m gives 11; 2500 m gives
        // 4, so 6.
        int minimumHalfSize = Mth.m_14045_((int) Math.round(220.0 / Math.sqrt(distance)), 6, 17);
        // Each half-extent is the larger of that minimum and half the corner span plus 2, but
        // never more than 46, so near targets do not fill the screen.
        double halfWidth = Math.min(46.0, Math.max(minimumHalfSize,
                (maxX - minX) * 0.5 + 2.0));
        double halfHeight = Math.min(46.0, Math.max(minimumHalfSize,
                (maxY - minY) * 0.5 + 2.0));
        // The box is centred on the projected centre rather than the midpoint of the corner span,
        // and its edges are held within 4 pixels outside the screen.
        int centerX = (int) Math.round(centerProjection.screenX());
        int centerY = (int) Math.round(centerProjection.screenY());
        return new ProjectedBounds(
                Mth.m_14045_((int) Math.floor(centerX - halfWidth), -4, f_96543_ + 4),
                Mth.m_14045_((int) Math.floor(centerY - halfHeight), -4, f_96544_ + 4),
                Mth.m_14045_((int) Math.ceil(centerX + halfWidth), -4, f_96543_ + 4),
                Mth.m_14045_((int) Math.ceil(centerY + halfHeight), -4, f_96544_ + 4));
    }

    /**
     * Measures the point along forward as depth and rejects points at 0.08 or nearer; right and up
     * offsets divided by depth times the half-angle tangent give normalized coordinates that are
     * ±1 at the screen edges.
     */
    private ScreenProjection projectPoint(CameraBasis camera, Vec3 worldPoint) {
        Vec3 relative = worldPoint.m_82546_(camera.position());
        double depth = relative.m_82526_(camera.forward());
        if (depth <= 0.08) {
            return null;
        }
        double nx = relative.m_82526_(camera.right()) / (depth * camera.tanHorizontal());
        double ny = relative.m_82526_(camera.up()) / (depth * camera.tanVertical());
        // Screen y is flipped because it grows downward; on a 960-wide screen nx = 0.5 maps to x =
        // 720.
        return new ScreenProjection(nx, ny, f_96543_ * 0.5 + nx * f_96543_ * 0.5,
                f_96544_ * 0.5 - ny * f_96544_ * 0.5);
    }

    /**
     * Forward comes from pitch and yaw; up is built by applying roll, then pitch, then yaw with
     * the signs shown, and then has its part along forward removed.
     */
    private CameraBasis createCameraBasis(Vec3 position, float yawDegrees,
            float pitchDegrees, float rollDegrees) {
        Vec3 forward = Vec3.m_82498_(pitchDegrees, yawDegrees).m_82541_();
        double yaw = Math.toRadians(-yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double roll = Math.toRadians(rollDegrees);
        double xAfterRoll = -Math.sin(roll);
        double yAfterPitch = Math.cos(roll) * Math.cos(pitch);
        double zAfterPitch = Math.cos(roll) * Math.sin(pitch);
        Vec3 up = new Vec3(
                xAfterRoll * Math.cos(yaw) + zAfterPitch * Math.sin(yaw),
                yAfterPitch,
                -xAfterRoll * Math.sin(yaw) + zAfterPitch * Math.cos(yaw));
        up = up.m_82546_(forward.m_82490_(up.m_82526_(forward)));
        // If nothing is left of up, world Y (or world Z when forward is nearly vertical) is used
        // instead and has its part along forward removed the same way.
        if (up.m_82556_() < 1.0E-10) {
            up = Math.abs(forward.f_82480_) < 0.95
                    ? new Vec3(0.0, 1.0, 0.0)
                    : new Vec3(0.0, 0.0, 1.0);
            up = up.m_82546_(forward.m_82490_(up.m_82526_(forward)));
        }
        up = up.m_82541_();
        // Right is derived from forward and up, then up is rederived from right and forward,
        // giving the three axes projectPoint measures against.
        Vec3 right = forward.m_82537_(up).m_82541_();
        up = right.m_82537_(forward).m_82541_();
        double tanVertical = Math.tan(Math.toRadians(TARGET_VERTICAL_FOV_DEGREES * 0.5));
        // The Math.max calls keep a zero-sized screen from causing division by zero; at 960 by
        // 540, tanVertical ≈ 1.11 and tanHorizontal ≈ 1.97.
        double tanHorizontal = tanVertical * Math.max(1.0, f_96543_) / Math.max(1.0, f_96544_);
        return new CameraBasis(position, forward, right, up, tanHorizontal, tanVertical);
    }

    /**
     * Box used when no rendered entity is available: width is 1.75 for sych_1 and alexa_spatium,
     * 1.55 for p1_sun and 1.1 otherwise, the same in X and Z; height is 0.72, 0.62 or 0.58, with
     * alexa_spatium taking the default.
     */
    private static AABB fallbackTargetBounds(Vec3 center, String typeId) {
        double targetWidth = "sych_1".equals(typeId) ? 1.75 : "p1_sun".equals(typeId) ? 1.55
                : "alexa_spatium".equals(typeId) ? 1.75 : 1.1;
        double targetHeight = "sych_1".equals(typeId) ? 0.72 : "p1_sun".equals(typeId) ? 0.62 : 0.58;
        return new AABB(center.f_82479_ - targetWidth * 0.5, center.f_82480_ - targetHeight * 0.5,
                center.f_82481_ - targetWidth * 0.5, center.f_82479_ + targetWidth * 0.5,
                center.f_82480_ + targetHeight * 0.5, center.f_82481_ + targetWidth * 0.5);
    }

    /**
     * Two ids share the FPV label, and any id not listed shows as UAV.
     */
    private static String targetLabel(String typeId) {
        return switch (typeId) {
            case "sych_1" -> "SYCH-1";
            case "khizhak_13_reboff", "wild_hornets" -> "FPV";
            case "mavic" -> "MAVIC";
            case "p1_sun" -> "P1-SUN";
            case "hornet" -> "HORNET";
            case "lancet" -> "LANCET";
            case "fp_1" -> "FP-1";
            case "geran_2" -> "GERAN-2";
            case "geran_3" -> "GERAN-3";
            case "uj_25" -> "UJ-25";
            case "alexa_spatium" -> "ALEXA";
            default -> "UAV";
        };
    }

    /**
     * Draws corner brackets from eight 1-pixel strips; the leg length is a quarter of the box
     * width, at least 4, and is used for the vertical legs as well.
     */
    private static void drawTargetBox(GuiGraphics graphics, ProjectedTarget target, int color) {
        int corner = Math.max(4, (target.right() - target.left()) / 4);
        graphics.m_280509_(target.left(), target.top(), target.left() + corner, target.top() + 1, color);
        graphics.m_280509_(target.right() - corner, target.top(), target.right(), target.top() + 1, color);
        graphics.m_280509_(target.left(), target.bottom() - 1, target.left() + corner, target.bottom(), color);
        graphics.m_280509_(target.right() - corner, target.bottom() - 1, target.right(), target.bottom(), color);
        graphics.m_280509_(target.left(), target.top(), target.left() + 1, target.top() + corner, color);
        graphics.m_280509_(target.left(), target.bottom() - corner, target.left() + 1, target.bottom(), color);
        graphics.m_280509_(target.right() - 1, target.top(), target.right(), target.top() + corner, color);
        graphics.m_280509_(target.right() - 1, target.bottom() - corner, target.right(), target.bottom(), color);
    }

    /**
     * Java's % keeps the sign of the dividend, so -30 stays -30 and is then shifted to 330.
     */
    private static float normalizeHeading(float heading) {
        float normalized = heading % 360.0F;
        return normalized < 0.0F ? normalized + 360.0F : normalized;
    }

    /**
     * renderHeadingTape only passes multiples of 45, which all match a named case; other values
     * would fall through to the number.
     */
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
            default -> Integer.toString(Math.floorMod(heading, 360));
        };
    }

    /**
     * tanHorizontal and tanVertical are tangents of the half field-of-view angles.
     */
    private record CameraBasis(Vec3 position, Vec3 forward, Vec3 right, Vec3 up,
            double tanHorizontal, double tanVertical) {

    }

    /**
     * Normalized coordinates are ±1 at the screen edges; screen coordinates are in pixels.
     */
    private record ScreenProjection(double normalizedX, double normalizedY,
            double screenX, double screenY) {

    }

    private record ProjectedBounds(int left, int top, int right, int bottom) {

    }

    private record ProjectedTarget(UUID uuid, String typeId, double distance,
            boolean selected, int left, int top, int right, int bottom) {

        /**
         * Edges are inclusive, so a click on the border line counts as inside.
         */
        private boolean contains(double x, double y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }

        private int centerX() {
            return (left + right) / 2;
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Container labels are drawn only in terminal mode.
        if (!fpvMode) {
            super.m_280003_(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // In FPV the HUD is drawn before the widgets so the FPV buttons lie on top; in terminal
        // mode m_280273_ runs before the widgets and m_280072_ after them.
        if (fpvMode) {
            renderFpvHud(graphics, partialTick);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    public void m_7861_() {
        // Leaving FPV first stops the FPV manager and clears target state before the screen
        // closes.
        if (fpvMode) {
            exitFpv();
        }
        super.m_7861_();
    }

    public boolean isFpvMode() {
        return fpvMode;
    }

    /**
     * FPV disables responsive scaling and switches to the virtual fullscreen canvas, which matches
     * the fullscreen HUD coordinates the FPV buttons were placed with in m_7856_.
     */
    @Override
    protected boolean isResponsiveScalingEnabled() {
        return !fpvMode;
    }

    @Override
    protected boolean usesVirtualFullscreenWidgetCanvas() {
        return fpvMode;
    }

    private void line(GuiGraphics graphics, int x, int y, String label, String value) {
        line(graphics, x, y, label, value, 0xFFE7F8FC);
    }

    /**
     * The label is drawn in CYAN followed by two spaces, then the value in valueColor; valueColor
     * is also passed as the base colour for the whole line.
     */
    private void line(GuiGraphics graphics, int x, int y, String label, String value, int valueColor) {
        graphics.m_280614_(f_96547_,
                Component.m_237113_(label + "  ")
                        .m_130938_(style -> style.m_178520_(CYAN))
                        .m_7220_(Component.m_237113_(value).m_130938_(style -> style.m_178520_(valueColor))),
                x, y, valueColor, false);
    }

    /**
     * The fraction is passed through Mth.m_14036_ with bounds 0 and 1 and then rounded to a whole
     * percent, so 0.456 shows as 46%.
     */
    private static String percent(float fraction) {
        return Math.round(Mth.m_14036_(fraction, 0.0F, 1.0F) * 100.0F) + "%";
    }

    /**
     * Only positive values gain a plus sign; negatives keep their own minus and zero shows as 0.
     */
    private static String signed(int value) {
        return value > 0 ? "+" + value : Integer.toString(value);
    }

    /**
     * The four 1-pixel edges lie inside the given rectangle, not around it.
     */
    private static void border(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        graphics.m_280509_(x, y, x + 1, y + h, color);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }
}
