// Stand-in for software.bernie.geckolib.cache.GeckoLibCache (GeckoLib API surface used by mhwarfare).
package software.bernie.geckolib.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED_MODELS = new ConcurrentHashMap<>();

    private GeckoLibCache() {
    }

    /**
     * Returns the live, mutable map, which nothing here fills; GeckoLib fills it from model files
     * on resource reload.
     */
    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return BAKED_MODELS;
    }
}
