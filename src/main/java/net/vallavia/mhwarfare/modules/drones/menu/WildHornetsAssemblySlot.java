/*
 * Binds a slot to one WildHornetsComponentSlot position and lets
 * WildHornetsData.isInstallableForSlot decide, for that position, which stacks the slot accepts.
 * Every instance reports 1 from m_6641_. getComponentSlot returns the position so code holding the
 * slot can map it back to the frame's layout.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class WildHornetsAssemblySlot extends Slot {
    private final WildHornetsComponentSlot componentSlot;

    public WildHornetsAssemblySlot(Container container, int index, int x, int y, WildHornetsComponentSlot componentSlot) {
        super(container, index, x, y);
        this.componentSlot = componentSlot;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return WildHornetsData.isInstallableForSlot(stack, componentSlot);
    }

    @Override
    public int m_6641_() {
        return 1;
    }

    public WildHornetsComponentSlot getComponentSlot() {
        return componentSlot;
    }
}
