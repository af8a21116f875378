/*
 * Plays an alert sound while the player carries a powered detector and the latest scan snapshot is
 * powered and lists at least one signal. Each end-phase client tick re-checks those conditions.
 * The first detected tick plays the sound at the player's position, and later ones repeat it every
 * ALERT_INTERVAL_TICKS of gameTime. The three static fields carry a detection run across ticks,
 * and losing the player, the level or the detection resets them so the next detection alerts at
 * once.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import net.vallavia.mhwarfare.modules.electronicwarfare.item.ChuykaDetectorItem;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwSounds;
import net.vallavia.mhwarfare.modules.voice.client.config.VoiceClientSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChuykaAlertController {
    /**
     * Gap between repeat alerts: with detection continuing from gameTime 1000, the sound plays at
     * 1000 and again at 1300.
     */
    public static final int ALERT_INTERVAL_TICKS = 300;

    /**
     * Marks a detection run in progress; only its false-to-true change sets nextAlertGameTime to
     * the current time.
     */
    private static boolean alertActive;
    /**
     * Sound setting from the previous tick, so a change from disabled to enabled plays at once
     * instead of waiting for the interval.
     */
    private static boolean soundWasEnabled;
    /**
     * gameTime at or after which the next alert may play; it only advances when a sound actually
     * plays.
     */
    private static long nextAlertGameTime;

    private ChuykaAlertController() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling one phase keeps the logic to a single run per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        // Without a player or level, the state is cleared so a later detection starts a fresh run.
        if (player == null || minecraft.f_91073_ == null) {
            reset();
            return;
        }

        ChuykaClientState.Snapshot snapshot = ChuykaClientState.get();
        // All three checks must hold; the detector is searched across every inventory slot, not
        // just the held item.
        boolean detected = hasPoweredDetector(player) && snapshot.powered() && !snapshot.signals().isEmpty();
        if (!detected) {
            reset();
            return;
        }

        long gameTime = minecraft.f_91073_.m_46467_();
        if (!alertActive) {
            alertActive = true;
            nextAlertGameTime = gameTime;
        }

        VoiceClientSettings settings = VoiceClientSettings.getInstance();
        settings.load();
        // A volume at or below 0.001 counts as off even when the toggle is on, e.g. 0.0005 plays
        // nothing.
        boolean soundEnabled = settings.chuykaAlertSoundEnabled() && settings.chuykaAlertVolume() > 0.001D;
        // Play immediately when sound gets (re)enabled, otherwise once per interval.
        if (soundEnabled && (!soundWasEnabled || gameTime >= nextAlertGameTime)) {
            minecraft.f_91073_.m_7785_(
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    EwSounds.CHUYKA_ALERT.get(),
                    SoundSource.PLAYERS,
                    (float) settings.chuykaAlertVolume(),
                    1.0F,
                    false
            );
            nextAlertGameTime = gameTime + ALERT_INTERVAL_TICKS;
        }
        // Example: next alert due at 1300, sound turned off at 1100 and back on at 1150; the
        // stored false makes 1150 play immediately and moves the next alert to 1450.
        soundWasEnabled = soundEnabled;
    }

    private static boolean hasPoweredDetector(Player player) {
        // Stops at the first powered stack; an empty inventory gives false.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (ChuykaDetectorItem.isPowered(stack)) {
                return true;
            }
        }
        return false;
    }

    private static void reset() {
        alertActive = false;
        soundWasEnabled = false;
        nextAlertGameTime = 0L;
    }
}
