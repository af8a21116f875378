// Stand-in for net.minecraftforge.common.capabilities.Capability: a capability key identified by its type name.
package net.minecraftforge.common.capabilities;

import java.util.function.Supplier;

import net.minecraftforge.common.util.LazyOptional;

public final class Capability<T> {
    private final String name;
    /**
     * This flag is set on registration but never read in this stub, while Forge's Capability
     * reports it through isRegistered.
     */
    private boolean registered;

    Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void markRegistered() {
        registered = true;
    }

    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, Supplier<T> inst) {
        return this == toCheck ? LazyOptional.of(inst).cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
