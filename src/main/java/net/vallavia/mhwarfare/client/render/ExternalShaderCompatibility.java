/*
 * Uses reflection alone to detect three things: whether an Iris/Oculus or OptiFine shader loader
 * is present, whether a shader pack is active, and whether the shadow pass is rendering. Loader
 * presence is worked out once and then cached. Pack activity is probed again at most once per
 * PROBE_INTERVAL_NANOS and cached in between. Each probe asks the Iris API first and falls back to
 * OptiFine's Shaders class only when Iris yields null. The reflective handles for each loader are
 * resolved lazily, at most once, and kept in static fields that all later probes share.
 */
package net.vallavia.mhwarfare.client.render;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class ExternalShaderCompatibility {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One second, the shortest gap between two real pack-activity probes.
     */
    private static final long PROBE_INTERVAL_NANOS = 1_000_000_000L;
    /**
     * Null until the first isShaderLoaderPresent call, then fixed for the rest of the run.
     */
    private static Boolean loaderPresent;
    private static boolean cachedShaderPackActive;
    private static long nextProbeNanos;
    /**
     * Remembers the last value logged, so the info line is written on the first probe and then
     * only when the result flips.
     */
    private static Boolean lastLoggedActive;
    /**
     * Set before resolution is tried, so a failed lookup is never retried and its handles stay
     * null.
     */
    private static boolean irisBridgeResolved;
    private static Object irisApi;
    private static Method irisPackActiveMethod;
    private static Method irisShadowPassMethod;
    private static boolean optiFineBridgeResolved;
    private static Class<?> optiFineShadersClass;
    private static Method optiFinePackActiveMethod;
    private static Field optiFinePackActiveField;
    private static Field optiFineShadowPassField;

    private ExternalShaderCompatibility() {}

    public static boolean isShaderLoaderPresent() {
        if (loaderPresent != null) {
            return loaderPresent.booleanValue();
        }
        boolean present = false;
        // Any failure while reading the mod list is swallowed, and the code falls through to the
        // class-name checks.
        try {
            ModList mods = ModList.get();
            present = mods != null
                    && (mods.isLoaded("oculus") || mods.isLoaded("iris") || mods.isLoaded("optifine"));
        } catch (Throwable ignored) {
        }
        // Fallback for loaders not registered under those mod ids: look for their API classes
        // without initializing them.
        if (!present) {
            present = classExists("net.irisshaders.iris.api.v0.IrisApi")
                    || classExists("net.coderbot.iris.api.v0.IrisApi")
                    || classExists("net.optifine.shaders.Shaders");
        }
        loaderPresent = Boolean.valueOf(present);
        return present;
    }

    public static boolean isShaderPackActive() {
        if (!isShaderLoaderPresent()) {
            return false;
        }
        // Example: calls at t and t+0.4 s return the cached value, while a call at t+1.0 s probes
        // again.
        long now = System.nanoTime();
        if (now < nextProbeNanos) {
            return cachedShaderPackActive;
        }
        // The next probe time is set before probing, so a slow or failing probe still waits a full
        // interval.
        nextProbeNanos = now + PROBE_INTERVAL_NANOS;
        Boolean active = probeIrisPackActive();
        // Null means Iris gave no answer (absent, failing or non-Boolean), not false; only in that
        // case is OptiFine asked.
        if (active == null) {
            active = probeOptiFinePackActive();
        }
        // A null answer from both loaders counts as inactive.
        cachedShaderPackActive = Boolean.TRUE.equals(active);
        if (lastLoggedActive == null || lastLoggedActive.booleanValue() != cachedShaderPackActive) {
            LOGGER.info("MH render compatibility: external shader pack active={}", Boolean.valueOf(cachedShaderPackActive));
            lastLoggedActive = Boolean.valueOf(cachedShaderPackActive);
        }
        return cachedShaderPackActive;
    }

    public static boolean isRenderingShadowPass() {
        if (!isShaderPackActive()) {
            return false;
        }
        // Not cached: the shadow state is read on every call, but only after the cached pack check
        // says active.
        Boolean shadow = probeIrisShadowPass();
        if (shadow == null) {
            shadow = probeOptiFineShadowPass();
        }
        return Boolean.TRUE.equals(shadow);
    }

    private static Boolean probeIrisPackActive() {
        resolveIrisBridge();
        if (irisApi == null || irisPackActiveMethod == null) {
            return null;
        }
        try {
            Object value = irisPackActiveMethod.invoke(irisApi);
            // A non-Boolean return is treated like no answer.
            return value instanceof Boolean bool ? bool : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static Boolean probeIrisShadowPass() {
        resolveIrisBridge();
        if (irisApi == null || irisShadowPassMethod == null) {
            return null;
        }
        try {
            Object value = irisShadowPassMethod.invoke(irisApi);
            return value instanceof Boolean bool ? bool : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static void resolveIrisBridge() {
        if (irisBridgeResolved) {
            return;
        }
        irisBridgeResolved = true;
        String[] candidates = new String[] {
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        };
        for (String className : candidates) {
            try {
                // Passing false loads the class without running its static initializers.
                Class<?> apiClass = Class.forName(className, false, ExternalShaderCompatibility.class.getClassLoader());
                Method getInstance = apiClass.getMethod("getInstance");
                Object api = getInstance.invoke(null);
                // A null instance makes this candidate unusable, so the next package is tried.
                if (api == null) {
                    continue;
                }
                Method packActive = apiClass.getMethod("isShaderPackInUse");
                Method shadowPass = null;
                // The shadow-pass query is optional, and pack detection still works without it.
                try {
                    shadowPass = apiClass.getMethod("isRenderingShadowPass");
                } catch (NoSuchMethodException ignored) {
                }
                // Handles are stored only after getInstance and isShaderPackInUse both succeed;
                // any earlier exception leaves all three null and moves on to the next candidate.
                irisApi = api;
                irisPackActiveMethod = packActive;
                irisShadowPassMethod = shadowPass;
                return;
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
    }

    private static Boolean probeOptiFinePackActive() {
        resolveOptiFineBridge();
        // The class may be stored even when none of its members were found, hence the separate
        // null checks on each handle.
        if (optiFineShadersClass == null) {
            return null;
        }
        try {
            // The method is preferred; the field is read when the method is missing or returns a
            // non-Boolean.
            if (optiFinePackActiveMethod != null) {
                Object value = optiFinePackActiveMethod.invoke(null);
                if (value instanceof Boolean bool) {
                    return bool;
                }
            }
            if (optiFinePackActiveField == null) {
                return null;
            }
            // These are static members, so the receiver passed is null.
            Object value = optiFinePackActiveField.get(null);
            return value instanceof Boolean bool ? bool : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static Boolean probeOptiFineShadowPass() {
        resolveOptiFineBridge();
        if (optiFineShadowPassField == null) {
            return null;
        }
        try {
            Object value = optiFineShadowPassField.get(null);
            return value instanceof Boolean bool ? bool : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static void resolveOptiFineBridge() {
        if (optiFineBridgeResolved) {
            return;
        }
        optiFineBridgeResolved = true;
        try {
            Class<?> shaders = Class.forName(
                    "net.optifine.shaders.Shaders",
                    false,
                    ExternalShaderCompatibility.class.getClassLoader());
            // Stored before the member lookups, so a missing member does not discard the class.
            optiFineShadersClass = shaders;
            try {
                optiFinePackActiveMethod = shaders.getMethod("isShaderPackLoaded");
            } catch (NoSuchMethodException ignored) {
            }
            try {
                optiFinePackActiveField = shaders.getField("shaderPackLoaded");
            } catch (NoSuchFieldException ignored) {
            }
            try {
                optiFineShadowPassField = shaders.getField("isShadowPass");
            } catch (NoSuchFieldException ignored) {
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
        }
    }

    /**
     * Throwable is caught so that any error while loading the class counts as absent.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className, false, ExternalShaderCompatibility.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
