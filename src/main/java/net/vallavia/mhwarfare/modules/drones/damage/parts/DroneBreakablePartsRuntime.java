/*
 * Keeps breakable-part state for supported drone entities and stores it in the entity's persistent
 * NBT. Every public call goes through state(), which loads lazily (migrating from the legacy root
 * on first use) and caches one live state per entity and platform. Damage, detach and repair calls
 * change that cached state, then write the whole root back, mirror conditions into the legacy
 * root, and push the result to sync carriers. For unsupported entities, reads return neutral
 * defaults: condition 1.0, not detached, authority 1.0 and an empty snapshot. Damage and repair
 * return null.
 */
package net.vallavia.mhwarfare.modules.drones.damage.parts;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalDamageCarrier;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalPart;
import net.vallavia.mhwarfare.modules.drones.damage.v2.DronePhysicalProfile;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class DroneBreakablePartsRuntime {
    /**
     * Written under DataVersion in every persisted root; load does not compare it, since a stored
     * root counts as valid through Initialized and Platform alone.
     */
    public static final int DATA_VERSION = 1;

    private static final String ROOT = "MHWarfareBreakablePartsV1";
    private static final String INITIALIZED = "Initialized";
    private static final String VERSION = "DataVersion";
    private static final String PLATFORM = "Platform";
    private static final String CONDITIONS = "Conditions";
    private static final String DETACHED = "Detached";
    /**
     * Root of the older physical-damage format, read once during migration and rewritten on every
     * persist as a rollback mirror.
     */
    private static final String LEGACY_ROOT = "MHWarfarePhysicalDamageV3";
    private static final String LEGACY_CONDITIONS = "Conditions";
    /**
     * Weak keys let an entry go once its entity is unreachable. Every access locks the map,
     * because WeakHashMap is not thread-safe. The cached object is the live state that the
     * mutators change in place.
     */
    private static final Map<Entity, CachedState> CACHE = new WeakHashMap<>();

    private DroneBreakablePartsRuntime() {
    }

    public static boolean supports(Entity entity) {
        return entity != null && profile(entity) != null;
    }

    /**
     * Lancet and Alexa Spatium get fixed profiles; any other entity is mapped through its legacy
     * physical profile, and a null result makes supports() false.
     */
    public static DroneBreakablePartProfile profile(Entity entity) {
        if (entity instanceof LancetEntity) {
            return DroneBreakablePartProfiles.LANCET;
        }
        if (entity instanceof AlexaSpatiumEntity) {
            return DroneBreakablePartProfiles.ALEXA_SPATIUM;
        }
        DronePhysicalProfile legacy = DronePhysicalProfile.resolve(entity);
        return DroneBreakablePartProfiles.forLegacyProfile(legacy);
    }

    /**
     * Forces the first load, so migration and the initial persist happen now rather than on the
     * first damage or read.
     */
    public static void initialize(Entity entity) {
        if (!supports(entity)) {
            return;
        }
        state(entity);
    }

    public static float condition(Entity entity, String partId) {
        DroneBreakablePartState state = state(entity);
        return state == null ? 1.0F : state.condition(partId);
    }

    public static boolean isDetached(Entity entity, String partId) {
        DroneBreakablePartState state = state(entity);
        return state != null && state.isDetached(partId);
    }

    public static double authority(Entity entity, String partId, double floor) {
        DroneBreakablePartState state = state(entity);
        return state == null ? 1.0 : state.authority(partId, floor);
    }

    /**
     * Persists and syncs after every call, even when the damage changed nothing.
     */
    public static DroneBreakablePartState.DamageResult damage(
            Entity entity,
            String partId,
            double normalizedAmount,
            boolean allowDetachment
    ) {
        DroneBreakablePartState state = state(entity);
        if (state == null) {
            return null;
        }
        DroneBreakablePartState.DamageResult result = state.damage(partId, normalizedAmount, allowDetachment);
        persist(entity, state);
        syncProjection(entity, state);
        return result;
    }

    /**
     * An empty result means nothing changed, so the NBT write and sync are skipped.
     */
    public static Set<String> detach(Entity entity, String partId) {
        DroneBreakablePartState state = state(entity);
        if (state == null) {
            return Set.of();
        }
        Set<String> detached = state.detach(partId);
        if (!detached.isEmpty()) {
            persist(entity, state);
            syncProjection(entity, state);
        }
        return detached;
    }

    public static DroneBreakablePartState.RepairResult repair(
            Entity entity,
            String partId,
            double normalizedAmount,
            float reattachThreshold
    ) {
        DroneBreakablePartState state = state(entity);
        if (state == null) {
            return null;
        }
        DroneBreakablePartState.RepairResult result = state.repair(partId, normalizedAmount, reattachThreshold);
        persist(entity, state);
        syncProjection(entity, state);
        return result;
    }

    /**
     * Picks the part with the lowest condition strictly below 1.0, keeping the first in partIds()
     * order on ties. With {a 0.8, b 0.5, c 0.5}, b is chosen. A fully intact drone, or an amount
     * that is non-finite or not positive, returns false without writing anything. The repair uses
     * a fixed reattach threshold of 0.58. The method reports true only if condition rose or some
     * part reattached.
     */
    public static boolean repairMostDamaged(Entity entity, double normalizedAmount) {
        DroneBreakablePartState state = state(entity);
        if (state == null || !Double.isFinite(normalizedAmount) || normalizedAmount <= 0.0) {
            return false;
        }
        String selected = null;
        float minimum = 1.0F;
        for (String partId : state.profile().partIds()) {
            float condition = state.condition(partId);
            if (condition < minimum) {
                minimum = condition;
                selected = partId;
            }
        }
        if (selected == null) {
            return false;
        }
        DroneBreakablePartState.RepairResult result = state.repair(selected, normalizedAmount, 0.58F);
        persist(entity, state);
        syncProjection(entity, state);
        return result.conditionAfter() > result.conditionBefore() || !result.reattachedPartIds().isEmpty();
    }

    public static DroneBreakablePartSnapshot snapshot(Entity entity) {
        DroneBreakablePartState state = state(entity);
        return state == null ? new DroneBreakablePartSnapshot(Map.of(), Set.of()) : state.snapshot();
    }

    /**
     * Drops the cached state so the next call reloads from NBT.
     */
    static void invalidate(Entity entity) {
        synchronized (CACHE) {
            CACHE.remove(entity);
        }
    }

    /**
     * A cache hit must match the current platform id; if the entity now resolves to another
     * profile, state is reloaded from NBT for that profile. Loading happens inside the lock, so
     * two threads cannot build separate states for one entity.
     */
    private static DroneBreakablePartState state(Entity entity) {
        if (!supports(entity)) {
            return null;
        }
        DroneBreakablePartProfile profile = profile(entity);
        synchronized (CACHE) {
            CachedState cached = CACHE.get(entity);
            if (cached != null && cached.profileId.equals(profile.platformId())) {
                return cached.state;
            }
            DroneBreakablePartState loaded = load(entity, profile);
            CACHE.put(entity, new CachedState(profile.platformId(), loaded));
            return loaded;
        }
    }

    /**
     * A stored root counts only when Initialized is true and its Platform matches this profile.
     * Otherwise the state is rebuilt from legacy data and persisted at once, so the next load
     * reads the new root. Syncing after either path brings carriers into line with what was
     * loaded.
     */
    private static DroneBreakablePartState load(Entity entity, DroneBreakablePartProfile profile) {
        DroneBreakablePartState state = new DroneBreakablePartState(profile);
        CompoundTag persistent = entity.getPersistentData();
        CompoundTag stored = persistent.m_128469_(ROOT);
        boolean validStored = stored.m_128471_(INITIALIZED)
                && profile.platformId().equals(stored.m_128461_(PLATFORM));
        if (validStored) {
            state.restore(readSnapshot(profile, stored));
        } else {
            state.restore(migrateLegacySnapshot(entity, profile));
            persist(entity, state);
        }
        syncProjection(entity, state);
        return state;
    }

    /**
     * Only the profile's part ids are read, so stored keys for other parts are dropped. A part
     * with no stored condition starts at 1.0, and a part is detached only if its flag is true.
     */
    private static DroneBreakablePartSnapshot readSnapshot(
            DroneBreakablePartProfile profile,
            CompoundTag stored
    ) {
        CompoundTag conditionsTag = stored.m_128469_(CONDITIONS);
        CompoundTag detachedTag = stored.m_128469_(DETACHED);
        Map<String, Float> conditions = new LinkedHashMap<>();
        Set<String> detached = new LinkedHashSet<>();
        for (String id : profile.partIds()) {
            conditions.put(id, conditionsTag.m_128441_(id) ? conditionsTag.m_128457_(id) : 1.0F);
            if (detachedTag.m_128471_(id)) {
                detached.add(id);
            }
        }
        return new DroneBreakablePartSnapshot(conditions, detached);
    }

    /**
     * Conditions come from the legacy conditions tag for each legacy part, defaulting to 1.0.
     * Detachment comes from the carrier's failure mask: with legacy bits 1, 2 and 4 and a mask of
     * 5, the parts with bits 1 and 4 start detached. Non-carriers use mask 0, so nothing starts
     * detached.
     */
    private static DroneBreakablePartSnapshot migrateLegacySnapshot(
            Entity entity,
            DroneBreakablePartProfile profile
    ) {
        CompoundTag legacyRoot = entity.getPersistentData().m_128469_(LEGACY_ROOT);
        CompoundTag legacyConditions = legacyRoot.m_128469_(LEGACY_CONDITIONS);
        Map<String, Float> conditions = new LinkedHashMap<>();
        Set<String> detached = new LinkedHashSet<>();
        int legacyMask = entity instanceof DronePhysicalDamageCarrier carrier
                ? carrier.getPhysicalFailureMask()
                : 0;
        DronePhysicalProfile legacyProfile = DronePhysicalProfile.resolve(entity);
        if (legacyProfile != null) {
            for (DronePhysicalPart legacyPart : legacyProfile.parts()) {
                String id = legacyPart.key();
                conditions.put(id, legacyConditions.m_128441_(id) ? legacyConditions.m_128457_(id) : 1.0F);
                if ((legacyMask & legacyPart.bit()) != 0) {
                    detached.add(id);
                }
            }
        }
        // Fills in profile parts that the legacy profile lacked; legacy keys outside the profile
        // stay in the map.
        for (String id : profile.partIds()) {
            conditions.putIfAbsent(id, 1.0F);
        }
        return new DroneBreakablePartSnapshot(conditions, detached);
    }

    /**
     * Builds a fresh root each time instead of editing the old one, so parts no longer detached
     * lose their flag.
     */
    private static void persist(Entity entity, DroneBreakablePartState state) {
        CompoundTag stored = new CompoundTag();
        stored.m_128405_(VERSION, DATA_VERSION);
        stored.m_128379_(INITIALIZED, true);
        stored.m_128359_(PLATFORM, state.profile().platformId());
        DroneBreakablePartSnapshot snapshot = state.snapshot();
        CompoundTag conditions = new CompoundTag();
        for (Map.Entry<String, Float> entry : snapshot.conditions().entrySet()) {
            conditions.m_128350_(entry.getKey(), entry.getValue());
        }
        CompoundTag detached = new CompoundTag();
        for (String id : snapshot.detachedPartIds()) {
            detached.m_128379_(id, true);
        }
        stored.m_128365_(CONDITIONS, conditions);
        stored.m_128365_(DETACHED, detached);
        entity.getPersistentData().m_128365_(ROOT, stored);
        writeLegacyRollbackMirror(entity, state);
    }

    /**
     * Only conditions are mirrored here, stamped with legacy DataVersion 3; legacy detachment
     * travels through the failure mask set in syncProjection.
     */
    private static void writeLegacyRollbackMirror(Entity entity, DroneBreakablePartState state) {
        DronePhysicalProfile legacyProfile = DronePhysicalProfile.resolve(entity);
        if (legacyProfile == null) {
            return;
        }
        CompoundTag legacyRoot = entity.getPersistentData().m_128469_(LEGACY_ROOT);
        legacyRoot.m_128405_("DataVersion", 3);
        CompoundTag legacyConditions = new CompoundTag();
        for (DronePhysicalPart part : legacyProfile.parts()) {
            legacyConditions.m_128350_(part.key(), state.condition(part.key()));
        }
        legacyRoot.m_128365_(LEGACY_CONDITIONS, legacyConditions);
        entity.getPersistentData().m_128365_(LEGACY_ROOT, legacyRoot);
    }

    /**
     * Nothing is pushed when the level's f_46443_ flag is set.
     */
    private static void syncProjection(Entity entity, DroneBreakablePartState state) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // A custom carrier receives the full snapshot, and an entity that is also a legacy carrier
        // still gets its mask below.
        if (entity instanceof DroneBreakablePartSyncCarrier customCarrier) {
            customCarrier.syncBreakablePartSnapshot(state.snapshot());
        }
        if (entity instanceof DronePhysicalDamageCarrier carrier) {
            DronePhysicalProfile legacyProfile = DronePhysicalProfile.resolve(entity);
            if (legacyProfile == null) {
                return;
            }
            // The mask takes the bit of each legacy part that exists in the new profile and is
            // detached. With bits 1, 2 and 4 and only the third part detached, the mask is 4.
            int mask = 0;
            for (DronePhysicalPart part : legacyProfile.parts()) {
                if (state.profile().hasPart(part.key()) && state.isDetached(part.key())) {
                    mask |= part.bit();
                }
            }
            // The setter is called only when the mask actually differs.
            if (carrier.getPhysicalFailureMask() != mask) {
                carrier.setPhysicalFailureMask(mask);
            }
            return;
        }
    }

    /**
     * Stores the platform id with the state so that state() can detect a profile change.
     */
    private record CachedState(String profileId, DroneBreakablePartState state) {
    }
}
