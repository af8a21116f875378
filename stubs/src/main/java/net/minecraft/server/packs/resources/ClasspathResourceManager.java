// Stand-in helper for the resource manager over the classpath: scans assets/<ns>/... or data/<ns>/... in every classpath
// directory and jar (first hit of an id wins); folder packs (<packs>/<pack>/data/...) go over them, the last by name first.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ClasspathResourceManager implements ResourceManager {
    private final PackType type;
    private final Path packs;
    private Map<ResourceLocation, Resource> index;

    public ClasspathResourceManager(PackType type) {
        this(type, null);
    }

    public ClasspathResourceManager(PackType type, Path packs) {
        this.type = type;
        this.packs = packs;
    }

    /**
     * The index is built on first use and then kept, so files added to a folder pack later are not
     * seen, whereas the game's folder packs look on disk at each lookup.
     */
    private synchronized Map<ResourceLocation, Resource> index() {
        if (index != null) {
            return index;
        }
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        String root = type.m_10305_() + "/";
        if (packs != null && Files.isDirectory(packs)) {
            try (Stream<Path> found = Files.list(packs)) {
                for (Path pack : found.sorted(java.util.Comparator.reverseOrder()).toList()) addFolder(out, pack.resolve(type.m_10305_()), pack.toString());
            } catch (IOException ignored) {
            }
        }
        Set<String> entries = new java.util.LinkedHashSet<>(java.util.List.of(System.getProperty("java.class.path", "").split(File.pathSeparator)));
        // Under a launcher (mvn exec:java) the mod's classes and resources come from this class's loader, not the JVM class path.
        for (ClassLoader loader = ClasspathResourceManager.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (!(loader instanceof java.net.URLClassLoader urls)) continue;
            for (java.net.URL url : urls.getURLs()) {
                try {
                    entries.add(new File(url.toURI()).getPath());
                } catch (java.net.URISyntaxException | IllegalArgumentException ignored) {
                }
            }
        }
        for (String entry : entries) {
            if (entry.isEmpty()) continue;
            File f = new File(entry);
            if (f.isDirectory()) {
                addFolder(out, f.toPath().resolve(type.m_10305_()), entry);
            } else if (f.isFile() && entry.endsWith(".jar")) {
                try (ZipFile zip = new ZipFile(f)) {
                    Enumeration<? extends ZipEntry> en = zip.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry ze = en.nextElement();
                        if (ze.isDirectory() || !ze.getName().startsWith(root)) continue;
                        String name = ze.getName();
                        add(out, name.substring(root.length()), entry, () -> {
                            ZipFile z = new ZipFile(f);
                            byte[] data = z.getInputStream(z.getEntry(name)).readAllBytes();
                            z.close();
                            return new java.io.ByteArrayInputStream(data);
                        });
                    }
                } catch (IOException ignored) {
                }
            }
        }
        index = out;
        return out;
    }

    private static void addFolder(Map<ResourceLocation, Resource> out, Path base, String pack) {
        if (!Files.isDirectory(base)) return;
        try (Stream<Path> files = Files.walk(base)) {
            files.filter(Files::isRegularFile).forEach(p -> {
                String rel = base.relativize(p).toString().replace(File.separatorChar, '/');
                add(out, rel, pack, () -> new FileInputStream(p.toFile()));
            });
        } catch (IOException ignored) {
        }
    }

    private static void add(Map<ResourceLocation, Resource> out, String rel, String pack, Resource.IoSupplier supplier) {
        int slash = rel.indexOf('/');
        if (slash <= 0) return;
        ResourceLocation id = ResourceLocation.m_214293_(rel.substring(0, slash), rel.substring(slash + 1));
        if (id != null) {
            // Later copies of an id are dropped, so only one Resource per id survives, unlike the
            // game's manager, which can still give every pack's copy as a stack.
            out.putIfAbsent(id, new Resource(pack, supplier));
        }
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        return Optional.ofNullable(index().get(id));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        String prefix = path.endsWith("/") ? path : path + "/";
        index().forEach((id, r) -> {
            if (id.m_135815_().startsWith(prefix) && filter.test(id)) out.put(id, r);
        });
        return out;
    }

    @Override
    public Set<String> m_7187_() {
        Set<String> out = new TreeSet<>();
        index().keySet().forEach(id -> out.add(id.m_135827_()));
        return out;
    }
}
