/*
 * Lets a player edit the four payload slots of a frame item held in their own inventory through a
 * container menu. At construction the frame's payloads are copied into a private four-slot
 * container. Each later change to that container is written back to the frame on the server
 * through the container listener, and again when the menu closes. Queries for the screen build a
 * single-item copy of the frame with the pending slot contents applied, so stats follow the menu
 * without touching the real stack. The frame's own hotbar slot is locked against clicks, swaps and
 * shift-moves.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaFrameItem;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaLoadout;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaPayloadRules;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.minecraft.nbt.CompoundTag;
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

public final class BabaYagaAssemblyMenu extends AbstractContainerMenu {
    /**
     * Array order maps menu slot index to component slot: menu slot 0 edits PAYLOAD_1 and menu
     * slot 3 edits PAYLOAD_4.
     */
    public static final BabaYagaComponentSlot[] COMPONENT_SLOTS = {
            BabaYagaComponentSlot.PAYLOAD_1,
            BabaYagaComponentSlot.PAYLOAD_2,
            BabaYagaComponentSlot.PAYLOAD_3,
            BabaYagaComponentSlot.PAYLOAD_4
    };
    public static final int COMPONENT_SLOT_COUNT = COMPONENT_SLOTS.length;
    /**
     * Menu slot layout is 0-3 for components, 4-30 for the 27 main inventory slots and 31-39 for
     * the hotbar; quick-move targets and frame slot detection rely on these bounds.
     */
    private static final int PLAYER_INVENTORY_START = COMPONENT_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int PLAYER_HOTBAR_START = PLAYER_INVENTORY_END;
    private static final int PLAYER_HOTBAR_END = PLAYER_HOTBAR_START + 9;

    private final SimpleContainer componentContainer = new SimpleContainer(COMPONENT_SLOT_COUNT);
    private final Inventory playerInventory;
    /**
     * Player inventory index of the frame being edited; indices 0-8 are hotbar slots.
     */
    private final int frameInventorySlot;
    /**
     * True while loadFromFrame fills the container, so the listener calls it triggers do not write
     * half-loaded contents back to the frame.
     */
    private boolean loading;

    public BabaYagaAssemblyMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // The frame's inventory index is read as the first int of the buffer, so whoever opens the
        // menu must write it first.
        this(containerId, inventory, buffer.readInt());
    }

    public BabaYagaAssemblyMenu(int containerId, Inventory inventory, int frameInventorySlot) {
        super(ModMenus.BABA_YAGA_ASSEMBLY.get(), containerId);
        playerInventory = inventory;
        this.frameInventorySlot = frameInventorySlot;
        // The listener is registered before loading, so every container change reaches
        // slotsChanged; the loading flag keeps the initial fill from saving.
        componentContainer.m_19164_(this::m_6199_);
        addComponentSlots();
        addPlayerInventory();
        loadFromFrame();
    }

    private void addComponentSlots() {
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            int[] position = UniversalAssemblyLayout.componentPosition(index, COMPONENT_SLOT_COUNT);
            m_38897_(new BabaYagaAssemblySlot(componentContainer, index, position[0], position[1], COMPONENT_SLOTS[index]));
        }
    }

    private void addPlayerInventory() {
        int x = 196;
        int y = 264;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9-35 form the main grid; for example, row 1 column 0 maps to
                // index 18, drawn at x 196, y 282.
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            int slotX = x + column * 18;
            // The frame's own hotbar slot refuses both pickup and placement, so the stack being
            // edited cannot be taken out while the menu is open.
            if (column == frameInventorySlot) {
                m_38897_(new Slot(playerInventory, column, slotX, y + 58) {
                    @Override
                    public boolean m_8010_(Player player) {
                        return false;
                    }

                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return false;
                    }
                });
            } else {
                m_38897_(new Slot(playerInventory, column, slotX, y + 58));
            }
        }
    }

    private void loadFromFrame() {
        ItemStack frame = getFrameStack();
        if (frame.m_41619_()) {
            return;
        }
        // Applies the simplified assembly defaults to the frame before its payloads are read.
        SimplifiedDroneAssemblyDefaults.ensureBabaYagaInternal(frame);
        loading = true;
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            // The container receives copies, so editing a menu slot does not change the frame
            // until a save writes it back.
            componentContainer.m_6836_(index, BabaYagaData.getComponent(frame, COMPONENT_SLOTS[index]).m_41777_());
        }
        loading = false;
    }

    private void saveToFrame() {
        ItemStack frame = getFrameStack();
        // Saving is skipped if the slot no longer holds a frame item.
        if (!(frame.m_41720_() instanceof BabaYagaFrameItem)) {
            return;
        }
        applyPayloads(frame);
        // Marks the player inventory as changed so the edited frame stack is synced.
        playerInventory.m_6596_();
    }

    private void applyPayloads(ItemStack frame) {
        SimplifiedDroneAssemblyDefaults.ensureBabaYagaInternal(frame);
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            ItemStack payload = componentContainer.m_8020_(index);
            // All-or-nothing: if any occupied slot fails its slot check or the payload placement
            // rules, nothing is written and the frame keeps its previous payloads.
            if (!payload.m_41619_() && (!BabaYagaData.isValidForSlot(payload, COMPONENT_SLOTS[index])
                    || !BabaYagaPayloadRules.canPlaceInVisibleSlots(componentContainer, index, payload))) {
                return;
            }
        }
        // A copy of the whole tag is taken before clearing so that a failed setComponent can
        // restore it; null stands for a frame that had no tag.
        CompoundTag originalTag = frame.m_41782_() ? frame.m_41783_().m_6426_() : null;

        // All shown payload slots are cleared first, so menu slots that were emptied also clear on
        // the frame.
        for (BabaYagaComponentSlot slot : COMPONENT_SLOTS) {
            BabaYagaData.removeComponent(frame, slot);
        }
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            BabaYagaComponentSlot slot = COMPONENT_SLOTS[index];
            ItemStack payload = componentContainer.m_8020_(index);
            if (!payload.m_41619_() && !BabaYagaData.setComponent(frame, slot, payload)) {
                frame.m_41751_(originalTag);
                return;
            }
        }
    }

    public ItemStack getFrameStack() {
        // Out-of-range indices such as -1 give the empty stack, which callers treat as having no
        // frame.
        return frameInventorySlot >= 0 && frameInventorySlot < playerInventory.m_6643_()
                ? playerInventory.m_8020_(frameInventorySlot)
                : ItemStack.f_41583_;
    }

    public ItemStack createFrameSnapshot() {
        ItemStack source = getFrameStack();
        if (source.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // Single-item copy of the frame with the current slot contents applied.
        ItemStack snapshot = source.m_41777_();
        snapshot.m_41764_(1);
        // If the container breaks a placement rule, applyPayloads leaves the snapshot as it was,
        // so queries then see the frame's saved payloads.
        applyPayloads(snapshot);
        return snapshot;
    }

    /**
     * Returns the position of slot in COMPONENT_SLOTS, or -1 for components this menu does not
     * show, such as PAYLOAD_RACK.
     */
    private int visibleIndex(BabaYagaComponentSlot slot) {
        for (int index = 0; index < COMPONENT_SLOTS.length; index++) {
            if (COMPONENT_SLOTS[index] == slot) {
                return index;
            }
        }
        return -1;
    }
    /**
     * Shown slots are judged from the live container contents; other components are read from a
     * snapshot of the frame.
     */
    public boolean isInstalled(BabaYagaComponentSlot slot) {
        int index = visibleIndex(slot);
        if (index >= 0) {
            return BabaYagaData.isValidForSlot(componentContainer.m_8020_(index), slot);
        }
        ItemStack snapshot = createFrameSnapshot();
        return !snapshot.m_41619_() && BabaYagaData.hasComponent(snapshot, slot);
    }

    public ItemStack getComponentStack(BabaYagaComponentSlot slot) {
        int index = visibleIndex(slot);
        if (index >= 0) {
            // A shown slot holding an item that is not valid for it reports as empty.
            return isInstalled(slot) ? componentContainer.m_8020_(index) : ItemStack.f_41583_;
        }
        ItemStack snapshot = createFrameSnapshot();
        return snapshot.m_41619_() ? ItemStack.f_41583_ : BabaYagaData.getComponent(snapshot, slot);
    }
    /**
     * Each stat getter builds a fresh snapshot per call, so it reflects the current container
     * contents whenever those pass the payload rules.
     */
    public int getInstalledCount() {
        return BabaYagaData.installedCount(createFrameSnapshot());
    }
    public boolean isFlightReady() {
        ItemStack snapshot = createFrameSnapshot();
        return !snapshot.m_41619_() && BabaYagaData.isFlightReady(snapshot);
    }
    public boolean canHover() {
        ItemStack snapshot = createFrameSnapshot();
        return !snapshot.m_41619_() && BabaYagaLoadout.canHover(snapshot);
    }
    public double getTotalMassKilograms() {
        return BabaYagaLoadout.totalMassKilograms(createFrameSnapshot());
    }
    public double getTotalStaticThrustNewtons() {
        return BabaYagaLoadout.totalStaticThrustNewtons(createFrameSnapshot());
    }
    public double getThrustToWeightRatio() {
        return BabaYagaLoadout.thrustToWeightRatio(createFrameSnapshot());
    }
    public double getBatteryCapacityWh() {
        return BabaYagaLoadout.batteryCapacityWh(createFrameSnapshot());
    }
    public double getSignalRangeBlocks() {
        return BabaYagaLoadout.signalRangeBlocks(createFrameSnapshot());
    }
    public double getPayloadMassKilograms() {
        return BabaYagaLoadout.payloadMassKilograms(createFrameSnapshot());
    }

    /**
     * Returns the index of the first visible slot holding a Tm62b payload, or -1 when none does.
     */
    public int getTm62bPayloadSlot() {
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            if (BabaYagaPayloadRules.isTm62b(componentContainer.m_8020_(index))) {
                return index;
            }
        }
        return -1;
    }
    public boolean hasTm62bPayload() {
        return getTm62bPayloadSlot() >= 0;
    }
    public boolean isPayloadSlotEnabled(BabaYagaComponentSlot slot) {
        int index = visibleIndex(slot);
        // Without an installed PAYLOAD_RACK, every payload slot is disabled.
        if (index < 0 || !isInstalled(BabaYagaComponentSlot.PAYLOAD_RACK)) {
            return false;
        }
        int tm62bSlot = getTm62bPayloadSlot();
        // When a Tm62b is present only its own slot stays enabled: with it at index 2, slots 0, 1
        // and 3 report as disabled.
        return tm62bSlot < 0 || tm62bSlot == index;
    }
    private boolean isFrameMenuSlot(int menuSlotIndex) {
        // Only a frame in the hotbar counts, because only the hotbar slot is locked; a frame in
        // inventory slot 2 maps to menu slot 31 + 2 = 33.
        return frameInventorySlot >= 0 && frameInventorySlot < 9
                && menuSlotIndex == PLAYER_HOTBAR_START + frameInventorySlot;
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        if (loading) {
            return;
        }
        // Only the server writes to the frame stack; both sides then broadcast the slot changes.
        if (!playerInventory.f_35978_.m_9236_().f_46443_) {
            saveToFrame();
        }
        m_38946_(); // Sync slot changes to the client immediately.
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes as soon as the frame slot stops holding a frame item.
        return getFrameStack().m_41720_() instanceof BabaYagaFrameItem;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Blocks direct clicks on the frame's hotbar slot and number-key swaps aimed at that
        // hotbar index, since either could move the frame out.
        if (isFrameMenuSlot(slotId) || clickType == ClickType.SWAP && button == frameInventorySlot) {
            return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Invalid indices and the frame slot return empty, which tells the caller that nothing
        // moved.
        if (slotIndex < 0 || slotIndex >= f_38839_.size() || isFrameMenuSlot(slotIndex)) {
            return ItemStack.f_41583_;
        }
        Slot sourceSlot = f_38839_.get(slotIndex);
        if (!sourceSlot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack source = sourceSlot.m_7993_();
        ItemStack original = source.m_41777_();
        boolean moved;
        // Component items go back to the player inventory, filled from the hotbar end first;
        // inventory items go to a matching empty component slot.
        if (slotIndex < COMPONENT_SLOT_COUNT) {
            moved = m_38903_(source, PLAYER_INVENTORY_START, PLAYER_HOTBAR_END, true);
        } else {
            moved = moveToCorrectComponentSlot(source);
        }
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (source.m_41619_()) {
            sourceSlot.m_5852_(ItemStack.f_41583_);
        } else {
            sourceSlot.m_6654_();
        }
        sourceSlot.m_142406_(player, source);
        // Returning the copy made before the move signals success; an empty result tells the
        // caller to stop repeating the shift-click.
        return original;
    }

    /**
     * Only the first empty slot that accepts the stack is tried; because component slots hold one
     * item, at most one item moves per call.
     */
    private boolean moveToCorrectComponentSlot(ItemStack stack) {
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            Slot target = f_38839_.get(index);
            if (!target.m_6657_() && target.m_5857_(stack)) {
                return m_38903_(stack, index, index + 1, false);
            }
        }
        return false;
    }

    @Override
    public void m_6877_(Player player) {
        // Final server-side save of the container contents when the menu closes.
        if (!player.m_9236_().f_46443_) {
            saveToFrame();
        }
        super.m_6877_(player);
    }
}
