/*
 * Container screen for the handheld detector. The left panel shows battery, power, scanning band,
 * scan progress, selected-signal strength and the signal count, read each frame from the
 * ChuykaClientState snapshot. The view area shows either a clickable list of up to five signals
 * or, in intercept mode, the FPV video with a noise overlay. Buttons and list clicks only send
 * ChuykaDetectorCommandC2SPacket commands, and their results come back through the snapshot. The
 * local interceptMode flag follows ClientDroneFpvManager: it is set when an intercept starts or is
 * adopted from the held detector and cleared when the feed stops. On close, the session either
 * goes back to ChuykaHeldVideoController or the frame is released.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client.screen;

import java.util.List;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.client.ClientDroneFpvManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaClientState;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaHeldVideoController;
import net.vallavia.mhwarfare.modules.electronicwarfare.client.ChuykaVideoFrame;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.ChuykaDetectorMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.ElectronicWarfareNetwork;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.ChuykaDetectorCommandC2SPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.ChuykaScanSnapshotS2CPacket;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalFrequencyBand;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/** Service GUI for the handheld signal detector and passive FPV intercept viewer. */
public final class ChuykaDetectorScreen extends AbstractContainerScreen<ChuykaDetectorMenu> {
    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("mhwarfare", "textures/gui/chuika_4_0_screen.png");
    private static final ResourceLocation ICONS =
            new ResourceLocation("mhwarfare", "textures/gui/chuika_4_0_icons.png");

    /**
     * Video/list area in pixels relative to the GUI origin; drawing insets it by 2 px on each
     * side.
     */
    private static final int VIEW_X = 96;
    private static final int VIEW_Y = 40;
    private static final int VIEW_WIDTH = 148;
    private static final int VIEW_HEIGHT = 112;
    /**
     * Measured from the GUI top, not from VIEW_Y. Five 18 px rows put the last row at 50 + 72 =
     * 122, which is why the click area in m_6375_ ends at 140.
     */
    private static final int LIST_START_Y = 50;
    private static final int LIST_ROW_HEIGHT = 18;
    private static final int MAX_VISIBLE_SIGNALS = 5;

    private Button powerButton;
    private Button nextButton;
    private Button videoButton;
    /**
     * True while this screen owns or has adopted an FPV intercept. It switches the view from the
     * signal list to video and disables list clicks and the next button.
     */
    private boolean interceptMode;

    public ChuykaDetectorScreen(ChuykaDetectorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The GUI is sized 256x256 to match the background texture sampled whole in m_7286_.
        this.f_97726_ = 256;
        this.f_97727_ = 256;
        this.f_97728_ = 14;
        this.f_97729_ = 11;
        this.f_97730_ = 0;
        this.f_97731_ = 0;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The power and video buttons start with empty labels; refreshButtons fills them in right
        // after creation and again every tick.
        powerButton = m_142416_(Button.m_253074_(Component.m_237119_(),
                        ignored -> send(ChuykaDetectorCommandC2SPacket.Action.TOGGLE_POWER, null))
                .m_252987_(this.f_97735_ + 13, this.f_97736_ + 220, 58, 20)
                .m_253136_());
        nextButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.chuyka.next"),
                        ignored -> send(ChuykaDetectorCommandC2SPacket.Action.NEXT_SIGNAL, null))
                .m_252987_(this.f_97735_ + 76, this.f_97736_ + 220, 58, 20)
                .m_253136_());
        videoButton = m_142416_(Button.m_253074_(Component.m_237119_(), ignored -> toggleVideo())
                .m_252987_(this.f_97735_ + 139, this.f_97736_ + 220, 104, 20)
                .m_253136_());
        // Adoption must run before refreshButtons so the first labels already reflect intercept
        // mode.
        adoptHeldSessionIfPresent();
        refreshButtons();
    }

    /** Re-attaches this GUI to a held detector already intercepting the selected signal. */
    private void adoptHeldSessionIfPresent() {
        ChuykaScanSnapshotS2CPacket.Entry selected = ChuykaClientState.get().selectedSignal();
        if (selected == null || !ClientDroneFpvManager.isChuykaIntercepting(selected.sourceId())) {
            return;
        }
        interceptMode = true;
        ChuykaHeldVideoController.noteMenuHandoff(selected.sourceId(), true);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Checked every tick, because the feed can end through ClientDroneFpvManager without any
        // button here being pressed.
        if (interceptMode && !ClientDroneFpvManager.isActive()) {
            // The feed stopped outside this screen; leave intercept mode.
            interceptMode = false;
        }
        refreshButtons();
    }

    /**
     * Skips calls that arrive before m_7856_ has created the buttons.
     */
    private void refreshButtons() {
        if (powerButton == null) {
            return;
        }
        ChuykaClientState.Snapshot snapshot = ChuykaClientState.get();
        powerButton.m_93666_(Component.m_237115_(snapshot.powered()
                ? "screen.mhwarfare.chuyka.power_off"
                : "screen.mhwarfare.chuyka.power_on"));
        videoButton.m_93666_(Component.m_237115_(interceptMode
                ? "screen.mhwarfare.chuyka.video_close"
                : "screen.mhwarfare.chuyka.video_open"));
        // Cycling signals is blocked while video is open. The video button needs power and a
        // selected signal in both modes.
        nextButton.f_93623_ = snapshot.powered() && !snapshot.signals().isEmpty() && !interceptMode;
        videoButton.f_93623_ = snapshot.powered() && snapshot.selectedSignal() != null;
    }

    /**
     * Closing sends CLOSE_VIDEO and stops the local feed. Opening first tries the local intercept
     * and sends OPEN_VIDEO only if that start succeeded, so the server is never told about a feed
     * the client could not start.
     */
    private void toggleVideo() {
        if (interceptMode) {
            send(ChuykaDetectorCommandC2SPacket.Action.CLOSE_VIDEO, null);
            ClientDroneFpvManager.stop();
            interceptMode = false;
            return;
        }

        ChuykaScanSnapshotS2CPacket.Entry selected = ChuykaClientState.get().selectedSignal();
        if (selected != null && ClientDroneFpvManager.startChuykaIntercept(selected.sourceId())) {
            interceptMode = true;
            send(ChuykaDetectorCommandC2SPacket.Action.OPEN_VIDEO, selected.sourceId());
        }
    }

    private static void send(ChuykaDetectorCommandC2SPacket.Action action, UUID sourceId) {
        ElectronicWarfareNetwork.sendToServer(new ChuykaDetectorCommandC2SPacket(action, sourceId));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the dimmed background goes first, then the container and widgets, then
        // tooltips on top.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(BACKGROUND, this.f_97735_, this.f_97736_,
                0.0F, 0.0F, this.f_97726_, this.f_97727_, 256, 256);
        ChuykaClientState.Snapshot snapshot = ChuykaClientState.get();
        drawServicePanel(graphics, snapshot);
        if (interceptMode) {
            // When the remote view is ready but ChuykaVideoFrame.draw reports it drew nothing, the
            // inset view is filled with near-black instead. When the view is not ready,
            // drawVideoOverlay paints the status panel.
            if (ClientDroneFpvManager.isRemoteViewReady()
                    && !ChuykaVideoFrame.draw(graphics,
                    this.f_97735_ + VIEW_X + 2,
                    this.f_97736_ + VIEW_Y + 2,
                    VIEW_WIDTH - 4,
                    VIEW_HEIGHT - 4)) {
                graphics.m_280509_(this.f_97735_ + VIEW_X + 2,
                        this.f_97736_ + VIEW_Y + 2,
                        this.f_97735_ + VIEW_X + VIEW_WIDTH - 2,
                        this.f_97736_ + VIEW_Y + VIEW_HEIGHT - 2,
                        0xFF050708);
            }
            drawVideoOverlay(graphics, snapshot);
        } else {
            drawSignalList(graphics, snapshot);
        }
    }

    private void drawServicePanel(GuiGraphics graphics, ChuykaClientState.Snapshot snapshot) {
        int x = this.f_97735_;
        int y = this.f_97736_;

        // Battery icon stage is ceil(percent / 34) clamped to 0–3: 0% gives 0, 1–34% gives 1,
        // 35–68% gives 2 and 69–100% gives 3.
        int batteryStage = Mth.m_14045_((int) Math.ceil(snapshot.batteryPercent() / 34.0), 0, 3);
        blitIcon(graphics, batteryStage, 0, x + 17, y + 40);
        graphics.m_280056_(this.f_96547_, snapshot.batteryPercent() + "%", x + 36, y + 44,
                snapshot.batteryPercent() > 20 ? 0xFF9BD07D : 0xFFE36B55, false);

        blitIcon(graphics, 6, 0, x + 17, y + 66);
        graphics.m_280614_(this.f_96547_, Component.m_237115_(snapshot.powered()
                        ? "screen.mhwarfare.chuyka.scanning"
                        : "screen.mhwarfare.chuyka.offline"),
                x + 36, y + 70, snapshot.powered() ? 0xFFD9DB9A : 0xFF858A78, false);

        // The band picks a column in icon row 1; unlisted bands fall back to column 0.
        int bandIcon = switch (snapshot.scanningBand()) {
            case GHZ_1_2 -> 0;
            case GHZ_3_3 -> 1;
            case GHZ_5_8 -> 2;
            case GHZ_8_6 -> 3;
            default -> 0;
        };
        blitIcon(graphics, bandIcon, 1, x + 17, y + 92);
        graphics.m_280056_(this.f_96547_, bandLabel(snapshot.scanningBand()), x + 36, y + 96, 0xFFE5D9A0, false);
        // Scales progress from permille to a 62 px bar inside the 64 px track, e.g. 500 permille
        // gives 31 px.
        int progressWidth = snapshot.scanProgressPermille() * 62 / 1000;
        graphics.m_280509_(x + 17, y + 116, x + 81, y + 122, 0xFF171A1B);
        graphics.m_280509_(x + 18, y + 117, x + 18 + progressWidth, y + 121, 0xFF8D9694);

        ChuykaScanSnapshotS2CPacket.Entry selected = snapshot.selectedSignal();
        // Uses the same 340/670 thresholds as strengthColor: no selection shows column 4, under
        // 340 shows 5, under 670 shows 6 and anything higher shows 7.
        int signalStage = selected == null ? 0 : selected.strengthPermille() >= 670 ? 3
                : selected.strengthPermille() >= 340 ? 2 : 1;
        blitIcon(graphics, 4 + signalStage, 1, x + 17, y + 137);
        graphics.m_280614_(this.f_96547_, selected == null
                        ? Component.m_237115_("screen.mhwarfare.chuyka.no_signal")
                        : Component.m_237113_(Math.round(selected.strengthPermille() / 10.0F) + "%"),
                x + 36, y + 141, selected == null ? 0xFF8D927F : 0xFFAEC784, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.chuyka.found",
                snapshot.signals().size()), x + 17, y + 169, 0xFFD1CEAA, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.chuyka.passive"),
                x + 17, y + 184, 0xFF828875, false);
    }

    private void drawSignalList(GuiGraphics graphics, ChuykaClientState.Snapshot snapshot) {
        int x = this.f_97735_ + VIEW_X;
        int y = this.f_97736_;
        // Here y is the GUI top, not the view top, so VIEW_Y is added at each use.
        graphics.m_280509_(x + 2, y + VIEW_Y + 2, x + VIEW_WIDTH - 2, y + VIEW_Y + VIEW_HEIGHT - 2, 0xE817211B);
        if (!snapshot.powered()) {
            centeredInView(graphics, Component.m_237115_("screen.mhwarfare.chuyka.power_required"), y + VIEW_Y + 51,
                    0xFF8E927D);
            return;
        }

        List<ChuykaScanSnapshotS2CPacket.Entry> signals = snapshot.signals();
        if (signals.isEmpty()) {
            centeredInView(graphics, Component.m_237115_("screen.mhwarfare.chuyka.searching"), y + VIEW_Y + 51,
                    0xFFB5B28E);
            return;
        }

        for (int i = 0; i < signals.size() && i < MAX_VISIBLE_SIGNALS; i++) {
            ChuykaScanSnapshotS2CPacket.Entry signal = signals.get(i);
            int rowY = y + LIST_START_Y + i * LIST_ROW_HEIGHT;
            // Highlights the row matching the snapshot's selected id, so the marker moves only
            // when the server's next snapshot changes the selection.
            boolean selected = signal.sourceId().equals(snapshot.selectedSignalId());
            if (selected) {
                graphics.m_280509_(x + 6, rowY - 2, x + VIEW_WIDTH - 6, rowY + 14, 0xCC343A3B);
            }
            graphics.m_280056_(this.f_96547_, bandLabel(signal.band()) + "  CH" + signal.channel(),
                    x + 10, rowY, selected ? 0xFFF1E7AE : 0xFFB9BD98, false);
            graphics.m_280056_(this.f_96547_, Math.round(signal.strengthPermille() / 10.0F) + "%",
                    x + VIEW_WIDTH - 34, rowY, strengthColor(signal.strengthPermille()), false);
            // Bar width is strength scaled to the 128 px track, e.g. 500 permille gives 64 px.
            int barWidth = signal.strengthPermille() * (VIEW_WIDTH - 20) / 1000;
            graphics.m_280509_(x + 10, rowY + 10, x + VIEW_WIDTH - 10, rowY + 12, 0xFF202526);
            graphics.m_280509_(x + 10, rowY + 10, x + 10 + barWidth, rowY + 12,
                    strengthColor(signal.strengthPermille()));
        }
    }

    private void drawVideoOverlay(GuiGraphics graphics, ChuykaClientState.Snapshot snapshot) {
        int x = this.f_97735_ + VIEW_X;
        int y = this.f_97736_ + VIEW_Y;
        if (!ClientDroneFpvManager.isRemoteViewReady()) {
            graphics.m_280509_(x + 2, y + 2, x + VIEW_WIDTH - 2, y + VIEW_HEIGHT - 2, 0xE80D120E);
            centeredInView(graphics, ClientDroneFpvManager.getConnectionStatusMessage(), y + 50, 0xFFBEBB92);
            return;
        }

        ChuykaScanSnapshotS2CPacket.Entry signal = snapshot.selectedSignal();
        int strength = signal == null ? 0 : signal.strengthPermille();
        int interference = signal == null ? 1000 : signal.interferencePermille();
        // Weak or jammed signals draw more static lines. Strength 800 with interference 250 gives
        // 200 / 90 + 250 / 125 = 2 + 2 = 4 lines. No signal counts as strength 0 and interference
        // 1000, giving 11 + 8 = 19, clamped to 18.
        int noise = Mth.m_14045_((1000 - strength) / 90 + interference / 125, 1, 18);
        // Uses game time, so the static pattern changes once per tick and stays still between
        // frames within a tick; it is frozen at 0 when there is no level.
        long time = this.f_96541_ != null && this.f_96541_.f_91073_ != null
                ? this.f_96541_.f_91073_.m_46467_() : 0L;
        // The scissor keeps lines that would overrun the view inside the inset area; it is
        // disabled again after the loop.
        graphics.m_280588_(x + 2, y + 2, x + VIEW_WIDTH - 2, y + VIEW_HEIGHT - 2);
        for (int i = 0; i < noise; i++) {
            // Mixes the tick and the line index into a seed whose shifted bits give each line's
            // row, start column and width (8–35 px).
            long seed = time * 341873128712L + i * 132897987541L;
            int lineY = y + 3 + Math.floorMod((int) (seed ^ (seed >>> 32)), VIEW_HEIGHT - 6);
            int lineX = x + 3 + Math.floorMod((int) (seed >>> 9), Math.max(1, VIEW_WIDTH - 30));
            int lineWidth = 8 + Math.floorMod((int) (seed >>> 21), 28);
            graphics.m_280509_(lineX, lineY, Math.min(x + VIEW_WIDTH - 3, lineX + lineWidth), lineY + 1,
                    i % 3 == 0 ? 0x80E7E2C1 : 0x60333A31);
        }
        graphics.m_280618_();

        if (signal != null) {
            graphics.m_280056_(this.f_96547_, bandLabel(signal.band()) + " CH" + signal.channel(),
                    x + 6, y + 6, 0xFFD6D3A7, true);
            graphics.m_280056_(this.f_96547_, Math.round(strength / 10.0F) + "%", x + VIEW_WIDTH - 30, y + 6,
                    strengthColor(strength), true);
        }
        graphics.m_280056_(this.f_96547_, "ANALOG", x + 6, y + VIEW_HEIGHT - 14, 0xFFB9B58D, true);
    }

    private void centeredInView(GuiGraphics graphics, Component text, int y, int color) {
        graphics.m_280653_(this.f_96547_, text, this.f_97735_ + VIEW_X + VIEW_WIDTH / 2, y, color);
    }

    private void blitIcon(GuiGraphics graphics, int column, int row, int x, int y) {
        graphics.m_280163_(ICONS, x, y, column * 16, row * 16, 16, 16, 128, 32);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks in list mode select signals. The hit area spans the row highlight width
        // and GUI-relative Y 48–139. Y 48–65 maps to row 0 and 120–137 to row 4, while 138–139
        // gives row 5 and is rejected.
        if (!interceptMode && button == 0) {
            int localX = (int) mouseX - this.f_97735_;
            int localY = (int) mouseY - this.f_97736_;
            if (localX >= VIEW_X + 6 && localX < VIEW_X + VIEW_WIDTH - 6
                    && localY >= LIST_START_Y - 2 && localY < 140) {
                int row = (localY - LIST_START_Y + 2) / LIST_ROW_HEIGHT;
                List<ChuykaScanSnapshotS2CPacket.Entry> signals =
                        ChuykaClientState.get().signals();
                if (row >= 0 && row < signals.size() && row < MAX_VISIBLE_SIGNALS) {
                    send(ChuykaDetectorCommandC2SPacket.Action.SELECT_SIGNAL,
                            signals.get(row).sourceId());
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Draws only the title at GUI-relative (14, 11); no player inventory label is drawn.
        graphics.m_280614_(this.f_96547_, this.f_96539_, 14, 11, 0xFFE7DFA9, false);
    }

    @Override
    public void m_7861_() {
        ChuykaScanSnapshotS2CPacket.Entry selected = ChuykaClientState.get().selectedSignal();
        UUID sourceId = selected == null ? null : selected.sourceId();
        // The session goes back to the held detector only if this screen was intercepting, the
        // feed is still on this source and the controller wants it back. In every other case, an
        // open intercept is closed on the server and stopped locally, and the frame is released.
        boolean returnToHeld = interceptMode
                && ClientDroneFpvManager.isChuykaIntercepting(sourceId)
                && ChuykaHeldVideoController.shouldResumeHeldSession(sourceId);
        if (interceptMode && !returnToHeld) {
            send(ChuykaDetectorCommandC2SPacket.Action.CLOSE_VIDEO, null);
            ClientDroneFpvManager.stop();
        }
        // If the held detector resumes the session, hand the video back to it
        // instead of releasing the frame.
        if (returnToHeld) {
            ChuykaHeldVideoController.noteMenuHandoff(sourceId, false);
        } else {
            ChuykaVideoFrame.release();
        }
        interceptMode = false;
        super.m_7861_();
    }

    /**
     * Exposes intercept mode for code outside this screen.
     */
    public boolean isInterceptMode() {
        return interceptMode;
    }

    /**
     * Short band label shown in the panel and list; bands not listed here show "--".
     */
    private static String bandLabel(SignalFrequencyBand band) {
        return switch (band) {
            case GHZ_1_2 -> "1.2G";
            case GHZ_3_3 -> "3.3G";
            case GHZ_5_8 -> "5.8G";
            case GHZ_8_6 -> "8.6G";
            default -> "--";
        };
    }

    /**
     * Colour tiers share the thresholds used for the signal icon: 670 and up is green, 340 and up
     * is yellow, and anything lower is red.
     */
    private static int strengthColor(int permille) {
        if (permille >= 670) {
            return 0xFF83D06B;
        }
        if (permille >= 340) {
            return 0xFFE2C65A;
        }
        return 0xFFE37654;
    }
}
