/*
 * Keeps, per owner UUID, a persisted map from drone UUID to last known type, dimension and block
 * position, plus a separate set of drone UUIDs that owner has forgotten. Instances come from get,
 * which resolves the storage from the level returned by m_129783_, so every dimension of one
 * server shares a single copy. registerOrUpdate refreshes records but skips forgotten drones,
 * restore clears the forgotten mark and re-adds the drone, forget moves a drone from the records
 * into the forgotten set, and removeTerminal drops it from both. Mutators call m_77762_ only when
 * content actually changes, and m_7176_ writes in sorted UUID order the same layout that load
 * reads back.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class DroneRegistrySavedData extends SavedData {
    private static final String DATA_NAME = "mhwarfare_drone_registry";
    private static final String OWNERS_TAG = "Owners";
    private static final String OWNER_TAG = "Owner";
    private static final String DRONES_TAG = "Drones";
    private static final String FORGOTTEN_TAG = "Forgotten";
    private static final String UUID_TAG = "Uuid";
    private static final String TYPE_TAG = "Type";
    private static final String DIMENSION_TAG = "Dimension";
    private static final String X_TAG = "X";
    private static final String Y_TAG = "Y";
    private static final String Z_TAG = "Z";

    /**
     * Inner maps are kept non-empty: forget and removeForOwner drop an owner key when its last
     * drone goes, and put only creates a map that it fills at once.
     */
    private final Map<UUID, Map<UUID, StoredDrone>> dronesByOwner = new HashMap<>();
    /**
     * A UUID in an owner's set blocks registerOrUpdate for that drone; like the drone maps, sets
     * that become empty are removed.
     */
    private final Map<UUID, Set<UUID>> forgottenByOwner = new HashMap<>();

    /**
     * Throws on a null server, where the service methods instead return quietly on null input.
     */
    public static DroneRegistrySavedData get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        return get(server.m_129783_());
    }

    public static DroneRegistrySavedData get(ServerLevel level) {
        ServerLevel storageLevel = level.m_7654_().m_129783_();
        return storageLevel.m_8895_().m_164861_(DroneRegistrySavedData::load, DroneRegistrySavedData::new, DATA_NAME);
    }

    public static DroneRegistrySavedData load(CompoundTag root) {
        DroneRegistrySavedData data = new DroneRegistrySavedData();
        // 10 is the compound tag type id
        ListTag owners = root.m_128437_(OWNERS_TAG, 10);
        for (int ownerIndex = 0; ownerIndex < owners.size(); ownerIndex++) {
            CompoundTag ownerTag = owners.m_128728_(ownerIndex);
            // An owner tag without an Owner UUID is skipped whole, including its drones and
            // forgotten list.
            if (!ownerTag.m_128403_(OWNER_TAG)) {
                continue;
            }
            UUID ownerUuid = ownerTag.m_128342_(OWNER_TAG);
            Map<UUID, StoredDrone> entries = new HashMap<>();
            ListTag drones = ownerTag.m_128437_(DRONES_TAG, 10);
            for (int droneIndex = 0; droneIndex < drones.size(); droneIndex++) {
                // Drone tags without a Uuid load as null and are dropped; if a drone UUID repeats,
                // the last tag read wins.
                StoredDrone stored = StoredDrone.load(drones.m_128728_(droneIndex));
                if (stored != null) {
                    entries.put(stored.droneUuid(), stored);
                }
            }
            // Empty maps and sets are not stored, matching the non-empty rule the mutators keep;
            // an owner listed twice keeps only the later tag's non-empty parts.
            if (!entries.isEmpty()) {
                data.dronesByOwner.put(ownerUuid, entries);
            }
            Set<UUID> forgotten = new HashSet<>();
            ListTag forgottenList = ownerTag.m_128437_(FORGOTTEN_TAG, 10);
            for (int index = 0; index < forgottenList.size(); index++) {
                CompoundTag forgottenTag = forgottenList.m_128728_(index);
                if (forgottenTag.m_128403_(UUID_TAG)) {
                    forgotten.add(forgottenTag.m_128342_(UUID_TAG));
                }
            }
            if (!forgotten.isEmpty()) {
                data.forgottenByOwner.put(ownerUuid, forgotten);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag owners = new ListTag();
        Set<UUID> ownerIds = new HashSet<>();
        ownerIds.addAll(this.dronesByOwner.keySet());
        ownerIds.addAll(this.forgottenByOwner.keySet());
        ownerIds.stream()
                .sorted()
                .forEach(ownerUuid -> {
                    Map<UUID, StoredDrone> entries = this.dronesByOwner.getOrDefault(ownerUuid, Map.of());
                    Set<UUID> forgotten = this.forgottenByOwner.getOrDefault(ownerUuid, Set.of());
                    // Owners with nothing to save get no tag, so load never meets an empty owner
                    // record.
                    if (entries.isEmpty() && forgotten.isEmpty()) {
                        return;
                    }
                    CompoundTag ownerTag = new CompoundTag();
                    ownerTag.m_128362_(OWNER_TAG, ownerUuid);
                    ListTag drones = new ListTag();
                    entries.values().stream()
                            .sorted(Comparator.comparing(StoredDrone::droneUuid))
                            .map(StoredDrone::save)
                            .forEach(drones::add);
                    ownerTag.m_128365_(DRONES_TAG, drones);
                    ListTag forgottenList = new ListTag();
                    forgotten.stream()
                            .sorted()
                            .forEach(uuid -> {
                                CompoundTag forgottenTag = new CompoundTag();
                                forgottenTag.m_128362_(UUID_TAG, uuid);
                                forgottenList.add(forgottenTag);
                            });
                    ownerTag.m_128365_(FORGOTTEN_TAG, forgottenList);
                    owners.add(ownerTag);
                });
        root.m_128365_(OWNERS_TAG, owners);
        return root;
    }

    /**
     * Ignores drones with no owner or that are not controllable; otherwise stores a fresh
     * snapshot, and put marks the data only if the record differs from the stored one.
     */
    public void registerOrUpdate(Entity drone) {
        UUID ownerUuid = DroneEntityResolver.ownerUuid(drone);
        if (ownerUuid == null || !DroneEntityResolver.isControllableDrone(drone)) {
            return;
        }
        // Forgotten drones stay out of the registry until explicitly restored
        if (this.forgottenByOwner.getOrDefault(ownerUuid, Set.of()).contains(drone.m_20148_())) {
            return;
        }
        this.put(ownerUuid, StoredDrone.fromEntity(drone));
    }

    /**
     * Unlike registerOrUpdate, this first removes the drone from the forgotten set, so a forgotten
     * drone can be re-added; changed combines both steps so m_77762_ runs when either one did
     * something.
     */
    public void restore(Entity drone) {
        UUID ownerUuid = DroneEntityResolver.ownerUuid(drone);
        if (ownerUuid == null || !DroneEntityResolver.isControllableDrone(drone)) {
            return;
        }
        Set<UUID> forgotten = this.forgottenByOwner.get(ownerUuid);
        boolean changed = false;
        if (forgotten != null && forgotten.remove(drone.m_20148_())) {
            changed = true;
            if (forgotten.isEmpty()) {
                this.forgottenByOwner.remove(ownerUuid);
            }
        }
        changed |= this.put(ownerUuid, StoredDrone.fromEntity(drone));
        if (changed) {
            this.m_77762_();
        }
    }

    /**
     * Returns true when the record is new or differs by record equality. For example, a drone that
     * moved from x 10 to x 11 gives a new record and marks the data, while an unmoved one does
     * not.
     */
    private boolean put(UUID ownerUuid, StoredDrone value) {
        Map<UUID, StoredDrone> entries = this.dronesByOwner.computeIfAbsent(ownerUuid, ignored -> new HashMap<>());
        StoredDrone previous = entries.put(value.droneUuid(), value);
        if (!value.equals(previous)) {
            this.m_77762_();
            return true;
        }
        return false;
    }

    /**
     * Null UUIDs are ignored. The stored record is discarded and the UUID is added to the
     * forgotten set even if the drone was never registered, so registerOrUpdate cannot bring it
     * back until restore is called.
     */
    public void forget(UUID ownerUuid, UUID droneUuid) {
        if (ownerUuid == null || droneUuid == null) {
            return;
        }
        boolean changed = false;
        Map<UUID, StoredDrone> entries = this.dronesByOwner.get(ownerUuid);
        if (entries != null && entries.remove(droneUuid) != null) {
            changed = true;
            if (entries.isEmpty()) {
                this.dronesByOwner.remove(ownerUuid);
            }
        }
        if (this.forgottenByOwner.computeIfAbsent(ownerUuid, ignored -> new HashSet<>()).add(droneUuid)) {
            changed = true;
        }
        if (changed) {
            this.m_77762_();
        }
    }

    /**
     * Purges a drone from both the records and the forgotten set; with a null owner, every owner
     * in either map is scanned because the owner is not known.
     */
    public void removeTerminal(@Nullable UUID ownerUuid, UUID droneUuid) {
        if (droneUuid == null) {
            return;
        }
        boolean changed = false;
        if (ownerUuid != null) {
            changed |= this.removeForOwner(ownerUuid, droneUuid);
        } else {
            // Keys are copied first because removeForOwner may remove owners from the maps during
            // the loop, which would otherwise throw ConcurrentModificationException.
            Set<UUID> candidateOwners = new HashSet<>();
            candidateOwners.addAll(this.dronesByOwner.keySet());
            candidateOwners.addAll(this.forgottenByOwner.keySet());
            for (UUID candidate : candidateOwners) {
                changed |= this.removeForOwner(candidate, droneUuid);
            }
        }
        if (changed) {
            this.m_77762_();
        }
    }

    /**
     * Returns whether either structure lost the drone and prunes the owner key from each one that
     * empties; it does not call m_77762_ itself, so callers must.
     */
    private boolean removeForOwner(UUID ownerUuid, UUID droneUuid) {
        boolean changed = false;
        Map<UUID, StoredDrone> entries = this.dronesByOwner.get(ownerUuid);
        if (entries != null && entries.remove(droneUuid) != null) {
            changed = true;
            if (entries.isEmpty()) {
                this.dronesByOwner.remove(ownerUuid);
            }
        }
        Set<UUID> forgotten = this.forgottenByOwner.get(ownerUuid);
        if (forgotten != null && forgotten.remove(droneUuid)) {
            changed = true;
            if (forgotten.isEmpty()) {
                this.forgottenByOwner.remove(ownerUuid);
            }
        }
        return changed;
    }

    /**
     * Returns an empty immutable list for an unknown owner; otherwise records are ordered by type
     * id and then by drone UUID, so two drones of the same type sort by UUID.
     */
    public List<StoredDrone> entries(UUID ownerUuid) {
        Map<UUID, StoredDrone> entries = this.dronesByOwner.get(ownerUuid);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        return entries.values().stream()
                .sorted(Comparator.comparing(StoredDrone::typeId).thenComparing(StoredDrone::droneUuid))
                .toList();
    }

    /**
     * Returns null when the owner or the drone is unknown; forgotten drones have no record here,
     * so they are never found.
     */
    @Nullable
    public StoredDrone find(UUID ownerUuid, UUID droneUuid) {
        Map<UUID, StoredDrone> entries = this.dronesByOwner.get(ownerUuid);
        return entries == null ? null : entries.get(droneUuid);
    }

    /**
     * Persisted form of one drone; put relies on record equality over all six fields to decide
     * whether anything changed.
     */
    public record StoredDrone(UUID droneUuid, String typeId, String dimension, int x, int y, int z) {
        /**
         * Each coordinate is floored before the int cast, so a position of -0.5 is stored as -1
         * rather than 0.
         */
        static StoredDrone fromEntity(Entity entity) {
            Vec3 position = entity.m_20182_();
            return new StoredDrone(
                    entity.m_20148_(),
                    DroneEntityResolver.typeId(entity),
                    DroneEntityResolver.dimension(entity).toString(),
                    (int) Math.floor(position.f_82479_),
                    (int) Math.floor(position.f_82480_),
                    (int) Math.floor(position.f_82481_));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_(UUID_TAG, this.droneUuid);
            tag.m_128359_(TYPE_TAG, this.typeId);
            tag.m_128359_(DIMENSION_TAG, this.dimension);
            tag.m_128405_(X_TAG, this.x);
            tag.m_128405_(Y_TAG, this.y);
            tag.m_128405_(Z_TAG, this.z);
            return tag;
        }

        @Nullable
        static StoredDrone load(CompoundTag tag) {
            if (!tag.m_128403_(UUID_TAG)) {
                return null;
            }
            return new StoredDrone(
                    tag.m_128342_(UUID_TAG),
                    tag.m_128461_(TYPE_TAG),
                    tag.m_128461_(DIMENSION_TAG),
                    tag.m_128451_(X_TAG),
                    tag.m_128451_(Y_TAG),
                    tag.m_128451_(Z_TAG));
        }
    }

}
