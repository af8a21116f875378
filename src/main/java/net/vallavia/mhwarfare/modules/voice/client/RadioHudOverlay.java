/*
 * Draws two client HUD elements after the game GUI renders: a status panel for the equipped radio,
 * and a small chip for local proximity voice or the microphone test. onRenderHud reads visibility
 * and scale settings from the VoiceClientController singleton. It places both elements in the
 * bottom-right corner, above the height the weapon HUD reserves, and stacks the chip just above
 * the radio panel when that panel is shown. Each element is drawn at origin in unscaled panel
 * units inside a translate-and-scale transform. The radio's own state comes from item data on the
 * stack, its live link state from the controller, and overlong text is shortened by fit.
 */
package net.vallavia.mhwarfare.modules.voice.client;

import java.util.Locale;

import net.vallavia.mhwarfare.modules.voice.radio.RadioConstants;
import net.vallavia.mhwarfare.modules.voice.radio.RadioEncryptionKey;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioModel;
import net.vallavia.mhwarfare.modules.voice.radio.RadioNetworkMode;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceActivationMode;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHud;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RadioHudOverlay {
    /**
     * Unscaled panel size. renderRadioPanel lays out every element against these, and onRenderHud
     * scales them to size the on-screen footprint.
     */
    private static final int PANEL_WIDTH = 184;
    private static final int PANEL_HEIGHT = 92;

    private RadioHudOverlay() {
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draws nothing when the player field is null, when the options flag is set, or while a
        // screen is open.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) {
            return;
        }

        VoiceClientController controller = VoiceClientController.getInstance();
        boolean localVoiceHud = controller.settings().showLocalVoiceHud();
        boolean radioHud = controller.settings().showRadioHud();
        // With both HUD settings off, there is no need to look up the radio or compute a layout.
        if (!localVoiceHud && !radioHud) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = event.getWindow().m_85445_();
        int screenHeight = event.getWindow().m_85446_();
        ItemStack radio = RadioEquipmentApi.getEquippedRadio(minecraft.f_91074_);
        float radioScale = (float) controller.settings().radioHudScale();
        float localScale = (float) controller.settings().localVoiceHudScale();
        // The radio panel and the local chip have separate scales, so each footprint is computed
        // with its own factor. The chip's 15 matches the height hard-coded in
        // renderLocalVoiceChip.
        int scaledWidth = scaledSize(PANEL_WIDTH, radioScale);
        int scaledHeight = scaledSize(PANEL_HEIGHT, radioScale);
        int localWidth = scaledSize(PANEL_WIDTH, localScale);
        int localHeight = scaledSize(15, localScale);
        // The panel needs both the setting and a non-empty equipped stack. The chip below can
        // still show without it.
        boolean radioPanel = radioHud && !radio.m_41619_();
        int bottomReserved = ClientWeaponHud.reservedBottomHeight(minecraft);
        // Fallback anchor. It is replaced by the real top edge whenever the panel is drawn.
        int radioPanelY = screenHeight - 44 - bottomReserved;
        if (radioPanel) {
            // Right-aligned with an 8 px margin; the floor of 5 keeps an oversized panel on
            // screen. Example: screenWidth 320 and scaledWidth 184 give 320 - 184 - 8 = 128.
            int x = Math.max(5, screenWidth - scaledWidth - 8);
            // Sits 44 px plus the weapon HUD's reserved height above the bottom. Example: height
            // 480, scaledHeight 92 and reserved 20 give 480 - 92 - 44 - 20 = 324.
            int y = Math.max(5, screenHeight - scaledHeight - 44 - bottomReserved);
            radioPanelY = y;
            renderScaledRadioPanel(graphics, minecraft.f_91062_, x, y, radioScale, radio, controller);
        }

        if (localVoiceHud) {
            int localX = Math.max(5, screenWidth - localWidth - 8);
            // With the panel, the chip sits 3 px above its top edge (324 - 15 - 3 = 306 in the
            // example above). Without it, the chip takes a fixed slot (480 - 15 - 53 - 20 = 392).
            int localY = radioPanel
                    ? Math.max(5, radioPanelY - localHeight - 3)
                    : Math.max(5, screenHeight - localHeight - 53 - bottomReserved);
            renderScaledLocalVoiceChip(graphics, minecraft.f_91062_, localX, localY, localScale, controller);
        }
    }

    private static void renderScaledRadioPanel(
            GuiGraphics graphics,
            Font font,
            int unscaledX,
            int unscaledY,
            float scale,
            ItemStack radio,
            VoiceClientController controller
    ) {
        // Moves to the panel origin, then scales x and y only. renderRadioPanel can then draw at
        // 0,0 in unscaled units. The first and last calls bracket the transform so it does not
        // carry into later HUD drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(unscaledX, unscaledY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        renderRadioPanel(graphics, font, 0, 0, radio, controller);
        graphics.m_280168_().m_85849_();
    }

    private static void renderScaledLocalVoiceChip(
            GuiGraphics graphics,
            Font font,
            int unscaledX,
            int unscaledY,
            float scale,
            VoiceClientController controller
    ) {
        // Same bracketed translate-and-scale as the radio panel, so the chip's fixed 184x15 layout
        // grows or shrinks with its own setting.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(unscaledX, unscaledY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        renderLocalVoiceChip(graphics, font, 0, 0, controller);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Rounds up so a scaled element is never undersized, with a minimum of 1. Examples: 15 * 0.7 =
     * 10.5 gives 11, 92 * 0.5 gives 46, and a zero scale gives 1.
     */
    private static int scaledSize(int original, float scale) {
        return Math.max(1, (int) Math.ceil(original * scale));
    }

    private static void renderRadioPanel(
            GuiGraphics graphics,
            Font font,
            int x,
            int y,
            ItemStack radio,
            VoiceClientController controller
    ) {
        // Battery and antenna are in permille (0 to 1000). A battery at or below zero counts as
        // depleted even if the power flag is set.
        int battery = RadioItemData.getBatteryPermille(radio);
        int antenna = RadioItemData.getAntennaHealthPermille(radio);
        boolean depleted = battery <= 0;
        boolean powered = RadioItemData.isPowered(radio);
        // Every live link flag requires power. The flags are also mutually narrowed: transmitting
        // excludes pending PTT, busy and receiving, and pending PTT excludes receiving. Busy and
        // receiving can still both be true.
        boolean localTransmitting = powered && controller.isRadioTransmitActive();
        boolean pttPending = powered && !localTransmitting && controller.isRadioPttPending();
        boolean busy = powered && !localTransmitting && controller.isRadioChannelBusy();
        boolean receiving = powered && !localTransmitting && !pttPending && controller.isRadioReceiving();
        boolean receivedFromRelay = receiving && controller.lastRadioRelayed();
        int channel = RadioItemData.getChannel(radio);
        // Bar strength is the last received signal while receiving, full while transmitting, and
        // -1 (no bars) otherwise.
        int signalPermille = receiving ? controller.lastRadioSignalPermille() : localTransmitting ? 1000 : -1;
        RadioNetworkMode networkMode = RadioItemData.getNetworkMode(radio);
        RadioEncryptionKey encryptionKey = RadioItemData.getEncryptionKey(radio);
        // Precedence is depleted, off, transmitting, busy, PTT pending, receiving, then ready. The
        // state label below uses the same order, so its colour and text always agree.
        int accent = depleted
                ? 0xFFE04343
                : !powered ? 0xFFE25050
                : localTransmitting ? 0xFFFFB23F
                : busy ? 0xFFFF6258
                : pttPending ? 0xFFFFD166
                : receiving ? 0xFF53E38F
                : 0xFF6CB7A1;
        String state = depleted
                ? Component.m_237115_("hud.mhwarfare.radio_state.empty").getString()
                : !powered ? Component.m_237115_("hud.mhwarfare.radio_state.off").getString()
                : localTransmitting ? Component.m_237115_("hud.mhwarfare.radio_state.tx").getString()
                : busy ? Component.m_237115_("hud.mhwarfare.radio_state.busy").getString()
                : pttPending ? Component.m_237115_("hud.mhwarfare.radio_state.ptt").getString()
                : receiving ? Component.m_237115_("hud.mhwarfare.radio_state.rx").getString()
                : Component.m_237115_("hud.mhwarfare.radio_state.ready").getString();

        // Shadow offset by 3 px, outer frame, 1 px border, then inner fill. The layers are drawn
        // back to front and must keep this order. Next come the accent stripe on the left edge and
        // three divider lines.
        graphics.m_280509_(x + 3, y + 3, x + PANEL_WIDTH + 3, y + PANEL_HEIGHT + 3, 0x66000000);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xE8060A08);
        graphics.m_280509_(x + 1, y + 1, x + PANEL_WIDTH - 1, y + PANEL_HEIGHT - 1, 0xFF3E4B44);
        graphics.m_280509_(x + 2, y + 2, x + PANEL_WIDTH - 2, y + PANEL_HEIGHT - 2, 0xE8121915);
        graphics.m_280509_(x + 2, y + 2, x + 5, y + PANEL_HEIGHT - 2, accent);
        graphics.m_280509_(x + 5, y + 21, x + PANEL_WIDTH - 2, y + 22, 0x884A5B52);
        graphics.m_280509_(x + 5, y + 59, x + PANEL_WIDTH - 2, y + 60, 0x553D4B43);
        graphics.m_280509_(x + 5, y + 72, x + PANEL_WIDTH - 2, y + 73, 0x553D4B43);

        graphics.m_280480_(radio, x + 8, y + 4);
        RadioModel radioModel = RadioItemData.getModel(radio);
        graphics.m_280056_(font, radioModel.shortName(), x + 29, y + 5, 0xFFE6F0EA, true);
        graphics.m_280614_(font, Component.m_237115_("hud.mhwarfare.radio_subtitle"), x + 29, y + 13, 0xFF7F968A, false);
        // Blink the top edge while the channel is busy
        if (busy && ((System.currentTimeMillis() / 220L) & 1L) == 0L) {
            graphics.m_280509_(x + 2, y + 2, x + PANEL_WIDTH - 2, y + 4, 0xCCFF6258);
        }

        // The badge is at least 24 px wide and grows with the label plus 10 px padding. It is
        // right-aligned 7 px inside the panel edge and has a 2 px accent stripe.
        int stateWidth = Math.max(24, font.m_92895_(state) + 10);
        int stateX = x + PANEL_WIDTH - stateWidth - 7;
        graphics.m_280509_(stateX, y + 5, stateX + stateWidth, y + 17, 0xCC050807);
        graphics.m_280509_(stateX, y + 5, stateX + 2, y + 17, accent);
        graphics.m_280137_(font, state, stateX + stateWidth / 2 + 1, y + 7, accent);

        graphics.m_280614_(font, Component.m_237110_("hud.mhwarfare.radio_channel", channel), x + 9, y + 28, 0xFFFFFFFF, true);
        graphics.m_280614_(
                font,
                Component.m_237110_("hud.mhwarfare.radio_frequency", String.format(Locale.ROOT, "%.3f", RadioConstants.frequencyForChannel(channel))),
                x + 9,
                y + 40,
                0xFFA8B7AF,
                false
        );

        Component signalLabel = Component.m_237115_(localTransmitting ? "hud.mhwarfare.radio_mic" : "hud.mhwarfare.radio_signal");
        graphics.m_280614_(font, signalLabel, x + 98, y + 27, 0xFF71857A, false);
        if (localTransmitting) {
            // The microphone level is a percentage, so multiplying by 10 converts it to the
            // permille scale the meter expects.
            renderMeter(graphics, x + 99, y + 41, 68, controller.microphoneLevelPercent() * 10, accent);
        } else {
            renderSignalBars(graphics, x + 99, y + 47, signalPermille, accent);
            // The relay tag appears only when not transmitting, since the mic meter takes that
            // area otherwise.
            if (receivedFromRelay) {
                String relay = Component.m_237115_("hud.mhwarfare.radio_route_relay").getString();
                int relayWidth = font.m_92895_(relay) + 8;
                int relayX = x + PANEL_WIDTH - relayWidth - 8;
                graphics.m_280509_(relayX, y + 36, relayX + relayWidth, y + 48, 0xCC07100C);
                graphics.m_280509_(relayX, y + 36, relayX + 2, y + 48, 0xFF5AD99A);
                graphics.m_280137_(font, relay, relayX + relayWidth / 2 + 1, y + 38, 0xFF78E5AF);
            }
        }

        String networkLabel = switch (networkMode) {
            case OPEN -> Component.m_237115_("hud.mhwarfare.radio_network.open").getString();
            case SECURE -> Component.m_237110_("hud.mhwarfare.radio_network.secure", encryptionKey.shortLabel()).getString();
            case TEAM -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // The client player is looked up again here because this method does not receive
                // it. A null team falls back to a translated placeholder.
                String teamName = minecraft.f_91074_ != null && minecraft.f_91074_.m_5647_() != null
                        ? minecraft.f_91074_.m_5647_().m_5758_()
                        : Component.m_237115_("hud.mhwarfare.radio_no_team").getString();
                yield Component.m_237110_("hud.mhwarfare.radio_network.team", teamName).getString();
            }
        };
        // 168 leaves an 8 px left margin inside the 184 px panel.
        networkLabel = fit(font, networkLabel, 168);
        graphics.m_280056_(font, networkLabel, x + 8, y + 51, 0xFFD1B56A, false);

        // The order here differs from the state badge: receiving is checked before busy and before
        // power. The help lines reflect the HOLD or TOGGLE activation mode. TEAM mode warns when
        // the player has no team.
        String status;
        if (depleted) {
            status = Component.m_237115_("hud.mhwarfare.radio_replace_battery").getString();
        } else if (receiving) {
            String speaker = controller.lastRadioSpeakerName();
            status = speaker == null || speaker.isBlank()
                    ? Component.m_237115_("hud.mhwarfare.radio_incoming").getString()
                    : Component.m_237110_("hud.mhwarfare.radio_speaker", speaker).getString();
            if (receivedFromRelay) {
                status = Component.m_237110_("hud.mhwarfare.radio_incoming_relay", status).getString();
            }
        } else if (localTransmitting) {
            status = Component.m_237115_(
                    controller.settings().radioActivationMode() == VoiceActivationMode.HOLD
                            ? "hud.mhwarfare.radio_ptt_active_hold"
                            : "hud.mhwarfare.radio_ptt_active_toggle"
            ).getString();
        } else if (busy) {
            status = Component.m_237115_("hud.mhwarfare.radio_channel_busy").getString();
        } else if (pttPending) {
            status = Component.m_237115_("hud.mhwarfare.radio_requesting").getString();
        } else if (!powered) {
            status = Component.m_237115_("hud.mhwarfare.radio_power_hint").getString();
        } else if (networkMode == RadioNetworkMode.TEAM && Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.m_5647_() == null) {
            status = Component.m_237115_("hud.mhwarfare.radio_team_required").getString();
        } else {
            status = Component.m_237115_(
                    controller.settings().radioActivationMode() == VoiceActivationMode.HOLD
                            ? "hud.mhwarfare.radio_controls_hint_hold"
                            : "hud.mhwarfare.radio_controls_hint_toggle"
            ).getString();
        }
        status = fit(font, status, 168);
        graphics.m_280056_(font, status, x + 8, y + 63, powered ? 0xFF9EB1A7 : 0xFFE28C8C, false);

        // Both meters switch to a warning colour at a threshold: battery at 200 permille (20%) or
        // below, antenna at 300 or below.
        int batteryColor = battery > 200 ? 0xFF61D985 : 0xFFE65D55;
        int antennaColor = antenna > 300 ? 0xFF72BE9B : 0xFFE67855;

        // Integer division turns permille into whole percent and truncates. For example, 537 shows
        // as 53.
        graphics.m_280614_(font, Component.m_237110_("hud.mhwarfare.radio_battery", battery / 10), x + 8, y + 78, batteryColor, false);
        renderMeter(graphics, x + 48, y + 80, 38, battery, batteryColor);
        graphics.m_280614_(font, Component.m_237110_("hud.mhwarfare.radio_antenna", antenna / 10), x + 96, y + 78, antennaColor, false);
        renderMeter(graphics, x + 142, y + 80, 34, antenna, antennaColor);
    }

    private static void renderSignalBars(GuiGraphics graphics, int x, int bottom, int signalPermille, int accent) {
        // Each bar covers 200 permille, rounded up. 450 gives ceil(2.25) = 3 bars, any positive
        // value lights at least one, 1000 gives 5, and a negative value lights none.
        int bars = signalPermille < 0 ? 0 : Math.max(0, Math.min(5, (int) Math.ceil(signalPermille / 200.0D)));
        for (int index = 0; index < 5; index++) {
            // Bars rise by 2 px each, from 3 to 11 px tall. They are 6 px wide on a 9 px pitch and
            // share a bottom edge.
            int height = 3 + index * 2;
            int barX = x + index * 9;
            int color = index < bars ? accent : 0xFF344039;
            graphics.m_280509_(barX, bottom - height, barX + 6, bottom, color);
        }
    }

    private static void renderMeter(GuiGraphics graphics, int x, int y, int width, int permille, int color) {
        // Input is clamped to 0..1000 before scaling. For example, width 38 at 537 gives
        // round(20.406) = 20 filled px.
        int clamped = Math.max(0, Math.min(1000, permille));
        int filled = (int) Math.round(width * (clamped / 1000.0D));
        graphics.m_280509_(x, y, x + width, y + 4, 0xFF27312C);
        // The empty track is always drawn. The fill is drawn only when at least one pixel rounds
        // in.
        if (filled > 0) {
            graphics.m_280509_(x, y, x + filled, y + 4, color);
        }
    }

    private static void renderLocalVoiceChip(GuiGraphics graphics, Font font, int x, int y, VoiceClientController controller) {
        // Local transmission yields to radio transmission, so the chip never claims local voice
        // while the radio is keyed. With neither local voice nor the mic test active, the chip is
        // not drawn at all.
        boolean transmitting = controller.isLocalTransmitActive() && !controller.isRadioTransmitActive();
        boolean testing = controller.isMonitorEnabled();
        if (!transmitting && !testing) {
            return;
        }

        int width = PANEL_WIDTH;
        int height = 15;
        int accent = transmitting ? 0xFF58D98B : 0xFF6DBDE8;
        ProximityVoiceMode mode = controller.settings().proximityVoiceMode();
        // When transmitting, the line shows the proximity mode name, its range rounded to whole
        // blocks, and the local activation mode. Otherwise it shows the mic-test label.
        String text = transmitting
                ? Component.m_237110_(
                        "hud.mhwarfare.local_voice_mode",
                        Component.m_237115_("proximity_mode.mhwarfare." + mode.configValue()),
                        Math.round(mode.rangeBlocks()),
                        Component.m_237115_(switch (controller.settings().localActivationMode()) {
                            case HOLD -> "voice_activation.mhwarfare.hold";
                            case TOGGLE -> "voice_activation.mhwarfare.toggle";
                            case VOICE -> "voice_activation.mhwarfare.voice";
                        })
                ).getString()
                : Component.m_237115_("hud.mhwarfare.mic_test").getString();
        // Width minus 58 reserves room on the right for the 34 px meter drawn 42 px from the edge.
        text = fit(font, text, width - 58);

        graphics.m_280509_(x + 2, y + 2, x + width + 2, y + height + 2, 0x55000000);
        graphics.m_280509_(x, y, x + width, y + height, 0xD80A100D);
        graphics.m_280509_(x, y, x + 3, y + height, accent);
        graphics.m_280056_(font, text, x + 7, y + 4, accent, true);
        renderMeter(graphics, x + width - 42, y + 6, 34, controller.microphoneLevelPercent() * 10, accent);
    }

    /**
     * Returns the string unchanged if it fits. Otherwise it drops trailing characters until the
     * text plus "..." fits or one character remains, so a very narrow limit can still yield a
     * result wider than maxWidth.
     */
    private static String fit(Font font, String value, int maxWidth) {
        if (font.m_92895_(value) <= maxWidth) {
            return value;
        }
        String trimmed = value;
        while (trimmed.length() > 1 && font.m_92895_(trimmed + "...") > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + "...";
    }
}
