/*
 * A menu with no slots that carries a list of drone registry snapshots to the client. The buffer
 * constructor decodes the entries from the menu's opening data and hands them to the list
 * constructor. Both paths store an unmodifiable copy, which getEntries returns as is. Shift-click
 * moves nothing, and the menu counts as valid for any player.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.ArrayList;
import java.util.List;

import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistrySnapshot;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistryStatus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class DroneRegistryMenu extends AbstractContainerMenu {
  /**
   * This caps how many entries are decoded, so a large count in the buffer cannot force a large
   * allocation. For example, a count of 500 reads 128 entries and a count of -3 reads none.
   */
  private static final int MAX_ENTRIES = 128;
  private final List<DroneRegistrySnapshot> entries;

  public DroneRegistryMenu(
      int containerId, Inventory ignoredInventory, FriendlyByteBuf extraData) {
    this(containerId, ignoredInventory, readEntries(extraData));
  }

  public DroneRegistryMenu(
      int containerId, Inventory ignoredInventory, List<DroneRegistrySnapshot> entries) {
    super(ModMenus.DRONE_REGISTRY.get(), containerId);
    // Null becomes an empty list. Otherwise the list is copied, so later changes to the caller's
    // list do not show up here.
    this.entries = entries == null ? List.of() : List.copyOf(entries);
  }

  private static List<DroneRegistrySnapshot> readEntries(FriendlyByteBuf extraData) {
    int requestedCount = extraData.m_130242_();
    int count = Math.min(MAX_ENTRIES, Math.max(0, requestedCount));
    List<DroneRegistrySnapshot> read = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      // The fields are read in a fixed order: a leading value, a string of up to 32 characters, a
      // status enum, a string of up to 128 characters, and then three ints. The side that writes
      // the buffer must use the same order and count.
      read.add(
          new DroneRegistrySnapshot(
              extraData.m_130259_(),
              extraData.m_130136_(32),
              extraData.m_130066_(DroneRegistryStatus.class),
              extraData.m_130136_(128),
              extraData.readInt(),
              extraData.readInt(),
              extraData.readInt()));
    }
    return List.copyOf(read);
  }

  public List<DroneRegistrySnapshot> getEntries() {
    return entries;
  }

  @Override
  public ItemStack m_7648_(Player player, int index) {
    return ItemStack.f_41583_;
  }

  @Override
  public boolean m_6875_(Player player) {
    return true;
  }
}
