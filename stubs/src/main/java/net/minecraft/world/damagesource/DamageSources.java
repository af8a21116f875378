// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> registry;
    private final Map<String, Holder<DamageType>> fallback = new HashMap<>();

    public DamageSources(RegistryAccess registries) {
        Registry<DamageType> found = null;
        if (registries != null) {
            Optional<Registry<DamageType>> r = registries.m_6632_(Registries.f_268580_);
            found = r.orElse(null);
        }
        this.registry = found;
    }

    public DamageSources() {
        this.registry = null;
    }

    private Holder<DamageType> holder(String name) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
        if (registry != null) {
            try {
                Optional<Holder.Reference<DamageType>> ref = registry.m_203636_(key);
                if (ref.isPresent() && ref.get().m_203633_()) return ref.get();
            } catch (RuntimeException ignored) {
            }
        }
        // Without a registry or a bound entry, a per-name holder is used, with the key path as
        // msgId and exhaustion 0.1. Vanilla registryOrThrow and getHolderOrThrow throw instead.
        return fallback.computeIfAbsent(name, n -> Holder.m_205709_(new DamageType(n, 0.1F)));
    }

    public DamageSource m_269264_() { return new DamageSource(holder("generic")); }
    public DamageSource m_287172_() { return new DamageSource(holder("generic_kill")); }

    public DamageSource m_269075_(Player player) { return new DamageSource(holder("player"), player); }

    public DamageSource m_269036_(Entity direct, Entity causing) {
        return new DamageSource(holder(causing != null && direct != null ? "player_explosion" : "explosion"), direct, causing);
    }
}
