// Stand-in for net.minecraft.world.level.material.Fluid: a fluid with its default state; its tags are the fluid registry's.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final FluidState defaultState;

    Fluid(int amount) {
        this.defaultState = new FluidState(this, amount);
    }

    public FluidState m_76145_() {
        return defaultState;
    }

    public boolean hasTag(TagKey<Fluid> tag) {
        return BuiltInRegistries.registry(Registries.f_256808_).isInTag(this, tag);
    }
}
