/*
 * Keeps detached physical parts as bits of a single int mask, saved and loaded under one NBT key.
 * A part counts as detached when its bit is set, and a null part never does.
 */
package net.vallavia.mhwarfare.modules.drones.damage.v2;

import net.minecraft.nbt.CompoundTag;

public interface DronePhysicalDamageCarrier {
    String FAILURE_MASK_TAG = "PhysicalFailureMaskV3";

    int getPhysicalFailureMask();
    void setPhysicalFailureMask(int mask);

    default boolean isPhysicalPartDetached(DronePhysicalPart part) {
        return part != null && (getPhysicalFailureMask() & part.bit()) != 0;
    }

    default void savePhysicalFailureMask(CompoundTag tag) {
        tag.m_128405_(FAILURE_MASK_TAG, getPhysicalFailureMask());
    }

    default void loadPhysicalFailureMask(CompoundTag tag) {
        setPhysicalFailureMask(tag.m_128451_(FAILURE_MASK_TAG));
    }
}
