// Stand-in for net.minecraftforge.fml.config.ConfigTracker: every registered config; the host loads them by type.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<ModConfig.Type, List<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) {
            configSets.put(type, new ArrayList<>());
        }
    }

    public synchronized void trackConfig(ModConfig config) {
        List<ModConfig> set = configSets.get(config.getType());
        // A config with the same file name replaces the earlier one; Forge throws on such a
        // conflict instead.
        set.removeIf(existing -> existing.getFileName().equals(config.getFileName()));
        set.add(config);
    }

    public synchronized List<ModConfig> loadConfigs(ModConfig.Type type, Path directory) {
        List<ModConfig> loaded = new ArrayList<>();
        for (ModConfig config : configSets.get(type)) {
            config.load(directory);
            loaded.add(config);
        }
        return loaded;
    }
}
