// Stand-in for net.minecraftforge.common.world.ForgeChunkManager: keeps forced-chunk tickets per level.
package net.minecraftforge.common.world;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public class ForgeChunkManager {
    public record Ticket(String modId, UUID owner, int chunkX, int chunkZ, boolean ticking) {
    }

    private static final Map<ServerLevel, Set<Ticket>> TICKETS = new WeakHashMap<>();

    private ForgeChunkManager() {
    }

    /**
     * This stub only records the ticket in memory, while Forge also hands it to the level's chunk
     * source so the chunk stays loaded.
     */
    public static synchronized boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ,
            boolean add, boolean ticking) {
        Set<Ticket> tickets = TICKETS.computeIfAbsent(level, l -> new LinkedHashSet<>());
        Ticket ticket = new Ticket(modId, owner, chunkX, chunkZ, ticking);
        return add ? tickets.add(ticket) : tickets.remove(ticket);
    }

    public static synchronized Set<Ticket> getTickets(ServerLevel level) {
        Set<Ticket> tickets = TICKETS.get(level);
        return tickets == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(tickets));
    }
}
