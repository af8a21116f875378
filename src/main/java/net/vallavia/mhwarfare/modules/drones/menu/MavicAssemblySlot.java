/*
 * A menu slot for one Mavic component kind that holds at most one item and accepts only stacks
 * MavicData treats as valid for that kind. Placement and removal are also gated by suppliers that
 * are asked on every check, so their answer can change while the menu is open.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.function.BooleanSupplier;

import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MavicAssemblySlot extends Slot {
    private final MavicComponentSlot componentSlot;
    private final BooleanSupplier enabled;
    private final BooleanSupplier canRemove;

    public MavicAssemblySlot(
            Container container,
            int slot,
            int x,
            int y,
            MavicComponentSlot componentSlot,
            BooleanSupplier enabled,
            BooleanSupplier canRemove
    ) {
        super(container, slot, x, y);
        this.componentSlot = componentSlot;
        // A null supplier means always allowed.
        this.enabled = enabled == null ? () -> true : enabled;
        this.canRemove = canRemove == null ? () -> true : canRemove;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return enabled.getAsBoolean() && MavicData.isValidForSlot(stack, componentSlot);
    }

    @Override
    public boolean m_8010_(Player player) {
        return canRemove.getAsBoolean();
    }

    @Override
    public int m_6641_() {
        // A limit of one item per component slot, which also caps shift-click moves into it.
        return 1;
    }

    public boolean isEnabled() {
        return enabled.getAsBoolean();
    }
}
