/*
 * Container menu that shows a player's radio equipment next to their armor, offhand and inventory.
 * The constructor adds slots in a fixed order that the index constants mirror: armor 0–3, radio,
 * battery and antenna 4–6, offhand 7, main inventory 8–34 and hotbar 35–43. Shift-click handling
 * in m_7648_ depends on these ranges, so any change to the slot order must update the constants.
 * The one-argument constructor finds the equipment through the inventory's player.
 */
package net.vallavia.mhwarfare.modules.voice.radio.menu;

import net.vallavia.mhwarfare.modules.voice.radio.PortableRadioItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioAntennaItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioBatteryItem;
import net.vallavia.mhwarfare.modules.voice.radio.capability.IRadioEquipment;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.registry.ModMenus;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;

public final class RadioEquipmentMenu extends AbstractContainerMenu {
    private static final EquipmentSlot[] ARMOR_ORDER = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    /**
     * The END values are exclusive upper bounds, the same way m_38903_ calls below use
     * RADIO_MENU_SLOT + 1 for a single slot.
     */
    public static final int ARMOR_SLOT_START = 0;
    public static final int RADIO_MENU_SLOT = 4;
    public static final int BATTERY_MENU_SLOT = 5;
    public static final int ANTENNA_MENU_SLOT = 6;
    public static final int OFFHAND_MENU_SLOT = 7;
    public static final int PLAYER_INV_START = 8;
    public static final int PLAYER_INV_END = 35;
    public static final int HOTBAR_START = 35;
    public static final int HOTBAR_END = 44;

    /**
     * Backs menu slots 4–6; kept so radioEquipment() can expose the same handler the slots edit.
     */
    private final IRadioEquipment radioEquipment;

    public RadioEquipmentMenu(int containerId, Inventory playerInventory) {
        // Uses getOrTemporary, so if the player lacks the capability, edits go to a handler that
        // nothing else holds.
        this(containerId, playerInventory, RadioEquipmentApi.getOrTemporary(playerInventory.f_35978_));
    }

    public RadioEquipmentMenu(int containerId, Inventory playerInventory, IRadioEquipment radioEquipment) {
        super(ModMenus.RADIO_EQUIPMENT.get(), containerId);
        this.radioEquipment = radioEquipment;

        addArmorSlots(playerInventory);
        // The radio, battery and antenna slots sit in one row at y 36 (x 44, 80, 116), and the
        // offhand slot follows at x 152.
        m_38897_(new SlotItemHandler(radioEquipment, RadioEquipmentApi.RADIO_SLOT, 44, 36));
        m_38897_(new SlotItemHandler(radioEquipment, RadioEquipmentApi.BATTERY_SLOT, 80, 36));
        m_38897_(new SlotItemHandler(radioEquipment, RadioEquipmentApi.ANTENNA_SLOT, 116, 36));
        // Player inventory index 40 is the offhand slot
        m_38897_(new Slot(playerInventory, 40, 152, 36));
        addPlayerInventory(playerInventory);
        addPlayerHotbar(playerInventory);
    }

    public IRadioEquipment radioEquipment() {
        return radioEquipment;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open only while player.m_6084_() holds; the equipment is not checked.
        return player.m_6084_();
    }

    @Override
    public @NotNull ItemStack m_7648_(Player player, int index) {
        // Rejects out-of-range indices before get so a bad index cannot throw.
        if (index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }

        Slot sourceSlot = f_38839_.get(index);
        if (!sourceSlot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = sourceSlot.m_7993_();
        ItemStack original = sourceStack.m_41777_();

        // Stacks from the armor, equipment and offhand slots (0–7) go to the inventory and hotbar
        // (8–43), with true passed as the last argument.
        if (index < PLAYER_INV_START) {
            if (!m_38903_(sourceStack, PLAYER_INV_START, HOTBAR_END, true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // From inventory or hotbar, radios, batteries and antennas may move only into their
            // own equipment slot; if that slot is full, the click moves nothing and does not fall
            // back to a swap.
            if (sourceStack.m_41720_() instanceof PortableRadioItem) {
                if (!m_38903_(sourceStack, RADIO_MENU_SLOT, RADIO_MENU_SLOT + 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (sourceStack.m_41720_() instanceof RadioBatteryItem) {
                if (!m_38903_(sourceStack, BATTERY_MENU_SLOT, BATTERY_MENU_SLOT + 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (sourceStack.m_41720_() instanceof RadioAntennaItem) {
                if (!m_38903_(sourceStack, ANTENNA_MENU_SLOT, ANTENNA_MENU_SLOT + 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else {
                // Other items go to their armor slot only when Mob.m_147233_ maps them to one and
                // that slot is empty; otherwise they swap between main inventory and hotbar. For
                // example, a helmet at index 10 with slot 0 filled moves into 35–43.
                EquipmentSlot equipmentSlot = Mob.m_147233_(sourceStack);
                int armorMenuIndex = armorMenuIndex(equipmentSlot);
                if (armorMenuIndex >= 0 && !f_38839_.get(armorMenuIndex).m_6657_()) {
                    if (!m_38903_(sourceStack, armorMenuIndex, armorMenuIndex + 1, false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (index >= PLAYER_INV_START && index < HOTBAR_START) {
                    if (!m_38903_(sourceStack, HOTBAR_START, HOTBAR_END, false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (index >= HOTBAR_START && index < HOTBAR_END) {
                    if (!m_38903_(sourceStack, PLAYER_INV_START, PLAYER_INV_END, false)) {
                        return ItemStack.f_41583_;
                    }
                } else {
                    return ItemStack.f_41583_;
                }
            }
        }

        // A fully moved stack clears the slot; a partly moved one only notifies the slot of the
        // change.
        if (sourceStack.m_41619_()) {
            sourceSlot.m_5852_(ItemStack.f_41583_);
        } else {
            sourceSlot.m_6654_();
        }

        // An unchanged count means nothing moved, so the result is empty rather than the copy.
        if (sourceStack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }

        sourceSlot.m_142406_(player, sourceStack);
        // Returns the copy taken before the move, not the stack left in the slot.
        return original;
    }

    /**
     * Adds head, chest, legs and feet at x 8 and y 18, 36, 54, 72, backed by inventory indices 39,
     * 38, 37 and 36. Each slot holds one item and accepts only stacks that Mob.m_147233_ maps to
     * its equipment slot.
     */
    private void addArmorSlots(Inventory inventory) {
        for (int index = 0; index < ARMOR_ORDER.length; index++) {
            EquipmentSlot equipmentSlot = ARMOR_ORDER[index];
            // Armor occupies inventory indices 36..39, head at 39
            int inventoryIndex = 39 - index;
            int y = 18 + index * 18;
            m_38897_(new Slot(inventory, inventoryIndex, 8, y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // equipmentSlot is captured per loop iteration, so each anonymous slot checks
                    // its own armor type.
                    return Mob.m_147233_(stack) == equipmentSlot;
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Backs inventory indices 9–35; row 1, column 2, for example, is index 20, drawn
                // at (61, 173).
                m_38897_(new Slot(inventory, column + row * 9 + 9, 25 + column * 18, 155 + row * 18));
            }
        }
    }

    private void addPlayerHotbar(Inventory inventory) {
        for (int column = 0; column < 9; column++) {
            // The hotbar uses inventory indices 0–8 at y 213, below the last main row at y 191.
            m_38897_(new Slot(inventory, column, 25 + column * 18, 213));
        }
    }

    /**
     * Returns the menu index of the matching armor slot, in ARMOR_ORDER order; hand slots give -1,
     * which makes m_7648_ skip the armor branch.
     */
    private static int armorMenuIndex(EquipmentSlot equipmentSlot) {
        return switch (equipmentSlot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            default -> -1;
        };
    }
}
