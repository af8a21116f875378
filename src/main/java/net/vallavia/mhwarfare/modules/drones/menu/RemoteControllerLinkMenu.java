/*
 * Carries what a screen for linking a remote controller needs: which hand holds the controller,
 * plus the UUID and type text to prefill, with no item slots of its own. The menu stays open only
 * while that hand still holds a remote controller item.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class RemoteControllerLinkMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final InteractionHand hand;
    private final String initialUuid;
    private final String initialType;

    public RemoteControllerLinkMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads the hand, then a UUID string of at most 64 characters, then a type string of at
        // most 32. The writer must use the same order.
        this(containerId, inventory, buffer.m_130066_(InteractionHand.class), buffer.m_130136_(64), buffer.m_130136_(32));
    }

    public RemoteControllerLinkMenu(int containerId, Inventory inventory, InteractionHand hand,
            String initialUuid, String initialType) {
        super(ModMenus.REMOTE_CONTROLLER_LINK.get(), containerId);
        this.inventory = inventory;
        // Null arguments fall back to the main hand and to empty strings, so the getters never
        // return null.
        this.hand = hand == null ? InteractionHand.MAIN_HAND : hand;
        this.initialUuid = initialUuid == null ? "" : initialUuid;
        this.initialType = initialType == null ? "" : initialType;
    }

    public InteractionHand getHand() { return this.hand; }
    public String getInitialUuid() { return this.initialUuid; }
    public String getInitialType() { return this.initialType; }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(Player player) {
        ItemStack stack = player.m_21120_(this.hand);
        return stack.m_41720_() instanceof RemoteControllerItem;
    }
}
