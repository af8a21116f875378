/*
 * Stores, in a level's saved data, two per-station sets keyed by the station position's long form:
 * hidden drone UUIDs and linked drone UUIDs. `GroundStationAccess` reads them through `get`,
 * `getLinked` and `isHidden` when building a station's list. The mutators remove a station's entry
 * once its set becomes empty and mark the data dirty only when something actually changed. `load`
 * and `m_7176_` round-trip both maps through a tag list of one compound per station.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class GroundStationDroneListData extends SavedData {
    private static final String DATA_NAME = "mhwarfare_ground_station_drone_lists";
    private static final String STATIONS_TAG = "Stations";
    private static final String POSITION_TAG = "Position";
    private static final String HIDDEN_TAG = "Hidden";
    private static final String LINKED_TAG = "Linked";

    /**
     * Keys are `BlockPos.m_121878_` values. Every mutator and `load` avoid leaving an empty set
     * under a key.
     */
    private final Map<Long, Set<UUID>> hiddenByStation = new HashMap<>();
    /**
     * `LinkedHashSet` keeps link order, and that order becomes the order of linked drones in the
     * station list.
     */
    private final Map<Long, LinkedHashSet<UUID>> linkedByStation = new HashMap<>();

    public static GroundStationDroneListData get(ServerLevel level) {
        // Fetches this data from the level's data storage under `DATA_NAME`, building it with
        // `load` when saved data exists or with the no-argument constructor otherwise.
        return level.m_8895_().m_164861_(GroundStationDroneListData::load, GroundStationDroneListData::new, DATA_NAME);
    }

    public static GroundStationDroneListData load(CompoundTag root) {
        GroundStationDroneListData data = new GroundStationDroneListData();
        // 10 = compound tag type, 8 = string tag type
        ListTag stations = root.m_128437_(STATIONS_TAG, 10);
        for (int index = 0; index < stations.size(); index++) {
            CompoundTag stationTag = stations.m_128728_(index);
            // This is the same long key that `m_7176_` writes, so it matches `m_121878_` of the
            // station position.
            long position = stationTag.m_128454_(POSITION_TAG);

            Set<UUID> hidden = readUuidSet(stationTag.m_128437_(HIDDEN_TAG, 8));
            if (!hidden.isEmpty()) {
                data.hiddenByStation.put(position, hidden);
            }

            // `readUuidSet` already preserves stored order; copying it into a `LinkedHashSet`
            // matches the field's declared type.
            LinkedHashSet<UUID> linked = new LinkedHashSet<>(readUuidSet(stationTag.m_128437_(LINKED_TAG, 8)));
            if (!linked.isEmpty()) {
                data.linkedByStation.put(position, linked);
            }
        }

        return data;
    }

    /**
     * Strings that are not valid UUIDs are skipped without error, and duplicate entries collapse
     * into one.
     */
    private static Set<UUID> readUuidSet(ListTag valuesTag) {
        Set<UUID> values = new LinkedHashSet<>();
        for (int index = 0; index < valuesTag.size(); index++) {
            try {
                values.add(UUID.fromString(valuesTag.m_128778_(index)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return values;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag stations = new ListTag();
        // The two key sets are merged so that a station with only hidden drones, or only linked
        // drones, is still written.
        Set<Long> positions = new HashSet<>();
        positions.addAll(hiddenByStation.keySet());
        positions.addAll(linkedByStation.keySet());

        // Sorting the positions gives the same tag order on every save, regardless of `HashMap`
        // iteration order.
        positions.stream().sorted().forEach(position -> {
            Set<UUID> hidden = hiddenByStation.getOrDefault(position, Set.of());
            Set<UUID> linked = linkedByStation.getOrDefault(position, new LinkedHashSet<>());
            // A station with neither hidden nor linked drones is omitted, so `load` never sees
            // empty entries.
            if (hidden.isEmpty() && linked.isEmpty()) {
                return;
            }

            CompoundTag stationTag = new CompoundTag();
            stationTag.m_128356_(POSITION_TAG, position);
            // Hidden UUIDs come from a `HashSet` with no stable order, so they are sorted. Linked
            // UUIDs keep insertion order, because that order is meaningful.
            stationTag.m_128365_(HIDDEN_TAG, writeUuidList(hidden, true));
            stationTag.m_128365_(LINKED_TAG, writeUuidList(linked, false));
            stations.add(stationTag);
        });

        root.m_128365_(STATIONS_TAG, stations);
        return root;
    }

    private static ListTag writeUuidList(Set<UUID> values, boolean sort) {
        ListTag result = new ListTag();
        // Sorting is applied to the UUID strings, so the order is lexicographic on their text
        // form.
        Stream<String> stream = values.stream().map(UUID::toString);
        if (sort) {
            stream = stream.sorted();
        }
        stream.map(StringTag::m_129297_).forEach(result::add);
        return result;
    }

    public boolean isHidden(BlockPos stationPos, UUID droneUuid) {
        if (stationPos == null || droneUuid == null) {
            return false;
        }

        Set<UUID> hidden = hiddenByStation.get(stationPos.m_121878_());
        return hidden != null && hidden.contains(droneUuid);
    }

    public boolean isLinked(BlockPos stationPos, UUID droneUuid) {
        if (stationPos == null || droneUuid == null) {
            return false;
        }

        Set<UUID> linked = linkedByStation.get(stationPos.m_121878_());
        return linked != null && linked.contains(droneUuid);
    }

    public List<UUID> getLinked(BlockPos stationPos) {
        if (stationPos == null) {
            return List.of();
        }

        Set<UUID> linked = linkedByStation.get(stationPos.m_121878_());
        // A copy is returned, so callers cannot change the stored set.
        return linked == null ? List.of() : List.copyOf(linked);
    }

    public void link(BlockPos stationPos, UUID droneUuid) {
        if (stationPos == null || droneUuid == null) {
            return;
        }

        long stationKey = stationPos.m_121878_();
        // `add` returns false when the drone is already linked; its original position is kept, so
        // relinking does not move it to the end.
        boolean changed = linkedByStation.computeIfAbsent(stationKey, ignored -> new LinkedHashSet<>()).add(droneUuid);

        // Linking a drone makes it visible again
        Set<UUID> hidden = hiddenByStation.get(stationKey);
        if (hidden != null && hidden.remove(droneUuid)) {
            changed = true;
            if (hidden.isEmpty()) {
                hiddenByStation.remove(stationKey);
            }
        }

        if (changed) {
            m_77762_();
        }
    }

    public void unlink(BlockPos stationPos, UUID droneUuid) {
        if (stationPos == null || droneUuid == null) {
            return;
        }

        long stationKey = stationPos.m_121878_();
        Set<UUID> linked = linkedByStation.get(stationKey);
        if (linked == null) {
            return;
        }

        // A drone that was not linked changes nothing, so the data is not marked dirty.
        if (!linked.remove(droneUuid)) {
            return;
        }

        if (linked.isEmpty()) {
            linkedByStation.remove(stationKey);
        }
        m_77762_();
    }

    public void hide(BlockPos stationPos, UUID droneUuid) {
        if (stationPos == null || droneUuid == null) {
            return;
        }

        // Hiding does not unlink. A drone that is both linked and hidden stays in the linked set
        // but is skipped when the station list is built.
        boolean changed = hiddenByStation.computeIfAbsent(stationPos.m_121878_(), ignored -> new HashSet<>()).add(droneUuid);
        if (changed) {
            m_77762_();
        }
    }

    public void unhide(BlockPos stationPos, UUID droneUuid) {
        if (stationPos == null || droneUuid == null) {
            return;
        }

        long stationKey = stationPos.m_121878_();
        Set<UUID> hidden = hiddenByStation.get(stationKey);
        if (hidden == null) {
            return;
        }

        if (!hidden.remove(droneUuid)) {
            return;
        }

        if (hidden.isEmpty()) {
            hiddenByStation.remove(stationKey);
        }
        m_77762_();
    }

    public void clearStation(BlockPos stationPos) {
        if (stationPos == null) {
            return;
        }

        long stationKey = stationPos.m_121878_();
        // `|=` makes sure both removals run even when the first one already found an entry.
        boolean changed = hiddenByStation.remove(stationKey) != null;
        changed |= linkedByStation.remove(stationKey) != null;
        if (changed) {
            m_77762_();
        }
    }
}
