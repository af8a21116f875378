// Stand-in for net.minecraft.world.level.GameRules (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46131_ = new Key<>("doFireTick", true);

    private final Map<String, Boolean> booleans = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) {
        return booleans.getOrDefault(key.name, key.defaultValue);
    }

    /**
     * This setter exists only in this stub; Minecraft changes a boolean rule through its
     * BooleanValue.
     */
    public void set(Key<BooleanValue> key, boolean value) {
        booleans.put(key.name, value);
    }

    public static final class Key<T> {
        private final String name;
        private final boolean defaultValue;

        Key(String name, boolean defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }
    }

    public static class BooleanValue {
    }
}
