// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) m_38895_(DataSlot.m_39406_(data, i));
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /**
     * An id outside the data slots is ignored in this stub, whereas Minecraft indexes the list
     * directly and throws.
     */
    public void m_7511_(int id, int value) {
        if (id >= 0 && id < dataSlots.size()) dataSlots.get(id).m_6422_(value);
    }

    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_150429_();
    }

    public void m_150429_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            lastSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
            if (synchronizer != null) synchronizer.m_142074_(this, i, lastSlots.get(i));
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            dataSlots.get(i).m_39409_();
            if (synchronizer != null) synchronizer.m_142153_(this, i, dataSlots.get(i).m_6501_());
        }
    }

    /**
     * Only slots and data slots are compared and sent here; unlike Minecraft, the carried stack is
     * never passed to the synchronizer.
     */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack current = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), current)) {
                lastSlots.set(i, current.m_41777_());
                if (synchronizer != null) synchronizer.m_142074_(this, i, current.m_41777_());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.m_39409_() && synchronizer != null) synchronizer.m_142153_(this, i, slot.m_6501_());
        }
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    public void m_6199_(Container container) {
        m_38946_();
    }

    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    /**
     * QUICK_CRAFT and PICKUP_ALL clicks match no branch and do nothing in this stub, while
     * Minecraft uses them to drag items across slots and to collect matching stacks.
     */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.m_150109_();
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            if (!slot.m_8010_(player)) return;
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, slotId);
        } else if (clickType == ClickType.PICKUP) {
            if (slotId == -999) {
                if (!carried.m_41619_()) {
                    player.m_36176_(button == 0 ? carried : carried.m_41620_(1), true);
                    if (button == 0) carried = ItemStack.f_41583_;
                }
                return;
            }
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            ItemStack inSlot = slot.m_7993_();
            if (inSlot.m_41619_()) {
                if (!carried.m_41619_()) carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
            } else if (slot.m_8010_(player)) {
                if (carried.m_41619_()) {
                    int take = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                    carried = slot.m_150647_(take, Integer.MAX_VALUE, player);
                } else if (slot.m_5857_(carried)) {
                    if (ItemStack.m_150942_(inSlot, carried)) {
                        carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
                    } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                        ItemStack previous = inSlot;
                        slot.m_269060_(carried);
                        carried = previous;
                    }
                }
            }
            slot.m_6654_();
        } else if (clickType == ClickType.SWAP) {
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            ItemStack hotbar = inventory.m_8020_(button);
            ItemStack inSlot = slot.m_7993_();
            if (!hotbar.m_41619_() && !slot.m_5857_(hotbar)) return;
            if (!inSlot.m_41619_() && !slot.m_8010_(player)) return;
            inventory.m_6836_(button, inSlot);
            slot.m_269060_(hotbar);
            slot.m_6654_();
        } else if (clickType == ClickType.THROW) {
            if (slotId < 0 || slotId >= f_38839_.size() || !carried.m_41619_()) return;
            Slot slot = f_38839_.get(slotId);
            ItemStack dropped = slot.m_150647_(button == 0 ? 1 : slot.m_7993_().m_41613_(), Integer.MAX_VALUE, player);
            if (!dropped.m_41619_()) player.m_36176_(dropped, true);
        } else if (clickType == ClickType.CLONE) {
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            if (player.m_150110_().f_35937_ && carried.m_41619_() && slot.m_6657_()) {
                carried = slot.m_7993_().m_41777_();
                carried.m_41764_(carried.m_41741_());
            }
        }
    }

    protected boolean m_38903_(ItemStack stack, int startIndex, int endIndex, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            int i = reverse ? endIndex - 1 : startIndex;
            while (!stack.m_41619_() && (reverse ? i >= startIndex : i < endIndex)) {
                Slot slot = f_38839_.get(i);
                ItemStack target = slot.m_7993_();
                if (!target.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    int limit = slot.m_5866_(target);
                    int total = target.m_41613_() + stack.m_41613_();
                    if (total <= limit) {
                        stack.m_41764_(0);
                        target.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (target.m_41613_() < limit) {
                        stack.m_41774_(limit - target.m_41613_());
                        target.m_41764_(limit);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? endIndex - 1 : startIndex;
            while (reverse ? i >= startIndex : i < endIndex) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int limit = slot.m_5866_(stack);
                    slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), limit)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D, true);
    }

    protected static void m_38869_(Container container, int minSize) {
        if (container.m_6643_() < minSize) {
            throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + minSize);
        }
    }

    protected static void m_38886_(ContainerData data, int minSize) {
        if (data.m_6499_() < minSize) {
            throw new IllegalArgumentException("Container data count " + data.m_6499_() + " is smaller than expected " + minSize);
        }
    }
}
