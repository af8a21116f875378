/*
 * A container menu for one radar that shows the player's inventory plus five server-filled data
 * values and handles four buttons. Button 0 toggles power, 1 refuels with an item, 2 repairs with
 * items, and 3 packs the radar back into an item. update refreshes the data before every
 * broadcast. Buttons act only on the server and at most once per game tick.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LysRadarMenu extends AbstractContainerMenu {
  private final Inventory inventory;
  private final LysRadarEntity radar;
  private final ContainerData data;
  /**
   * Records the game tick of the last handled button, so repeat clicks within one tick are
   * ignored.
   */
  private long lastAction = Long.MIN_VALUE;

  /**
   * The radar is resolved from the entity id in the buffer and is null if that entity is missing
   * or is not a radar.
   */
  public LysRadarMenu(int id, Inventory inventory, FriendlyByteBuf buf) { this(id, inventory, inventory.f_35978_.m_9236_().m_6815_(buf.m_130242_()) instanceof LysRadarEntity radar ? radar : null); }
  public LysRadarMenu(int id, Inventory inventory, LysRadarEntity radar) {
    // The data slots are health × 100, fuel, active, repair cost, and whether this player has
    // access.
    super(ModMenus.RADAR_LYS_M.get(), id); this.inventory = inventory; this.radar = radar; this.data = new SimpleContainerData(5); m_38884_(data);
    // The main inventory slots 9–35 form three rows starting at y 132; the hotbar slots 0–8 sit
    // below at y 190.
    for (int row=0; row<3; row++) for (int col=0; col<9; col++) m_38897_(new Slot(inventory, 9+row*9+col, 36+col*18, 132+row*18));
    for (int col=0; col<9; col++) m_38897_(new Slot(inventory, col, 36+col*18, 190));
    update();
  }
  /**
   * Health 20.5 is stored as 2050.
   */
  private void update() { if (radar != null && !inventory.f_35978_.m_9236_().f_46443_) { data.m_8050_(0, Math.round(radar.health() * 100F)); data.m_8050_(1, radar.power().fuel()); data.m_8050_(2, radar.active() ? 1 : 0); data.m_8050_(3, radar.power().repairCost()); data.m_8050_(4, radar.canAccess(inventory.f_35978_) ? 1 : 0); } }
  /**
   * Container data travels as 16-bit values, so fuel above 32767 arrives negative; masking
   * restores it, turning -11536 back into 54000.
   */
  public float health() { return data.m_6413_(0) / 100F; } public int fuel() { return data.m_6413_(1) & 0xFFFF; } public boolean active() { return data.m_6413_(2) != 0; } public int repairCost() { return data.m_6413_(3); } public boolean access() { return data.m_6413_(4) != 0; }
  @Override public void m_38946_() { update(); super.m_38946_(); }
  private boolean consume(Item item, int count) {
    // A count of zero fails, so repairing an undamaged radar does nothing; exempt players succeed
    // without losing items.
    if (count <= 0) return false; if (inventory.f_35978_.m_150110_().f_35937_) return true;
    int found = 0; for (int i=0;i<inventory.m_6643_();i++) if (inventory.m_8020_(i).m_150930_(item)) found += inventory.m_8020_(i).m_41613_();
    // Stock is counted across all slots before anything is taken, so a shortfall removes nothing.
    if (found < count) return false; for (int i=0;i<inventory.m_6643_()&&count>0;i++) { ItemStack stack = inventory.m_8020_(i); if (stack.m_150930_(item)) { int take = Math.min(count,stack.m_41613_()); stack.m_41774_(take); count -= take; } } inventory.m_6596_(); return true;
  }
  @Override public boolean m_6366_(Player player, int button) {
    // Only a server-side, non-spectator player who is still in range and passes canAccess can
    // press buttons.
    if (!(player instanceof ServerPlayer server) || player.m_5833_() || !m_6875_(player) || !radar.canAccess(player)) return false;
    // serverStep brings fuel and phase up to now before any decision reads them.
    long now = player.m_9236_().m_46467_(); if (now == lastAction) return false; lastAction = now; radar.serverStep(now); boolean changed = false;
    // Turning on requires health, fuel and a free RadarService slot; if none is free, the player
    // sees the capacity message.
    if (button == 0) { if (radar.active()) { radar.power().setEnabled(false, now); RadarService.deactivate(radar); changed = true; } else if (radar.health() > 0 && radar.power().fuel() > 0) { if (RadarService.activate(radar)) { radar.power().setEnabled(true, now); changed = true; } else player.m_5661_(Component.m_237115_("message.mhwarfare.radar.capacity"), true); } }
    else if (button == 1 && radar.power().fuel() <= RadarMath.FUEL_CAPACITY - RadarMath.FUEL_TICKS && consume(Items.f_42153_, 1)) changed = radar.power().refuel();
    else if (button == 2 && consume(Items.f_42416_, radar.power().repairCost())) { radar.power().repair(); changed = true; }
    else if (button == 3 && !radar.active()) { ItemStack item = radar.packedItem(); if (!inventory.m_36054_(item)) player.m_36176_(item, false); RadarService.deactivate(radar); radar.m_146870_(); server.m_6915_(); return true; }
    if (changed) { radar.sync(); m_38946_(); }
    return changed;
  }
  /**
   * The client always stays open; the server requires a live radar in the same level within 8
   * blocks, which is a squared distance of 64.
   */
  @Override public boolean m_6875_(Player player) { return player.m_9236_().f_46443_ || (radar != null && !radar.m_213877_() && player.m_6084_() && player.m_9236_() == radar.m_9236_() && player.m_20280_(radar) <= 64); }
  /**
   * Shift-clicking moves nothing.
   */
  @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
