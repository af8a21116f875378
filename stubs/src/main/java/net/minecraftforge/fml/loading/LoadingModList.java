// Stand-in for net.minecraftforge.fml.loading.LoadingModList: a view of ModList for early code.
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return ModList.get().getMods();
    }

    /**
     * Returns mod info; Forge returns the mod's file info.
     */
    public IModInfo getModFileById(String modId) {
        for (IModInfo info : getMods()) {
            if (info.getModId().equals(modId)) {
                return info;
            }
        }
        return null;
    }
}
