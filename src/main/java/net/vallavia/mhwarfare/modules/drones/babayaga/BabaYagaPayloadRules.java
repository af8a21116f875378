/*
 * Enforces the rule that a TM-62B mine must be the only payload in a drone's four-slot bay.
 * canInstallInFrame checks the components stored on a frame item, and canPlaceInVisibleSlots
 * checks the slots of an open container. Both skip the target slot, scan every other slot, and
 * reject the candidate if an occupied slot would put a TM-62B next to anything else. tm62bSlot and
 * hasTm62b find the mine on a frame by scanning the slots in index order.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class BabaYagaPayloadRules {

    public static final int PAYLOAD_SLOT_COUNT = 4;

    private BabaYagaPayloadRules() {
    }

    public static boolean isTm62b(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_150930_(OrdnanceItems.TM_62B.get());
    }

    // A TM-62B occupies the payload bay alone: it cannot share it with any other payload.
    public static boolean canInstallInFrame(ItemStack frame, BabaYagaComponentSlot targetSlot, ItemStack candidate) {
        // Slots that are not payload slots are never restricted here, so this returns true, unlike
        // the container check, which returns false for an out-of-range index.
        if (targetSlot == null || !targetSlot.isPayload()) {
            return true;
        }
        boolean candidateIsTm62b = isTm62b(candidate);
        for (int index = 0; index < PAYLOAD_SLOT_COUNT; index++) {
            BabaYagaComponentSlot otherSlot = BabaYagaComponentSlot.payloadSlot(index);
            // Skipping the target slot lets a TM-62B replace whatever sits in its own slot. For
            // example, swapping a TM-62B in slot 1 for another one succeeds when slots 0, 2 and 3
            // are empty.
            if (otherSlot == targetSlot) {
                continue;
            }
            ItemStack other = BabaYagaData.getComponent(frame, otherSlot);
            // Example: a TM-62B sits in slot 2 and the candidate is any other item for slot 0.
            // Slot 2 is not empty and holds a TM-62B, so the install is refused.
            if (!other.m_41619_() && (candidateIsTm62b || isTm62b(other))) {
                return false;
            }
        }
        return true;
    }

    public static boolean canPlaceInVisibleSlots(Container payloadContainer, int targetIndex, ItemStack candidate) {
        if (payloadContainer == null || targetIndex < 0 || targetIndex >= PAYLOAD_SLOT_COUNT) {
            return false;
        }
        boolean candidateIsTm62b = isTm62b(candidate);
        for (int index = 0; index < PAYLOAD_SLOT_COUNT; index++) {
            if (index == targetIndex) {
                continue;
            }
            ItemStack other = payloadContainer.m_8020_(index);
            if (!other.m_41619_() && (candidateIsTm62b || isTm62b(other))) {
                return false;
            }
        }
        return true;
    }

    public static int tm62bSlot(ItemStack frame) {
        for (int index = 0; index < PAYLOAD_SLOT_COUNT; index++) {
            if (isTm62b(BabaYagaData.getComponent(frame, BabaYagaComponentSlot.payloadSlot(index)))) {
                return index;
            }
        }
        // Returns -1 when no slot holds a TM-62B. Otherwise it returns the lowest matching index.
        return -1;
    }

    public static boolean hasTm62b(ItemStack frame) {
        return tm62bSlot(frame) >= 0;
    }
}
