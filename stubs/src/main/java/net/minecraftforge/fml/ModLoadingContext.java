// Stand-in for net.minecraftforge.fml.ModLoadingContext: the active mod container, where configs are registered.
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        activeContainer = container;
    }

    public String getActiveNamespace() {
        return activeContainer == null ? "minecraft" : activeContainer.getNamespace();
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, getActiveNamespace(), fileName);
        // With no active container the config is still tracked; Forge's registerConfig
        // dereferences the active container and would fail.
        if (activeContainer != null) {
            activeContainer.addConfig(config);
        }
        ConfigTracker.INSTANCE.trackConfig(config);
    }
}
