/*
 * Declares the client key bindings for voice, monitor, settings and radio controls, all in one
 * category and the in-game conflict context. These bindings are registered during the Forge
 * key-mapping event on the mod bus. A migration moves two older defaults once, and its completion
 * flags live in VoiceClientSettings, which is saved after any flag changes.
 */
package net.vallavia.mhwarfare.modules.voice.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.vallavia.mhwarfare.modules.voice.client.config.VoiceClientSettings;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Client-only and on the mod bus, so registerKeyMappings runs during mod loading rather than in
 * game.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoiceKeyMappings {
    public static final String CATEGORY = "key.categories.mhwarfare";

    /**
     * IN_GAME limits each binding to the in-game conflict context, so it only clashes with other
     * in-game bindings.
     */
    public static final KeyMapping LOCAL_PUSH_TO_TALK = new KeyMapping(
            "key.mhwarfare.local_push_to_talk",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            CATEGORY
    );
    public static final KeyMapping CYCLE_PROXIMITY_MODE = new KeyMapping(
            "key.mhwarfare.cycle_proximity_mode",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            CATEGORY
    );
    public static final KeyMapping RADIO_PUSH_TO_TALK = new KeyMapping(
            "key.mhwarfare.radio_push_to_talk",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_P,
            CATEGORY
    );
    /**
     * Built with the same InputConstants.f_84822_ key that the migration below assigns to a
     * monitor binding still on K.
     */
    public static final KeyMapping TOGGLE_LOCAL_MONITOR = new KeyMapping(
            "key.mhwarfare.toggle_local_monitor",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            CATEGORY
    );
    public static final KeyMapping OPEN_SETTINGS = new KeyMapping(
            "key.mhwarfare.open_settings",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            CATEGORY
    );
    /**
     * Uses the same InputConstants.f_84822_ default as the monitor toggle.
     */
    public static final KeyMapping OPEN_HUD_SCALE_SETTINGS = new KeyMapping(
            "key.mhwarfare.open_hud_scale_settings",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            CATEGORY
    );
    public static final KeyMapping OPEN_RADIO_EQUIPMENT = new KeyMapping(
            "key.mhwarfare.open_radio_equipment",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            CATEGORY
    );
    public static final KeyMapping PREVIOUS_RADIO_CHANNEL = new KeyMapping(
            "key.mhwarfare.previous_radio_channel",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_BRACKET,
            CATEGORY
    );
    public static final KeyMapping NEXT_RADIO_CHANNEL = new KeyMapping(
            "key.mhwarfare.next_radio_channel",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_RIGHT_BRACKET,
            CATEGORY
    );
    public static final KeyMapping TOGGLE_RADIO_POWER = new KeyMapping(
            "key.mhwarfare.toggle_radio_power",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U,
            CATEGORY
    );

    private VoiceKeyMappings() {
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Each mapping declared above is registered here; a mapping left out of this list is not
        // passed to the event.
        event.register(LOCAL_PUSH_TO_TALK);
        event.register(CYCLE_PROXIMITY_MODE);
        event.register(RADIO_PUSH_TO_TALK);
        event.register(TOGGLE_LOCAL_MONITOR);
        event.register(OPEN_SETTINGS);
        event.register(OPEN_HUD_SCALE_SETTINGS);
        event.register(OPEN_RADIO_EQUIPMENT);
        event.register(PREVIOUS_RADIO_CHANNEL);
        event.register(NEXT_RADIO_CHANNEL);
        event.register(TOGGLE_RADIO_POWER);
    }

    /** Preserves an existing custom binding while moving only untouched defaults to their configured default. */
    public static void migrateLegacySettingsKey(VoiceClientSettings settings) {
        // Records whether either migration ran, so settings are written at most once per call.
        boolean changed = false;
        // The persisted flag limits this step to a single run per settings file, even when the
        // binding was never O.
        if (!settings.settingsKeyMigratedToH()) {
            // Only a binding still on O moves to H; any other custom key is kept.
            if (OPEN_SETTINGS.getKey().m_84873_() == GLFW.GLFW_KEY_O) {
                OPEN_SETTINGS.m_90848_(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_H));
                KeyMapping.m_90854_();
                Minecraft.m_91087_().f_91066_.m_92169_();
            }
            // The flag is set whether or not the key moved, so a user's later rebinding to O is
            // never overwritten.
            settings.setSettingsKeyMigratedToH(true);
            changed = true;
        }
        // A local monitor toggle still bound to the old K default becomes unbound.
        if (!settings.monitorKeyMigratedToUnbound()) {
            // Only K is replaced; any other key the player chose stays bound.
            if (TOGGLE_LOCAL_MONITOR.getKey().m_84873_() == GLFW.GLFW_KEY_K) {
                TOGGLE_LOCAL_MONITOR.m_90848_(InputConstants.f_84822_);
                KeyMapping.m_90854_();
                Minecraft.m_91087_().f_91066_.m_92169_();
            }
            // Set unconditionally, like the settings-key flag, so this check never repeats.
            settings.setMonitorKeyMigratedToUnbound(true);
            changed = true;
        }
        // Once both flags are set, later calls skip the save entirely.
        if (changed) {
            settings.save();
        }
    }
}
