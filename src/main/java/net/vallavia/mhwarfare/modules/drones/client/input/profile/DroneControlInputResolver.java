/*
 * Turns raw keyboard and gamepad state into drone control values: flight axes, camera axes, zoom,
 * throttle changes and the choice of FPV input mode. Keys are polled through pressed with a window
 * handle, and opposing key pairs become -1, 0 or 1 through axis. Gamepad sticks and triggers are
 * shaped by GamepadAxisMath using the dead zone, expo and sensitivity from DroneGamepadSettings.
 * Keyboard and gamepad values for the same axis are merged with strongest, and the throttle
 * methods pass the resulting requests to ThrottleControlMath. A null or disconnected gamepad
 * contributes no input in every method.
 */
package net.vallavia.mhwarfare.modules.drones.client.input.profile;

import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepad;
import net.vallavia.mhwarfare.modules.drones.client.input.DroneGamepadSettings;
import net.vallavia.mhwarfare.modules.drones.client.input.FpvInputModeMath;
import net.vallavia.mhwarfare.modules.drones.client.input.GamepadAxisMath;
import net.vallavia.mhwarfare.modules.drones.client.input.ThrottleControlMath;

import org.lwjgl.glfw.GLFW;

public final class DroneControlInputResolver {

    /**
     * Only static helpers, so no instances are made.
     */
    private DroneControlInputResolver() {
    }

    /**
     * Same as the five-argument overload with the right stick left free for flight.
     */
    public static DroneControlAxes readAxes(
            DroneControlProfile profile,
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings
    ) {
        return readAxes(profile, window, gamepad, settings, false);
    }

    public static DroneControlAxes readAxes(
            DroneControlProfile profile,
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings,
            boolean reserveRightStickForCamera
    ) {
        // Both sticks come back as Stick.ZERO for a null or disconnected pad, so the merging below
        // needs no connection checks of its own.
        GamepadAxisMath.Stick left = shapedLeft(gamepad, settings);
        GamepadAxisMath.Stick right = shapedRight(gamepad, settings);

        // Space gives +1 and either Shift gives -1, and holding both cancels to 0. The left
        // stick's y is negated before the comparison, and strongest keeps the keyboard value on a
        // tie: keyboard 1 against a stick request of -1 gives 1.
        float vertical = strongest(
                axis(pressed(window, GLFW.GLFW_KEY_SPACE), pressed(window, GLFW.GLFW_KEY_LEFT_SHIFT) || pressed(window, GLFW.GLFW_KEY_RIGHT_SHIFT)),
                -left.y()
        );

        // When the right stick is reserved for the camera, gamepad pitch and roll are 0, so only
        // W/S and A/D drive them. Each invert flag flips the sign by multiplying with -1.
        float gamepadLongitudinal = reserveRightStickForCamera ? 0.0F : -right.y() * (settings.invertFlightPitch ? -1.0F : 1.0F);
        float gamepadLateral = reserveRightStickForCamera ? 0.0F : right.x() * (settings.invertRoll ? -1.0F : 1.0F);
        float gamepadYaw = left.x() * (settings.invertYaw ? -1.0F : 1.0F);
        // Only FPV_ACRO reshapes the gamepad attitude values. This happens before merging, so full
        // keyboard inputs of ±1 reach strongest unshaped.
        if (profile == DroneControlProfile.FPV_ACRO) {
            gamepadLongitudinal = GamepadAxisMath.shapeFpvAttitude(gamepadLongitudinal);
            gamepadLateral = GamepadAxisMath.shapeFpvAttitude(gamepadLateral);
            gamepadYaw = GamepadAxisMath.shapeFpvAttitude(gamepadYaw);
        }

        // W, D and E give +1 and S, A and Q give -1 for pitch, roll and yaw, each merged with its
        // gamepad value the same way as vertical.
        float longitudinal = strongest(
                axis(pressed(window, GLFW.GLFW_KEY_W), pressed(window, GLFW.GLFW_KEY_S)),
                gamepadLongitudinal
        );
        float lateral = strongest(
                axis(pressed(window, GLFW.GLFW_KEY_D), pressed(window, GLFW.GLFW_KEY_A)),
                gamepadLateral
        );
        float yaw = strongest(
                axis(pressed(window, GLFW.GLFW_KEY_E), pressed(window, GLFW.GLFW_KEY_Q)),
                gamepadYaw
        );

        if (profile == DroneControlProfile.FIXED_WING) {
            return new DroneControlAxes(vertical, longitudinal, lateral, yaw).clamped();
        }
        return new DroneControlAxes(vertical, longitudinal, lateral, yaw).clamped();
    }

    /**
     * The Right and Down arrows give +1 yaw and +1 pitch, and Left and Up give -1. Right-stick
     * values, shaped with the camera expo and sensitivity, join only while gamepadCameraLayerDown
     * is true. Otherwise only the arrow keys count.
     */
    public static DroneCameraAxes readCameraAxes(
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings
    ) {
        float yaw = axis(pressed(window, GLFW.GLFW_KEY_RIGHT), pressed(window, GLFW.GLFW_KEY_LEFT));
        float pitch = axis(pressed(window, GLFW.GLFW_KEY_DOWN), pressed(window, GLFW.GLFW_KEY_UP));
        if (gamepadCameraLayerDown(gamepad)) {
            GamepadAxisMath.Stick camera = shapedCamera(gamepad, settings);
            yaw = strongest(yaw, camera.x());
            // invertCameraPitch flips only the stick's pitch, never the arrow keys.
            pitch = strongest(pitch, camera.y() * (settings.invertCameraPitch ? -1.0F : 1.0F));
        }
        return new DroneCameraAxes(yaw, pitch).clamped();
    }

    /**
     * Returns the shaped right trigger minus the shaped left trigger, so equal pulls cancel to 0.
     * A null or disconnected pad yields 0.
     */
    public static double readZoomDelta(
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings
    ) {
        if (gamepad == null || !gamepad.connected()) {
            return 0.0;
        }
        float zoomOut = GamepadAxisMath.shapeTrigger(gamepad.leftTrigger(), settings.triggerDeadZone);
        float zoomIn = GamepadAxisMath.shapeTrigger(gamepad.rightTrigger(), settings.triggerDeadZone);
        return zoomIn - zoomOut;
    }

    /**
     * These layer and button checks test fixed indices on the state: 4 and 5 through down, and 6
     * and 10 through pressed. Each returns false for a null or disconnected pad.
     */
    public static boolean gamepadCameraLayerDown(DroneGamepad.State state) {
        return state != null && state.connected() && state.down(4);
    }

    public static boolean gamepadCommandLayerDown(DroneGamepad.State state) {
        return state != null && state.connected() && state.down(5);
    }

    public static boolean gamepadCameraModePressed(DroneGamepad.State state) {
        return state != null && state.connected() && state.pressed(6);
    }

    public static boolean gamepadCameraCenterPressed(DroneGamepad.State state) {
        return state != null && state.connected() && state.pressed(10);
    }

    /**
     * Keyboard and gamepad contributions are added, not merged with strongest. Space/Shift make a
     * request of +1, 0 or -1 scaled by keyboardRate. Inside the gamepad, the negated left-stick y
     * and the trigger difference (right minus left) compete through strongest. For example, a
     * stick request of 0.3 and a trigger difference of 0.6 give 0.6, which is then scaled by
     * gamepadRate.
     */
    public static float readRelativeThrottleDelta(
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings,
            float keyboardRate,
            float gamepadRate
    ) {
        float keyboardRequest = axis(
                pressed(window, GLFW.GLFW_KEY_SPACE),
                pressed(window, GLFW.GLFW_KEY_LEFT_SHIFT) || pressed(window, GLFW.GLFW_KEY_RIGHT_SHIFT)
        );
        float delta = ThrottleControlMath.scaledDelta(keyboardRequest, keyboardRate);
        if (gamepad != null && gamepad.connected()) {
            GamepadAxisMath.Stick left = shapedLeft(gamepad, settings);
            float triggerDecrease = GamepadAxisMath.shapeTrigger(gamepad.leftTrigger(), settings.triggerDeadZone);
            float triggerIncrease = GamepadAxisMath.shapeTrigger(gamepad.rightTrigger(), settings.triggerDeadZone);
            float analogRequest = strongest(-left.y(), triggerIncrease - triggerDecrease);
            delta += ThrottleControlMath.scaledGamepadDelta(analogRequest, gamepadRate);
        }
        return delta;
    }

    public static FpvInputModeMath.Mode resolveFpvInputMode(
            FpvInputModeMath.Mode previous,
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings
    ) {
        // Mode switching is left to FpvInputModeMath.resolve. It receives the previous mode,
        // whether any flight key is held, whether a pad is connected, and whether either shaped
        // stick passes the activity threshold.
        boolean connected = gamepad != null && gamepad.connected();
        return FpvInputModeMath.resolve(
                previous,
                isKeyboardFlightActive(window),
                connected,
                isGamepadFlightActive(gamepad, settings)
        );
    }

    public static float resolveModeAwareFpvThrottle(
            float currentThrottle,
            FpvInputModeMath.Mode inputMode,
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings,
            float keyboardRate
    ) {
        // In GAMEPAD mode with a connected pad, throttle comes straight from the raw left-stick y
        // and the stick dead zone, ignoring currentThrottle and the flight expo and sensitivity.
        // Otherwise, including after the pad drops out, the keyboard latched path moves
        // currentThrottle.
        if (inputMode == FpvInputModeMath.Mode.GAMEPAD && gamepad != null && gamepad.connected()) {
            return GamepadAxisMath.shapeDirectThrottle(gamepad.leftY(), settings.stickDeadZone);
        }
        return resolveLatchedFpvThrottle(currentThrottle, window, keyboardRate);
    }

    /**
     * Keyboard-only variant: Space/Shift give a request of +1, 0 or -1, which ThrottleControlMath
     * applies to currentThrottle at keyboardRate.
     */
    public static float resolveLatchedFpvThrottle(
            float currentThrottle,
            long window,
            float keyboardRate
    ) {
        float keyboardRequest = axis(
                pressed(window, GLFW.GLFW_KEY_SPACE),
                pressed(window, GLFW.GLFW_KEY_LEFT_SHIFT) || pressed(window, GLFW.GLFW_KEY_RIGHT_SHIFT)
        );
        return ThrottleControlMath.resolveLatchedFpvThrottle(currentThrottle, keyboardRequest, keyboardRate);
    }

    /**
     * Builds the gamepad request exactly as readRelativeThrottleDelta does, with 0 when no pad is
     * connected. It passes the keyboard and gamepad requests separately, so ThrottleControlMath
     * decides how they combine.
     */
    public static float resolveLatchedFpvThrottle(
            float currentThrottle,
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings,
            float keyboardRate,
            float gamepadRate
    ) {
        float keyboardRequest = axis(
                pressed(window, GLFW.GLFW_KEY_SPACE),
                pressed(window, GLFW.GLFW_KEY_LEFT_SHIFT) || pressed(window, GLFW.GLFW_KEY_RIGHT_SHIFT)
        );
        float gamepadRequest = 0.0F;
        if (gamepad != null && gamepad.connected()) {
            GamepadAxisMath.Stick left = shapedLeft(gamepad, settings);
            float triggerDecrease = GamepadAxisMath.shapeTrigger(gamepad.leftTrigger(), settings.triggerDeadZone);
            float triggerIncrease = GamepadAxisMath.shapeTrigger(gamepad.rightTrigger(), settings.triggerDeadZone);
            gamepadRequest = strongest(-left.y(), triggerIncrease - triggerDecrease);
        }
        return ThrottleControlMath.resolveLatchedFpvThrottle(
                currentThrottle,
                keyboardRequest,
                keyboardRate,
                gamepadRequest,
                gamepadRate
        );
    }

    @Deprecated
    public static float resolveDirectFpvThrottle(
            float currentThrottle,
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings,
            float keyboardRate
    ) {
        float keyboardRequest = axis(
                pressed(window, GLFW.GLFW_KEY_SPACE),
                pressed(window, GLFW.GLFW_KEY_LEFT_SHIFT) || pressed(window, GLFW.GLFW_KEY_RIGHT_SHIFT)
        );
        // The shaped left-stick y is passed as is, without negation, and is 0 when no pad is
        // connected. The connection flag is passed alongside it.
        boolean connected = gamepad != null && gamepad.connected();
        float shapedLeftY = connected ? shapedLeft(gamepad, settings).y() : 0.0F;
        return ThrottleControlMath.resolveFpvThrottle(
                currentThrottle,
                connected,
                shapedLeftY,
                keyboardRequest,
                keyboardRate
        );
    }

    /**
     * Returns the same value as readRelativeThrottleDelta for the same arguments.
     */
    public static float readFpvThrottleDelta(
            long window,
            DroneGamepad.State gamepad,
            DroneGamepadSettings settings,
            float keyboardRate,
            float gamepadRate
    ) {
        return readRelativeThrottleDelta(window, gamepad, settings, keyboardRate, gamepadRate);
    }

    /**
     * True while any of the nine keys listed in isContinuousFlightKey is held.
     */
    public static boolean isKeyboardFlightActive(long window) {
        return isKeyboardPitchActive(window)
                || isKeyboardRollActive(window)
                || isKeyboardYawActive(window)
                || isKeyboardThrottleActive(window);
    }

    /**
     * Either shaped stick passing isActive with 0.0001 counts, measured after dead zone, expo and
     * sensitivity. The right stick counts even when readAxes reserves it for the camera.
     */
    public static boolean isGamepadFlightActive(
            DroneGamepad.State state,
            DroneGamepadSettings settings
    ) {
        if (state == null || !state.connected()) {
            return false;
        }
        return shapedLeft(state, settings).isActive(0.0001F)
                || shapedRight(state, settings).isActive(0.0001F);
    }

    public static boolean isKeyboardPitchActive(long window) {
        return pressed(window, GLFW.GLFW_KEY_W) || pressed(window, GLFW.GLFW_KEY_S);
    }

    public static boolean isKeyboardRollActive(long window) {
        return pressed(window, GLFW.GLFW_KEY_A) || pressed(window, GLFW.GLFW_KEY_D);
    }

    public static boolean isKeyboardYawActive(long window) {
        return pressed(window, GLFW.GLFW_KEY_Q) || pressed(window, GLFW.GLFW_KEY_E);
    }

    public static boolean isKeyboardThrottleActive(long window) {
        return pressed(window, GLFW.GLFW_KEY_SPACE)
                || pressed(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                || pressed(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /**
     * Matches exactly the keys polled by the isKeyboard*Active methods and readAxes, so a key
     * event can be tested against the set that drives the flight axes and throttle.
     */
    public static boolean isContinuousFlightKey(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_W,
                    GLFW.GLFW_KEY_A,
                    GLFW.GLFW_KEY_S,
                    GLFW.GLFW_KEY_D,
                    GLFW.GLFW_KEY_Q,
                    GLFW.GLFW_KEY_E,
                    GLFW.GLFW_KEY_SPACE,
                    GLFW.GLFW_KEY_LEFT_SHIFT,
                    GLFW.GLFW_KEY_RIGHT_SHIFT -> true;
            default -> false;
        };
    }

    /**
     * The four arrow keys that readCameraAxes polls.
     */
    public static boolean isGimbalKey(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT,
                    GLFW.GLFW_KEY_RIGHT,
                    GLFW.GLFW_KEY_UP,
                    GLFW.GLFW_KEY_DOWN -> true;
            default -> false;
        };
    }

    public static boolean isArmToggleKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_U;
    }

    public static boolean isSensorModeKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_N;
    }

    public static boolean isCameraCenterKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_C;
    }

    public static boolean isPrimaryActionKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_X;
    }

    public static boolean isExitFpvKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_ESCAPE;
    }

    /**
     * Button indices 0 to 3, each tested through pressed, and false for a null or disconnected
     * pad.
     */
    public static boolean gamepadArmPressed(DroneGamepad.State state) {
        return state != null && state.connected() && state.pressed(0);
    }

    public static boolean gamepadPrimaryActionPressed(DroneGamepad.State state) {
        return state != null && state.connected() && state.pressed(1);
    }

    public static boolean gamepadSensorPressed(DroneGamepad.State state) {
        return state != null && state.connected() && state.pressed(2);
    }

    public static boolean gamepadExitPressed(DroneGamepad.State state) {
        return state != null && state.connected() && state.pressed(3);
    }

    /**
     * Opposing keys cancel: both held or neither held give 0. Otherwise the result is +1 for
     * positive and -1 for negative.
     */
    public static float axis(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : positive ? 1.0F : -1.0F;
    }

    /**
     * Keeps the value with the larger magnitude along with its sign, and the first argument wins a
     * tie. For example, strongest(0.5, -0.8) is -0.8 and strongest(1, -1) is 1.
     */
    public static float strongest(float first, float second) {
        return Math.abs(second) > Math.abs(first) ? second : first;
    }

    /**
     * Delegates to InputConstants.m_84830_ with the window handle and the GLFW key code.
     */
    public static boolean pressed(long window, int key) {
        return com.mojang.blaze3d.platform.InputConstants.m_84830_(window, key);
    }

    /**
     * Left stick shaped with the flight expo and sensitivity, or Stick.ZERO for a null or
     * disconnected pad.
     */
    private static GamepadAxisMath.Stick shapedLeft(
            DroneGamepad.State state,
            DroneGamepadSettings settings
    ) {
        if (state == null || !state.connected()) {
            return GamepadAxisMath.Stick.ZERO;
        }
        return GamepadAxisMath.shapeStick(
                state.leftX(),
                state.leftY(),
                settings.stickDeadZone,
                settings.flightExpo,
                settings.flightSensitivity
        );
    }

    /**
     * Reads the same right stick as shapedRight but with cameraExpo and cameraSensitivity, so
     * camera and flight response can be tuned apart.
     */
    private static GamepadAxisMath.Stick shapedCamera(
            DroneGamepad.State state,
            DroneGamepadSettings settings
    ) {
        if (state == null || !state.connected()) {
            return GamepadAxisMath.Stick.ZERO;
        }
        return GamepadAxisMath.shapeStick(
                state.rightX(),
                state.rightY(),
                settings.stickDeadZone,
                settings.cameraExpo,
                settings.cameraSensitivity
        );
    }

    /**
     * Right stick shaped with the flight expo and sensitivity for pitch and roll.
     */
    private static GamepadAxisMath.Stick shapedRight(
            DroneGamepad.State state,
            DroneGamepadSettings settings
    ) {
        if (state == null || !state.connected()) {
            return GamepadAxisMath.Stick.ZERO;
        }
        return GamepadAxisMath.shapeStick(
                state.rightX(),
                state.rightY(),
                settings.stickDeadZone,
                settings.flightExpo,
                settings.flightSensitivity
        );
    }
}
