/*
 * Assembly slot that m_5857_ limits to stacks whose item is a P1SunWarheadItem, while m_6641_
 * returning 1 caps it at one warhead.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunWarheadItem;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Warhead slot of the P1-SUN assembly: one P1SunWarheadItem at a time. */
public final class P1SunAssemblySlot extends Slot {
  public P1SunAssemblySlot(Container container, int slot, int x, int y) {
    super(container, slot, x, y);
  }

  @Override
  public boolean m_5857_(ItemStack stack) {
    return stack.m_41720_() instanceof P1SunWarheadItem;
  }

  @Override
  public int m_6641_() {
    return 1;
  }
}
