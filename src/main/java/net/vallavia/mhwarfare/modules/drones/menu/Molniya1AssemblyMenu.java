/*
 * Lets a player fit a payload and a night-vision camera upgrade onto a Molniya1 frame held in a
 * hotbar slot, using two single-item component slots. The constructor adds the two component
 * slots, then 27 main inventory slots and 9 hotbar slots, and then load() copies the frame's
 * stored payload and upgrade into the components. Each component change reaches m_6199_, which on
 * the server writes the components back onto the frame through save(). Closing the menu saves once
 * more. The frame's own hotbar slot is locked against taking, placing, swapping and shift-moves,
 * so the stack being edited stays in place while the menu is open.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.camera.FpvCameraUpgradeModule;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Data;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1FrameItem;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1PayloadType;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Payloads;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class Molniya1AssemblyMenu extends AbstractContainerMenu {
    public static final int PAYLOAD_SLOT = 0;
    public static final int CAMERA_UPGRADE_SLOT = 1;

    private static final int COMPONENT_SLOT_COUNT = 2;

    /**
     * Menu slot indices are 0 and 1 for the components, 2 to 28 for the 27 main inventory slots,
     * and 29 to 37 for the hotbar. The END values are exclusive bounds.
     */
    private static final int PLAYER_INVENTORY_START = COMPONENT_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = 29;
    private static final int PLAYER_HOTBAR_START = 29;
    private static final int PLAYER_HOTBAR_END = 38;

    private final SimpleContainer components = new SimpleContainer(COMPONENT_SLOT_COUNT);
    private final Inventory inventory;
    private final int frameSlot;
    /**
     * True while load() fills the components, so the change callback does not save a half-loaded
     * state back onto the frame.
     */
    private boolean loading;

    public Molniya1AssemblyMenu(int id,
                                Inventory inv,
                                FriendlyByteBuf buf) {
        // The buffer must carry the frame's hotbar index as a single int, written by whoever opens
        // the menu.
        this(id, inv, buf.readInt());
    }

    public Molniya1AssemblyMenu(int id, Inventory inv, int frameSlot) {
        super((MenuType) ModMenus.MOLNIYA_1_ASSEMBLY.get(), id);
        this.inventory = inv;
        this.frameSlot = frameSlot;
        // m_6199_ is handed to the component container here, before the slots are added and before
        // load(), so load's own writes also reach it; the loading flag exists for that reason.
        this.components.m_19164_(this::m_6199_);

        // The order of these calls fixes the menu indices that the constants and protectedSlot
        // rely on: components first, then the main inventory, then the hotbar.
        addComponentSlots();
        addPlayerInventory();
        load();
    }

    private void addComponentSlots() {
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            int[] pos = UniversalAssemblyLayout.componentPosition(index, COMPONENT_SLOT_COUNT);
            int slotIndex = index;
            // Each component slot holds at most one item, because m_6641_ returns 1. Slot 0 takes
            // only stacks that Molniya1Payloads allows, and slot 1 takes only night-vision
            // upgrades.
            m_38897_(new Slot(this.components, index, pos[0], pos[1]) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return slotIndex == PAYLOAD_SLOT
                            ? Molniya1Payloads.isAllowed(stack)
                            : FpvCameraUpgradeModule.isNightVision(stack);
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
    }

    private void addPlayerInventory() {
        int x = 196;
        int y = 264;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(this.inventory, c + r * 9 + 9, x + c * 18, y + r * 18));

        int hotbarY = 322;
        for (int c = 0; c < 9; c++) {
            int cx = x + c * 18;
            // The hotbar slot holding the frame being assembled is locked
            if (c == this.frameSlot)
                m_38897_(new Slot(this.inventory, c, cx, hotbarY) {
                    @Override
                    public boolean m_8010_(Player player) {
                        return false;
                    }

                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return false;
                    }
                });
            else
                m_38897_(new Slot(this.inventory, c, cx, hotbarY));
        }
    }

    /**
     * A frameSlot outside 0 to 8 gives the empty stack, so every caller sees no frame instead of
     * reading outside the hotbar.
     */
    private ItemStack frame() {
        return this.frameSlot >= 0 && this.frameSlot < 9
                ? this.inventory.m_8020_(this.frameSlot)
                : ItemStack.f_41583_;
    }

    private void load() {
        this.loading = true;
        this.components.m_6836_(PAYLOAD_SLOT, Molniya1Data.getPayload(frame()));
        this.components.m_6836_(CAMERA_UPGRADE_SLOT, Molniya1Data.getCameraUpgrade(frame()));
        this.loading = false;
    }

    private void save() {
        // Does nothing unless the hotbar slot still holds a Molniya1FrameItem. Each part is
        // written only if its filter still accepts it; otherwise the stored part is cleared, so
        // emptying a component slot removes that part from the frame.
        ItemStack frame = frame();
        if (!(frame.m_41720_() instanceof Molniya1FrameItem))
            return;

        ItemStack payload = this.components.m_8020_(PAYLOAD_SLOT);
        if (Molniya1Payloads.isAllowed(payload)) {
            Molniya1Data.setPayload(frame, payload);
        } else {
            Molniya1Data.clearPayload(frame);
        }

        ItemStack upgrade = this.components.m_8020_(CAMERA_UPGRADE_SLOT);
        if (FpvCameraUpgradeModule.isNightVision(upgrade)) {
            Molniya1Data.setCameraUpgrade(frame, upgrade);
        } else {
            Molniya1Data.clearCameraUpgrade(frame);
        }

        this.inventory.m_6596_();
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        // Skips saving during load() and when the player's level has f_46443_ set. m_38946_ runs
        // on every change.
        if (!this.loading && !this.inventory.f_35978_.m_9236_().f_46443_) save();
        m_38946_();
    }

    public boolean hasPayload() {
        return Molniya1Payloads.isAllowed(this.components.m_8020_(PAYLOAD_SLOT));
    }

    public boolean hasNightVisionUpgrade() {
        return FpvCameraUpgradeModule.isNightVision(this.components.m_8020_(CAMERA_UPGRADE_SLOT));
    }

    /**
     * Maps a component slot index to whether that part is fitted; any other index reports false.
     */
    public boolean isVisibleSlotInstalled(int slotIndex) {
        return switch (slotIndex) {
            case PAYLOAD_SLOT -> hasPayload();
            case CAMERA_UPGRADE_SLOT -> hasNightVisionUpgrade();
            default -> false;
        };
    }

    public Molniya1PayloadType getPayloadType() {
        return Molniya1Payloads.type(this.components.m_8020_(PAYLOAD_SLOT));
    }

    /**
     * Returns a count-1 stack made with m_41777_ from the frame, with the current component
     * contents applied. An empty frame gives the empty stack. getTotalMassKg uses it, so the mass
     * reflects what is in the slots right now.
     */
    public ItemStack createFrameSnapshot() {
        ItemStack source = frame();
        if (source.m_41619_()) return ItemStack.f_41583_;
        ItemStack snapshot = source.m_41777_();
        snapshot.m_41764_(1);
        if (hasPayload()) {
            Molniya1Data.setPayload(snapshot, this.components.m_8020_(PAYLOAD_SLOT));
        } else {
            Molniya1Data.clearPayload(snapshot);
        }
        if (hasNightVisionUpgrade()) {
            Molniya1Data.setCameraUpgrade(snapshot, this.components.m_8020_(CAMERA_UPGRADE_SLOT));
        } else {
            Molniya1Data.clearCameraUpgrade(snapshot);
        }
        return snapshot;
    }

    public double getTotalMassKg() {
        return Molniya1Data.totalMassKilograms(createFrameSnapshot());
    }

    /**
     * The locked frame slot sits at menu index 29 + frameSlot. For example, frameSlot 3 protects
     * index 32. A frameSlot outside 0 to 8 protects nothing.
     */
    private boolean protectedSlot(int menuSlotIndex) {
        return this.frameSlot >= 0
                && this.frameSlot < 9
                && menuSlotIndex == PLAYER_HOTBAR_START + this.frameSlot;
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        // Drops clicks on the locked slot, and drops SWAP clicks whose button equals frameSlot,
        // because those address the same hotbar slot.
        if (protectedSlot(slot) || type == ClickType.SWAP && button == this.frameSlot)
            return;
        super.m_150399_(slot, button, type, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= this.f_38839_.size() || protectedSlot(index))
            return ItemStack.f_41583_;

        Slot sourceSlot = this.f_38839_.get(index);
        if (!sourceSlot.m_6657_())
            return ItemStack.f_41583_;

        ItemStack source = sourceSlot.m_7993_();
        ItemStack copy = source.m_41777_();
        boolean moved;

        if (index >= PLAYER_INVENTORY_START) {
            moved = false;
            for (int targetIndex = 0; targetIndex < COMPONENT_SLOT_COUNT; targetIndex++) {
                Slot target = this.f_38839_.get(targetIndex);
                // Each target range covers one slot, so a stack never spills into the other
                // component. The single-item limit caps how much is moved.
                if (!target.m_6657_() && target.m_5857_(source)
                        && m_38903_(source, targetIndex, targetIndex + 1, false)) {
                    moved = true;
                    break;
                }
            }
        } else {
            moved = m_38903_(source, PLAYER_INVENTORY_START, PLAYER_HOTBAR_END, true);
        }

        if (!moved)
            return ItemStack.f_41583_;

        if (source.m_41619_()) {
            sourceSlot.m_5852_(ItemStack.f_41583_);
        } else {
            sourceSlot.m_6654_();
        }
        sourceSlot.m_142406_(player, source);
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the frame's hotbar slot still holds a Molniya1FrameItem.
        return frame().m_41720_() instanceof Molniya1FrameItem;
    }

    @Override
    public void m_6877_(Player player) {
        // Final write-back on close, covering the last component state even if no change event
        // followed it.
        if (!player.m_9236_().f_46443_) save();
        super.m_6877_(player);
    }

}
