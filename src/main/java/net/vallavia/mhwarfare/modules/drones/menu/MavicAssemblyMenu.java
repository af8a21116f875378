/*
 * Edits the payload components stored on a drone frame item that sits in one of the player's
 * inventory slots. The constructor copies the frame's components into a two-slot container. Later
 * changes to that container are written back to the frame on the server, and again when the menu
 * closes. The stat getters build a one-item copy of the frame with the current slot contents
 * applied, so the figures shown follow edits the client has not saved. Clicks, swaps and
 * shift-clicks that would move the frame itself are refused.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentItem;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicFrameItem;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicLoadout;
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

public final class MavicAssemblyMenu extends AbstractContainerMenu {
    /**
     * The order decides which container index, and so which menu slot, holds each component kind;
     * visibleIndex looks kinds up here.
     */
    public static final MavicComponentSlot[] COMPONENT_SLOTS = new MavicComponentSlot[]{
            MavicComponentSlot.PAYLOAD_1, MavicComponentSlot.PAYLOAD_2
    };
    public static final int COMPONENT_SLOT_COUNT = COMPONENT_SLOTS.length;

    /**
     * Menu slot indices: 0 and 1 are the component slots, 2 to 28 the 27 main inventory slots and
     * 29 to 37 the hotbar; the END values are exclusive bounds for the item-moving helper.
     */
    private static final int PLAYER_INVENTORY_START = COMPONENT_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int PLAYER_HOTBAR_START = PLAYER_INVENTORY_END;
    private static final int PLAYER_HOTBAR_END = PLAYER_HOTBAR_START + 9;

    /**
     * Holds working copies of the frame's components; its listener is this menu's slot-change
     * handler.
     */
    private final SimpleContainer componentContainer = new SimpleContainer(COMPONENT_SLOT_COUNT);
    private final Inventory playerInventory;
    /**
     * Index into the player's inventory; only values 0 to 8 lock a hotbar slot in this menu.
     */
    private final int frameInventorySlot;
    /**
     * True while loadFromFrame fills the container, so the listener does not write a half-filled
     * container back to the frame.
     */
    private boolean loading;

    /**
     * Client-side constructor: reads the frame's inventory slot index from the opening buffer.
     */
    public MavicAssemblyMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readInt());
    }

    public MavicAssemblyMenu(int containerId, Inventory inventory, int frameInventorySlot) {
        super((MenuType) ModMenus.MAVIC_ASSEMBLY_MENU.get(), containerId);
        this.playerInventory = inventory;
        this.frameInventorySlot = frameInventorySlot;
        // The listener is attached before loadFromFrame runs, which is why the loading flag has to
        // suppress saving during the load.
        this.componentContainer.m_19164_(this::m_6199_);
        // Component slots are added first so they take menu indices 0 and 1, which quick-moving
        // and isFrameMenuSlot assume.
        addComponentSlots();
        addPlayerInventory();
        loadFromFrame();
    }

    private void addComponentSlots() {
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            // The shared layout helper places this slot from its index and the total slot count.
            int[] position = UniversalAssemblyLayout.componentPosition(index, COMPONENT_SLOT_COUNT);
            m_38897_(new MavicAssemblySlot(
                    componentContainer,
                    index,
                    position[0],
                    position[1],
                    COMPONENT_SLOTS[index],
                    () -> true,
                    () -> true
            ));
        }
    }

    private void addPlayerInventory() {
        // Main rows map inventory indices 9 to 35; for example row 1, column 4 is inventory index
        // 22, drawn at x 268, y 282.
        int startX = 196;
        int startY = 264;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9,
                        startX + column * 18, startY + row * 18));
            }
        }
        // The hotbar row sits at y 322, four pixels below the end of the last main row (264 + 3 *
        // 18 = 318).
        for (int column = 0; column < 9; column++) {
            int x = startX + column * 18;
            // Matches only when frameInventorySlot is 0 to 8; the replacement slot refuses both
            // pickup and placement.
            if (column == frameInventorySlot) {
                // The frame being edited stays locked in its hotbar slot.
                m_38897_(new Slot(playerInventory, column, x,
                        322) {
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
                m_38897_(new Slot(playerInventory, column, x,
                        322));
            }
        }
    }

    private void loadFromFrame() {
        ItemStack frame = getFrameStack();
        // An empty frame slot leaves both component slots empty.
        if (frame.m_41619_()) return;
        SimplifiedDroneAssemblyDefaults.ensureMavicInternal(frame);
        loading = true;
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            // Copies are stored, so editing a slot changes nothing on the frame until a save.
            // Without the loading flag, setting index 0 would trigger a save that removes the
            // frame's second payload before index 1 is filled.
            componentContainer.m_6836_(index,
                    MavicData.getComponent(frame, COMPONENT_SLOTS[index]).m_41777_());
        }
        loading = false;
    }

    private void saveToFrame() {
        ItemStack frame = getFrameStack();
        if (!(frame.m_41720_() instanceof MavicFrameItem)) return;
        applyPayloads(frame);
        // Marks the player inventory as changed, since the frame stack was edited in place.
        playerInventory.m_6596_();
    }

    private void applyPayloads(ItemStack frame) {
        SimplifiedDroneAssemblyDefaults.ensureMavicInternal(frame);
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            MavicComponentSlot slot = COMPONENT_SLOTS[index];
            ItemStack payload = componentContainer.m_8020_(index);
            // Each slot is either set or cleared, so emptying a slot in the menu removes that
            // component from the frame.
            if (MavicData.isValidForSlot(payload, slot)) {
                MavicData.setComponent(frame, slot, payload);
            } else {
                MavicData.removeComponent(frame, slot);
            }
        }
    }

    public ItemStack getFrameStack() {
        // Out-of-range indices, including negative ones, yield the empty stack instead of
        // throwing.
        if (frameInventorySlot < 0 || frameInventorySlot >= playerInventory.m_6643_()) {
            return ItemStack.f_41583_;
        }
        return playerInventory.m_8020_(frameInventorySlot);
    }

    public ItemStack createFrameSnapshot() {
        ItemStack source = getFrameStack();
        if (source.m_41619_()) return ItemStack.f_41583_;
        // The copy is cut to count 1 and then edited, so the real frame stays untouched and the
        // stats describe a single frame even if the slot holds more than one.
        ItemStack snapshot = source.m_41777_();
        snapshot.m_41764_(1);
        // Include the current, possibly unsaved, slot contents.
        applyPayloads(snapshot);
        return snapshot;
    }

    /**
     * Returns the container index of a component kind, or -1 when this menu has no slot for it.
     */
    private int visibleIndex(MavicComponentSlot slot) {
        for (int index = 0; index < COMPONENT_SLOTS.length; index++) {
            if (COMPONENT_SLOTS[index] == slot) {
                return index;
            }
        }
        return -1;
    }

    public boolean isInstalled(MavicComponentSlot slot) {
        int index = visibleIndex(slot);
        // Kinds shown in this menu answer from the live container; all other kinds answer from the
        // frame snapshot.
        if (index >= 0) {
            return MavicData.isValidForSlot(componentContainer.m_8020_(index), slot);
        }
        ItemStack snapshot = createFrameSnapshot();
        return !snapshot.m_41619_() && MavicData.hasComponent(snapshot, slot);
    }

    public ItemStack getComponentStack(MavicComponentSlot slot) {
        int index = visibleIndex(slot);
        if (index >= 0) {
            // Returns the container's own stack, not a copy, so callers must not modify it.
            return isInstalled(slot)
                    ? componentContainer.m_8020_(index)
                    : ItemStack.f_41583_;
        }
        ItemStack snapshot = createFrameSnapshot();
        return snapshot.m_41619_()
                ? ItemStack.f_41583_
                : MavicData.getComponent(snapshot, slot);
    }

    public MavicComponentSpecification getSpecification(MavicComponentSlot slot) {
        // Any stack whose item is not a component item, including the empty stack, gives the empty
        // specification.
        ItemStack stack = getComponentStack(slot);
        return stack.m_41720_() instanceof MavicComponentItem item
                ? item.getSpecification()
                : MavicComponentSpecification.empty();
    }

    public boolean hasDoubleRelease() {
        // Like the stat getters below, this builds a fresh snapshot on every call, so the result
        // includes unsaved slot contents.
        return MavicData.hasDoubleRelease(createFrameSnapshot());
    }

    public boolean payloadSlotsEmpty() {
        // Reads container indices 0 and 1 directly, relying on COMPONENT_SLOTS holding exactly
        // these two entries.
        return componentContainer.m_8020_(0).m_41619_()
                && componentContainer.m_8020_(1).m_41619_();
    }

    public boolean isPayloadSlotEnabled(MavicComponentSlot slot) {
        return true;
    }

    public boolean isFlightReady() {
        ItemStack snapshot = createFrameSnapshot();
        // A ratio of at least 1.08 is also required; for example 1.05 fails even when MavicData
        // reports the frame ready.
        return MavicData.isFlightReady(snapshot)
                && MavicLoadout.thrustToWeight(snapshot) >= 1.08;
    }

    public int getInstalledCount() {
        return MavicData.installedCount(createFrameSnapshot());
    }

    public double getTotalMassGrams() {
        return MavicLoadout.totalMassGrams(createFrameSnapshot());
    }

    public double getThrustToWeight() {
        return MavicLoadout.thrustToWeight(createFrameSnapshot());
    }

    public double getBatteryCapacityWh() {
        return MavicLoadout.batteryCapacityWh(createFrameSnapshot());
    }

    public double getSignalRangeBlocks() {
        return MavicLoadout.signalRangeBlocks(createFrameSnapshot());
    }

    public double getMaximumZoom() {
        return MavicLoadout.maximumZoom(createFrameSnapshot());
    }

    private boolean isFrameMenuSlot(int menuSlotIndex) {
        // The frame's menu slot is the hotbar start plus its hotbar index; for example
        // frameInventorySlot 3 is menu slot 32.
        return frameInventorySlot >= 0
                && frameInventorySlot < 9
                && menuSlotIndex == PLAYER_HOTBAR_START + frameInventorySlot;
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        // Ignores the change events that loadFromFrame itself causes.
        if (loading) return;
        // Only the server writes slot contents back to the frame.
        if (!playerInventory.f_35978_.m_9236_().f_46443_) {
            saveToFrame();
        }
        // Sends changed slots to the client after the frame has been updated.
        m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the tracked inventory slot no longer holds a Mavic frame.
        return getFrameStack().m_41720_() instanceof MavicFrameItem;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // A swap click's button is the hotbar number pressed, so pressing the frame's own hotbar
        // key over any slot is refused, as are direct clicks on the frame's slot.
        if (isFrameMenuSlot(slotId) || clickType == ClickType.SWAP && button == frameInventorySlot) {
            return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Out-of-range indices and the locked frame slot move nothing, and an empty result means
        // nothing was moved.
        if (slotIndex < 0 || slotIndex >= this.f_38839_.size() || isFrameMenuSlot(slotIndex)) {
            return ItemStack.f_41583_;
        }
        Slot sourceSlot = this.f_38839_.get(slotIndex);
        if (!sourceSlot.m_6657_()) return ItemStack.f_41583_;
        ItemStack source = sourceSlot.m_7993_();
        ItemStack original = source.m_41777_();
        boolean moved;
        // Component slots unload into menu slots 2 to 37, searching from the end. Inventory stacks
        // go to the first empty component slot that accepts them.
        if (slotIndex < COMPONENT_SLOT_COUNT) {
            moved = m_38903_(source, PLAYER_INVENTORY_START, PLAYER_HOTBAR_END, true);
        } else {
            moved = moveToCorrectComponentSlot(source);
        }
        if (!moved) return ItemStack.f_41583_;
        // Clears the slot when everything moved, otherwise only marks it changed, then runs the
        // slot's take handling.
        if (source.m_41619_()) {
            sourceSlot.m_5852_(ItemStack.f_41583_);
        } else {
            sourceSlot.m_6654_();
        }
        sourceSlot.m_142406_(player, source);
        // Returns the copy taken before the move, not the remainder left in the slot.
        return original;
    }

    /**
     * Only empty slots are tried; with the slot limit of one, a stack of several payloads moves a
     * single item.
     */
    private boolean moveToCorrectComponentSlot(ItemStack stack) {
        for (int index = 0; index < COMPONENT_SLOT_COUNT; index++) {
            Slot target = this.f_38839_.get(index);
            if (!target.m_6657_() && target.m_5857_(stack)) {
                return m_38903_(stack, index, index + 1, false);
            }
        }
        return false;
    }

    @Override
    public void m_6877_(Player player) {
        // Final server-side write of the component slots as the menu closes.
        if (!player.m_9236_().f_46443_) {
            saveToFrame();
        }
        super.m_6877_(player);
    }
}
