/*
 * Shows a paged list of the controller's voice players, seven rows per page, with mute,
 * volume-down, volume-reset and volume-up buttons on each row, plus paging, active-speaker HUD
 * toggle and done buttons along the bottom. Buttons are built from a fresh copy of the entries
 * each time rebuildPage runs, which happens at initialisation and after any row or paging button
 * is pressed. Rendering draws names, route or online status and a level bar from whatever entries
 * the screen currently holds. Closing saves the client settings and returns to the parent screen.
 */
package net.vallavia.mhwarfare.modules.voice.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.vallavia.mhwarfare.client.ui.ResponsiveScreen;
import net.vallavia.mhwarfare.modules.voice.client.PlayerVoiceEntry;
import net.vallavia.mhwarfare.modules.voice.client.VoiceClientController;
import net.vallavia.mhwarfare.modules.voice.client.config.VoiceClientSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlayerVoiceControlsScreen extends ResponsiveScreen {
    private static final int PANEL_WIDTH = 410;
    private static final int ROW_HEIGHT = 22;
    private static final int ROWS_PER_PAGE = 7;

    private final Screen parent;
    private final VoiceClientController controller;
    private final VoiceClientSettings settings;
    private List<PlayerVoiceEntry> entries = List.of();
    private int page;

    public PlayerVoiceControlsScreen(Screen parent, VoiceClientController controller) {
        super(Component.m_237115_("screen.mhwarfare.players_title"));
        this.parent = parent;
        this.controller = controller;
        this.settings = controller.settings();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Entries and the page must be current before rebuildPage lays out buttons for that page.
        refreshEntries();
        rebuildPage();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Replaces the entries and clamps the page without rebuilding buttons, so drawn rows can
        // change while the buttons still act on the entries captured at the last rebuild.
        entries = controller.playerVoiceEntries();
        clampPage();
    }

    private void refreshEntries() {
        entries = new ArrayList<>(controller.playerVoiceEntries());
        clampPage();
    }

    private void clampPage() {
        // Keeps page within 0..pageCount()-1; when players leave and the list shrinks, a page past
        // the end falls back to the last page.
        int maxPage = Math.max(0, pageCount() - 1);
        page = Math.max(0, Math.min(page, maxPage));
    }

    private int pageCount() {
        // Rounds up and never returns less than 1: 0 entries gives 1 page, 7 gives 1, 8 gives (8 +
        // 6) / 7 = 2.
        return Math.max(1, (entries.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
    }

    private void rebuildPage() {
        m_169413_();
        // Every rebuild rereads the entries and reclamps the page before computing the visible
        // range.
        refreshEntries();

        int left = (f_96543_ - PANEL_WIDTH) / 2;
        int top = 34;
        int start = page * ROWS_PER_PAGE;
        int end = Math.min(entries.size(), start + ROWS_PER_PAGE);

        for (int index = start; index < end; index++) {
            PlayerVoiceEntry entry = entries.get(index);
            int rowY = top + (index - start) * ROW_HEIGHT;
            // Button columns sit right of the name text (8 to 140) and the level bar (142 to 204);
            // the plus button ends at 398, inside the 410-pixel panel.
            int muteX = left + 214;
            int minusX = left + 286;
            int valueX = left + 318;
            int plusX = left + 370;

            m_142416_(Button.m_253074_(
                            Component.m_237115_(entry.muted()
                                    ? "screen.mhwarfare.player_unmute"
                                    : "screen.mhwarfare.player_mute"),
                            button -> {
                                // Each lambda captures the entry from this rebuild, so the new
                                // state is derived from the value shown when the button was made,
                                // and rebuildPage then relabels the buttons from fresh entries.
                                controller.setPlayerMuted(entry.playerId(), !entry.muted());
                                rebuildPage();
                            }
                    )
                    .m_252987_(muteX, rowY, 68, 18)
                    .m_253136_());

            m_142416_(Button.m_253074_(
                            Component.m_237113_("−"),
                            button -> {
                                // Steps down by 0.1 from the captured volume, for example 0.5
                                // becomes 0.4; any limit on the result is left to the controller.
                                controller.setPlayerVolume(entry.playerId(), entry.volume() - 0.1);
                                rebuildPage();
                            }
                    )
                    .m_252987_(minusX, rowY, 28, 18)
                    .m_253136_());

            m_142416_(Button.m_253074_(
                            Component.m_237113_(Math.round(entry.volume() * 100.0D) + "%"),
                            button -> {
                                controller.setPlayerVolume(entry.playerId(), 1.0D);
                                rebuildPage();
                            }
                    )
                    .m_252987_(valueX, rowY, 48, 18)
                    .m_253136_());

            m_142416_(Button.m_253074_(
                            Component.m_237113_("+"),
                            button -> {
                                controller.setPlayerVolume(entry.playerId(), entry.volume() + 0.1D);
                                rebuildPage();
                            }
                    )
                    .m_252987_(plusX, rowY, 28, 18)
                    .m_253136_());
        }

        // The bottom bar always sits below a full page of rows, 34 + 7 * 22 + 7 = 195, so it does
        // not move when a page has fewer rows.
        int bottomY = top + ROWS_PER_PAGE * ROW_HEIGHT + 7;

        m_142416_(Button.m_253074_(
                        Component.m_237113_("<"),
                        button -> {
                            page = Math.max(0, page - 1);
                            rebuildPage();
                        }
                )
                .m_252987_(left, bottomY, 32, 18)
                .m_253136_());

        m_142416_(Button.m_253074_(
                        pageMessage(),
                        button -> {
                            refreshEntries();
                            rebuildPage();
                        }
                )
                .m_252987_(left + 36, bottomY, 92, 18)
                .m_253136_());

        m_142416_(Button.m_253074_(
                        Component.m_237113_(">"),
                        button -> {
                            // Clamped to the last page, so pressing on the final page just
                            // rebuilds it.
                            page = Math.min(pageCount() - 1, page + 1);
                            rebuildPage();
                        }
                )
                .m_252987_(left + 132, bottomY, 32, 18)
                .m_253136_());

        m_142416_(Button.m_253074_(
                        activeHudMessage(),
                        button -> {
                            // The toggle is saved at once and only this button's label is updated,
                            // with no rebuild.
                            settings.setShowActiveSpeakers(!settings.showActiveSpeakers());
                            settings.save();
                            button.m_93666_(activeHudMessage());
                        }
                )
                .m_252987_(left + 170, bottomY, 158, 18)
                .m_253136_());

        m_142416_(Button.m_253074_(
                        Component.m_237115_("gui.done"),
                        button -> m_7379_()
                )
                .m_252987_(left + 332, bottomY, 78, 18)
                .m_253136_());
    }

    @Override
    protected int responsiveContentWidth() {
        return 434;
    }

    @Override
    protected int responsiveContentHeight() {
        return 250;
    }

    @Override
    protected void renderResponsiveContent(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 16_777_215);
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("screen.mhwarfare.players_hint"),
                this.f_96543_ / 2,
                22,
                -7_362_144
        );

        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int top = 34;
        // Uses the same left, top and range arithmetic as rebuildPage so drawn rows line up with
        // their buttons.
        int start = this.page * ROWS_PER_PAGE;
        int end = Math.min(this.entries.size(), start + ROWS_PER_PAGE);

        if (this.entries.isEmpty()) {
            graphics.m_280653_(
                    this.f_96547_,
                    Component.m_237115_("screen.mhwarfare.players_empty"),
                    this.f_96543_ / 2,
                    top + 50,
                    -6_575_966
            );
        }

        for (int index = start; index < end; index++) {
            PlayerVoiceEntry entry = this.entries.get(index);
            int rowY = top + (index - start) * ROW_HEIGHT;
            // Row backgrounds span rowY - 1 to rowY + 19, slightly taller than the 18-pixel
            // buttons, with a different fill for entries that are active.
            int background = entry.active() ? -1_457_309_906 : -2_045_766_382;

            graphics.m_280509_(
                    left,
                    rowY - 1,
                    left + PANEL_WIDTH,
                    rowY + 19,
                    background
            );

            graphics.m_280509_(
                    left,
                    rowY - 1,
                    left + 3,
                    rowY + 19,
                    entry.muted()
                            ? -2_072_480
                            : entry.active()
                            ? -10_888_825
                            : -11_377_573
            );

            String name = fit(entry.name(), 132);
            int nameColor = entry.muted()
                    ? -4_690_836
                    : entry.online()
                    ? -1
                    : -6_640_734;

            graphics.m_280056_(
                    this.f_96547_,
                    name,
                    left + 8,
                    rowY + 2,
                    nameColor,
                    true
            );

            // Active players show their current route; others show online or offline.
            String route = entry.active()
                    ? Component.m_237115_(switch (entry.route()) {
                        case PROXIMITY -> "screen.mhwarfare.player_route_local";
                        case RADIO -> "screen.mhwarfare.player_route_radio";
                        case RADIO_SPEAKER -> "screen.mhwarfare.player_route_radio_speaker";
                    }).getString()
                    : Component.m_237115_(entry.online()
                    ? "screen.mhwarfare.player_online"
                    : "screen.mhwarfare.player_offline").getString();

            graphics.m_280056_(
                    this.f_96547_,
                    route,
                    left + 8,
                    rowY + 11,
                    -8_218_997,
                    false
            );

            // The level bar fills the space between the name column and the mute button.
            renderLevel(graphics, left + 142, rowY + 7, 62, entry.levelPermille(), entry.muted());
        }
    }

    @Override
    public void m_7379_() {
        // Saves settings on every close, including via the done button, then switches to the
        // parent screen when the client reference is present.
        settings.save();
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private Component pageMessage() {
        return Component.m_237110_("screen.mhwarfare.players_page", new Object[]{page + 1, pageCount()});
    }

    private Component activeHudMessage() {
        return Component.m_237115_(settings.showActiveSpeakers()
                ? "screen.mhwarfare.active_hud_on"
                : "screen.mhwarfare.active_hud_off");
    }

    private void renderLevel(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int levelPermille,
            boolean muted
    ) {
        // Fill width is rounded from the clamped level: with width 62, level 500 fills 31 pixels,
        // level 1500 clamps to fill all 62, and level 8 rounds to 0, so only the background bar is
        // drawn.
        int clamped = Math.max(0, Math.min(1_000, levelPermille));
        int filled = (int) Math.round(width * (clamped / 1_000.0D));

        graphics.m_280509_(x, y, x + width, y + 4, -14_208_724);
        if (filled > 0) {
            graphics.m_280509_(x, y, x + filled, y + 4, muted ? -6_400_683 : -11_155_070);
        }
    }

    private String fit(String value, int maxWidth) {
        if (value == null) {
            return "";
        }

        // Text that already fits is returned without an ellipsis.
        if (this.f_96547_.m_92895_(value) <= maxWidth) {
            return value;
        }

        String shortened = value;
        // Removes one character at a time until the text plus the ellipsis fits; it stops at one
        // character, so a single very wide character plus the ellipsis can still exceed maxWidth.
        while (shortened.length() > 1
                && this.f_96547_.m_92895_(shortened + "…") > maxWidth) {
            shortened = shortened.substring(0, shortened.length() - 1);
        }

        return shortened + "…";
    }
}
