// Stand-in for net.minecraft.network.chat.Component: chat text. getString() gives literal text as is, and a translatable
// component as its key followed by its arguments in brackets, e.g. "item.mhwarfare.ammo[30, 5.45]"; siblings follow.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    List<Component> m_7360_();

    String contentsString();

    default String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component c : m_7360_()) {
            sb.append(c.getString());
        }
        return sb.toString();
    }

    MutableComponent m_6881_();

    MutableComponent m_6879_();

    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text == null ? "null" : text);
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }

    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }
}
