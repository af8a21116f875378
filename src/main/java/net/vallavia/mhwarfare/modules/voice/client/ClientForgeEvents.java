/*
 * At the END phase of every client tick, every pending trigger of each action key mapping is
 * handled. The settings, HUD scale, local monitor and proximity-mode keys go to the client
 * controller. The four radio keys are sent to the server as control packets. The two push-to-talk
 * key states are then passed to clientTick, local first, then radio. Logging out shuts the
 * controller down.
 */
package net.vallavia.mhwarfare.modules.voice.client;

import net.vallavia.mhwarfare.modules.voice.MHVoice;
import net.vallavia.mhwarfare.modules.voice.input.VoiceKeyMappings;
import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioControlPacket;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles voice key mappings and ticks the client controller at the end of every client tick; shuts it down when
 * logging out.
 */
@Mod.EventBusSubscriber(modid = MHVoice.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {
    }

    @SuppressWarnings("removal")
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in two phases; only END is handled, so the work runs once per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        VoiceClientController controller = VoiceClientController.getInstance();
        // Each loop runs its action once for every time its check returns true, so several
        // triggers within one tick are all acted on.
        while (VoiceKeyMappings.OPEN_SETTINGS.m_90859_()) {
            Minecraft minecraft = Minecraft.m_91087_();
            // The current screen value is handed along with the open request.
            controller.openSettingsScreen(minecraft.f_91080_);
        }
        while (VoiceKeyMappings.OPEN_HUD_SCALE_SETTINGS.m_90859_()) {
            Minecraft minecraft = Minecraft.m_91087_();
            controller.openHudScaleScreen(minecraft.f_91080_);
        }
        while (VoiceKeyMappings.TOGGLE_LOCAL_MONITOR.m_90859_()) {
            controller.toggleLocalMonitor();
        }
        while (VoiceKeyMappings.CYCLE_PROXIMITY_MODE.m_90859_()) {
            controller.cycleProximityVoiceMode();
        }
        while (VoiceKeyMappings.OPEN_RADIO_EQUIPMENT.m_90859_()) {
            sendRadioAction(ServerboundRadioControlPacket.Action.OPEN_EQUIPMENT);
        }
        while (VoiceKeyMappings.PREVIOUS_RADIO_CHANNEL.m_90859_()) {
            sendRadioAction(ServerboundRadioControlPacket.Action.PREVIOUS_CHANNEL);
        }
        while (VoiceKeyMappings.NEXT_RADIO_CHANNEL.m_90859_()) {
            sendRadioAction(ServerboundRadioControlPacket.Action.NEXT_CHANNEL);
        }
        while (VoiceKeyMappings.TOGGLE_RADIO_POWER.m_90859_()) {
            sendRadioAction(ServerboundRadioControlPacket.Action.TOGGLE_POWER);
        }
        // Push-to-talk uses a different key query from the action loops and is sampled every tick
        // instead of being counted per trigger.
        controller.clientTick(
                VoiceKeyMappings.LOCAL_PUSH_TO_TALK.m_90857_(),
                VoiceKeyMappings.RADIO_PUSH_TO_TALK.m_90857_()
        );
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs on every logout, whether or not voice was used during the session.
        VoiceClientController.getInstance().shutdown();
    }

    private static void sendRadioAction(ServerboundRadioControlPacket.Action action) {
        // With no connection value, the radio action is dropped silently rather than queued.
        if (Minecraft.m_91087_().m_91403_() != null) {
            VoiceNetwork.sendToServer(new ServerboundRadioControlPacket(action));
        }
    }
}
