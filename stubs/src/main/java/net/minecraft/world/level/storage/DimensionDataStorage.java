// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    // Where saved data is written as NAME.dat (gzipped NBT), as the game's world/data folder; null keeps it in memory only.
    private java.io.File directory;

    public void setDirectory(java.io.File directory) {
        this.directory = directory;
    }

    private java.io.File file(String name) {
        return directory == null ? null : new java.io.File(directory, name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T existing = m_164858_(load, name);
        if (existing != null) return existing;
        T created = create.get();
        m_164855_(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        java.io.File file = file(name);
        // An unreadable file throws here and no data fixing runs; Minecraft logs the error and
        // returns null.
        if (data == null && !saved.containsKey(name) && file != null && file.isFile()) {
            try {
                saved.put(name, net.minecraft.nbt.NbtIo.m_128937_(file));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("cannot read " + file, e);
            }
        }
        if (data == null && saved.containsKey(name)) {
            data = load.apply(saved.get(name).m_128469_("data").m_6426_());
            if (data != null) cache.put(name, data);
        }
        return (T) data;
    }

    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    public void m_78151_() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            // Data that has never been saved is written even when clean; Minecraft writes only
            // dirty data.
            if (!data.m_77764_() && saved.containsKey(entry.getKey())) continue;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            saved.put(entry.getKey(), root);
            data.m_77760_(false);
            java.io.File file = file(entry.getKey());
            if (file != null) {
                try {
                    java.nio.file.Files.createDirectories(directory.toPath());
                    net.minecraft.nbt.NbtIo.m_128944_(root, file);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException("cannot write " + file, e);
                }
            }
        }
    }
}
