// Stand-in for net.minecraftforge.fml.loading.FMLLoader.
package net.minecraftforge.fml.loading;

public class FMLLoader {
    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() {
        return LoadingModList.get();
    }
}
