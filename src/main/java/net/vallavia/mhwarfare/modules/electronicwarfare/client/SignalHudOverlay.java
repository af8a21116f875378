/*
 * Draws a signal-status panel over drone control screens that are in FPV mode, after each screen
 * finishes rendering. The render handler gets the drone UUID from the open screen and skips fiber
 * views. Outside debug mode it also skips several FPV screen types. It then works out a scale and
 * a top-right anchor and samples ClientSignalLinkState for that drone. An empty sample draws the
 * acquiring panel; otherwise renderSnapshot draws state, strength, link and loss rows, and adds
 * range, channel and power rows when the debug flag is on. Every helper draws in unscaled panel
 * units from (0,0) inside one pushed pose, sharing PANEL_WIDTH and the two height constants as its
 * layout frame.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client;

import java.util.Optional;
import java.util.UUID;

import net.vallavia.mhwarfare.client.ui.ResponsiveGuiMath;
import net.vallavia.mhwarfare.modules.drones.client.screen.AlexaSpatiumControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.BabaYagaControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.HornetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.LancetControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.MavicControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.Molniya1ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.P1SunControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.UJ25ControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.WildHornetsControlScreen;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalChannelSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalFrequencyBand;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLinkState;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteType;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalTransport;
import net.vallavia.mhwarfare.modules.voice.client.config.VoiceClientSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SignalHudOverlay {
    /**
     * Sizes are in unscaled panel units; onScreenRender multiplies them by the chosen scale only
     * to place the panel.
     */
    private static final int PANEL_WIDTH = 154;
    private static final int NORMAL_HEIGHT = 53;
    /**
     * The lowest debug row is drawn at y+125, so this height leaves 14 units below it for that
     * line of text.
     */
    private static final int DEBUG_HEIGHT = 139;

    /**
     * Holds only static members and is never instantiated.
     */
    private SignalHudOverlay() {
    }

    /**
     * Runs on the client Forge bus after every screen render, and returns early when either of the
     * two client fields it checks is null.
     */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        // A null id means the screen is none of the FPV drone screens that activeFpvDrone
        // recognises, or it is not in FPV mode.
        UUID droneId = activeFpvDrone(event.getScreen());
        if (droneId == null || JammingVisualOverlay.isFiberView(event.getScreen())) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.f_91062_;
        int screenWidth = event.getScreen().f_96543_;
        int screenHeight = event.getScreen().f_96544_;
        // This one flag selects both the skip rule below and the panel's height and rows.
        boolean debugHudEnabled = minecraft.f_91066_.f_92063_;
        if (!debugHudEnabled) {
            // Outside debug mode the panel is not drawn on these FPV screens.
            boolean isV2FpvScreen = (event.getScreen() instanceof DroneControlScreen s && s.isFpvMode())
                    || (event.getScreen() instanceof MavicControlScreen m && m.isFpvMode())
                    || (event.getScreen() instanceof Molniya1ControlScreen mo && mo.isFpvMode())
                    || (event.getScreen() instanceof HornetControlScreen h && h.isFpvMode())
                    || (event.getScreen() instanceof LancetControlScreen l && l.isFpvMode())
                    || (event.getScreen() instanceof AlexaSpatiumControlScreen a && a.isFpvMode())
                    || (event.getScreen() instanceof UJ25ControlScreen u && u.isFpvMode());
            // WildHornets, P1Sun and BabaYaga screens are not in this list, so outside debug mode
            // they still get the compact panel.
            if (isV2FpvScreen) return;
        }
        int panelHeight = debugHudEnabled ? DEBUG_HEIGHT : NORMAL_HEIGHT;
        VoiceClientSettings settings = VoiceClientSettings.getInstance();
        // Settings are loaded on every render, before the two scale settings are read.
        settings.load();
        // Auto mode takes ResponsiveGuiMath.highGuiScaleCap of the window's GUI scale; manual mode
        // clamps the stored value to 0.5..2.0, so a stored 3.0 draws at 2.0.
        float scale = settings.ewSignalHudAutoScale()
                ? ResponsiveGuiMath.highGuiScaleCap(minecraft.m_91268_().m_85449_())
                : Mth.m_14036_((float) settings.ewSignalHudScale(), 0.5F, 2.0F);
        // Rounding up and the floor of 1 keep the footprint from being smaller than the drawn
        // panel; at scale 1.5 the compact panel takes 231 by 80 (79.5 rounded up).
        int scaledWidth = Math.max(1, (int) Math.ceil(PANEL_WIDTH * scale));
        int scaledHeight = Math.max(1, (int) Math.ceil(panelHeight * scale));
        // The margin grows with scale but never drops below 4: scale 1.5 gives 12 and scale 0.5
        // gives 4.
        int edgeMargin = Math.max(4, Math.round(8.0F * scale));
        // Right-aligns the panel inside the margin; with width 480 and scale 1.5 that is
        // 480-231-12 = 237. On a screen too narrow for it, the left edge is pinned at the margin
        // and the panel runs past the right side.
        int originX = Math.max(edgeMargin, screenWidth - scaledWidth - edgeMargin);
        int preferredY = Math.max(6, Math.round(56.0F * scale));
        // Prefers 56*scale from the top but moves up if the panel would cross the bottom margin,
        // and never above 6. Example: height 100, scaled height 80 and margin 12 give min(84, 8) =
        // 8.
        int originY = Math.max(6, Math.min(preferredY, screenHeight - scaledHeight - edgeMargin));
        Optional<ClientSignalLinkState.ClientSignalSnapshot> snapshot = ClientSignalLinkState.sample(droneId);
        // Push, translate to the origin, then scale, so the helpers can draw from (0,0) in
        // unscaled units. The matching pop after drawing keeps this transform from leaking into
        // later rendering.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(originX, originY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        if (snapshot.isEmpty()) {
            renderAcquiring(graphics, font, 0, 0);
        } else {
            renderSnapshot(graphics, font, 0, 0, snapshot.get(), debugHudEnabled);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Tests each FPV-capable screen type in turn and returns the UUID from the object that
     * screen's m_6262_() returns. Any other screen, or a listed screen that is not in FPV mode,
     * gives null.
     */
    private static UUID activeFpvDrone(Screen screen) {
        if (screen instanceof DroneControlScreen droneScreen && droneScreen.isFpvMode()) {
            return droneScreen.m_6262_().getDroneUUID();
        }
        if (screen instanceof WildHornetsControlScreen hornetScreen && hornetScreen.isFpvMode()) {
            return hornetScreen.m_6262_().getDroneUUID();
        }
        if (screen instanceof MavicControlScreen mavicScreen && mavicScreen.isFpvMode()) {
            return mavicScreen.m_6262_().getDroneUUID();
        }
        if (screen instanceof P1SunControlScreen p1SunScreen && p1SunScreen.isFpvMode()) {
            return p1SunScreen.m_6262_().getDroneUUID();
        }
        if (screen instanceof Molniya1ControlScreen molniyaScreen && molniyaScreen.isFpvMode()) {
            return molniyaScreen.m_6262_().getDroneUUID();
        }
        if (screen instanceof HornetControlScreen hornetScreen && hornetScreen.isFpvMode()) {
            return hornetScreen.m_6262_().getDroneUUID();
        }
        if (screen instanceof LancetControlScreen lancetScreen && lancetScreen.isFpvMode()) {
            return lancetScreen.m_6262_().getDroneUUID();
        }
        if (screen instanceof AlexaSpatiumControlScreen alexaScreen && alexaScreen.isFpvMode()) {
            return alexaScreen.m_6262_().getDroneUUID();
        }
        if (screen instanceof UJ25ControlScreen uj25Screen && uj25Screen.isFpvMode()) {
            return uj25Screen.m_6262_().getDroneUUID();
        }
        if (screen instanceof net.vallavia.mhwarfare.modules.drones.client.screen.BabaYagaControlScreen babaYagaScreen && babaYagaScreen.isFpvMode()) {
            return babaYagaScreen.m_6262_().getDroneUUID();
        }
        return null;
    }

    /**
     * Always uses the compact height and zero lit bars, even when the debug flag is on and
     * onScreenRender reserved the taller footprint.
     */
    private static void renderAcquiring(GuiGraphics graphics, Font font, int x, int y) {
        panel(graphics, x, y, NORMAL_HEIGHT, 0xFF8A97A0);
        graphics.m_280614_(font, Component.m_237115_("hud.mhwarfare.ew.title"), x + 8, y + 6, 0xFFE7EEF2, true);
        graphics.m_280614_(font, Component.m_237115_("hud.mhwarfare.ew.acquiring"), x + 8, y + 24, 0xFFB8C4CA, false);
        renderBars(graphics, x + 8, y + 40, 0.0D, 0xFF8A97A0);
    }

    private static void renderSnapshot(
            GuiGraphics graphics,
            Font font,
            int x,
            int y,
            ClientSignalLinkState.ClientSignalSnapshot snapshot,
            boolean debugHudEnabled
    ) {
        // The state colour is used for the side strip, the state label, the strength text and the
        // lit bars.
        int accent = stateColor(snapshot.state());
        // Recomputes the same height that onScreenRender used for placement, so the drawn panel
        // matches the space it reserved.
        int panelHeight = debugHudEnabled ? DEBUG_HEIGHT : NORMAL_HEIGHT;
        panel(graphics, x, y, panelHeight, accent);

        Component route = Component.m_237115_(
                snapshot.routeType() == SignalRouteType.RELAY
                        ? "hud.mhwarfare.ew.route.relay"
                        : "hud.mhwarfare.ew.route.direct"
        );
        Component state = Component.m_237115_(stateTranslation(snapshot.state()));
        graphics.m_280614_(font, Component.m_237115_("hud.mhwarfare.ew.title"), x + 8, y + 5, 0xFFEAF2F5, true);
        // The state label ends 7 units inside the panel's right edge, on the same line as the
        // title.
        drawRight(graphics, font, state, x + PANEL_WIDTH - 7, y + 5, accent);

        int strength = rounded(snapshot.strengthPercent());
        graphics.m_280614_(
                font,
                Component.m_237110_("hud.mhwarfare.ew.signal", strength),
                x + 8,
                y + 18,
                accent,
                true
        );
        // The bars start at x+88; five 7-wide bars 11 apart end at x+139, and the tallest (11)
        // reaches up to y+13.
        renderBars(graphics, x + PANEL_WIDTH - 66, y + 24, snapshot.strengthPercent(), accent);

        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.ew.link",
                        route,
                        rounded(snapshot.latencyMilliseconds())
                ),
                x + 8,
                y + 31,
                0xFFD8E1E5,
                false
        );
        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.ew.loss_interference",
                        rounded(snapshot.packetLossPercent()),
                        rounded(snapshot.interferencePercent())
                ),
                x + 8,
                y + 42,
                0xFFAEBAC0,
                false
        );

        // Compact mode ends after four rows, with the last at y+42, which fits within
        // NORMAL_HEIGHT of 53.
        if (!debugHudEnabled) {
            return;
        }

        // A one-unit divider just below the compact height separates the debug rows.
        graphics.m_280509_(x + 7, y + 54, x + PANEL_WIDTH - 7, y + 55, 0x554E626C);
        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.ew.range_distance",
                        rounded(snapshot.effectiveRangeBlocks()),
                        rounded(snapshot.distanceBlocks())
                ),
                x + 8,
                y + 59,
                0xFFC7D2D7,
                false
        );
        // Only control and telemetry quality are read from their channels; the video channel also
        // supplies the transport, band and channel number.
        SignalChannelSnapshot control = snapshot.controlChannel();
        SignalChannelSnapshot video = snapshot.videoChannel();
        SignalChannelSnapshot telemetry = snapshot.telemetryChannel();
        // Rows are not drawn in screen order: top to bottom they run y+59, 70, 81, 92, 103, 114,
        // 125, 11 units apart, and these two rows take the last two slots.
        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.signal.channel_quality",
                        rounded(control.qualityPercent()),
                        rounded(video.qualityPercent()),
                        rounded(telemetry.qualityPercent())
                ),
                x + 8, y + 114, 0xFFC7D2D7, false
        );
        // The band goes in as the plain short label from shortBand, not a translation key, and the
        // transport as a translated component.
        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.signal.video_profile",
                        Component.m_237115_(transportTranslation(video.transport())),
                        shortBand(video.frequencyBand()),
                        video.channel()
                ),
                x + 8, y + 125, 0xFFC7D2D7, false
        );
        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.ew.tx_rx",
                        rounded(snapshot.transmitPowerPercent()),
                        rounded(snapshot.receiveQualityPercent())
                ),
                x + 8, y + 70, 0xFFC7D2D7, false
        );
        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.ew.antenna_distance_loss",
                        rounded(snapshot.antennaHealthPercent()),
                        rounded(snapshot.distanceLossPercent())
                ),
                x + 8, y + 81, 0xFFC7D2D7, false
        );
        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.ew.jam_relay",
                        rounded(snapshot.jammingLossPercent()),
                        rounded(snapshot.relayBonusPercent())
                ),
                x + 8, y + 92, 0xFFC7D2D7, false
        );
        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "hud.mhwarfare.ew.channel_jamming",
                        rounded(snapshot.videoJammingPercent()),
                        rounded(snapshot.telemetryJammingPercent())
                ),
                x + 8, y + 103, 0xFFC7D2D7, false
        );
    }

    /**
     * Layers are painted back to front: a shadow offset by 2, the outer frame, a one-unit inner
     * border, a body inset by 2, and finally a 3-unit accent strip on the left that overdraws the
     * body.
     */
    private static void panel(GuiGraphics graphics, int x, int y, int height, int accent) {
        graphics.m_280509_(x + 2, y + 2, x + PANEL_WIDTH + 2, y + height + 2, 0x55000000);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + height, 0xD8080D10);
        graphics.m_280509_(x + 1, y + 1, x + PANEL_WIDTH - 1, y + height - 1, 0xFF26333A);
        graphics.m_280509_(x + 2, y + 2, x + PANEL_WIDTH - 2, y + height - 2, 0xE30C1418);
        graphics.m_280509_(x + 2, y + 2, x + 5, y + height - 2, accent);
    }

    /**
     * Lit bars = ceil(clamped percent / 20). For example, 41% gives ceil(2.05) = 3, any value
     * above 0 lights at least one bar, and 100% lights all five. NaN passes through the clamp and
     * casts to 0, so it lights none. Bar heights are 3, 5, 7, 9 and 11, all standing on one
     * baseline.
     */
    private static void renderBars(GuiGraphics graphics, int x, int baselineY, double strengthPercent, int accent) {
        int bars = (int) Math.ceil(Math.max(0.0D, Math.min(100.0D, strengthPercent)) / 20.0D);
        for (int bar = 0; bar < 5; bar++) {
            int height = 3 + bar * 2;
            int left = x + bar * 11;
            int color = bar < bars ? accent : 0xFF34434A;
            graphics.m_280509_(left, baselineY - height, left + 7, baselineY, color);
        }
    }

    /**
     * None of these switch expressions has a default, so the compiler requires a case for every
     * constant of the enum being switched on.
     */
    private static int stateColor(SignalLinkState state) {
        return switch (state) {
            case EXCELLENT -> 0xFF52E38B;
            case GOOD -> 0xFF67D4E8;
            case WEAK -> 0xFFF0C85A;
            case CRITICAL -> 0xFFFF8A4C;
            case LOST -> 0xFFFF5A63;
        };
    }

    private static String stateTranslation(SignalLinkState state) {
        return switch (state) {
            case EXCELLENT -> "hud.mhwarfare.ew.state.excellent";
            case GOOD -> "hud.mhwarfare.ew.state.good";
            case WEAK -> "hud.mhwarfare.ew.state.weak";
            case CRITICAL -> "hud.mhwarfare.ew.state.critical";
            case LOST -> "hud.mhwarfare.ew.state.lost";
        };
    }

    private static String transportTranslation(SignalTransport transport) {
        return switch (transport) {
            case FIBER_OPTIC -> "hud.mhwarfare.signal.transport.fiber";
            case ANALOG_RF -> "hud.mhwarfare.signal.transport.analog";
            case DIGITAL_RF -> "hud.mhwarfare.signal.transport.digital";
            case SATELLITE_RECEIVE -> "hud.mhwarfare.signal.transport.satellite";
            case NONE -> "hud.mhwarfare.signal.transport.none";
        };
    }

    /**
     * Returns display text rather than a translation key, so these labels are the same in every
     * language.
     */
    private static String shortBand(SignalFrequencyBand band) {
        return switch (band) {
            case SUB_GHZ -> "<1G";
            case GHZ_1_2 -> "1.2G";
            case GHZ_2_4 -> "2.4G";
            case GHZ_3_3 -> "3.3G";
            case GHZ_5_8 -> "5.8G";
            case GHZ_8_6 -> "8.6G";
            case DUAL_2_4_5_8 -> "2.4/5.8G";
            case MULTIBAND -> "MULTI";
            case SATELLITE -> "SAT";
            case NONE -> "--";
        };
    }

    /**
     * Subtracts the width the font reports for the text from rightX, so the text ends exactly at
     * rightX.
     */
    private static void drawRight(GuiGraphics graphics, Font font, Component text, int rightX, int y, int color) {
        graphics.m_280614_(font, text, rightX - font.m_92852_(text), y, color, false);
    }

    /**
     * NaN and infinities show as 0. Other values round half up, so 49.5 gives 50 and -0.5 gives 0,
     * before being cast to int.
     */
    private static int rounded(double value) {
        return (int) Math.round(Double.isFinite(value) ? value : 0.0D);
    }
}
