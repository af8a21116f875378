package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** Default keys for the manual infantry weapon workflow. */
public final class WeaponKeyMappings {
    private WeaponKeyMappings() {
    }

    public static final String CATEGORY = "key.categories.mhwarfare";
    /**
     * KeyConflictContext.IN_GAME scopes each binding to in-game play when key conflicts are
     * checked.
     */
    public static final KeyMapping RELOAD = new KeyMapping("key.mhwarfare.weapon_reload",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, CATEGORY);
    public static final KeyMapping EJECT_MAGAZINE = new KeyMapping("key.mhwarfare.weapon_unload",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, CATEGORY);
    public static final KeyMapping SAFETY = new KeyMapping("key.mhwarfare.weapon_safety",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY);
    public static final KeyMapping INSPECT = new KeyMapping("key.mhwarfare.weapon_inspect",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
}
