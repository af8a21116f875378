// Stand-in for net.minecraftforge.fml.config.ModConfig: a registered config file of a mod.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;
    private CommentedConfig configData;

    /**
     * Unlike Forge's, this takes a mod id, not a container, and does not register with
     * ConfigTracker.
     */
    public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return modId;
    }

    // Loads (or creates) this config's file in the given directory, correcting missing or invalid values to defaults.
    public CommentedConfig load(Path directory) {
        Path file = directory.resolve(fileName);
        if (spec instanceof ForgeConfigSpec forgeSpec) {
            configData = forgeSpec.load(file);
        } else {
            com.electronwill.nightconfig.core.file.CommentedFileConfig data =
                    com.electronwill.nightconfig.core.file.CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
            data.load();
            if (!spec.isCorrect(data)) {
                spec.correct(data);
                data.save();
            }
            spec.acceptConfig(data);
            configData = data;
        }
        return configData;
    }

    public void save() {
        // Does nothing for non-file data; Forge casts unconditionally.
        if (configData instanceof com.electronwill.nightconfig.core.file.FileConfig fileConfig) {
            fileConfig.save();
        }
    }
}
