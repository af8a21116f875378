/*
 * Persists, per level, the block position of each radar site under its UUID so sites can be
 * restored after a load. The store holds at most 16 sites, both when loading and in put, and is
 * marked dirty only when its contents change so the level saves it.
 */
package net.vallavia.mhwarfare.modules.drones.radar;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class RadarSites extends SavedData {
    final Map<UUID, BlockPos> positions = new LinkedHashMap<>();

    static RadarSites get(ServerLevel level) {
        // Loads the data stored under this fixed name, or builds an empty store when none exists.
        return level.m_8895_().m_164861_(RadarSites::load, RadarSites::new, "mhwarfare_radar_sites_v1");
    }

    private static RadarSites load(CompoundTag root) {
        RadarSites data = new RadarSites();
        // Reads only compound entries; entries without a UUID Id are skipped, as are positions
        // with x or z beyond 29,999,984 in magnitude, and reading stops at 16 sites.
        ListTag entries = root.m_128437_("Sites", 10);
        for (int i = 0; i < entries.size() && data.positions.size() < 16; i++) {
            CompoundTag entry = entries.m_128728_(i); if (!entry.m_128403_("Id")) continue;
            BlockPos position = BlockPos.m_122022_(entry.m_128454_("Position"));
            if (Math.abs((long) position.m_123341_()) <= 29_999_984L && Math.abs((long) position.m_123343_()) <= 29_999_984L) data.positions.put(entry.m_128342_("Id"), position);
        }
        return data;
    }

    boolean put(UUID id, BlockPos position) {
        if (!positions.containsKey(id) && positions.size() >= 16) return false;
        // Putting an unchanged position leaves the store clean; a changed one is stored as an
        // immutable copy.
        if (!position.equals(positions.get(id))) { positions.put(id, position.m_7949_()); m_77762_(); }
        return true;
    }
    void remove(UUID id) { if (positions.remove(id) != null) m_77762_(); }

    /**
     * Writes each site as an Id UUID plus the position packed into one long, which load unpacks.
     */
    @Override public CompoundTag m_7176_(CompoundTag root) {
        ListTag entries = new ListTag();
        positions.forEach((id, position) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            entry.m_128356_("Position", position.m_121878_());
            entries.add(entry);
        });
        root.m_128365_("Sites", entries);
        return root;
    }
}
