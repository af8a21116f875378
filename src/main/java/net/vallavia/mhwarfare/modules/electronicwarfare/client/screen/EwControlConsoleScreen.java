/*
 * Renders the client-side control panel of an electronic-warfare station and turns its five
 * buttons into command packets for the server. All displayed values are read from the synced menu
 * state in f_97732_; the screen keeps no station state of its own. Button labels and enable flags
 * are rebuilt once after the buttons are created and again on every m_181908_ pass, so they follow
 * state changes the server pushes. Drawing is layered: m_88315_ wraps super, m_7286_ paints
 * panels, slot frames and the live readouts in absolute coordinates, and m_280003_ adds the title
 * and labels relative to the panel origin.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.client.screen;

import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.electronicwarfare.menu.EwControlConsoleMenu;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.ElectronicWarfareNetwork;
import net.vallavia.mhwarfare.modules.electronicwarfare.network.packet.EwStationCommandC2SPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public final class EwControlConsoleScreen extends ResponsiveContainerScreen<EwControlConsoleMenu> {
    private Button powerButton;
    private Button modeButton;
    private Button powerDownButton;
    private Button powerUpButton;
    private Button showRangeButton;

    /**
     * The panel is 380 by 330; the title sits at (14, 10) and f_169604_ is drawn at (109, 232),
     * one pixel right of and just above the 3x9 grid whose frames start at (108, 243).
     */
    public EwControlConsoleScreen(EwControlConsoleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 380;
        this.f_97727_ = 330;
        this.f_97728_ = 14;
        this.f_97729_ = 10;
        this.f_97730_ = 109;
        this.f_97731_ = 232;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Buttons are placed from the panel origin (f_97735_, f_97736_), so they move with the
        // panel; the power, mode and range buttons start with empty text that refreshButtons fills
        // in.
        this.powerButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button ->
                        send(EwStationCommandC2SPacket.Action.TOGGLE_ENABLED))
                .m_252987_(this.f_97735_ + 14, this.f_97736_ + 210, 102, 22)
                .m_253136_());

        this.modeButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button ->
                        send(EwStationCommandC2SPacket.Action.CYCLE_MODE))
                .m_252987_(this.f_97735_ + 122, this.f_97736_ + 210, 116, 22)
                .m_253136_());

        this.powerDownButton = this.m_142416_(Button.m_253074_(Component.m_237113_("-10%"), button ->
                        send(EwStationCommandC2SPacket.Action.POWER_DOWN))
                .m_252987_(this.f_97735_ + 244, this.f_97736_ + 210, 54, 22)
                .m_253136_());

        this.powerUpButton = this.m_142416_(Button.m_253074_(Component.m_237113_("+10%"), button ->
                        send(EwStationCommandC2SPacket.Action.POWER_UP))
                .m_252987_(this.f_97735_ + 304, this.f_97736_ + 210, 54, 22)
                .m_253136_());

        this.showRangeButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), button ->
                        send(EwStationCommandC2SPacket.Action.TOGGLE_SHOW_RANGE))
                .m_252987_(this.f_97735_ + 268, this.f_97736_ + 174, 90, 20)
                .m_253136_());

        // Called here so the first frame already shows correct labels and enable flags instead of
        // empty text.
        refreshButtons();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Re-evaluated every pass because a button only learns of state changes through this poll;
        // a button clicked into a new state keeps its old label until the server syncs back.
        refreshButtons();
    }

    private void refreshButtons() {
        // The button fields stay null until m_7856_ assigns them, so any call before that returns
        // without touching them.
        if (this.powerButton == null) {
            return;
        }

        this.powerButton.m_93666_(Component.m_237115_(this.f_97732_.isEnabled()
                ? "screen.mhwarfare.ew_station.disable"
                : "screen.mhwarfare.ew_station.enable"));
        this.modeButton.m_93666_(Component.m_237115_(this.f_97732_.getMode().translationKey()));
        this.showRangeButton.m_93666_(Component.m_237115_(this.f_97732_.isShowRangeEnabled()
                ? "screen.mhwarfare.ew_station.range_visible"
                : "screen.mhwarfare.ew_station.range_hidden"));

        // A locked console disables every button, including power; when unlocked, each button adds
        // its own condition below.
        boolean controlsAvailable = !this.f_97732_.isControlLocked();
        this.modeButton.f_93623_ = controlsAvailable;
        this.showRangeButton.f_93623_ = controlsAvailable;
        // Power can go down only above 25% and up only below 100%: at 30% both are enabled, at 25%
        // only +10% is. The step size itself is decided by the server.
        this.powerDownButton.f_93623_ = controlsAvailable && this.f_97732_.getPowerPercent() > 25;
        this.powerUpButton.f_93623_ = controlsAvailable && this.f_97732_.getPowerPercent() < 100;
        // By precedence this reads isEnabled OR (all components AND not overheated AND enough
        // energy), so a running station can always be switched off, while switching on needs, for
        // example, energy 50 against a cost of 40, not 40 against 50.
        this.powerButton.f_93623_ = controlsAvailable && (this.f_97732_.isEnabled()
                || hasAllComponents()
                && !this.f_97732_.isOverheated()
                && this.f_97732_.getEnergyStored() >= this.f_97732_.getEnergyCostPerTick());
    }

    private boolean hasAllComponents() {
        // antenna (1) | transmitter (2) | power unit (4) | console (8)
        int required = 15;

        // The mask 15 requires all four flag bits; the three health checks then exclude parts that
        // are installed but at zero health. Console health is not tested here.
        return (this.f_97732_.getComponentFlags() & required) == required
                && this.f_97732_.getTransmitterHealthPermille() > 0
                && this.f_97732_.getAntennaHealthPermille() > 0
                && this.f_97732_.getPowerUnitHealthPermille() > 0;
    }

    private void send(EwStationCommandC2SPacket.Action action) {
        // Each command is addressed by the console position, so the server applies it to that
        // station; the client never changes state locally.
        ElectronicWarfareNetwork.sendToServer(new EwStationCommandC2SPacket(
                this.f_97732_.getConsolePos(),
                action));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing the backdrop first, then super, then the mouse-position pass keeps that last
        // layer above the panel and slots.
        this.m_280273_(graphics);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;

        graphics.m_280509_(x, y, x + this.f_97726_, y + this.f_97727_, 0xF00B1014);
        graphics.m_280509_(x + 1, y + 1, x + this.f_97726_ - 1, y + this.f_97727_ - 1, 0xF0182229);

        // The left panel holds the readouts, the right one energy and components, the strip below
        // the buttons, and the lower box the player inventory frames.
        graphics.m_280509_(x + 10, y + 30, x + 190, y + 198, 0xB00D151A);
        graphics.m_280509_(x + 198, y + 30, x + 370, y + 198, 0xB00D151A);
        graphics.m_280509_(x + 10, y + 202, x + 370, y + 236, 0x8010181D);

        graphics.m_280509_(x + 99, y + 238, x + 281, y + 324, 0xA00D151A);

        // Frames for the transmitter, antenna and power-unit slots; each label in
        // drawComponentLabel sits 25 px right and 6 px down of its frame.
        drawSlotFrame(graphics, x + 209, y + 95);
        drawSlotFrame(graphics, x + 209, y + 125);
        drawSlotFrame(graphics, x + 209, y + 155);

        // Three rows of nine 18-px frames starting at y+243, followed by a separate row at y+301,
        // leaving a 4-px gap after the third row ends at y+297.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlotFrame(graphics, x + 108 + column * 18, y + 243 + row * 18);
            }
        }

        for (int column = 0; column < 9; column++) {
            drawSlotFrame(graphics, x + 108 + column * 18, y + 301);
        }

        // Priority is locked, active, overheated, enabled-but-waiting, offline; the text chain
        // below repeats this order so colour and wording always match.
        int statusColor = this.f_97732_.isControlLocked()
                ? 0xFFFF5A48
                : this.f_97732_.isActive()
                ? 0xFF72E39A
                : this.f_97732_.isOverheated()
                ? 0xFFFF6A55
                : this.f_97732_.isEnabled()
                ? 0xFFFFC95A
                : 0xFFAAB5BC;

        graphics.m_280614_(this.f_96547_, Component.m_237115_(
                this.f_97732_.isControlLocked() ? "screen.mhwarfare.ew_station.status_console_destroyed"
                        : this.f_97732_.isActive() ? "screen.mhwarfare.ew_station.status_active"
                        : this.f_97732_.isOverheated() ? "screen.mhwarfare.ew_station.status_overheated"
                        : this.f_97732_.isEnabled() ? "screen.mhwarfare.ew_station.status_waiting"
                        : "screen.mhwarfare.ew_station.status_offline"),
                x + 20, y + 42, statusColor, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.mode",
                        Component.m_237115_(this.f_97732_.getMode().translationKey())),
                x + 20, y + 60, 0xFFE0E8EC, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.power",
                        this.f_97732_.getPowerPercent()),
                x + 20, y + 76, 0xFFE0E8EC, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.range",
                        this.f_97732_.getRangeBlocks()),
                x + 20, y + 92, 0xFFE0E8EC, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.sector",
                        Component.m_237115_("screen.mhwarfare.ew_station.omnidirectional")),
                x + 20, y + 108, 0xFFE0E8EC, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.temperature",
                        String.format(Locale.ROOT, "%.1f", this.f_97732_.getTemperatureCelsius())),
                x + 20, y + 124, temperatureColor(), false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.targets",
                        this.f_97732_.getTargetsAffected()),
                x + 20, y + 140, 0xFFE0E8EC, false);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.consumption",
                        this.f_97732_.getEnergyCostPerTick()),
                x + 20, y + 156, 0xFFB9C7CE, false);

        // The bar at y+178 sits under the load text at y+166, and the load is passed against a
        // maximum of 100.
        drawBar(graphics, x + 20, y + 178, 150, this.f_97732_.getLoadPercent(), 100, 0xFF68B6E8);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.load",
                        this.f_97732_.getLoadPercent()),
                x + 20, y + 166, 0xFFB9C7CE, false);

        // Permille is shown as a whole percent by integer division, so 455 displays as 45.
        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.thermal_signature",
                        this.f_97732_.getThermalSignaturePermille() / 10),
                x + 20, y + 188, thermalSignatureColor(), false);

        // Stored energy is rounded to a percent and clamped to 0..100; for example 3000 of 12000
        // gives 25, which is above the 15 threshold and so is drawn green.
        int energyPercent = Mth.m_14045_(
                (int) Math.round(this.f_97732_.getEnergyStored() * 100.0D / this.f_97732_.getEnergyCapacity()),
                0,
                100);

        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.ew_station.energy", energyPercent),
                x + 210, y + 42, energyPercent > 15 ? 0xFF7FE39A : 0xFFFF6958, false);

        drawBar(graphics, x + 210, y + 56, 148,
                this.f_97732_.getEnergyStored(),
                this.f_97732_.getEnergyCapacity(),
                energyPercent > 15 ? 0xFF62CF86 : 0xFFE45C4C);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.ew_station.internal_components"),
                x + 210, y + 76, 0xFFFFD36A, false);

        drawComponentLabel(graphics, x + 234, y + 101, "screen.mhwarfare.ew_station.component.transmitter",
                2, this.f_97732_.getTransmitterHealthPermille());
        drawComponentLabel(graphics, x + 234, y + 131, "screen.mhwarfare.ew_station.component.antenna",
                1, this.f_97732_.getAntennaHealthPermille());
        drawComponentLabel(graphics, x + 234, y + 161, "screen.mhwarfare.ew_station.component.power_unit",
                4, this.f_97732_.getPowerUnitHealthPermille());
        drawComponentLabel(graphics, x + 210, y + 184, "screen.mhwarfare.ew_station.component.console",
                8, this.f_97732_.getConsoleHealthPermille());
    }

    /**
     * The bit in flag decides whether the part is installed; health is clamped to 0..1000 before
     * being used for the prefix, colour and percent.
     */
    private void drawComponentLabel(GuiGraphics graphics, int x, int y, String translationKey, int flag, int healthPermille) {
        boolean installed = this.f_97732_.hasComponent(flag);
        int health = Mth.m_14045_(healthPermille, 0, 1000);
        // Missing parts show [--], installed parts at zero health show [X], and the rest show
        // [OK].
        String prefix = !installed ? "[--] " : health <= 0 ? "[X] " : "[OK] ";
        // Installed and healthy parts are red below 300, yellow below 650 and green otherwise;
        // missing or zero-health parts use a separate red. For example 620 gives yellow and "[OK]
        // … · 62%".
        int colour = installed && health > 0 ? health < 300 ? 0xFFFF6A55 : health < 650 ? 0xFFFFC857 : 0xFF77D99A : 0xFFE36A5A;
        Component label = Component.m_237113_(prefix).m_7220_(Component.m_237115_(translationKey));

        if (installed) {
            // The percent suffix is appended only for installed parts, so a missing part shows no
            // misleading 0%.
            label = label.m_6881_().m_7220_(Component.m_237113_(" · " + health / 10 + "%"));
        }

        graphics.m_280614_(this.f_96547_, label, x, y, colour, false);
    }

    private void drawSlotFrame(GuiGraphics graphics, int x, int y) {
        // A 1-px light border comes from filling 18x18 and then painting the 16x16 interior dark.
        graphics.m_280509_(x, y, x + 18, y + 18, 0xFF46545D);
        graphics.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xFF10181D);
    }

    private int temperatureColor() {
        double temperature = this.f_97732_.getTemperatureCelsius();
        // At or above 100 °C the reading is red, from 80 °C yellow, and below that green.
        if (temperature >= 100.0D) {
            return 0xFFFF5A48;
        }
        if (temperature >= 80.0D) {
            return 0xFFFFC857;
        }
        return 0xFF7FE39A;
    }

    private int thermalSignatureColor() {
        int signature = this.f_97732_.getThermalSignaturePermille();
        // Thresholds are in permille: 750 and up is red, 400 to 749 yellow, below 400 green.
        if (signature >= 750) {
            return 0xFFFF5A48;
        }
        if (signature >= 400) {
            return 0xFFFFC857;
        }
        return 0xFF7FE39A;
    }

    private void drawBar(GuiGraphics graphics, int x, int y, int width, int value, int maximum, int color) {
        graphics.m_280509_(x, y, x + width, y + 6, 0xFF253038);
        // The fill is scaled to width and clamped, so a value above maximum still stops at the bar
        // end; for width 150, value 40 and maximum 100 it fills 60 px, and a maximum of zero or
        // less fills nothing.
        int filled = maximum <= 0 ? 0 : Mth.m_14045_((int) Math.round(width * value / (double) maximum), 0, width);
        graphics.m_280509_(x, y, x + filled, y + 6, color);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Unlike m_7286_, these coordinates are relative to the panel origin, so 14 and 20 need no
        // x or y offset.
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0xFFFFD36A, false);

        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("screen.mhwarfare.ew_station.subtitle_compact"),
                14,
                20,
                0xFF95A8B2,
                false);

        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0xFF95A8B2, false);
    }
}
