/*
 * Keeps the chunks around a TM-62B mine loaded while its fuse runs. keepAlive adds a region ticket
 * keyed by the mine's UUID at distance 2 with the force-ticks flag set. releaseCurrent removes it
 * and must pass the same chunk, distance, UUID and flag to match. The ticket type times out after
 * 40 ticks, so keepAlive has to be called again within that window to hold the chunk.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class BabaYagaTm62bChunkTicket {
    private static final int ENTITY_TICKING_DISTANCE = 2;
    private static final int TIMEOUT_TICKS = 40;
    /**
     * The UUID comparator keeps the tickets of different mines in the same chunk separate.
     */
    private static final TicketType<UUID> FUSE_TICKET = TicketType.m_9465_(
            "mhwarfare:baba_yaga_tm62b_fuse",
            UUID::compareTo,
            TIMEOUT_TICKS
    );

    private BabaYagaTm62bChunkTicket() {
    }

    public static void keepAlive(ServerLevel level, UUID mineUUID, ChunkPos chunk) {
        level.m_7726_().addRegionTicket(
                FUSE_TICKET,
                chunk,
                ENTITY_TICKING_DISTANCE,
                mineUUID,
                true
        );
    }

    public static void releaseCurrent(ServerLevel level, UUID mineUUID, ChunkPos chunk) {
        level.m_7726_().removeRegionTicket(
                FUSE_TICKET,
                chunk,
                ENTITY_TICKING_DISTANCE,
                mineUUID,
                true
        );
    }
}
