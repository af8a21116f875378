// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags = new HashSet<>();
    private final FluidState defaultState = new FluidState(this, 0);

    public FluidState m_76145_() {
        return defaultState;
    }

    public boolean hasTag(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    public void addTag(TagKey<Fluid> tag) {
        tags.add(tag);
    }
}
