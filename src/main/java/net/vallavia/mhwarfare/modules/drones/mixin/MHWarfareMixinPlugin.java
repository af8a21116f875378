/*
 * Mixin config plugin that turns off LevelRendererMixin when an alternative chunk renderer is
 * detected and lets every other mixin apply. Detection runs once in onLoad and is cached in a
 * field that shouldApplyMixin reads for each mixin. It looks up the ids embeddium, rubidium and
 * sodium in the FML loading mod list through reflection, then, if none is found, looks for
 * embeddium.mixins.json or rubidium.mixins.json as class path resources. Every lookup failure
 * counts as not present, which leaves the mixin enabled.
 */
package net.vallavia.mhwarfare.modules.drones.mixin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class MHWarfareMixinPlugin implements IMixinConfigPlugin {

    private static final String LEVEL_RENDERER_MIXIN =
            "net.vallavia.mhwarfare.modules.drones.mixin.LevelRendererMixin";

    /**
     * Written only by onLoad and read by shouldApplyMixin.
     */
    private boolean alternateChunkRendererPresent;

    @Override
    public void onLoad(String mixinPackage) {
        alternateChunkRendererPresent = isAnyModLoaded("embeddium", "rubidium", "sodium")
                || hasRendererMixinResource();
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the refmap named in the mixin config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Example: for LevelRendererMixin with the flag true both sides are false, so it is
        // skipped; any other class name makes the first side true.
        return !LEVEL_RENDERER_MIXIN.equals(mixinClassName) || !alternateChunkRendererPresent;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    private static boolean hasRendererMixinResource() {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader ownLoader = MHWarfareMixinPlugin.class.getClassLoader();
        // Both the thread's context loader and this class's own loader are asked, for both file
        // names, stopping at the first hit.
        return hasResource(contextLoader, "embeddium.mixins.json")
                || hasResource(contextLoader, "rubidium.mixins.json")
                || hasResource(ownLoader, "embeddium.mixins.json")
                || hasResource(ownLoader, "rubidium.mixins.json");
    }

    private static boolean hasResource(ClassLoader classLoader, String resourceName) {
        if (classLoader == null) {
            return false;
        }
        try {
            // Any exception or error from the lookup is read as the resource being absent.
            return classLoader.getResource(resourceName) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isAnyModLoaded(String... modIds) {
        final Object loadingModList;
        try {
            loadingModList = FMLLoader.getLoadingModList();
        } catch (Throwable ignored) {
            // If the mod list cannot be fetched or is null, no mod counts as loaded.
            return false;
        }
        if (loadingModList == null) {
            return false;
        }

        for (String modId : modIds) {
            if (containsModId(loadingModList, modId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsModId(Object loadingModList, String modId) {
        try {
            // getModFileById is tried first; when that method exists its answer is final, and a
            // null result means absent without scanning getMods.
            Method directLookup = loadingModList.getClass().getMethod("getModFileById", String.class);
            return directLookup.invoke(loadingModList, modId) != null;
        } catch (ReflectiveOperationException ignored) {
            // Fall back to scanning the mod list below.
        }

        try {
            // Fallback: getMods must return an Iterable, and each non-null entry's getModId is
            // called reflectively and compared with equals, so matching is exact and case
            // sensitive; a reflective failure on any entry ends the scan with false.
            Method getMods = loadingModList.getClass().getMethod("getMods");
            Object result = getMods.invoke(loadingModList);
            if (!(result instanceof Iterable<?> mods)) {
                return false;
            }
            for (Object modInfo : mods) {
                if (modInfo == null) {
                    continue;
                }
                Method getModId = modInfo.getClass().getMethod("getModId");
                Object candidate = getModId.invoke(modInfo);
                if (modId.equals(candidate)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
