/*
 * Limits a menu slot to a single component item that suits its component slot, and applies the
 * shared payload placement rules to payload slots. A payload rack cannot be taken out while
 * payloads remain.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaPayloadRules;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class BabaYagaAssemblySlot extends Slot {
    private final Container componentContainer;
    private final BabaYagaComponentSlot componentSlot;
    /**
     * Equals the container index, which the placement rules use as the payload's visible position.
     */
    private final int visiblePayloadIndex;
    public BabaYagaAssemblySlot(Container container, int containerSlot, int x, int y, BabaYagaComponentSlot componentSlot) {
        super(container, containerSlot, x, y);
        componentContainer = container;
        this.componentSlot = componentSlot;
        visiblePayloadIndex = containerSlot;
    }
    @Override
    public boolean m_5857_(ItemStack stack) {
        return BabaYagaData.isValidForSlot(stack, componentSlot)
                && (!componentSlot.isPayload() || BabaYagaPayloadRules.canPlaceInVisibleSlots(componentContainer, visiblePayloadIndex, stack));
    }
    @Override
    public boolean m_8010_(Player player) {
        // A rack cannot be removed while any of the payload slots holds an item; the loop bound is
        // capped by the container size so indices stay in range.
        if (componentSlot == BabaYagaComponentSlot.PAYLOAD_RACK) {
            int payloadSlots = Math.min(BabaYagaAssemblyMenu.COMPONENT_SLOT_COUNT, componentContainer.m_6643_());
            for (int index = 0; index < payloadSlots; index++) {
                if (!componentContainer.m_8020_(index).m_41619_()) {
                    return false;
                }
            }
        }
        return super.m_8010_(player);
    }
    @Override
    public int m_6641_() {
        // Each component slot holds only one item.
        return 1;
    }
}
