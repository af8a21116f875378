/*
 * Lets a player fit a warhead into a drone frame item held in one hotbar slot, using a one-slot
 * component container shown above the player's inventory. The constructor copies the frame's
 * stored warhead into that container. From then on every change to the container fires the change
 * callback, which on the server writes the warhead back onto the frame or clears it. The frame's
 * hotbar slot is locked against pickup, clicks and number-key swaps so the item being edited stays
 * in place. The menu stays valid only while that slot still holds a frame item.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunData;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunFrameItem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunWarheadItem;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunWarheadTier;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class P1SunAssemblyMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices: 0 is the warhead, 1 to 27 are the main inventory and 28 to 36 are the
     * hotbar. Each END value is exclusive, which is how the range moves in the quick-move method
     * use them.
     */
    private static final int WARHEAD_SLOT = 0;
    private static final int PLAYER_INVENTORY_START = 1;
    private static final int PLAYER_INVENTORY_END = 28;
    private static final int PLAYER_HOTBAR_START = 28;
    private static final int PLAYER_HOTBAR_END = 37;

    private final Inventory playerInventory;
    /**
     * Hotbar index 0 to 8 of the frame being edited. Any other value makes getFrameStack return
     * empty, so the menu is invalid from the start.
     */
    private final int frameInventorySlot;
    private final SimpleContainer componentContainer = new SimpleContainer(1);

    /**
     * Set while the container is filled from the frame, so the change callback this triggers does
     * not write the same warhead straight back.
     */
    private boolean loading;

    public P1SunAssemblyMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readInt());
    }

    public P1SunAssemblyMenu(int containerId, Inventory inventory, int frameInventorySlot) {
        super(ModMenus.P1_SUN_ASSEMBLY.get(), containerId);
        this.playerInventory = inventory;
        this.frameInventorySlot = frameInventorySlot;

        // The listener is registered before the initial load. Slots are added in this order so the
        // warhead lands at index 0 and the player slots follow at 1 to 36.
        this.componentContainer.m_19164_(this::m_6199_);
        int[] warheadPosition = UniversalAssemblyLayout.componentPosition(0, 1);
        this.m_38897_(new P1SunAssemblySlot(this.componentContainer, WARHEAD_SLOT, warheadPosition[0], warheadPosition[1]));

        this.addPlayerInventory();
        this.loadFromFrame();
    }

    private void addPlayerInventory() {
        int startX = 196;
        int startY = 264;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Rows map to inventory indices 9 to 35, skipping hotbar indices 0 to 8, which are
                // added below.
                int inventoryIndex = column + row * 9 + 9;
                this.m_38897_(new Slot(this.playerInventory, inventoryIndex, startX + column * 18, startY + row * 18));
            }
        }

        int hotbarY = 322;
        for (int column = 0; column < 9; column++) {
            int x = startX + column * 18;
            // The frame's hotbar slot refuses pickup. Together with the click guard, this keeps
            // the edited frame from being moved while the menu is open.
            if (column == this.frameInventorySlot) {
                this.m_38897_(new Slot(this.playerInventory, column, x, hotbarY) {
                    @Override
                    public boolean m_8010_(Player player) {
                        return false;
                    }
                });
            } else {
                this.m_38897_(new Slot(this.playerInventory, column, x, hotbarY));
            }
        }
    }

    private ItemStack getFrameStack() {
        if (this.frameInventorySlot < 0 || this.frameInventorySlot >= 9) {
            return ItemStack.f_41583_;
        }
        return this.playerInventory.m_8020_(this.frameInventorySlot);
    }

    private void loadFromFrame() {
        this.loading = true;
        this.componentContainer.m_6836_(WARHEAD_SLOT, P1SunData.getWarhead(this.getFrameStack()));
        this.loading = false;
    }

    private void saveToFrame() {
        ItemStack frame = this.getFrameStack();
        // Nothing is written unless the hotbar slot still holds a frame item, so a slot that was
        // emptied or swapped is left untouched.
        if (!(frame.m_41720_() instanceof P1SunFrameItem)) {
            return;
        }

        ItemStack warhead = this.componentContainer.m_8020_(WARHEAD_SLOT);
        // Anything that is not a warhead item, including an empty slot, clears the frame's warhead
        // instead of being stored.
        if (warhead.m_41720_() instanceof P1SunWarheadItem) {
            P1SunData.setWarhead(frame, warhead);
        } else {
            P1SunData.clearWarhead(frame);
        }
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        // Saving happens only on the server and never during the initial load. The client copy
        // only refreshes, and the broadcast afterwards pushes the change to the client.
        if (!this.loading && !this.playerInventory.f_35978_.m_9236_().f_46443_) {
            this.saveToFrame();
        }
        this.m_38946_();
    }

    public boolean hasWarhead() {
        return this.componentContainer.m_8020_(WARHEAD_SLOT).m_41720_() instanceof P1SunWarheadItem;
    }

    @Nullable
    public P1SunWarheadTier getWarheadTier() {
        ItemStack stack = this.componentContainer.m_8020_(WARHEAD_SLOT);
        return stack.m_41720_() instanceof P1SunWarheadItem item ? item.getTier() : null;
    }

    /**
     * Builds a single-count copy of the frame carrying the container's current warhead, so the
     * assembled result can be inspected without altering the real frame. An empty frame slot
     * yields an empty stack.
     */
    public ItemStack createFrameSnapshot() {
        ItemStack source = this.getFrameStack();
        if (source.m_41619_()) return ItemStack.f_41583_;

        ItemStack snapshot = source.m_41777_();
        snapshot.m_41764_(1);

        ItemStack warhead = this.componentContainer.m_8020_(WARHEAD_SLOT);
        if (warhead.m_41720_() instanceof P1SunWarheadItem) {
            P1SunData.setWarhead(snapshot, warhead);
        } else {
            P1SunData.clearWarhead(snapshot);
        }
        return snapshot;
    }

    /**
     * Computes mass from a throwaway one-item copy with the current warhead applied, so the figure
     * reflects the slot contents even before they are saved. Unlike createFrameSnapshot, it does
     * not return early on an empty frame.
     */
    public double getTotalMassGrams() {
        ItemStack snapshot = this.getFrameStack().m_41777_();
        snapshot.m_41764_(1);

        ItemStack warhead = this.componentContainer.m_8020_(WARHEAD_SLOT);
        if (warhead.m_41720_() instanceof P1SunWarheadItem) {
            P1SunData.setWarhead(snapshot, warhead);
        } else {
            P1SunData.clearWarhead(snapshot);
        }
        return P1SunData.totalMassGrams(snapshot);
    }

    /**
     * Example: a frame in hotbar index 2 sits at menu slot 28 + 2 = 30.
     */
    private boolean isFrameMenuSlot(int slotIndex) {
        return this.frameInventorySlot >= 0
                && this.frameInventorySlot < 9
                && slotIndex == PLAYER_HOTBAR_START + this.frameInventorySlot;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Blocks any click on the frame's menu slot. It also blocks number-key swaps aimed at the
        // frame's hotbar slot, since for a swap the button is the hotbar index.
        if (this.isFrameMenuSlot(slotId)
                || (clickType == ClickType.SWAP && button == this.frameInventorySlot)) {
            return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Out-of-range indices and the frame slot return empty, which ends the shift-click.
        if (slotIndex < 0 || slotIndex >= this.f_38839_.size() || this.isFrameMenuSlot(slotIndex)) return ItemStack.f_41583_;

        Slot sourceSlot = this.f_38839_.get(slotIndex);
        if (!sourceSlot.m_6657_()) return ItemStack.f_41583_;

        ItemStack source = sourceSlot.m_7993_();
        ItemStack original = source.m_41777_();
        boolean moved;

        // The warhead slot empties into player slots 1 to 36, filling from the hotbar end
        // backward. A player stack moves to slot 0 only if it is a warhead item, and anything else
        // stays where it is.
        if (slotIndex == WARHEAD_SLOT) {
            moved = this.m_38903_(source, PLAYER_INVENTORY_START, PLAYER_HOTBAR_END, true);
        } else if (source.m_41720_() instanceof P1SunWarheadItem) {
            moved = this.m_38903_(source, WARHEAD_SLOT, PLAYER_INVENTORY_START, false);
        } else {
            moved = false;
        }

        // Returning the unchanged copy on success tells the caller that something moved, while the
        // empty stack stops the repeat.
        if (!moved) return ItemStack.f_41583_;
        if (source.m_41619_()) {
            sourceSlot.m_5852_(ItemStack.f_41583_);
        } else {
            sourceSlot.m_6654_();
        }
        sourceSlot.m_142406_(player, source);
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Closes the menu as soon as the frame's hotbar slot no longer holds a frame item, or when
        // the stored index is out of range.
        ItemStack frame = this.getFrameStack();
        return !frame.m_41619_() && frame.m_41720_() instanceof P1SunFrameItem;
    }
}
