/*
 * Declares the module's Stinger reload key binding under the mod's key category.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

/**
 * Module-owned controls for Stinger actions.
 */
public final class StingerKeyMappings {
    public static final String CATEGORY = "key.categories.mhwarfare";

    /**
     * The default binding is the R key. onClientTick reads it and it is not bound elsewhere in
     * this class.
     */
    public static final KeyMapping RELOAD = new KeyMapping(
            "key.mhwarfare.stinger_reload",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            CATEGORY);

    private StingerKeyMappings() {
    }
}
