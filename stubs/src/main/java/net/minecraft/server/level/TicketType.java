// Stand-in for net.minecraft.server.level.TicketType (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {

    private final String name;

    /**
     * The comparator and timeout are dropped here, unlike the game, which keeps both.
     */
    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int timeout) {
        return new TicketType<>(name, comparator, timeout);
    }

    @Override
    public String toString() {
        return name;
    }
}
