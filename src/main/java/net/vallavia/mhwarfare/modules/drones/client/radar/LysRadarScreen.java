/*
 * Container screen for the radar: it paints a dark panel with slot wells, prints health, remaining
 * fuel and a status word from the menu, and offers four buttons that send numbered actions. Button
 * enabled flags and labels are recomputed from menu data when the screen is built and on every
 * m_181908_ call, so they follow the menu's values.
 */
package net.vallavia.mhwarfare.modules.drones.client.radar;

import java.util.Locale;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.radar.LysRadarMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class LysRadarScreen extends ResponsiveContainerScreen<LysRadarMenu> {
    private Button power;
    private Button fuel;
    private Button repair;
    private Button pack;

    public LysRadarScreen(LysRadarMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // f_97726_ and f_97727_ are the panel width and height that m_7286_ paints; f_97731_
        // becomes 218 - 98 = 120.
        this.f_97726_ = 232;
        this.f_97727_ = 218;
        this.f_97731_ = this.f_97727_ - 98;
    }

    private Button button(String key, int action, int x, int y) {
        // A press sends only the action number and the menu's f_38840_ through f_91072_, skipped
        // if f_96541_ or its f_91072_ is null; the numbers are 0 power, 1 refuel, 2 repair, 3
        // pack.
        return m_142416_(Button.m_253074_(Component.m_237115_(key), b -> {
            if (f_96541_ != null && f_96541_.f_91072_ != null) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, action);
            }
        }).m_252987_(f_97735_ + x, f_97736_ + y, 104, 20).m_253136_());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Columns at x 8 and 120 and rows at y 74 and 98 leave an 8-pixel gap across and 4 down
        // between the 104×20 buttons.
        power = button("screen.mhwarfare.radar.power", 0, 8, 74);
        fuel = button("screen.mhwarfare.radar.refuel", 1, 120, 74);
        repair = button("screen.mhwarfare.radar.repair", 2, 8, 98);
        pack = button("screen.mhwarfare.radar.pack", 3, 120, 98);
        updateButtons();
    }

    private void updateButtons() {
        // Power can stop a running radar, or start one only with health above zero and some fuel;
        // no button works without access.
        power.f_93623_ = f_97732_.access() && (f_97732_.active()
                || f_97732_.health() > 0F && f_97732_.fuel() > 0);
        power.m_93666_(Component.m_237115_(f_97732_.active()
                ? "screen.mhwarfare.radar.off_button" : "screen.mhwarfare.radar.on_button"));
        // Read like the fuel label, where 27,000 shows as 27000/1200 = 22 minutes and (27000/20) %
        // 60 = 30 seconds, refuelling is offered only at or below that amount.
        fuel.f_93623_ = f_97732_.access() && f_97732_.fuel() <= 27_000;
        repair.f_93623_ = f_97732_.access() && f_97732_.repairCost() > 0;
        repair.m_93666_(Component.m_237110_("screen.mhwarfare.radar.repair_cost",
                f_97732_.repairCost()));
        pack.f_93623_ = f_97732_.access() && !f_97732_.active();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        updateButtons();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_,
                f_97736_ + f_97727_, 0xFF202830);
        graphics.m_280509_(f_97735_ + 4, f_97736_ + 4, f_97735_ + f_97726_ - 4,
                f_97736_ + 22, 0xFF33454A);
        for (Slot slot : f_97732_.f_38839_) {
            graphics.m_280509_(f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1,
                    f_97735_ + slot.f_40220_ + 17, f_97736_ + slot.f_40221_ + 17, 0xFF10151A);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, 8, 9, 0xFFE1EFE4, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.mhwarfare.radar.health",
                String.format(Locale.ROOT, "%.1f", f_97732_.health())), 8, 29, 0xFFE1EFE4, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.mhwarfare.radar.fuel",
                f_97732_.fuel() / 1200, (f_97732_.fuel() / 20) % 60), 8, 42, 0xFFE1EFE4, false);
        // Order sets priority: a locked radar reads locked even if broken or running, while the
        // colour follows active alone, so a locked active radar is drawn green.
        String status = !f_97732_.access() ? "locked"
                : f_97732_.health() <= 0F ? "broken"
                : f_97732_.active() ? "running" : "stopped";
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.mhwarfare.radar." + status), 8, 57,
                f_97732_.active() ? 0xFF7CEC96 : 0xFFE7B873, false);
        graphics.m_280614_(f_96547_, f_169604_, 36, 121, 0xFFABBAC4, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
