/*
 * Three-slot item handler that backs the radio equipment capability. Slot 0 accepts only radios,
 * slot 1 only batteries and slot 2 up to four antennas, and any other index rejects every item.
 * deserializeNBT resizes saved data of another size back to three slots.
 */
package net.vallavia.mhwarfare.modules.voice.radio.capability;

import net.vallavia.mhwarfare.modules.voice.radio.PortableRadioItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioAntennaItem;
import net.vallavia.mhwarfare.modules.voice.radio.RadioBatteryItem;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

public final class RadioEquipmentHandler extends ItemStackHandler implements IRadioEquipment {
    public RadioEquipmentHandler() {
        super(3);
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        super.deserializeNBT(nbt);
        // ItemStackHandler's deserializeNBT takes its size from the tag, so a tag saved with a
        // different slot count leaves a handler of the wrong size.
        if (getSlots() == 3) {
            return;
        }

        // The stacks are copied before setSize because setSize replaces the stack list. A tag with
        // 2 slots keeps both stacks and gains an empty antenna slot; a tag with 5 keeps only the
        // first 3.
        ItemStack[] preserved = new ItemStack[Math.min(getSlots(), 3)];
        for (int slot = 0; slot < preserved.length; slot++) {
            preserved[slot] = getStackInSlot(slot).m_41777_();
        }

        setSize(3);
        for (int slot = 0; slot < preserved.length; slot++) {
            setStackInSlot(slot, preserved[slot]);
        }
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return switch (slot) {
            case RadioEquipmentApi.RADIO_SLOT -> stack.m_41720_() instanceof PortableRadioItem;
            case RadioEquipmentApi.BATTERY_SLOT -> stack.m_41720_() instanceof RadioBatteryItem;
            case RadioEquipmentApi.ANTENNA_SLOT -> stack.m_41720_() instanceof RadioAntennaItem;
            default -> false;
        };
    }

    @Override
    public int getSlotLimit(int slot) {
        // The antenna slot holds up to 4 items; the radio and battery slots hold one each.
        return slot == RadioEquipmentApi.ANTENNA_SLOT ? 4 : 1;
    }
}
