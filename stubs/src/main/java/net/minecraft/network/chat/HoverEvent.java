// Stand-in for net.minecraft.network.chat.HoverEvent: what hovering a text shows.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }

    /**
     * Only the show_text action exists here, while vanilla also defines show_item and show_entity.
     */
    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;

        public Action(String name) {
            this.name = name;
        }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
