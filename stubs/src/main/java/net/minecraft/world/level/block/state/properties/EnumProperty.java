// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override
    public Collection<T> m_6908_() {
        return values;
    }

    /**
     * Minecraft's EnumProperty requires the enum to be StringRepresentable; this stub also accepts
     * others, naming them by lowercased constant name.
     */
    @Override
    public String m_6940_(T value) {
        if (value instanceof StringRepresentable named) return named.m_7912_();
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> m_6215_(String name) {
        for (T value : values) if (m_6940_(value).equals(name)) return Optional.of(value);
        return Optional.empty();
    }
}
