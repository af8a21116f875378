/*
 * Stores the level's bullet list as NBT under the name mhwarfare_bullets. When capture is set,
 * saving refreshes bullets from that supplier first, so the saved list reflects live state at save
 * time.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class BulletSavedData extends SavedData {
    public ListTag bullets = new ListTag();
    public Supplier<ListTag> capture;

    public static BulletSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(BulletSavedData::load, BulletSavedData::new, "mhwarfare_bullets");
    }

    public static BulletSavedData load(CompoundTag tag) {
        BulletSavedData data = new BulletSavedData();
        // Tag type 10 reads the list as compound tags.
        data.bullets = tag.m_128437_("Bullets", 10);
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        if (capture != null) bullets = capture.get();
        tag.m_128365_("Bullets", bullets);
        return tag;
    }
}
