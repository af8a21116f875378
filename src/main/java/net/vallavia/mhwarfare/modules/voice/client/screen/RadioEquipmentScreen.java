/*
 * Client screen for a radio equipment menu: it draws a panel of slot frames, shows the radio's
 * channel, battery, antenna and network status, and offers seven buttons that each send one
 * control action to the server. The screen never changes the radio itself. Every click only sends
 * a ServerboundRadioControlPacket action, and the new state shows up here when the menu's slots
 * change. refreshButtons reads the radio (slot 0), spare battery (slot 1) and spare antenna (slot
 * 2) from radioEquipment(). It enables or disables the buttons and relabels them, once after
 * m_7856_ builds them and again on each m_181908_ call.
 */
package net.vallavia.mhwarfare.modules.voice.client.screen;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundRadioControlPacket;
import net.vallavia.mhwarfare.modules.voice.radio.RadioAntennaItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioBatteryItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioBatteryItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioEncryptionKey;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.RadioNetworkMode;
import net.vallavia.mhwarfare.modules.voice.radio.menu.RadioEquipmentMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Buttons are kept as fields rather than locals so refreshButtons can later change whether each
 * one is active and what it says.
 */
public final class RadioEquipmentScreen extends ResponsiveContainerScreen<RadioEquipmentMenu> {
    private net.minecraft.client.gui.components.Button previousChannelButton;
    private net.minecraft.client.gui.components.Button nextChannelButton;
    private net.minecraft.client.gui.components.Button networkModeButton;
    private net.minecraft.client.gui.components.Button encryptionKeyButton;
    private net.minecraft.client.gui.components.Button powerButton;
    private net.minecraft.client.gui.components.Button swapBatteryButton;
    private net.minecraft.client.gui.components.Button replaceAntennaButton;

    public RadioEquipmentScreen(
        final RadioEquipmentMenu menu,
        final Inventory playerInventory,
        final Component title
    ) {
        super(menu, playerInventory, title);
        // m_7286_ uses these first two values as the panel's width and height, so the background
        // spans 212 by 242 pixels from its origin.
        this.f_97726_ = 212;
        this.f_97727_ = 242;
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 25;
        this.f_97731_ = 141;
    }

    @Override
    protected void m_7856_() {
        // Button positions below are offsets from f_97735_ and f_97736_, the same origin that
        // m_7286_ draws the panel from, so buttons and frames stay aligned.
        super.m_7856_();
        // Buttons sit in three rows at y offsets 72, 96 and 120, with a left column at x 44 and a
        // right one at x 116, inside the status area drawn in m_7286_.
        this.previousChannelButton = this.m_142416_(
            net.minecraft.client.gui.components.Button.m_253074_(
                    Component.m_237113_("<"),
                    button -> sendAction(ServerboundRadioControlPacket.Action.PREVIOUS_CHANNEL)
                )
                .m_252987_(this.f_97735_ + 44, this.f_97736_ + 72, 20, 20)
                .m_253136_()
        );
        this.nextChannelButton = this.m_142416_(
            net.minecraft.client.gui.components.Button.m_253074_(
                    Component.m_237113_(">"),
                    button -> sendAction(ServerboundRadioControlPacket.Action.NEXT_CHANNEL)
                )
                .m_252987_(this.f_97735_ + 88, this.f_97736_ + 72, 20, 20)
                .m_253136_()
        );
        this.replaceAntennaButton = this.m_142416_(
            net.minecraft.client.gui.components.Button.m_253074_(
                    Component.m_237115_("screen.mhwarfare.replace_antenna"),
                    button -> sendAction(ServerboundRadioControlPacket.Action.REPLACE_ANTENNA)
                )
                .m_252987_(this.f_97735_ + 116, this.f_97736_ + 72, 86, 20)
                .m_253136_()
        );
        // These three start with a label that refreshButtons replaces at once, because their text
        // depends on the radio's current mode, key and power state.
        this.networkModeButton = this.m_142416_(
            net.minecraft.client.gui.components.Button.m_253074_(
                    Component.m_237119_(),
                    button -> sendAction(ServerboundRadioControlPacket.Action.CYCLE_NETWORK_MODE)
                )
                .m_252987_(this.f_97735_ + 44, this.f_97736_ + 96, 64, 20)
                .m_253136_()
        );
        this.encryptionKeyButton = this.m_142416_(
            net.minecraft.client.gui.components.Button.m_253074_(
                    Component.m_237119_(),
                    button -> sendAction(ServerboundRadioControlPacket.Action.NEXT_ENCRYPTION_KEY)
                )
                .m_252987_(this.f_97735_ + 116, this.f_97736_ + 96, 86, 20)
                .m_253136_()
        );
        this.powerButton = this.m_142416_(
            net.minecraft.client.gui.components.Button.m_253074_(
                    Component.m_237119_(),
                    button -> sendAction(ServerboundRadioControlPacket.Action.TOGGLE_POWER)
                )
                .m_252987_(this.f_97735_ + 44, this.f_97736_ + 120, 64, 20)
                .m_253136_()
        );
        this.swapBatteryButton = this.m_142416_(
            net.minecraft.client.gui.components.Button.m_253074_(
                    Component.m_237115_("screen.mhwarfare.swap_battery"),
                    button -> sendAction(ServerboundRadioControlPacket.Action.SWAP_BATTERY)
                )
                .m_252987_(this.f_97735_ + 116, this.f_97736_ + 120, 86, 20)
                .m_253136_()
        );
        // Runs once here so the buttons' first state already matches the slots; before this point
        // every button is active and three of them have no text.
        this.refreshButtons();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Re-run on every call so the enabled state and labels follow slot changes, such as the
        // radio being removed or a battery being inserted.
        this.refreshButtons();
    }

    @Override
    protected void m_7286_(
        final GuiGraphics graphics,
        final float partialTick,
        final int mouseX,
        final int mouseY
    ) {
        final int left = this.f_97735_;
        final int top = this.f_97736_;
        // Two fills give a one-pixel border: a darker outer rectangle, then a lighter one inset by
        // a pixel on each side.
        graphics.m_280509_(left, top, left + this.f_97726_, top + this.f_97727_, 0xE010141A);
        graphics.m_280509_(left + 1, top + 1, left + this.f_97726_ - 1, top + this.f_97727_ - 1, 0xE0283038);

        graphics.m_280509_(left + 38, top + 15, left + 207, top + 143, 0x7A10161A);
        // The four slot frames in the row at y 35 are 36 pixels apart; the labels below are
        // centered 9 pixels to the right of each one, for example 43 + 9 = 52, so each sits under
        // its slot.
        drawSlotFrame(graphics, left + 7, top + 17);
        drawSlotFrame(graphics, left + 7, top + 35);
        drawSlotFrame(graphics, left + 7, top + 53);
        drawSlotFrame(graphics, left + 7, top + 71);
        drawSlotFrame(graphics, left + 43, top + 35);
        drawSlotFrame(graphics, left + 79, top + 35);
        drawSlotFrame(graphics, left + 115, top + 35);
        drawSlotFrame(graphics, left + 151, top + 35);
        // Player inventory is three rows of nine frames at 18-pixel steps from (24, 154); the
        // hotbar row at 212 sits 4 pixels below the last row, which ends at 154 + 3 * 18 = 208.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlotFrame(graphics, left + 24 + column * 18, top + 154 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlotFrame(graphics, left + 24 + column * 18, top + 212);
        }

        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.radio_slot"), left + 52, top + 56, 0xD9E6F2);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.battery_slot"), left + 88, top + 56, 0xD9E6F2);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.antenna_slot"), left + 124, top + 56, 0xD9E6F2);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.offhand_slot"), left + 160, top + 56, 0xD9E6F2);

        // With no radio in slot 0 the method stops after the message, so no status, bars or
        // spare-battery text are drawn.
        final ItemStack radio = this.f_97732_.radioEquipment().getStackInSlot(0);
        if (radio.m_41619_()) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.mhwarfare.no_radio"), left + 126, top + 20, ChatFormatting.GRAY.m_126665_());
            return;
        }

        // drawStatusBar scales these readings against 1000, and the text divides them by 10 with
        // integer division, so 734 shows as 73.
        final int channel = RadioItemData.getChannel(radio);
        final int battery = RadioItemData.getBatteryPermille(radio);
        final int antenna = RadioItemData.getAntennaHealthPermille(radio);
        final RadioNetworkMode mode = RadioItemData.getNetworkMode(radio);
        final RadioEncryptionKey key = RadioItemData.getEncryptionKey(radio);
        final boolean powered = RadioItemData.isPowered(radio);

        // The channel number is green while the radio is powered and red otherwise.
        graphics.m_280614_(
            this.f_96547_,
            Component.m_237110_("screen.mhwarfare.radio_channel", channel),
            left + 44,
            top + 21,
            powered ? 0x69E37D : 0xE36A6A,
            true
        );
        // A battery reading of exactly 200 or an antenna reading of exactly 300 already counts as
        // low and gets the red color.
        drawStatusBar(graphics, left + 80, top + 22, 50, battery, battery > 200 ? 0xFF68DD88 : 0xFFE25656);
        drawStatusBar(graphics, left + 146, top + 22, 50, antenna, antenna > 300 ? 0xFF7BC7A2 : 0xFFE26B56);
        graphics.m_280614_(
            this.f_96547_,
            Component.m_237110_("hud.mhwarfare.radio_battery", battery / 10),
            left + 80,
            top + 14,
            0xFFB7C7BE,
            false
        );
        graphics.m_280614_(
            this.f_96547_,
            Component.m_237110_("hud.mhwarfare.radio_antenna", antenna / 10),
            left + 146,
            top + 14,
            0xFFB7C7BE,
            false
        );

        // The status line depends on the mode: SECURE names the current key, and TEAM names the
        // local player's team.
        final Component networkStatus = switch (mode) {
            case OPEN -> Component.m_237115_("screen.mhwarfare.radio_network_open_status");
            case SECURE -> Component.m_237110_("screen.mhwarfare.radio_network_secure_status", Component.m_237115_(key.translationKey()));
            case TEAM -> {
                // Each link is checked in order so a missing client, player or team falls back to
                // the translated no-team text instead of failing.
                final String teamName = this.f_96541_ == null || this.f_96541_.f_91074_ == null || this.f_96541_.f_91074_.m_5647_() == null
                    ? Component.m_237115_("screen.mhwarfare.radio_no_team").getString()
                    : this.f_96541_.f_91074_.m_5647_().m_5758_();
                yield Component.m_237110_("screen.mhwarfare.radio_network_team_status", teamName);
            }
        };
        graphics.m_280614_(
            this.f_96547_,
            networkStatus,
            left + 44,
            top + 61,
            0xFFD3B56E,
            false
        );

        // Slot 1 holds the spare battery; its charge is shown as a whole percent, for example 455
        // becomes "45%", centered at x 88 near the battery slot.
        final ItemStack spareBattery = this.f_97732_.radioEquipment().getStackInSlot(1);
        if (!spareBattery.m_41619_()) {
            final int spareCharge = RadioBatteryItemData.getChargePermille(spareBattery);
            final String label = spareCharge / 10 + "%";
            graphics.m_280137_(this.f_96547_, label, left + 88, top + 60, spareCharge > 200 ? 0xFF69E37D : 0xFFE36A6A);
        }
    }

    @Override
    public void m_88315_(
        final GuiGraphics graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick
    ) {
        // Order matters: whatever m_280273_ draws lies beneath the screen contents, and m_280072_
        // draws last, on top, using the mouse position.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    private void refreshButtons() {
        // powerButton stands for all seven buttons, since m_7856_ assigns them together; before
        // that runs there is nothing to update.
        if (this.powerButton == null) {
            return;
        }
        final ItemStack radio = this.f_97732_.radioEquipment().getStackInSlot(0);
        final ItemStack spareBattery = this.f_97732_.radioEquipment().getStackInSlot(1);
        final ItemStack spareAntenna = this.f_97732_.radioEquipment().getStackInSlot(2);
        final boolean hasRadio = !radio.m_41619_();
        // Mode and key are read even when slot 0 is empty, because the labels below are set in
        // both cases.
        final RadioNetworkMode mode = RadioItemData.getNetworkMode(radio);
        final RadioEncryptionKey key = RadioItemData.getEncryptionKey(radio);

        this.previousChannelButton.f_93623_ = hasRadio;
        this.nextChannelButton.f_93623_ = hasRadio;
        this.networkModeButton.f_93623_ = hasRadio;
        // The key button works only in SECURE mode, and power can be toggled only while the
        // battery reads above zero, so a drained radio cannot be switched either way.
        this.encryptionKeyButton.f_93623_ = hasRadio && mode == RadioNetworkMode.SECURE;
        this.powerButton.f_93623_ = hasRadio && RadioItemData.getBatteryPermille(radio) > 0;
        // A swap needs a battery item in slot 1 that reports itself compatible with this radio;
        // any other item there leaves the button disabled.
        final boolean compatibleBattery = hasRadio
            && spareBattery.m_41720_() instanceof RadioBatteryItem batteryItem
            && batteryItem.isCompatibleWith(radio);
        final boolean compatibleAntenna = hasRadio
            && spareAntenna.m_41720_() instanceof RadioAntennaItem antennaItem
            && antennaItem.isCompatibleWith(radio);
        this.swapBatteryButton.f_93623_ = compatibleBattery;
        // Replacing the antenna also needs the current antenna below 1000, so a full-health
        // antenna cannot be replaced.
        this.replaceAntennaButton.f_93623_ = compatibleAntenna
            && RadioItemData.getAntennaHealthPermille(radio) < 1000;

        this.networkModeButton.m_93666_(
            Component.m_237110_("screen.mhwarfare.radio_network_button", Component.m_237115_(mode.translationKey()))
        );
        this.encryptionKeyButton.m_93666_(
            Component.m_237110_("screen.mhwarfare.radio_key_button", Component.m_237115_(key.translationKey()))
        );
        // The label reads "on" only when a radio is present and powered; an empty slot shows
        // "off".
        this.powerButton.m_93666_(Component.m_237115_(
            hasRadio && RadioItemData.isPowered(radio) ? "screen.mhwarfare.radio_power_on" : "screen.mhwarfare.radio_power_off"
        ));
    }

    /**
     * Only the action is sent, with no slot or value, so the receiving side must work out which
     * radio it applies to.
     */
    private static void sendAction(final ServerboundRadioControlPacket.Action action) {
        VoiceNetwork.sendToServer(new ServerboundRadioControlPacket(action));
    }

    /**
     * Three nested fills, each inset by one pixel (18, 16 and 14 pixels square), draw a beveled
     * slot frame.
     */
    private static void drawSlotFrame(final GuiGraphics graphics, final int x, final int y) {
        graphics.m_280509_(x, y, x + 18, y + 18, 0xFF0D1117);
        graphics.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xFF39434D);
        graphics.m_280509_(x + 2, y + 2, x + 16, y + 16, 0xFF202830);
    }

    private static void drawStatusBar(
        final GuiGraphics graphics,
        final int x,
        final int y,
        final int width,
        final int value,
        final int color
    ) {
        // The value is scaled against 1000 and clamped to the bar width. For width 50 and value
        // 734, 36.7 rounds to 37 pixels; 1200 gives 60, clamped to 50; a negative value gives 0.
        final int fill = Math.max(0, Math.min(width, Math.round(width * value / 1000.0F)));
        graphics.m_280509_(x, y, x + width, y + 4, 0xFF202A25);
        // With no fill only the dark track is drawn, which avoids a zero-width rectangle.
        if (fill > 0) {
            graphics.m_280509_(x, y, x + fill, y + 4, color);
        }
    }
}
