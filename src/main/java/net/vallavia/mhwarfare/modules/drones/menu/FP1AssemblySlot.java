/*
 * A one-item slot whose placement rule is a predicate. The four-argument constructor accepts any
 * FP1, Geran2 or UJ25 launch booster. The five-argument form takes a caller-supplied test, which
 * the assembly menu uses to limit the slot to the booster that fits its current frame.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.function.Predicate;

import net.vallavia.mhwarfare.modules.drones.fp1.FP1LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25LaunchBoosterItem;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class FP1AssemblySlot extends Slot {
  private final Predicate<ItemStack> accepted;

  public FP1AssemblySlot(Container container, int slot, int x, int y) {
    this(container, slot, x, y,
        stack -> stack.m_41720_() instanceof FP1LaunchBoosterItem
            || stack.m_41720_() instanceof Geran2LaunchBoosterItem
            || stack.m_41720_() instanceof UJ25LaunchBoosterItem);
  }

  public FP1AssemblySlot(
      Container container,
      int slot,
      int x,
      int y,
      Predicate<ItemStack> accepted) {
    super(container, slot, x, y);
    this.accepted = accepted;
  }

  @Override
  public boolean m_5857_(ItemStack stack) {
    // The predicate is evaluated on each placement check, so a test that reads menu state follows
    // frame changes without rebuilding the slot.
    return this.accepted.test(stack);
  }

  @Override
  public int m_6641_() {
    // Holds at most one booster, whatever the item's own stack size.
    return 1;
  }
}
