// Stand-in for net.minecraftforge.common.capabilities.CapabilityProvider: base of objects (entities, block entities) that carry capabilities.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<?> baseClass;
    private Map<ResourceLocation, ICapabilityProvider> attached;
    private List<Runnable> invalidationListeners = new ArrayList<>();
    private boolean valid = true;
    private boolean gathering;

    /**
     * Forge takes the base class as a constructor argument, but this stub derives it as the class
     * directly below CapabilityProvider, so a Zombie under an Entity that extends
     * CapabilityProvider resolves to Entity.
     */
    protected CapabilityProvider() {
        Class<?> type = getClass();
        while (type.getSuperclass() != null && type.getSuperclass() != CapabilityProvider.class) {
            type = type.getSuperclass();
        }
        this.baseClass = type;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final void gatherCapabilities() {
        if (attached != null || gathering) {
            return;
        }
        gathering = true;
        try {
            AttachCapabilitiesEvent event = new AttachCapabilitiesEvent((Class) baseClass, this);
            MinecraftForge.EVENT_BUS.post(event);
            attached = event.getCapabilities();
            invalidationListeners = new ArrayList<>(event.getListeners());
        } finally {
            gathering = false;
        }
    }

    /**
     * This stub gathers providers on first access when nothing has gathered them yet, while Forge
     * does this only for providers built as lazy.
     */
    public Map<ResourceLocation, ICapabilityProvider> getAttachedCapabilities() {
        gatherCapabilities();
        return attached == null ? Map.of() : attached;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) {
            return LazyOptional.empty();
        }
        for (ICapabilityProvider provider : getAttachedCapabilities().values()) {
            LazyOptional<T> result = provider.getCapability(cap, side);
            if (result != null && result.isPresent()) {
                return result;
            }
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
        for (Runnable listener : invalidationListeners) {
            listener.run();
        }
    }

    public void reviveCaps() {
        valid = true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : getAttachedCapabilities().entrySet()) {
            if (entry.getValue() instanceof INBTSerializable serializable) {
                tag.m_128365_(entry.getKey().toString(), serializable.serializeNBT());
            }
        }
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deserializeCaps(CompoundTag tag) {
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : getAttachedCapabilities().entrySet()) {
            String key = entry.getKey().toString();
            if (entry.getValue() instanceof INBTSerializable serializable && tag.m_128441_(key)) {
                serializable.deserializeNBT(tag.m_128423_(key));
            }
        }
    }
}
