/*
 * Edits a Wild Hornets frame that sits in the player's inventory through a small container of
 * "set" slots. One motor stack stands for all four motors and one propeller stack for all four
 * propellers, alongside warhead, camera and, on fiber frames only, spool slots. On construction
 * the frame's stored parts are read into those slots. Every later container change, and closing
 * the menu, writes them back onto the frame when the level flag f_46443_ is false. The read-only
 * getters apply the visible slots to a one-item snapshot and pass it to WildHornetsData or
 * WildHornetsLoadout, so the stats shown match the slots without a save.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.camera.FpvCameraUpgradeModule;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolItem;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentType;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameItem;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsFrameMaterial;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsLoadout;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPayloads;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsPropellerDirection;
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

public class WildHornetsAssemblyMenu extends AbstractContainerMenu {
    public static final int MOTOR_SET_SLOT = 0;
    public static final int PROPELLER_SET_SLOT = 1;
    public static final int WARHEAD_SLOT = 2;
    public static final int CAMERA_UPGRADE_SLOT = 3;
    /**
     * FIBER_SPOOL_SLOT shares the value 4 with COMPONENT_SLOT_COUNT because the spool slot is
     * appended right after the four base slots and only exists when the count grows to 5.
     */
    public static final int COMPONENT_SLOT_COUNT = 4;
    public static final int FIBER_SPOOL_SLOT = 4;

    /**
     * Either 4 or 5; it is also the first menu index of the player inventory, so every player-side
     * index below shifts by one on fiber frames.
     */
    private final int componentSlotCount;

    /**
     * The single motor set slot writes the same stack into each of these four frame positions.
     */
    private static final WildHornetsComponentSlot[] MOTOR_SLOTS = {
            WildHornetsComponentSlot.MOTOR_FRONT_LEFT,
            WildHornetsComponentSlot.MOTOR_FRONT_RIGHT,
            WildHornetsComponentSlot.MOTOR_REAR_LEFT,
            WildHornetsComponentSlot.MOTOR_REAR_RIGHT
    };

    private static final WildHornetsComponentSlot[] PROPELLER_SLOTS = {
            WildHornetsComponentSlot.PROPELLER_FRONT_LEFT,
            WildHornetsComponentSlot.PROPELLER_FRONT_RIGHT,
            WildHornetsComponentSlot.PROPELLER_REAR_LEFT,
            WildHornetsComponentSlot.PROPELLER_REAR_RIGHT
    };

    /**
     * With 4 component slots the inventory spans menu indices 4 to 30 (end 31, exclusive) and the
     * hotbar 31 to 39 (end 40); with 5 each bound is one higher.
     */
    private final int PLAYER_INVENTORY_START;
    private final int PLAYER_INVENTORY_END;
    private final int PLAYER_HOTBAR_START;
    private final int PLAYER_HOTBAR_END;

    private final SimpleContainer componentContainer;
    private final Inventory playerInventory;
    private final int frameInventorySlot;
    /**
     * True only while loadFromFrame fills the container, so the change callback does not save a
     * half-filled set back onto the frame.
     */
    private boolean loading;

    /**
     * The buffer must carry exactly one int, the inventory index of the frame being edited.
     */
    public WildHornetsAssemblyMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, buffer.readInt());
    }

    public WildHornetsAssemblyMenu(int containerId, Inventory playerInventory, int frameInventorySlot) {
        super((MenuType<?>) ModMenus.WILD_HORNETS_ASSEMBLY_MENU.get(), containerId);
        this.playerInventory = playerInventory;
        // Must be assigned before the slot count is chosen, because isFiberFrame reads the frame
        // through getFrameStack.
        this.frameInventorySlot = frameInventorySlot;
        // Fiber frames get an extra slot for the spool
        this.componentSlotCount = isFiberFrame() ? COMPONENT_SLOT_COUNT + 1 : COMPONENT_SLOT_COUNT;
        PLAYER_INVENTORY_START = componentSlotCount;
        PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
        PLAYER_HOTBAR_START = PLAYER_INVENTORY_END;
        PLAYER_HOTBAR_END = PLAYER_HOTBAR_START + 9;
        this.componentContainer = new SimpleContainer(componentSlotCount);
        // Wires this::m_6199_ to the component container, which is the route by which slot edits
        // reach saveToFrame.
        this.componentContainer.m_19164_(this::m_6199_);
        addComponentSlots();
        addPlayerInventory();
        // Runs after the callback is wired and the slots exist, which is why loadFromFrame sets
        // the loading flag around its writes.
        loadFromFrame();
    }

    private void addComponentSlots() {
        for (int index = 0; index < componentSlotCount; index++) {
            // Slot positions come from the shared layout and depend on the total count, so a fiber
            // frame's five slots are placed differently from four.
            int[] position = UniversalAssemblyLayout.componentPosition(index, componentSlotCount);
            // Copied into a local so the anonymous slot can capture it; the loop variable itself
            // changes each pass.
            int slotIndex = index;
            m_38897_(new Slot(componentContainer, index, position[0], position[1]) {
                // Checked in order: index 4 takes only a FiberSpoolItem, 3 a night-vision camera,
                // 2 an installable payload, 0 a MOTOR component, and index 1 falls through to
                // require a PROPELLER component.
                @Override public boolean m_5857_(ItemStack stack) {
                    if (slotIndex == FIBER_SPOOL_SLOT) return stack.m_41720_() instanceof FiberSpoolItem;
                    if (slotIndex == CAMERA_UPGRADE_SLOT) return FpvCameraUpgradeModule.isNightVision(stack);
                    if (slotIndex == WARHEAD_SLOT) return WildHornetsPayloads.isInstallablePayload(stack);
                    if (!(stack.m_41720_() instanceof WildHornetsComponentItem item)) return false;
                    return slotIndex == MOTOR_SET_SLOT ? item.getComponentType() == WildHornetsComponentType.MOTOR : item.getComponentType() == WildHornetsComponentType.PROPELLER;
                }
                @Override public int m_6641_() { return 1; }
            });
        }
    }

    private void addPlayerInventory() {
        // Rows sit 18 pixels apart; the three storage rows end at y 318, and the hotbar row is
        // drawn at 322.
        int startX = 196;
        int startY = 264;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Storage rows use player inventory indices 9 to 35; for example row 1, column 0
                // maps to 0 + 9 + 9 = 18.
                m_38897_(new Slot(playerInventory, column + (row * 9) + 9, startX + (column * 18), startY + (row * 18)));
            }
        }
        for (int column = 0; column < 9; column++) {
            final int current = column;
            int x = startX + (column * 18);
            // Only matches when the frame is in hotbar indices 0 to 8; a frame anywhere else gets
            // no locked slot here.
            if (current == frameInventorySlot) {
                // The hotbar slot holding the frame is locked while the menu is open
                m_38897_(new Slot(playerInventory, current, x, 322) {
                    @Override public boolean m_8010_(Player player) { return false; }
                    @Override public boolean m_5857_(ItemStack stack) { return false; }
                });
            } else {
                m_38897_(new Slot(playerInventory, current, x, 322));
            }
        }
    }

    private void loadFromFrame() {
        ItemStack frame = getFrameStack();
        // With no frame the container keeps its empty slots.
        if (frame.m_41619_()) return;
        // Filled in before any read, so the getComponent calls below read the frame after
        // SimplifiedDroneAssemblyDefaults.ensureWildHornetsInternal has run.
        SimplifiedDroneAssemblyDefaults.ensureWildHornetsInternal(frame);
        loading = true;
        // Only the front-left motor and front-left propeller are read, because each set slot
        // represents all four positions.
        componentContainer.m_6836_(MOTOR_SET_SLOT, WildHornetsData.getComponent(frame, WildHornetsComponentSlot.MOTOR_FRONT_LEFT).m_41777_());
        componentContainer.m_6836_(PROPELLER_SET_SLOT, WildHornetsData.getComponent(frame, WildHornetsComponentSlot.PROPELLER_FRONT_LEFT).m_41777_());
        componentContainer.m_6836_(WARHEAD_SLOT, WildHornetsData.getComponent(frame, WildHornetsComponentSlot.WARHEAD).m_41777_());
        componentContainer.m_6836_(CAMERA_UPGRADE_SLOT, WildHornetsData.getCameraUpgrade(frame).m_41777_());
        if (isFiberFrame()) componentContainer.m_6836_(FIBER_SPOOL_SLOT, FiberSpoolData.get(frame));
        loading = false;
    }

    private void saveToFrame() {
        ItemStack frame = getFrameStack();
        // Skips the write when the slot no longer holds a frame item, so a moved or swapped stack
        // is left untouched.
        if (!(frame.m_41720_() instanceof WildHornetsFrameItem)) return;
        applyVisibleLoadout(frame);
        playerInventory.m_6596_();
    }

    private void applyVisibleLoadout(ItemStack frame) {
        SimplifiedDroneAssemblyDefaults.ensureWildHornetsInternal(frame);
        ItemStack motorSet = componentContainer.m_8020_(MOTOR_SET_SLOT);
        // Any stack that is not a MOTOR component, including an empty slot, clears all four motor
        // positions.
        if (isType(motorSet, WildHornetsComponentType.MOTOR)) {
            for (WildHornetsComponentSlot slot : MOTOR_SLOTS) WildHornetsData.setComponent(frame, slot, motorSet);
        } else {
            for (WildHornetsComponentSlot slot : MOTOR_SLOTS) WildHornetsData.removeComponent(frame, slot);
        }
        ItemStack propellerSet = componentContainer.m_8020_(PROPELLER_SET_SLOT);
        if (isType(propellerSet, WildHornetsComponentType.PROPELLER)) {
            // Only the tier of the visible propeller is kept; each position gets a stack built for
            // that tier and its own spin direction.
            WildHornetsComponentSpecification specification = ((WildHornetsComponentItem) propellerSet.m_41720_()).getSpecification();
            int tier = specification.tier();
            for (WildHornetsComponentSlot slot : PROPELLER_SLOTS) {
                // For example, a tier 2 set gives four tier 2 propellers, CW where the position
                // requires CW and CCW for every other required direction.
                ItemStack directional = SimplifiedDroneAssemblyDefaults.wildPropellerForTier(
                        tier,
                        slot.requiredDirection() == WildHornetsPropellerDirection.CW ? WildHornetsPropellerDirection.CW : WildHornetsPropellerDirection.CCW);
                WildHornetsData.setComponent(frame, slot, directional);
            }
        } else {
            for (WildHornetsComponentSlot slot : PROPELLER_SLOTS) WildHornetsData.removeComponent(frame, slot);
        }
        ItemStack cameraUpgrade = componentContainer.m_8020_(CAMERA_UPGRADE_SLOT);
        if (FpvCameraUpgradeModule.isNightVision(cameraUpgrade)) WildHornetsData.setCameraUpgrade(frame, cameraUpgrade);
        else WildHornetsData.removeCameraUpgrade(frame);
        // The spool slot's content is written as-is, empty or not, and only for fiber frames.
        if (isFiberFrame()) FiberSpoolData.set(frame, componentContainer.m_8020_(FIBER_SPOOL_SLOT));
        ItemStack payload = componentContainer.m_8020_(WARHEAD_SLOT);
        // Uses isInstallablePayload, the same test the warhead slot applies, so anything the slot
        // holds is written and otherwise the warhead is removed.
        if (WildHornetsPayloads.isInstallablePayload(payload)) WildHornetsData.setComponent(frame, WildHornetsComponentSlot.WARHEAD, payload);
        else WildHornetsData.removeComponent(frame, WildHornetsComponentSlot.WARHEAD);
    }

    private static boolean isType(ItemStack stack, WildHornetsComponentType type) {
        return stack.m_41720_() instanceof WildHornetsComponentItem item && item.getComponentType() == type;
    }

    public boolean isFiberFrame() {
        return FiberSpoolData.isFiberFrame(getFrameStack());
    }

    public ItemStack getFrameStack() {
        // An index outside the player inventory yields ItemStack.f_41583_ rather than reading out
        // of range.
        if (frameInventorySlot < 0 || frameInventorySlot >= playerInventory.m_6643_()) return ItemStack.f_41583_;
        return playerInventory.m_8020_(frameInventorySlot);
    }

    /**
     * Applies the visible loadout to snapshot instead of the held frame; every stat getter below
     * builds a fresh one per call.
     */
    public ItemStack createFrameSnapshot() {
        ItemStack source = getFrameStack();
        if (source.m_41619_()) return ItemStack.f_41583_;
        ItemStack snapshot = source.m_41777_();
        snapshot.m_41764_(1);
        applyVisibleLoadout(snapshot);
        return snapshot;
    }

    /**
     * Falls back to ALUMINUM when the slot holds no frame item.
     */
    public WildHornetsFrameMaterial getFrameMaterial() {
        return getFrameStack().m_41720_() instanceof WildHornetsFrameItem frameItem
                ? frameItem.getMaterial()
                : WildHornetsFrameMaterial.ALUMINUM;
    }

    /**
     * The warhead case uses isValidStoredPayload, while placement and saving use
     * isInstallablePayload.
     */
    public boolean isVisibleSlotInstalled(int slotIndex) {
        return switch (slotIndex) {
            case MOTOR_SET_SLOT -> isType(componentContainer.m_8020_(MOTOR_SET_SLOT), WildHornetsComponentType.MOTOR);
            case PROPELLER_SET_SLOT -> isType(componentContainer.m_8020_(PROPELLER_SET_SLOT), WildHornetsComponentType.PROPELLER);
            case WARHEAD_SLOT -> WildHornetsPayloads.isValidStoredPayload(componentContainer.m_8020_(WARHEAD_SLOT));
            case CAMERA_UPGRADE_SLOT -> FpvCameraUpgradeModule.isNightVision(componentContainer.m_8020_(CAMERA_UPGRADE_SLOT));
            // Also checks isFiberFrame because index 4 only exists as a component slot on fiber
            // frames.
            case FIBER_SPOOL_SLOT -> isFiberFrame() && componentContainer.m_8020_(FIBER_SPOOL_SLOT).m_41720_() instanceof FiberSpoolItem;
            default -> false;
        };
    }


    /**
     * Answers per frame position from the snapshot, so one motor set reports all four MOTOR
     * positions as installed.
     */
    public boolean isInstalled(WildHornetsComponentSlot componentSlot) {
        ItemStack snapshot = createFrameSnapshot();
        return !snapshot.m_41619_() && WildHornetsData.hasComponent(snapshot, componentSlot);
    }

    /**
     * Motor and propeller positions return the visible set stack itself, not the
     * direction-specific propeller written to the frame; other positions come from the snapshot.
     */
    public ItemStack getComponentStack(WildHornetsComponentSlot componentSlot) {
        if (componentSlot.acceptedType() == WildHornetsComponentType.MOTOR) return componentContainer.m_8020_(MOTOR_SET_SLOT);
        if (componentSlot.acceptedType() == WildHornetsComponentType.PROPELLER) return componentContainer.m_8020_(PROPELLER_SET_SLOT);
        if (componentSlot == WildHornetsComponentSlot.WARHEAD) return componentContainer.m_8020_(WARHEAD_SLOT);
        ItemStack snapshot = createFrameSnapshot();
        return snapshot.m_41619_() ? ItemStack.f_41583_ : WildHornetsData.getComponent(snapshot, componentSlot);
    }

    public WildHornetsComponentSpecification getSpecification(WildHornetsComponentSlot componentSlot) {
        // Falls back to WildHornetsComponentSpecification.empty() when the stack is not a
        // component item, such as a payload in the warhead slot.
        ItemStack stack = getComponentStack(componentSlot);
        return stack.m_41720_() instanceof WildHornetsComponentItem item
                ? item.getSpecification()
                : WildHornetsComponentSpecification.empty();
    }

    public int getInstalledCount() {
        return WildHornetsData.getInstalledCount(createFrameSnapshot());
    }

    public boolean isFlightReady() {
        return WildHornetsData.isFlightReady(createFrameSnapshot());
    }

    public boolean isMissionReady() {
        return WildHornetsData.isMissionReady(createFrameSnapshot());
    }

    public double getTotalMassGrams() {
        return WildHornetsLoadout.totalMassGrams(createFrameSnapshot());
    }

    public double getTotalMaximumThrustGrams() {
        return WildHornetsLoadout.totalMaximumThrustGrams(createFrameSnapshot());
    }

    public double getThrustToWeightRatio() {
        return WildHornetsLoadout.thrustToWeight(createFrameSnapshot());
    }

    public double getBatteryCapacityWh() {
        return WildHornetsLoadout.batteryCapacityWh(createFrameSnapshot());
    }

    public double getNominalVoltage() {
        return WildHornetsLoadout.nominalVoltage(createFrameSnapshot());
    }

    public double getControlRangeBlocks() {
        return WildHornetsLoadout.controlRangeBlocks(createFrameSnapshot());
    }

    public double getVideoRangeBlocks() {
        return WildHornetsLoadout.videoRangeBlocks(createFrameSnapshot());
    }

    public double getVideoLatencyMs() {
        return WildHornetsLoadout.videoLatencyMilliseconds(createFrameSnapshot());
    }

    private boolean isFrameMenuSlot(int menuSlotIndex) {
        // Maps the frame's hotbar index to its menu index; with 4 component slots and the frame in
        // hotbar 2 that is 31 + 2 = 33.
        return frameInventorySlot >= 0 && frameInventorySlot < 9 && menuSlotIndex == PLAYER_HOTBAR_START + frameInventorySlot;
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        // While loading, both the save and the m_38946_ call are skipped.
        if (loading) return;
        // Saving happens only when the level flag f_46443_ is false; m_38946_ runs on both sides.
        if (!playerInventory.f_35978_.m_9236_().f_46443_) saveToFrame();
        m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // Stays valid only while the tracked inventory slot still holds a frame item.
        return getFrameStack().m_41720_() instanceof WildHornetsFrameItem;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Ignore clicks and hotbar swaps that would move the frame being edited
        if (isFrameMenuSlot(slotId) || (clickType == ClickType.SWAP && button == frameInventorySlot)) return;
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        // Rejects out-of-range indices and the locked frame slot before touching any stack.
        if (slotIndex < 0 || slotIndex >= f_38839_.size() || isFrameMenuSlot(slotIndex)) return ItemStack.f_41583_;
        Slot sourceSlot = f_38839_.get(slotIndex);
        // An index whose slot reports false from m_6657_ returns ItemStack.f_41583_ with nothing
        // moved.
        if (!sourceSlot.m_6657_()) return ItemStack.f_41583_;
        ItemStack source = sourceSlot.m_7993_();
        ItemStack original = source.m_41777_();
        // From a component slot the stack goes into menu indices PLAYER_INVENTORY_START to
        // PLAYER_HOTBAR_END; from the player side it goes to the first matching component slot.
        boolean moved = slotIndex < componentSlotCount
                ? m_38903_(source, PLAYER_INVENTORY_START, PLAYER_HOTBAR_END, true)
                : moveToCorrectComponentSlot(source);
        // A failed move returns ItemStack.f_41583_ and leaves the source slot as it was.
        if (!moved) return ItemStack.f_41583_;
        if (source.m_41619_()) sourceSlot.m_5852_(ItemStack.f_41583_);
        else sourceSlot.m_6654_();
        sourceSlot.m_142406_(player, source);
        return original;
    }

    private boolean moveToCorrectComponentSlot(ItemStack stack) {
        // Only the first component slot that reports false from m_6657_ and accepts the stack is
        // tried; the search stops there even if that move fails.
        for (int index = 0; index < componentSlotCount; index++) {
            Slot target = f_38839_.get(index);
            if (!target.m_6657_() && target.m_5857_(stack)) return m_38903_(stack, index, index + 1, false);
        }
        return false;
    }

    @Override
    public void m_6877_(Player player) {
        // Saved before the superclass runs, under the same f_46443_ check as the change callback.
        if (!player.m_9236_().f_46443_) saveToFrame();
        super.m_6877_(player);
    }
}
