/*
 * Capability type for a player's radio equipment: an item handler whose slots can be set and whose
 * contents serialize to a CompoundTag.
 */
package net.vallavia.mhwarfare.modules.voice.radio.capability;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.items.IItemHandlerModifiable;

@AutoRegisterCapability
public interface IRadioEquipment extends IItemHandlerModifiable, INBTSerializable<CompoundTag> {
}
