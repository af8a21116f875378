// Stand-in for net.minecraftforge.fml.javafmlmod.FMLModContainer: a running mod with its own mod event bus.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

public class FMLModContainer extends ModContainer {
    private final IEventBus eventBus;
    private final Class<?> modClass;
    private Object modInstance;

    public FMLModContainer(String modId, String version, Class<?> modClass) {
        super(modId, version);
        this.modClass = modClass;
        this.eventBus = new EventBus(modId);
    }

    // Builds the container for a @Mod class, taking its version from META-INF/mods.toml on the classpath.
    public static FMLModContainer of(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass.getName() + " is not annotated with @Mod");
        }
        String version = "0.0NONE";
        // Only the first META-INF/mods.toml that the class loader finds is read, while Forge takes
        // the version from the mod's own file info.
        try (InputStream in = modClass.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in != null) {
                CommentedConfig toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<? extends UnmodifiableConfig> mods = toml.get("mods");
                if (mods != null) {
                    for (UnmodifiableConfig entry : mods) {
                        if (mod.value().equals(entry.get("modId")) && entry.get("version") instanceof String v) {
                            version = v;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new FMLModContainer(mod.value(), version, modClass);
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void runInContext(Runnable action) {
        FMLJavaModLoadingContext previousFml = FMLJavaModLoadingContext.current;
        ModContainer previous = ModLoadingContext.get().getActiveContainer();
        FMLJavaModLoadingContext.current = new FMLJavaModLoadingContext(this);
        ModLoadingContext.get().setActiveContainer(this);
        try {
            action.run();
        } finally {
            FMLJavaModLoadingContext.current = previousFml;
            ModLoadingContext.get().setActiveContainer(previous);
        }
    }

    public Object constructMod() {
        ModList.get().addContainer(this);
        runInContext(() -> {
            try {
                modInstance = modClass.getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new RuntimeException(cause);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to construct mod " + modId, e);
            }
        });
        return modInstance;
    }

    public boolean post(Event event) {
        boolean[] result = new boolean[1];
        runInContext(() -> result[0] = eventBus.post(event));
        return result[0];
    }
}
