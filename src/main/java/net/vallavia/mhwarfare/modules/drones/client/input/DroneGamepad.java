/*
 * Polls a connected GLFW gamepad on each call and turns it into a State with stick and trigger
 * axes, held buttons and newly pressed buttons. The instance remembers which joystick it follows
 * and the previous button states. Press edges are therefore only meaningful when poll is called
 * once per frame or tick on the same object. Disabled settings, no gamepad, or a failed state read
 * all reset that memory and return DISCONNECTED.
 */
package net.vallavia.mhwarfare.modules.drones.client.input;

import java.util.Arrays;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;
import org.lwjgl.system.MemoryStack;

public final class DroneGamepad {
    private static final int BUTTON_COUNT = 15;
    private int activeJoystick = -1;
    /**
     * Button states from the previous poll, indexed by GLFW gamepad button, used to detect press
     * edges.
     */
    private final boolean[] previousButtons = new boolean[BUTTON_COUNT];

    public State poll() {
        DroneGamepadSettings settings = DroneGamepadSettings.get();
        if (!settings.enabled) {
            reset();
            return State.DISCONNECTED;
        }

        int jid = resolveJoystick();
        if (jid < 0) {
            reset();
            return State.DISCONNECTED;
        }

        // The GLFW state struct lives on the thread's memory stack and is freed when this block
        // exits, so it must not escape the method.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GLFWGamepadState gamepad = GLFWGamepadState.malloc(stack);
            if (!GLFW.glfwGetGamepadState(jid, gamepad)) {
                reset();
                return State.DISCONNECTED;
            }
            // When the followed joystick changes, the previous states are seeded from the current
            // buttons. Buttons already held on the new pad then do not report as pressed on this
            // poll.
            if (activeJoystick != jid) {
                activeJoystick = jid;
                Arrays.fill(previousButtons, false);
                for (int button = 0; button < BUTTON_COUNT; button++) {
                    previousButtons[button] = isPressed(gamepad, button);
                }
            }

            boolean[] down = new boolean[BUTTON_COUNT];
            boolean[] pressed = new boolean[BUTTON_COUNT];
            for (int button = 0; button < BUTTON_COUNT; button++) {
                boolean currentlyDown = isPressed(gamepad, button);
                down[button] = currentlyDown;
                // Pressed is true only on the poll where a button goes from up to down, so holding
                // a button reports it as pressed once.
                pressed[button] = currentlyDown && !previousButtons[button];
                previousButtons[button] = currentlyDown;
            }

            // The gamepad mapping name is preferred, then the raw joystick name, then a fixed
            // label.
            String name = GLFW.glfwGetGamepadName(jid);
            if (name == null || name.isBlank()) {
                name = GLFW.glfwGetJoystickName(jid);
            }
            if (name == null || name.isBlank()) {
                name = "Gamepad";
            }

            return new State(
                    true,
                    jid,
                    name,
                    gamepad.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X),
                    gamepad.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y),
                    gamepad.axes(GLFW.GLFW_GAMEPAD_AXIS_RIGHT_X),
                    gamepad.axes(GLFW.GLFW_GAMEPAD_AXIS_RIGHT_Y),
                    gamepad.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER),
                    gamepad.axes(GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER),
                    down,
                    pressed
            );
        }
    }

    public void reset() {
        activeJoystick = -1;
        Arrays.fill(previousButtons, false);
    }

    /**
     * Keeps the current joystick while it stays present and mapped as a gamepad. Otherwise it
     * scans from the first slot and returns the lowest id that qualifies, or -1 if none does.
     */
    private int resolveJoystick() {
        if (activeJoystick >= 0
                && activeJoystick <= GLFW.GLFW_JOYSTICK_LAST
                && GLFW.glfwJoystickPresent(activeJoystick)
                && GLFW.glfwJoystickIsGamepad(activeJoystick)) {
            return activeJoystick;
        }

        for (int jid = GLFW.GLFW_JOYSTICK_1; jid <= GLFW.GLFW_JOYSTICK_LAST; jid++) {
            if (GLFW.glfwJoystickPresent(jid) && GLFW.glfwJoystickIsGamepad(jid)) {
                return jid;
            }
        }
        return -1;
    }

    private static boolean isPressed(GLFWGamepadState gamepad, int button) {
        return gamepad.buttons(button) == GLFW.GLFW_PRESS;
    }

    public record State(boolean connected,
                        int joystickId,
                        String name,
                        float leftX,
                        float leftY,
                        float rightX,
                        float rightY,
                        float leftTrigger,
                        float rightTrigger,
                        boolean[] buttonsDown,
                        boolean[] buttonsPressed) {
        /**
         * Triggers read -1 here because GLFW reports a released trigger axis as -1.
         */
        public static final State DISCONNECTED = new State(
                false,
                -1,
                "",
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                -1.0F,
                -1.0F,
                new boolean[BUTTON_COUNT],
                new boolean[BUTTON_COUNT]
        );

        /**
         * Out-of-range button indices read as not down instead of throwing.
         */
        public boolean down(int button) {
            return button >= 0 && button < buttonsDown.length && buttonsDown[button];
        }

        public boolean pressed(int button) {
            return button >= 0 && button < buttonsPressed.length && buttonsPressed[button];
        }
    }
}
