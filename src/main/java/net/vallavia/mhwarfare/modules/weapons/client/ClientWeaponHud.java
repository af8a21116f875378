/*
 * Draws an information panel for the held infantry weapon in the bottom-right of the HUD after the
 * game GUI renders, showing its name, caliber with cartridge label, and magazine rounds.
 * displayedStack chooses the stack to show, main hand first, and returns the empty stack whenever
 * no panel should appear. reservedBottomHeight lets other layout code account for the panel, using
 * the same subtitle allowance.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import net.vallavia.mhwarfare.modules.weapons.item.InfantryWeaponItem;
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
public final class ClientWeaponHud {
    /**
     * Panel geometry in GUI pixels: height, gap to the right edge, gap above the bottom edge, and
     * width bounds.
     */
    private static final int HEIGHT = 42;
    private static final int RIGHT_MARGIN = 4;
    private static final int BOTTOM_GAP = 44;
    private static final int MIN_WIDTH = 108;
    private static final int MAX_WIDTH = 148;

    private ClientWeaponHud() {
    }

    public static ItemStack displayedStack(Minecraft mc) {
        // Empty without a player or level, with the GUI hidden, with any screen open, or for a
        // spectator.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null || mc.f_91074_.m_5833_()) {
            return ItemStack.f_41583_;
        }
        // Also hidden whenever the camera entity is not the local player.
        if (mc.m_91288_() != mc.f_91074_) {
            return ItemStack.f_41583_;
        }
        ItemStack held = mc.f_91074_.m_21205_();
        if (held.m_41720_() instanceof InfantryWeaponItem) {
            return held;
        }
        held = mc.f_91074_.m_21206_();
        return held.m_41720_() instanceof InfantryWeaponItem ? held : ItemStack.f_41583_;
    }

    public static int reservedBottomHeight(Minecraft mc) {
        // 48 pixels plus the subtitle allowance while a panel is shown, otherwise 0.
        return displayedStack(mc).m_41619_() ? 0 : 48 + subtitleSpace(mc);
    }

    private static int subtitleSpace(Minecraft mc) {
        // Raises the panel by 40 pixels while the subtitles option is on.
        return mc.f_91066_.m_231825_().m_231551_() ? 40 : 0;
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        ItemStack stack = displayedStack(mc);
        if (stack.m_41619_()) {
            return;
        }

        InfantryWeaponItem weapon = (InfantryWeaponItem) stack.m_41720_();
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int rounds = weapon.magazineRounds(stack);
        String name = stack.m_41786_().getString();
        String caliber = weapon.ammunitionCaliber() + " · " + weapon.cartridgeProfile(stack).label;
        String ammunition = weapon.hasInsertedMagazine(stack)
                ? Component.m_237110_(
                "hud.mhwarfare.weapon.rounds",
                rounds,
                weapon.magazineCapacity()
        ).getString()
                : Component.m_237115_("hud.mhwarfare.weapon.no_magazine").getString();
        int widestText = Math.max(font.m_92895_(name), Math.max(font.m_92895_(caliber), font.m_92895_(ammunition)));
        // Widest line plus 12 pixels of padding, capped at 148 and at the screen width minus both
        // margins, then raised to at least 108; for example, widest text 80 gives 92, which is
        // raised to 108.
        int width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, Math.min(graphics.m_280182_() - RIGHT_MARGIN * 2, widestText + 12)));
        // Also skips drawing when the screen height cannot hold the bottom gap, the panel, 8 spare
        // pixels and the subtitle allowance.
        if (width < 80 || graphics.m_280206_() < BOTTOM_GAP + HEIGHT + 8 + subtitleSpace(mc)) {
            return;
        }

        int left = graphics.m_280182_() - width - RIGHT_MARGIN;
        int top = graphics.m_280206_() - HEIGHT - BOTTOM_GAP - subtitleSpace(mc);
        // Translucent dark fill, then light top and left edges and dark bottom and right edges for
        // a bevelled frame.
        graphics.m_280509_(left, top, left + width, top + HEIGHT, 0xCC101010);
        graphics.m_280509_(left, top, left + width, top + 1, 0xFF808080);
        graphics.m_280509_(left, top, left + 1, top + HEIGHT, 0xFF808080);
        graphics.m_280509_(left, top + HEIGHT - 1, left + width, top + HEIGHT, 0xFF303030);
        graphics.m_280509_(left + width - 1, top, left + width, top + HEIGHT, 0xFF303030);

        graphics.m_280056_(font, fit(font, name, width - 12), left + 6, top + 5, 0xFFFFFFFF, true);
        graphics.m_280056_(font, fit(font, caliber, width - 12), left + 6, top + 17, 0xFFAAAAAA, true);
        // The ammunition line turns red when rounds is zero or below.
        graphics.m_280056_(font, fit(font, ammunition, width - 12), left + 6, top + 29, rounds > 0 ? 0xFFFFFFFF : 0xFFFF5555, true);
    }

    /**
     * Trims text to the width minus the ellipsis width, then appends "..."; when the width is
     * smaller than the ellipsis the trim width clamps to 0.
     */
    private static String fit(Font font, String text, int width) {
        if (font.m_92895_(text) <= width) return text;
        return font.m_92834_(text, Math.max(0, width - font.m_92895_("..."))) + "...";
    }
}
