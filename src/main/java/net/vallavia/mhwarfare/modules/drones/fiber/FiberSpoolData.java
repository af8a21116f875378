/*
 * Keeps a fiber spool inside a frame item's tag under "FiberSpool" as a one-item stack. get
 * decodes a fresh stack each call. Every setter edits that stack and writes it back through set,
 * so an edit that skips set is lost. Readers fall back to empty, 0 or 0.0 when no valid spool is
 * stored.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class FiberSpoolData {
  private FiberSpoolData() {}

  public static boolean isFiberFrame(ItemStack frame) {
    return frame.m_41720_() instanceof Khizhak13FrameItem;
  }

  /**
   * Returns empty when the tag is missing or holds a non-spool, and always forces the count to 1.
   */
  public static ItemStack get(ItemStack frame) {
    CompoundTag tag = frame.m_41737_("FiberSpool");
    if (tag == null) return ItemStack.f_41583_;
    ItemStack spool = ItemStack.m_41712_(tag);
    if (!(spool.m_41720_() instanceof FiberSpoolItem)) return ItemStack.f_41583_;
    spool.m_41764_(1);
    return spool;
  }

  /**
   * Ignored for non-fiber frames; an empty spool removes the key, and a non-spool item changes
   * nothing.
   */
  public static void set(ItemStack frame, ItemStack spool) {
    if (!isFiberFrame(frame)) return;
    if (spool.m_41619_()) {
      if (frame.m_41782_()) frame.m_41783_().m_128473_("FiberSpool");
    } else if (spool.m_41720_() instanceof FiberSpoolItem) {
      ItemStack copy = spool.m_41777_();
      copy.m_41764_(1);
      frame.m_41784_().m_128365_("FiberSpool", copy.m_41739_(new CompoundTag()));
    }
  }

  public static int kilometers(ItemStack frame) {
    ItemStack spool = get(frame);
    return spool.m_41720_() instanceof FiberSpoolItem item ? item.kilometers() : 0;
  }

  public static double remaining(ItemStack frame) {
    ItemStack spool = get(frame);
    return spool.m_41720_() instanceof FiberSpoolItem item ? item.remaining(spool) : 0.0;
  }

  /**
   * Clamps value to 0..capacity, then must call set because get returned a detached copy.
   */
  public static void remaining(ItemStack frame, double value) {
    ItemStack spool = get(frame);
    if (!(spool.m_41720_() instanceof FiberSpoolItem item)) return;
    spool.m_41784_().m_128347_(
        "RemainingFiber", Math.max(0.0, Math.min(item.capacity(), value)));
    set(frame, spool);
  }

  public static double massGrams(ItemStack frame) {
    ItemStack spool = get(frame);
    return spool.m_41720_() instanceof FiberSpoolItem item ? item.massGrams(spool) : 0.0;
  }

  /**
   * Longer spools allow lighter payloads; a frame without a recognised spool gets 2,400.
   */
  public static double payloadLimitGrams(ItemStack frame) {
    return switch (kilometers(frame)) {
      case 10 -> 2_200.0;
      case 15 -> 1_800.0;
      case 20 -> 1_500.0;
      default -> 2_400.0;
    };
  }
}
