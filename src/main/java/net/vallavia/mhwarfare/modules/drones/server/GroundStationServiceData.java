/*
 * Persists the contents of two-slot service inventories for ground stations, slot 0 for charging
 * and slot 1 for repair, keyed by each block position packed into a long. createContainer hands
 * out a Container view over one position whose slot list is created lazily in the shared map.
 * Every change through that view removes the entry once all its slots are empty and marks the data
 * dirty. Only stations holding at least one item are loaded or saved, and dropAndClear spills a
 * station's items into the world and forgets the station.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class GroundStationServiceData extends SavedData {
    public static final int CHARGE_SLOT = 0;
    public static final int REPAIR_SLOT = 1;
    public static final int SLOT_COUNT = 2;

    private static final String DATA_NAME = "mhwarfare_ground_station_service_inventories";
    private static final String STATIONS_TAG = "Stations";
    private static final String POSITION_TAG = "Position";
    private static final String ITEMS_TAG = "Items";
    /**
     * Each list has SLOT_COUNT entries, with empty stacks for free slots. Entries whose slots are
     * all empty are removed by prune or skipped on save.
     */
    private final Map<Long, NonNullList<ItemStack>> itemsByStation = new HashMap<>();

    public static GroundStationServiceData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                GroundStationServiceData::load,
                GroundStationServiceData::new,
                DATA_NAME
        );
    }

    /**
     * Stations whose stored slots are all empty are dropped while loading.
     */
    public static GroundStationServiceData load(CompoundTag tag) {
        GroundStationServiceData data = new GroundStationServiceData();
        ListTag stations = tag.m_128437_(STATIONS_TAG, 10);
        for (int i = 0; i < stations.size(); i++) {
            CompoundTag serviceTag = stations.m_128728_(i);
            long key = serviceTag.m_128454_(POSITION_TAG);
            NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
            ContainerHelper.m_18980_(serviceTag.m_128469_(ITEMS_TAG), items);
            if (items.stream().anyMatch(stack -> !stack.m_41619_())) {
                data.itemsByStation.put(key, items);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Entries are written sorted by position key, so the output order does not depend on
        // HashMap iteration; all-empty stations are left out.
        ListTag stations = new ListTag();
        itemsByStation.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    NonNullList<ItemStack> items = entry.getValue();
                    if (items.stream().allMatch(ItemStack::m_41619_)) {
                        return;
                    }
                    CompoundTag serviceTag = new CompoundTag();
                    serviceTag.m_128356_(POSITION_TAG, entry.getKey());
                    CompoundTag itemTag = new CompoundTag();
                    ContainerHelper.m_18973_(itemTag, items);
                    serviceTag.m_128365_(ITEMS_TAG, itemTag);
                    stations.add(serviceTag);
                });
        tag.m_128365_(STATIONS_TAG, stations);
        return tag;
    }

    /**
     * The position is stored as an immutable copy, so later changes to a mutable position that was
     * passed in do not move the container.
     */
    public Container createContainer(BlockPos pos) {
        return new StationContainer(this, pos.m_7949_());
    }

    /**
     * The entry is removed first, so a second call for the same position finds nothing and drops
     * nothing. Each non-empty stack is spawned just above the block's center, and the data is
     * marked dirty only when an entry existed.
     */
    public void dropAndClear(ServerLevel level, BlockPos pos) {
        if (pos == null) {
            return;
        }
        NonNullList<ItemStack> stored = itemsByStation.remove(pos.m_121878_());
        if (stored == null) {
            return;
        }
        for (ItemStack stack : stored) {
            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        pos.m_123341_() + 0.5D,
                        pos.m_123342_() + 0.75D,
                        pos.m_123343_() + 0.5D,
                        stack
                );
            }
        }
        m_77762_();
    }

    /**
     * Creates an all-empty slot list on first access; prune removes it again once every slot is
     * empty.
     */
    private NonNullList<ItemStack> getOrCreate(BlockPos pos) {
        return itemsByStation.computeIfAbsent(
                pos.m_121878_(),
                ignored -> NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_)
        );
    }

    private void prune(BlockPos pos) {
        NonNullList<ItemStack> stored = itemsByStation.get(pos.m_121878_());
        if (stored != null && stored.stream().allMatch(ItemStack::m_41619_)) {
            itemsByStation.remove(pos.m_121878_());
        }
    }

    /**
     * Holds no items itself. Each call fetches the station's list from the shared data, so several
     * containers for one position see the same slots, even after the entry was pruned and
     * recreated.
     */
    private static final class StationContainer implements Container {
        private final GroundStationServiceData data;
        private final BlockPos pos;

        private StationContainer(GroundStationServiceData data, BlockPos pos) {
            this.data = data;
            this.pos = pos;
        }

        private NonNullList<ItemStack> items() {
            return data.getOrCreate(pos);
        }

        @Override
        public int m_6643_() {
            return SLOT_COUNT;
        }

        /**
         * Reading through items() creates an entry for a station that has none; while it stays
         * empty it is not saved.
         */
        @Override
        public boolean m_7983_() {
            return items().stream().allMatch(ItemStack::m_41619_);
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return slot >= 0 && slot < SLOT_COUNT ? items().get(slot) : ItemStack.f_41583_;
        }

        /**
         * Change handling runs only when something was actually removed.
         */
        @Override
        public ItemStack m_7407_(int slot, int amount) {
            ItemStack removed = ContainerHelper.m_18969_(items(), slot, amount);
            if (!removed.m_41619_()) {
                m_6596_();
            }
            return removed;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            ItemStack removed = ContainerHelper.m_18966_(items(), slot);
            if (!removed.m_41619_()) {
                m_6596_();
            }
            return removed;
        }

        /**
         * Out-of-range slots are ignored and null is stored as an empty stack. An oversized stack
         * is cut to the container's stack limit in place, which also changes the count of the
         * stack that was passed in.
         */
        @Override
        public void m_6836_(int slot, ItemStack stack) {
            if (slot < 0 || slot >= SLOT_COUNT) {
                return;
            }
            ItemStack stored = stack == null ? ItemStack.f_41583_ : stack;
            if (!stored.m_41619_() && stored.m_41613_() > m_6893_()) {
                stored.m_41764_(m_6893_());
            }
            items().set(slot, stored);
            m_6596_();
        }

        /**
         * Every change ends here: an all-empty station is removed from the map before the data is
         * marked dirty.
         */
        @Override
        public void m_6596_() {
            data.prune(pos);
            data.m_77762_();
        }

        /**
         * Any living player may use the container.
         */
        @Override
        public boolean m_6542_(Player player) {
            return player != null && player.m_6084_();
        }

        @Override
        public void m_6211_() {
            NonNullList<ItemStack> items = items();
            for (int slot = 0; slot < items.size(); slot++) {
                items.set(slot, ItemStack.f_41583_);
            }
            m_6596_();
        }
    }
}
