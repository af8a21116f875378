// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);
    private static final Set<Integer> DOWN = new HashSet<>();

    /** Whether the keyboard key (GLFW key code) is held in the window, as the host holds it. */
    public static boolean m_84830_(long window, int keyCode) {
        synchronized (DOWN) { return DOWN.contains(keyCode); }
    }

    /** The host's physical keyboard: holds or releases a GLFW key code. */
    public static void setKeyDown(int keyCode, boolean down) {
        synchronized (DOWN) { if (down) DOWN.add(keyCode); else DOWN.remove(keyCode); }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + (v == -1 ? "unknown" : String.valueOf(v)), this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String m_84874_() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
