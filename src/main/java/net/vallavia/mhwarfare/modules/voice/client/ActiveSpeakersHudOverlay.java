/*
 * After each GUI render, draws a top-left panel listing the speakers returned by the client
 * controller. Drawing is skipped when any client-state check fails, when the setting is off, or
 * when nobody is active. renderPanel lays out a title and up to five rows. Each row gets a name
 * shortened by fit, a route or muted label, and a level bar from renderLevel.
 */
package net.vallavia.mhwarfare.modules.voice.client;

import java.util.List;

import net.vallavia.mhwarfare.modules.voice.MHVoice;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = MHVoice.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ActiveSpeakersHudOverlay {
    private static final int WIDTH = 158;
    private static final int MAX_ROWS = 5;

    private ActiveSpeakersHudOverlay() {
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        VoiceClientController controller = VoiceClientController.getInstance();
        // Bails out before touching the speaker list when any client-state check fails or the user
        // has disabled the panel.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null || !controller.settings().showActiveSpeakers()) {
            return;
        }
        List<ActiveSpeakerTracker.ActiveSpeaker> speakers = controller.activeSpeakers();
        if (speakers.isEmpty()) {
            return;
        }

        // The settings value is a double, narrowed to float and then passed as both x and y
        // factors around the panel drawing, alongside a fixed 8,8 offset.
        float scale = (float) controller.settings().activeSpeakersHudScale();
        GuiGraphics graphics = event.getGuiGraphics();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(8.0F, 8.0F, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        renderPanel(graphics, minecraft.f_91062_, speakers);
        graphics.m_280168_().m_85849_();
    }

    private static void renderPanel(GuiGraphics graphics, Font font, List<ActiveSpeakerTracker.ActiveSpeaker> speakers) {
        // Height is a 16 px title band plus 18 px per row. For example, 3 speakers give 70, and 7
        // speakers are capped at 5 rows, giving 106.
        int rows = Math.min(MAX_ROWS, speakers.size());
        int height = 16 + rows * 18;
        // The three calls take rectangle corners: the first extends 2 px past the panel on both
        // axes, the second covers the panel, and the third is a 3 px strip on its left edge.
        graphics.m_280509_(2, 2, WIDTH + 2, height + 2, 0x55000000);
        graphics.m_280509_(0, 0, WIDTH, height, -703983603);
        graphics.m_280509_(0, 0, 3, height, -10892922);

        Component title = Component.m_237115_("hud.mhwarfare.active_speakers");
        graphics.m_280614_(font, title, 8, 4, -2233629, true);

        for (int i = 0; i < rows; i++) {
            ActiveSpeakerTracker.ActiveSpeaker speaker = speakers.get(i);
            int rowY = 16 + i * 18;
            // Muted overrides the route, and both radio routes share one accent.
            int accent = speaker.muted()
                    ? -1939609
                    : speaker.route() == VoiceRoute.PROXIMITY ? -10888821 : -2509986;
            // The switch has no default, so adding a VoiceRoute constant stops this from compiling
            // until a label key is added here.
            Component route = Component.m_237115_(switch (speaker.route()) {
                case PROXIMITY -> "hud.mhwarfare.route.local";
                case RADIO -> "hud.mhwarfare.route.radio";
                case RADIO_SPEAKER -> "hud.mhwarfare.route.speaker";
            });

            // Names are cut to 92 px so that, starting at x 11, they end before the label at x
            // 109.
            String name = fit(font, speaker.name(), 92);
            graphics.m_280509_(5, rowY, WIDTH - 5, rowY + 15, 1997806872);
            graphics.m_280509_(5, rowY, 7, rowY + 15, accent);
            graphics.m_280056_(font, name, 11, rowY + 3, speaker.muted() ? -4752774 : -1, false);
            graphics.m_280614_(font, speaker.muted() ? Component.m_237115_("hud.mhwarfare.muted") : route, 109, rowY + 3, accent, false);
            // The 15 px bar starts at x 134 and ends at 149, inside the row, which ends at WIDTH -
            // 5 = 153.
            renderLevel(graphics, 134, rowY + 6, 15, speaker.levelPermille(), accent);
        }
    }

    private static void renderLevel(GuiGraphics graphics, int x, int y, int width, int levelPermille, int accent) {
        // Width scales with the clamped level: 500 gives 7.5, rounded to 8 px, while levels up to
        // 33 round to 0 px.
        int filled = (int) Math.round(width * (Math.max(0, Math.min(1_000, levelPermille)) / 1000.0));
        graphics.m_280509_(x, y, x + width, y + 4, -14077138);
        // A zero-width fill is skipped, leaving only the background bar.
        if (filled > 0) {
            graphics.m_280509_(x, y, x + filled, y + 4, accent);
        }
    }

    private static String fit(Font font, String value, int maxWidth) {
        if (font.m_92895_(value) <= maxWidth) {
            return value;
        }
        String shortened = value;
        // Drops one character at a time until the text plus the ellipsis fits. It stops at a
        // single character, so the result can still exceed maxWidth.
        while (shortened.length() > 1 && font.m_92895_(shortened + "…") > maxWidth) {
            shortened = shortened.substring(0, shortened.length() - 1);
        }
        return shortened + "…";
    }
}
