// Stand-in for net.minecraft.network.syncher.EntityDataSerializer: writes/reads/copies one synced data type.
package net.minecraft.network.syncher;

import java.util.function.Function;
import java.util.function.UnaryOperator;
import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void m_6856_(FriendlyByteBuf buf, T value);

    T m_6709_(FriendlyByteBuf buf);

    default T m_7020_(T value) {
        return value;
    }

    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    static <T> EntityDataSerializer<T> m_238095_(java.util.function.BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        return of(writer, reader, UnaryOperator.identity());
    }

    static <T> EntityDataSerializer<T> of(java.util.function.BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader,
                                          UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override public void m_6856_(FriendlyByteBuf buf, T value) { writer.accept(buf, value); }
            @Override public T m_6709_(FriendlyByteBuf buf) { return reader.apply(buf); }
            @Override public T m_7020_(T value) { return copier.apply(value); }
        };
    }
}
