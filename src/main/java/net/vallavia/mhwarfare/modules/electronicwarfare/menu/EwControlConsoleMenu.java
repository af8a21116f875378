/*
 * Both the server and client side of the control console screen. It holds three single-item
 * component slots, then the player's main inventory and hotbar, plus 19 integers of console state.
 * On the server the block entity is both the component container and the data source. On the
 * client, the position comes from the open buffer, and a blank three-slot container and 19 zeroed
 * values are filled in by syncing. The getters decode each data index, so what each index means
 * here must match what the console writes. Shift-click sends component items to their own slot and
 * shuffles other items between inventory and hotbar.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.menu;

import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlocks;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwMenus;
import net.vallavia.mhwarfare.modules.electronicwarfare.station.EwStationMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class EwControlConsoleMenu extends AbstractContainerMenu {
    /**
     * Slot indices follow the order in which slots are added: 0–2 are components, 3–29 the main
     * inventory, and 30–38 the hotbar. The END constants are exclusive bounds, with HOTBAR_END
     * being 39.
     */
    private static final int COMPONENT_SLOT_COUNT = 3;
    private static final int PLAYER_INVENTORY_START = COMPONENT_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int HOTBAR_END = PLAYER_INVENTORY_END + 9;

    private final BlockPos consolePos;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final Container components;

    public EwControlConsoleMenu(final int containerId, final Inventory inventory, final FriendlyByteBuf buffer) {
        // The count 19 has to equal the server's data size and the size given to the later check,
        // or the getters read wrong or missing indices.
        this(containerId, inventory, buffer.m_130135_(), new SimpleContainer(COMPONENT_SLOT_COUNT),
                new SimpleContainerData(19));
    }

    public EwControlConsoleMenu(
            final int containerId,
            final Inventory inventory,
            final EwControlConsoleBlockEntity console
    ) {
        // The block entity serves both as the slot container and, through its data access, as the
        // synced state.
        this(containerId, inventory, console.m_58899_(), console, console.getDataAccess());
    }

    private EwControlConsoleMenu(
            final int containerId,
            final Inventory inventory,
            final BlockPos pos,
            final Container components,
            final ContainerData data
    ) {
        super(EwMenus.EW_CONTROL_CONSOLE.get(), containerId);
        this.consolePos = pos.m_7949_();
        this.access = ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos);
        this.data = data;
        this.components = components;

        this.m_38869_(components, COMPONENT_SLOT_COUNT);
        this.m_38886_(data, 19);
        // Opens the components container for this player. The close handler makes the matching
        // call on the same container.
        components.m_5856_(inventory.f_35978_);
        this.addComponentSlots();
        this.addPlayerInventory(inventory);
        // Registering the data after the slots lets the 19 values sync with this menu.
        this.m_38884_(data);
    }

    private void addComponentSlots() {
        // Each slot accepts only its own item. Quick-move relies on this mapping of index to item:
        // 0 transmitter, 1 antenna, 2 power unit.
        this.m_38897_(new ComponentSlot(this.components, 0, 210, 96, EwItems.EW_TRANSMITTER.get()));
        this.m_38897_(new ComponentSlot(this.components, 1, 210, 126, EwItems.EW_ANTENNA.get()));
        this.m_38897_(new ComponentSlot(this.components, 2, 210, 156, EwItems.EW_POWER_UNIT.get()));
    }

    private void addPlayerInventory(final Inventory inventory) {
        final int inventoryX = 109;
        final int inventoryY = 244;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9–35 fill three rows 18 pixels apart, starting at y 244, so
                // the last row sits at y 280.
                this.m_38897_(new Slot(inventory, column + row * 9 + 9, inventoryX + column * 18, inventoryY + row * 18));
            }
        }

        // The hotbar at y 302 sits 4 pixels below where the last 18-pixel row ends, at 298. It
        // uses inventory indices 0–8.
        final int hotbarY = inventoryY + 58;
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(inventory, column, inventoryX + column * 18, hotbarY));
        }
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        // Out-of-range indices and empty slots move nothing.
        if (index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }

        final Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        final ItemStack source = slot.m_7993_();
        // The copy keeps the count from before the move, for the change check and for the return
        // value.
        final ItemStack original = source.m_41777_();
        if (index < PLAYER_INVENTORY_START) {
            // From a component slot the item may go anywhere in the player slots. The range is
            // tried from its end, so the hotbar fills first.
            if (!this.m_38903_(source, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.f_41583_;
            }
        } else if (source.m_150930_(EwItems.EW_TRANSMITTER.get())) {
            if (!this.m_38903_(source, 0, 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (source.m_150930_(EwItems.EW_ANTENNA.get())) {
            if (!this.m_38903_(source, 1, 2, false)) {
                return ItemStack.f_41583_;
            }
        } else if (source.m_150930_(EwItems.EW_POWER_UNIT.get())) {
            if (!this.m_38903_(source, 2, 3, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < PLAYER_INVENTORY_END) {
            if (!this.m_38903_(source, PLAYER_INVENTORY_END, HOTBAR_END, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(source, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, false)) {
            return ItemStack.f_41583_;
        }

        if (source.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, so empty is returned to report that.
        if (source.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        // The slot is told about the items taken before the copy from before the move is returned.
        slot.m_142406_(player, source);
        return original;
    }

    @Override
    public boolean m_6875_(final Player player) {
        // Valid only while the block at the console position is still the control console and the
        // player is within reach of it.
        return m_38889_(this.access, player, EwBlocks.EW_CONTROL_CONSOLE.get());
    }

    @Override
    public void m_6877_(final Player player) {
        // Base close handling runs before the components container is told that this player closed
        // it.
        super.m_6877_(player);
        this.components.m_5785_(player);
    }

    public BlockPos getConsolePos() {
        return this.consolePos;
    }

    public boolean isEnabled() {
        return this.data.m_6413_(0) != 0;
    }

    public boolean isActive() {
        return this.data.m_6413_(1) != 0;
    }

    public EwStationMode getMode() {
        // Index 2 holds the mode ordinal that EwStationMode.byOrdinal decodes.
        return EwStationMode.byOrdinal(this.data.m_6413_(2));
    }

    public int getPowerPercent() {
        return this.data.m_6413_(3);
    }

    public int getRangeBlocks() {
        return this.data.m_6413_(4);
    }

    public double getTemperatureCelsius() {
        // Temperature is stored in tenths of a degree, so 253 reads as 25.3.
        return this.data.m_6413_(5) / 10.0D;
    }

    public int getEnergyStored() {
        return this.data.m_6413_(6);
    }

    public int getEnergyCapacity() {
        // Floored at 1 so that code dividing by capacity never divides by zero, for example while
        // the client's values are still zero.
        return Math.max(1, this.data.m_6413_(7));
    }

    public int getComponentFlags() {
        return this.data.m_6413_(8);
    }

    public boolean isOverheated() {
        return this.data.m_6413_(9) != 0;
    }

    public boolean isShowRangeEnabled() {
        return this.data.m_6413_(10) != 0;
    }

    public int getTargetsAffected() {
        return this.data.m_6413_(11);
    }

    public int getLoadPercent() {
        return this.data.m_6413_(12);
    }

    public int getEnergyCostPerTick() {
        return this.data.m_6413_(13);
    }

    public int getConsoleHealthPermille() {
        // Indices 14 to 18 hold health and thermal values in thousandths, with 1000 meaning full.
        return this.data.m_6413_(14);
    }

    public int getTransmitterHealthPermille() {
        return this.data.m_6413_(15);
    }

    public int getAntennaHealthPermille() {
        return this.data.m_6413_(16);
    }

    public int getPowerUnitHealthPermille() {
        return this.data.m_6413_(17);
    }

    public int getThermalSignaturePermille() {
        return this.data.m_6413_(18);
    }

    public boolean isControlLocked() {
        // Control locks once console health reaches 0 or below.
        return this.getConsoleHealthPermille() <= 0;
    }

    public boolean hasComponent(final int flag) {
        // Component flags form a bitmask. A flag counts as present when any of its bits overlap
        // the stored value.
        return (this.getComponentFlags() & flag) != 0;
    }

    /**
     * A slot for one component item, holding at most one of it.
     */
    private static final class ComponentSlot extends Slot {
        private final Item expectedItem;

        private ComponentSlot(
                final Container container,
                final int slot,
                final int x,
                final int y,
                final Item expectedItem
        ) {
            super(container, slot, x, y);
            this.expectedItem = expectedItem;
        }

        @Override
        public boolean m_5857_(final ItemStack stack) {
            return stack.m_150930_(this.expectedItem);
        }

        @Override
        public int m_6641_() {
            return 1;
        }
    }
}
