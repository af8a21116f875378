/*
 * Lets the player link a remote controller to a drone by typing a UUID, unlink it, or ask the
 * server to open the drone registry. The menu supplies the starting UUID text, the current type
 * label and the hand sent in each bind packet. Connect and Enter both go through submit, which
 * either sends a bind packet or stores an error message for the background pass to draw. Key
 * handling sends keys to the text field before the parent screen.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import java.util.UUID;

import net.vallavia.mhwarfare.client.ui.ResponsiveContainerScreen;
import net.vallavia.mhwarfare.modules.drones.menu.RemoteControllerLinkMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.BindRemoteControllerByUuidC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenDroneRegistryC2SPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class RemoteControllerLinkScreen extends ResponsiveContainerScreen<RemoteControllerLinkMenu> {
    /**
     * Created in the init method, so submit and key handling assume init has already run.
     */
    private EditBox uuidField;

    /**
     * Starts empty, and is set or cleared only by submit; it is drawn only while its text is
     * non-empty.
     */
    private Component validationMessage = Component.m_237119_();

    public RemoteControllerLinkScreen(RemoteControllerLinkMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 360;
        this.f_97727_ = 184;
        this.f_97728_ = 12;
        this.f_97729_ = 10;
        // Moves the inventory label far below the 184-pixel-tall panel so it is not drawn inside
        // it.
        this.f_97731_ = 1000;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Position is relative to the panel origin and is recomputed on every init; the width
        // leaves a 16-pixel margin on each side, 360 - 32 = 328.
        this.uuidField = new EditBox(this.f_96547_, this.f_97735_ + 16, this.f_97736_ + 55, this.f_97726_ - 32, 20, Component.m_237115_("screen.mhwarfare.uuid_field"));
        // 36 characters is exactly the canonical UUID text form, 32 hex digits plus 4 hyphens.
        this.uuidField.m_94199_(36);
        this.uuidField.m_94144_(this.f_97732_.getInitialUuid());
        this.uuidField.m_257771_(Component.m_237115_("screen.mhwarfare.uuid_hint"));
        this.m_142416_(this.uuidField);

        // The two half-width buttons fill the row: the first spans x 16 to 170 and the second
        // spans 190 to 344, which matches the 16-pixel right margin (360 - 16).
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.remote_link.connect"), button -> this.submit()).m_252987_(this.f_97735_ + 16, this.f_97736_ + 88, 154, 20).m_253136_());
        // Unbind ignores the text field and sends the bind packet with its flag set to true, along
        // with the menu's hand.
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.remote_link.unbind"), button ->
                ModNetworking.sendToServer(new BindRemoteControllerByUuidC2SPacket(new UUID(0L, 0L), this.f_97732_.getHand(), true))).m_252987_(this.f_97735_ + 190, this.f_97736_ + 88, 154, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.mhwarfare.remote_link.select_drone"), button ->
                ModNetworking.sendToServer(new OpenDroneRegistryC2SPacket())).m_252987_(this.f_97735_ + 16, this.f_97736_ + 118, this.f_97726_ - 32, 20).m_253136_());

        // Focuses the field at once so the player can type without clicking.
        this.m_264313_(this.uuidField);
    }

    private void submit() {
        // Trimming lets pasted text with surrounding spaces still parse.
        String text = this.uuidField.m_94155_().trim();
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text; the catch turns
            // that into the on-screen message and no packet is sent.
            UUID uuid = UUID.fromString(text);
            // Clears any earlier error before the packet goes out.
            this.validationMessage = Component.m_237119_();
            ModNetworking.sendToServer(new BindRemoteControllerByUuidC2SPacket(uuid, this.f_97732_.getHand(), false));
        } catch (IllegalArgumentException exception) {
            this.validationMessage = Component.m_237115_("screen.mhwarfare.uuid_invalid");
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter, and both submit.
        if (keyCode == 257 || keyCode == 335) {
            this.submit();
            return true;
        }
        // Escape (256) is skipped here so the parent can close the screen; other keys are
        // swallowed when the field handles them or reports it is taking input, which keeps typed
        // letters from reaching the parent's shortcuts.
        if (keyCode != 256 && (this.uuidField.m_7933_(keyCode, scanCode, modifiers) || this.uuidField.m_94204_())) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, -15657188);
        // Draws the one-pixel outline over the edge of the filled panel.
        RemoteControllerLinkScreen.border(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_, -10587262);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.mhwarfare.remote_link.description"), this.f_97735_ + 16, this.f_97736_ + 34, -4208174, false);
        // The current-type line appears only when the menu gives a non-blank type.
        if (!this.f_97732_.getInitialType().isBlank()) {
            graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.mhwarfare.remote_link.current_type", this.f_97732_.getInitialType()), this.f_97735_ + 16, this.f_97736_ + 148, -9451032, false);
        }
        if (this.validationMessage.getString().length() > 0) {
            graphics.m_280614_(this.f_96547_, this.validationMessage, this.f_97735_ + 190, this.f_97736_ + 150, -39322, false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the backdrop first, then the parent draws the panel and widgets, and tooltips come
        // last so they sit on top.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * Draws four one-pixel fills (top, bottom, left, right) that overlap at the corners.
     */
    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }
}
