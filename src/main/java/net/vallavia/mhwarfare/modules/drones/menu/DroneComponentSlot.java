/*
 * A slot that only takes drone component items whose component type is the same as the type given
 * when the slot was built. Plain items and components of any other type are refused, and the slot
 * holds one item at most.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.item.DroneComponentItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class DroneComponentSlot extends Slot {
    private final DroneComponentType acceptedType;

    public DroneComponentSlot(Container container, int slot, int x, int y, DroneComponentType acceptedType) {
        super(container, slot, x, y);
        this.acceptedType = acceptedType;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        // The pattern match both rejects non-component items and casts the item. The type check
        // uses identity (==), so a null acceptedType only matches components whose type is also
        // null.
        if (stack.m_41720_() instanceof DroneComponentItem componentItem) {
            return componentItem.getComponentType() == acceptedType;
        }
        return false;
    }

    @Override
    public int m_6641_() {
        return 1;
    }

    public DroneComponentType getAcceptedType() {
        return acceptedType;
    }
}
