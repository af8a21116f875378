// Stand-in for net.minecraftforge.fml.ModList: the running mods, filled by the host.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<ModContainer> containers = new ArrayList<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Not in Forge, whose list is built once by loading; here a container whose id is already
     * listed replaces the old one.
     */
    public synchronized void addContainer(ModContainer container) {
        containers.removeIf(existing -> existing.getModId().equals(container.getModId()));
        containers.add(container);
    }

    public synchronized void clear() {
        containers.clear();
    }

    public synchronized boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        for (ModContainer container : containers) {
            if (container.getModId().equals(modId)) {
                return Optional.of(container);
            }
        }
        return Optional.empty();
    }

    public synchronized List<IModInfo> getMods() {
        List<IModInfo> result = new ArrayList<>();
        for (ModContainer container : containers) {
            result.add(container.getModInfo());
        }
        return result;
    }

    public int size() {
        return containers.size();
    }
}
