// Stand-in for net.minecraft.client.KeyMapping (held state and click count driven by the host through m_90837_/m_90835_).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = context;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    public static List<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    /**
     * Every bound mapping whose context is active gets the click here, whereas the game's key map
     * hands it to one mapping.
     */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key) && mapping.conflictContext.isActive()) mapping.clickCount++;
        }
    }

    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.equals(key) && (!down || mapping.conflictContext.isActive())) mapping.m_7249_(down);
        }
    }

    // resetMapping: the game rebuilds its key lookup table; this stand-in looks keys up in ALL, so there is nothing to rebuild.
    public static void m_90854_() { }

    public String m_90860_() { return name; }
    public InputConstants.Key getKey() { return key; }
    public void m_90848_(InputConstants.Key key) { this.key = key; }
    public boolean m_90862_() { return key.equals(InputConstants.f_84822_); }

    public boolean m_90857_() { return isDown && conflictContext.isActive(); }
    public void m_7249_(boolean down) { this.isDown = down; }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == InputConstants.f_84822_.m_84873_()) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    public Component m_90863_() {
        return Component.m_237113_(key.m_84874_());
    }

    /**
     * Orders by raw category and name strings, unlike the game, which orders categories by its
     * fixed category order and names by translated text.
     */
    @Override
    public int compareTo(KeyMapping other) {
        int c = category.compareTo(other.category);
        return c != 0 ? c : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name + "=" + key.m_84874_();
    }
}
