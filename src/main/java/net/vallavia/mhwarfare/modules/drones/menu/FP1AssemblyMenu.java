/*
 * An assembly menu that fits a launch booster onto a drone frame held in the player's hotbar, for
 * FP1, Geran2, Geran3 and UJ25 frames. On open, the one-slot component container is filled from
 * the booster stored on the frame. After that, each change to the container on the server is
 * written back to the frame through the matching data class. The frame's hotbar slot is guarded
 * against pickup, clicks, number-key swaps and shift-clicks, so the frame stays in place while it
 * is being edited. createFrameSnapshot applies the slot's current booster to a one-item copy of
 * the frame, and getFuelPercent reads fuel from that copy.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import net.vallavia.mhwarfare.modules.drones.fp1.FP1Data;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1FrameItem;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2Data;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2FrameItem;
import net.vallavia.mhwarfare.modules.drones.geran2.Geran2LaunchBoosterItem;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3Data;
import net.vallavia.mhwarfare.modules.drones.geran3.Geran3FrameItem;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25Data;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25FrameItem;
import net.vallavia.mhwarfare.modules.drones.uj25.UJ25LaunchBoosterItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class FP1AssemblyMenu extends AbstractContainerMenu {
  /**
   * Menu slot layout: 0 is the booster, 1 to 27 are the three main inventory rows, and 28 to 36
   * are the hotbar. PLAYER_HOTBAR_END is exclusive.
   */
  private static final int BOOSTER_SLOT = 0;
  private static final int PLAYER_INVENTORY_START = 1;
  private static final int PLAYER_HOTBAR_START = 28;
  private static final int PLAYER_HOTBAR_END = 37;

  private final SimpleContainer componentContainer = new SimpleContainer(1);
  private final Inventory playerInventory;
  /**
   * This is the hotbar index (0 to 8) of the frame. Any other value gives an empty frame stack, so
   * stillValid returns false.
   */
  private final int frameInventorySlot;
  /**
   * This is true while loadFromFrame fills the container, so the change callback it triggers does
   * not save the same booster back to the frame.
   */
  private boolean loading;

  public FP1AssemblyMenu(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
    this(containerId, inventory, extraData.readInt());
  }

  public FP1AssemblyMenu(int containerId, Inventory inventory, int frameInventorySlot) {
    super(ModMenus.FP_1_ASSEMBLY.get(), containerId);
    this.playerInventory = inventory;
    this.frameInventorySlot = frameInventorySlot;

    // The listener is registered before loadFromFrame runs, so the load goes through the change
    // handler, which syncs the menu. The booster slot is added first so that it gets index 0.
    componentContainer.m_19164_(this::m_6199_);
    int[] componentXY = UniversalAssemblyLayout.componentPosition(0, 1);
    m_38897_(
        new FP1AssemblySlot(
            componentContainer,
            0,
            componentXY[0],
            componentXY[1],
            this::isMatchingBoosterForFrame));
    addPlayerInventory();
    loadFromFrame();
  }

  private void addPlayerInventory() {
    int startX = 196;
    int startY = 264;
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        // Main inventory rows start at container index 9. For example, row 1, column 2 maps to 2 +
        // 9 + 9 = 20.
        int index = col + row * 9 + 9;
        m_38897_(new Slot(playerInventory, index, startX + col * 18, startY + row * 18));
      }
    }

    int hotbarY = 322;
    for (int col = 0; col < 9; col++) {
      int x = startX + col * 18;
      if (col == frameInventorySlot) {
        // The frame being assembled cannot be picked up while the menu is open.
        m_38897_(
            new Slot(playerInventory, col, x, hotbarY) {
              @Override
              public boolean m_8010_(Player player) {
                return false;
              }
            });
      } else {
        m_38897_(new Slot(playerInventory, col, x, hotbarY));
      }
    }
  }

  private ItemStack getFrameStack() {
    return frameInventorySlot >= 0 && frameInventorySlot < 9
        ? playerInventory.m_8020_(frameInventorySlot)
        : ItemStack.f_41583_;
  }

  /**
   * The loading flag is set around the write so that the initial fill is not treated as a player
   * edit.
   */
  private void loadFromFrame() {
    loading = true;
    componentContainer.m_6836_(BOOSTER_SLOT, getInstalledBooster(getFrameStack()));
    loading = false;
  }

  /**
   * The branch order matches getInstalledBooster and createFrameSnapshot, with Geran3 checked
   * before Geran2, and Geran3 frames take a Geran2 booster. A booster that does not fit the frame,
   * or an empty slot, clears the booster stored on the frame.
   */
  private void saveToFrame() {
    ItemStack frame = getFrameStack();
    if (!isSupportedFrame(frame)) {
      return;
    }
    ItemStack booster = componentContainer.m_8020_(BOOSTER_SLOT);
    if (frame.m_41720_() instanceof UJ25FrameItem) {
      if (booster.m_41720_() instanceof UJ25LaunchBoosterItem) {
        UJ25Data.setLaunchBooster(frame, booster);
      } else {
        UJ25Data.clearLaunchBooster(frame);
      }
    } else if (frame.m_41720_() instanceof Geran3FrameItem) {
      if (booster.m_41720_() instanceof Geran2LaunchBoosterItem) {
        Geran3Data.setLaunchBooster(frame, booster);
      } else {
        Geran3Data.clearLaunchBooster(frame);
      }
    } else if (frame.m_41720_() instanceof Geran2FrameItem) {
      if (booster.m_41720_() instanceof Geran2LaunchBoosterItem) {
        Geran2Data.setLaunchBooster(frame, booster);
      } else {
        Geran2Data.clearLaunchBooster(frame);
      }
    } else {
      if (booster.m_41720_() instanceof FP1LaunchBoosterItem) {
        FP1Data.setLaunchBooster(frame, booster);
      } else {
        FP1Data.clearLaunchBooster(frame);
      }
    }
  }

  @Override
  public void m_6199_(Container container) {
    super.m_6199_(container);
    // The save runs only on the server and never during the initial load. The final call runs in
    // every case to push the change out.
    if (!loading && !playerInventory.f_35978_.m_9236_().f_46443_) {
      saveToFrame();
    }
    m_38946_();
  }

  /**
   * This checks whether the booster fits the current frame, not just whether the slot holds
   * something.
   */
  public boolean hasBooster() {
    return isMatchingBoosterForFrame(componentContainer.m_8020_(BOOSTER_SLOT));
  }

  public boolean isGeran2() {
    return getFrameStack().m_41720_() instanceof Geran2FrameItem;
  }

  public boolean isGeran3() {
    return getFrameStack().m_41720_() instanceof Geran3FrameItem;
  }

  public boolean isUJ25() {
    return getFrameStack().m_41720_() instanceof UJ25FrameItem;
  }

  /**
   * Returns an empty stack when the frame slot is empty. Otherwise it works on a one-item copy
   * with the slot's booster applied, so callers see the assembled state while the real frame stays
   * unchanged.
   */
  public ItemStack createFrameSnapshot() {
    ItemStack frame = getFrameStack();
    if (frame.m_41619_()) {
      return ItemStack.f_41583_;
    }
    ItemStack out = frame.m_41777_();
    out.m_41764_(1);
    ItemStack booster = componentContainer.m_8020_(BOOSTER_SLOT);
    if (out.m_41720_() instanceof UJ25FrameItem) {
      if (booster.m_41720_() instanceof UJ25LaunchBoosterItem) {
        UJ25Data.setLaunchBooster(out, booster);
      } else {
        UJ25Data.clearLaunchBooster(out);
      }
    } else if (out.m_41720_() instanceof Geran3FrameItem) {
      if (booster.m_41720_() instanceof Geran2LaunchBoosterItem) {
        Geran3Data.setLaunchBooster(out, booster);
      } else {
        Geran3Data.clearLaunchBooster(out);
      }
    } else if (out.m_41720_() instanceof Geran2FrameItem) {
      if (booster.m_41720_() instanceof Geran2LaunchBoosterItem) {
        Geran2Data.setLaunchBooster(out, booster);
      } else {
        Geran2Data.clearLaunchBooster(out);
      }
    } else {
      if (booster.m_41720_() instanceof FP1LaunchBoosterItem) {
        FP1Data.setLaunchBooster(out, booster);
      } else {
        FP1Data.clearLaunchBooster(out);
      }
    }
    return out;
  }

  /**
   * The fraction is rounded, not truncated. For example, 0.456 gives 45.6, which becomes 46.
   */
  public int getFuelPercent() {
    ItemStack snapshot = createFrameSnapshot();
    double fraction;
    if (snapshot.m_41720_() instanceof UJ25FrameItem) {
      fraction = UJ25Data.fuelFraction(snapshot);
    } else if (snapshot.m_41720_() instanceof Geran3FrameItem) {
      fraction = Geran3Data.fuelFraction(snapshot);
    } else if (snapshot.m_41720_() instanceof Geran2FrameItem) {
      fraction = Geran2Data.fuelFraction(snapshot);
    } else {
      fraction = FP1Data.fuelFraction(snapshot);
    }
    return (int) Math.round(fraction * 100.0);
  }

  /**
   * For example, a frame in hotbar slot 3 is at menu slot 28 + 3 = 31.
   */
  private boolean isFrameMenuSlot(int slotIndex) {
    return frameInventorySlot >= 0
        && frameInventorySlot < 9
        && slotIndex == PLAYER_HOTBAR_START + frameInventorySlot;
  }

  @Override
  public void m_150399_(
      int slotId,
      int button,
      ClickType clickType,
      Player player) {
    // This ignores any click on the frame's own slot, and any number-key swap whose button is the
    // frame's hotbar index. Either one could move the frame out of the hotbar.
    if (isFrameMenuSlot(slotId)
        || clickType == ClickType.SWAP
            && button == frameInventorySlot) {
      return;
    }
    super.m_150399_(slotId, button, clickType, player);
  }

  @Override
  public ItemStack m_7648_(Player player, int index) {
    // Out-of-range indices, the frame's slot and empty slots all return empty, which tells the
    // caller nothing was moved.
    if (index < 0 || index >= f_38839_.size() || isFrameMenuSlot(index)) {
      return ItemStack.f_41583_;
    }
    Slot slot = f_38839_.get(index);
    if (!slot.m_6657_()) {
      return ItemStack.f_41583_;
    }

    ItemStack stack = slot.m_7993_();
    ItemStack copy = stack.m_41777_();
    boolean moved;
    // A booster taken out of slot 0 goes into menu slots 1 to 36, searched from the end because of
    // the true flag, so the hotbar is filled first.
    if (index == BOOSTER_SLOT) {
      moved = m_38903_(stack, PLAYER_INVENTORY_START, PLAYER_HOTBAR_END, true);
    } else if (isMatchingBoosterForFrame(stack)) {
      // From the inventory, only a booster that fits the current frame moves, and only into slot
      // 0. Any other item stays where it is.
      moved = m_38903_(stack, BOOSTER_SLOT, BOOSTER_SLOT + 1, false);
    } else {
      moved = false;
    }
    if (!moved) {
      return ItemStack.f_41583_;
    }
    // An emptied source slot is cleared. Otherwise the slot is marked changed. The copy taken
    // before the move is what gets returned.
    if (stack.m_41619_()) {
      slot.m_5852_(ItemStack.f_41583_);
    } else {
      slot.m_6654_();
    }
    slot.m_142406_(player, stack);
    return copy;
  }

  @Override
  public boolean m_6875_(Player player) {
    // The menu stays open only while the hotbar slot still holds one of the four supported frame
    // types.
    return isSupportedFrame(getFrameStack());
  }

  private boolean isSupportedFrame(ItemStack stack) {
    return stack.m_41720_() instanceof FP1FrameItem
        || stack.m_41720_() instanceof Geran2FrameItem
        || stack.m_41720_() instanceof Geran3FrameItem
        || stack.m_41720_() instanceof UJ25FrameItem;
  }

  private boolean isMatchingBoosterForFrame(ItemStack stack) {
    // Geran3 and Geran2 frames share the Geran2 booster. Any other frame, including an empty slot,
    // falls through to the FP1 booster test.
    return isUJ25()
        ? stack.m_41720_() instanceof UJ25LaunchBoosterItem
        : isGeran3() || isGeran2()
            ? stack.m_41720_() instanceof Geran2LaunchBoosterItem
            : stack.m_41720_() instanceof FP1LaunchBoosterItem;
  }

  /**
   * Any stack that is not a UJ25, Geran3 or Geran2 frame, including an empty one, is read through
   * FP1Data.
   */
  private ItemStack getInstalledBooster(ItemStack frame) {
    if (frame.m_41720_() instanceof UJ25FrameItem) {
      return UJ25Data.getLaunchBooster(frame);
    }
    if (frame.m_41720_() instanceof Geran3FrameItem) {
      return Geran3Data.getLaunchBooster(frame);
    }
    if (frame.m_41720_() instanceof Geran2FrameItem) {
      return Geran2Data.getLaunchBooster(frame);
    }
    return FP1Data.getLaunchBooster(frame);
  }
}
