/*
 * Lets a player edit a drone frame item held in their inventory through one relay-module slot. The
 * relay is copied in from the frame on open, and it is written back to the frame on the side where
 * the level's f_46443_ is false, both on every slot change and on close. The frame's hotbar slot
 * is locked against clicks, swaps and shift-moves so the stack being edited stays put. Queries
 * about other components use a one-item snapshot of the frame with the current relay applied, and
 * a button charges the frame's installed battery by spending one fuel item.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.data.DroneBatteryData;
import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.item.DroneFrameItem;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class DroneAssemblyMenu extends AbstractContainerMenu {

    public static final int COMPONENT_SLOT_COUNT = 1;
    public static final int BUTTON_CHARGE_BATTERY = 0;
    /**
     * Energy offered per fuel item spent in m_6366_; a battery that accepts less still costs a
     * whole item.
     */
    public static final double CHARGE_PER_REDSTONE_WH = 50.0D;

    public static final DroneComponentType[] COMPONENT_TYPES = {
        DroneComponentType.RELAY_MODULE
    };

    /**
     * Menu slot layout: index 0 is the relay slot, 1 to 27 the main inventory and 28 to 36 the
     * hotbar; PLAYER_HOTBAR_END of 37 is exclusive and equals the slot count.
     */
    private static final int PLAYER_INVENTORY_START = COMPONENT_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int PLAYER_HOTBAR_START = PLAYER_INVENTORY_END;
    private static final int PLAYER_HOTBAR_END = PLAYER_HOTBAR_START + 9;

    private final SimpleContainer componentContainer = new SimpleContainer(COMPONENT_SLOT_COUNT);
    private final Inventory playerInventory;
    /**
     * An inventory index; when it is 0 to 8, it is also the hotbar column that gets locked.
     */
    private final int frameInventorySlot;
    /**
     * Set while the relay is copied in from the frame, so m_6199_ skips writing it back.
     */
    private boolean loadingComponents;

    public DroneAssemblyMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, extraData.readInt());
    }

    public DroneAssemblyMenu(int containerId, Inventory playerInventory, int frameInventorySlot) {
        super(ModMenus.DRONE_ASSEMBLY_MENU.get(), containerId);
        this.playerInventory = playerInventory;
        this.frameInventorySlot = frameInventorySlot;
        // Each relay slot change now runs m_6199_. The relay slot is added first so that it is
        // menu index 0, and loading comes last under the loadingComponents guard.
        this.componentContainer.m_19164_(this::m_6199_);
        addComponentSlots();
        addPlayerInventory(playerInventory);
        loadComponentsFromFrame();
    }

    private void addComponentSlots() {
        int[] position = UniversalAssemblyLayout.componentPosition(0, COMPONENT_SLOT_COUNT);
        m_38897_(new DroneComponentSlot(componentContainer, 0, position[0], position[1], DroneComponentType.RELAY_MODULE));
    }

    private void addPlayerInventory(Inventory playerInventory) {
        final int startX = 196;
        final int startY = 264;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu slots 1 to 27 map onto inventory indices 9 to 35; for example, row 1,
                // column 2 uses index 20.
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, startX + column * 18, startY + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            int x = startX + column * 18;
            if (column == frameInventorySlot) {
                // The hotbar slot holding the frame is locked while the menu is open.
                m_38897_(new Slot(playerInventory, column, x, 322) {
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
                m_38897_(new Slot(playerInventory, column, x, 322));
            }
        }
    }

    private void loadComponentsFromFrame() {
        ItemStack frame = getFrameStack();
        if (frame.m_41619_()) {
            return;
        }

        // Defaults are applied to the real frame before reading, and the slot receives its own
        // copy of the relay.
        SimplifiedDroneAssemblyDefaults.ensureSych1(frame);
        loadingComponents = true;
        componentContainer.m_6836_(0, DroneData.getComponent(frame, DroneComponentType.RELAY_MODULE).m_41777_());
        loadingComponents = false;
    }

    private void saveComponentsToFrame() {
        ItemStack frame = getFrameStack();
        // Writes only while the tracked slot still holds a DroneFrameItem.
        if (!(frame.m_41720_() instanceof DroneFrameItem)) {
            return;
        }

        SimplifiedDroneAssemblyDefaults.ensureSych1(frame);
        ItemStack relay = componentContainer.m_8020_(0);
        // An invalid or empty relay removes the relay from the frame instead of storing it.
        if (DroneData.isValidComponentForType(relay, DroneComponentType.RELAY_MODULE)) {
            DroneData.setComponent(frame, DroneComponentType.RELAY_MODULE, relay);
        } else {
            DroneData.removeComponent(frame, DroneComponentType.RELAY_MODULE);
        }
        playerInventory.m_6596_();
    }

    private ItemStack getFrameStack() {
        // A negative or too-large index yields an empty stack, which also makes m_6875_ false.
        if (frameInventorySlot >= 0 && frameInventorySlot < playerInventory.m_6643_()) {
            return playerInventory.m_8020_(frameInventorySlot);
        }
        return ItemStack.f_41583_;
    }

    private boolean isFrameMenuSlot(int menuSlotIndex) {
        // For example, frame slot 3 is menu slot 31; a frame outside the hotbar locks no menu
        // slot.
        return frameInventorySlot >= 0 && frameInventorySlot < 9 && menuSlotIndex == PLAYER_HOTBAR_START + frameInventorySlot;
    }

    @Override
    public void m_6199_(Container container) {
        super.m_6199_(container);
        if (loadingComponents) {
            return;
        }

        // Only the side where f_46443_ is false writes the frame; both sides then run m_38946_.
        if (!playerInventory.f_35978_.m_9236_().f_46443_) {
            saveComponentsToFrame();
        }
        m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        return getFrameStack().m_41720_() instanceof DroneFrameItem;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Blocks clicks on the frame's menu slot and SWAP clicks whose button equals the frame's
        // hotbar index.
        if (isFrameMenuSlot(slotId) || (clickType == ClickType.SWAP && button == frameInventorySlot)) {
            return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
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

        // From the relay slot, items go to menu slots 1 to 36, searched from the end. From player
        // slots, items go only into slot 0, and only when it is empty and accepts the stack.
        if (slotIndex < PLAYER_INVENTORY_START) {
            moved = m_38903_(source, PLAYER_INVENTORY_START, PLAYER_HOTBAR_END, true);
        } else {
            Slot target = f_38839_.get(0);
            moved = !target.m_6657_() && target.m_5857_(source) && m_38903_(source, 0, 1, false);
        }

        if (!moved) {
            return ItemStack.f_41583_;
        }

        // An emptied source is cleared, while a partly moved one is flagged changed; the pre-move
        // copy is returned.
        if (source.m_41619_()) {
            sourceSlot.m_5852_(ItemStack.f_41583_);
        } else {
            sourceSlot.m_6654_();
        }
        sourceSlot.m_142406_(player, source);
        return original;
    }

    public int getComponentSlotIndex(DroneComponentType type) {
        return type == DroneComponentType.RELAY_MODULE ? 0 : -1;
    }

    public boolean isComponentInstalled(int componentSlot) {
        return componentSlot == 0 && DroneData.isValidComponentForType(componentContainer.m_8020_(0), DroneComponentType.RELAY_MODULE);
    }

    public boolean isComponentInstalled(DroneComponentType type) {
        if (type == DroneComponentType.RELAY_MODULE) {
            return isComponentInstalled(0);
        }
        // Components other than the relay have no slot here, so they are read from a frame
        // snapshot.
        ItemStack snapshot = createFrameSnapshot();
        return !snapshot.m_41619_() && DroneData.hasComponent(snapshot, type);
    }

    public ItemStack getComponentStack(DroneComponentType type) {
        if (type == DroneComponentType.RELAY_MODULE) {
            return isComponentInstalled(0) ? componentContainer.m_8020_(0) : ItemStack.f_41583_;
        }
        ItemStack snapshot = createFrameSnapshot();
        return snapshot.m_41619_() ? ItemStack.f_41583_ : DroneData.getComponent(snapshot, type);
    }

    public int getInstalledComponentCount() {
        return DroneData.getInstalledComponentCount(createFrameSnapshot());
    }

    public boolean isAssemblyComplete() {
        return DroneData.isComplete(createFrameSnapshot());
    }

    public DroneComponentSpecification getSpecification(DroneComponentType type) {
        ItemStack stack = getComponentStack(type);
        return stack.m_41720_() instanceof DroneComponentItem item
            ? item.getSpecification()
            : DroneComponentSpecification.empty();
    }

    public int getInstalledTier(DroneComponentType type) {
        return isComponentInstalled(type) ? getSpecification(type).tier() : 0;
    }

    /**
     * Returns a one-item copy of the frame with defaults and the current relay slot applied, so
     * queries see the pending relay without editing the real frame. An empty frame slot gives an
     * empty snapshot.
     */
    public ItemStack createFrameSnapshot() {
        ItemStack source = getFrameStack();
        if (source.m_41619_()) {
            return ItemStack.f_41583_;
        }

        ItemStack snapshot = source.m_41777_();
        snapshot.m_41764_(1);
        SimplifiedDroneAssemblyDefaults.ensureSych1(snapshot);

        ItemStack relay = componentContainer.m_8020_(0);
        if (DroneData.isValidComponentForType(relay, DroneComponentType.RELAY_MODULE)) {
            DroneData.setComponent(snapshot, DroneComponentType.RELAY_MODULE, relay);
        } else {
            DroneData.removeComponent(snapshot, DroneComponentType.RELAY_MODULE);
        }
        return snapshot;
    }

    public DroneLoadoutSpecification getLoadoutSpecification() {
        return DroneLoadoutSpecification.resolveSych1(createFrameSnapshot());
    }

    public double getBatteryStoredWattHours() {
        return DroneBatteryData.getStoredEnergyWattHours(getComponentStack(DroneComponentType.BATTERY));
    }

    public double getBatteryCapacityWattHours() {
        return DroneBatteryData.getCapacityWattHours(getComponentStack(DroneComponentType.BATTERY));
    }

    public int getBatteryChargePercent() {
        return DroneBatteryData.getChargePercent(getComponentStack(DroneComponentType.BATTERY));
    }

    public boolean hasBatteryServiceModule() {
        // Either item anywhere in the inventory counts.
        return inventoryContains(ModItems.BATTERY_SERVICE_MODULE.get())
            || inventoryContains(ModItems.GROUND_STATION.get());
    }

    public boolean hasChargingFuel() {
        // When the player's f_35937_ flag is set, it counts as fuel without any Items.f_42451_
        // present.
        return playerInventory.f_35978_.m_150110_().f_35937_
            || inventoryContains(Items.f_42451_);
    }

    public boolean canChargeBattery() {
        // Reads the battery from the snapshot, whereas m_6366_ reads it from the real frame after
        // applying defaults.
        ItemStack battery = getComponentStack(DroneComponentType.BATTERY);
        return !battery.m_41619_()
            && !DroneBatteryData.isFull(battery)
            && hasBatteryServiceModule()
            && hasChargingFuel();
    }

    private boolean inventoryContains(Item item) {
        for (int index = 0; index < playerInventory.m_6643_(); index++) {
            if (playerInventory.m_8020_(index).m_150930_(item)) {
                return true;
            }
        }
        return false;
    }

    private boolean consumeOneRedstone(Player player) {
        // With the f_35937_ flag set, nothing is taken and the charge still proceeds.
        if (player.m_150110_().f_35937_) {
            return true;
        }

        for (int index = 0; index < playerInventory.m_6643_(); index++) {
            ItemStack stack = playerInventory.m_8020_(index);
            if (stack.m_150930_(Items.f_42451_)) {
                // Takes one item from the first matching stack in inventory order.
                stack.m_41774_(1);
                playerInventory.m_6596_();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6366_(Player player, int buttonId) {
        // Refuses the press unless it is the charge button, the presser owns this inventory, the
        // frame is still held, and both a service item and fuel are present.
        if (buttonId != BUTTON_CHARGE_BATTERY
            || player != playerInventory.f_35978_
            || !m_6875_(player)
            || !hasBatteryServiceModule()
            || !hasChargingFuel()) {
            return false;
        }

        ItemStack frame = getFrameStack();
        SimplifiedDroneAssemblyDefaults.ensureSych1(frame);
        ItemStack installedBattery = DroneData.getComponent(frame, DroneComponentType.BATTERY);
        if (installedBattery.m_41619_() || DroneBatteryData.isFull(installedBattery)) {
            return false;
        }

        // The copy is charged first, so fuel is spent only when the battery takes more than 0.0001
        // Wh. The frame receives the charged copy only after the fuel is consumed.
        ItemStack chargedBattery = installedBattery.m_41777_();
        double accepted = DroneBatteryData.charge(chargedBattery, CHARGE_PER_REDSTONE_WH);
        if (accepted <= 0.0001D || !consumeOneRedstone(player)) {
            return false;
        }

        DroneData.setComponent(frame, DroneComponentType.BATTERY, chargedBattery);
        playerInventory.m_6596_();
        m_38946_();
        return true;
    }

    @Override
    public void m_6877_(Player player) {
        // Saves the relay once more on close, on the side where f_46443_ is false.
        if (!player.m_9236_().f_46443_) {
            saveComponentsToFrame();
        }
        super.m_6877_(player);
    }
}
