// Stand-in for net.minecraft.server.packs.resources.ResourceManager: resources by id; classpath(type) serves the
// assets/ or data/ folders of every classpath entry (directories and jars), later entries not overriding earlier ones.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation id);

    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    Set<String> m_7187_();

    static ResourceManager classpath(PackType type) {
        return new ClasspathResourceManager(type);
    }

    /** The classpath's resources with the folder packs under packs (each <pack>/data/... or assets/...) over them. */
    static ResourceManager classpath(PackType type, java.nio.file.Path packs) {
        return new ClasspathResourceManager(type, packs);
    }
}
