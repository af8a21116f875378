// Stand-in for net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber: registers @Mod.EventBusSubscriber classes.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /**
     * Classes and dist come in as arguments here, while Forge's inject reads its candidates from
     * the mod file's annotation scan data and checks them against FMLEnvironment.dist.
     */
    public static List<Class<?>> inject(FMLModContainer container, Collection<Class<?>> classes, Dist dist) {
        List<Class<?>> registered = new ArrayList<>();
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null) {
                continue;
            }
            String modId = subscriber.modid().isEmpty() ? container.getModId() : subscriber.modid();
            if (!modId.equals(container.getModId())) {
                continue;
            }
            if (!Arrays.asList(subscriber.value()).contains(dist)) {
                continue;
            }
            IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? container.getEventBus() : MinecraftForge.EVENT_BUS;
            bus.register(type);
            registered.add(type);
        }
        return registered;
    }

    /**
     * Forge has no such class-path walk; its subscribers come from the scan data gathered when the
     * mod file loads.
     */
    public static List<Class<?>> scanClasses(Class<?> anchor) {
        String prefix = anchor.getPackageName();
        List<Class<?>> result = new ArrayList<>();
        try {
            Path root = Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                collect(root, root, prefix, anchor.getClassLoader(), result);
            } else {
                try (FileSystem fs = FileSystems.newFileSystem(root, Map.of())) {
                    Path jarRoot = fs.getPath("/");
                    collect(jarRoot, jarRoot, prefix, anchor.getClassLoader(), result);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan classes of " + anchor.getName(), e);
        }
        return result;
    }

    private static void collect(Path root, Path start, String prefix, ClassLoader loader, List<Class<?>> out) throws IOException {
        Path packageDir = start.resolve(prefix.replace('.', '/'));
        if (!Files.isDirectory(packageDir)) {
            return;
        }
        List<String> names = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(packageDir)) {
            walk.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                String relative = root.relativize(p).toString().replace('\\', '/');
                names.add(relative.substring(0, relative.length() - ".class".length()).replace('/', '.'));
            });
        }
        names.sort(null);
        for (String name : names) {
            try {
                out.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError ignored) {
                // A class that cannot be loaded is not a subscriber candidate.
            }
        }
    }
}
