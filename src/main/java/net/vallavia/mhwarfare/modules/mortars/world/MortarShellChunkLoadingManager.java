/*
 * Force-loads a small rectangle of chunks around each mortar shell and missile on the server and
 * moves that rectangle as they fly. Forge event handlers share two static maps: ACTIVE_PROJECTILES
 * holds the live entities by UUID, and WINDOWS records which chunks each UUID currently holds
 * tickets for. A join records the projectile and builds its first window. The end phase of each
 * server tick rebuilds every window from the current position and velocity and changes only the
 * chunks that differ. Leaving the level, failing the tick checks or server shutdown releases the
 * tickets.
 */
package net.vallavia.mhwarfare.modules.mortars.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.mortars.entity.MortarShell82mmO832duEntity;
import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the chunks along the next few ticks of active shell and missile
 * trajectories force-loaded.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MortarShellChunkLoadingManager {
    // Number of ticks of current velocity covered ahead of the projectile.
    private static final int LOOKAHEAD_TICKS = 3;

    // Extra chunks loaded on every side of the corridor.
    private static final int CHUNK_MARGIN = 1;

    /**
     * Keyed by UUID, the same id passed to ForgeChunkManager as the ticket owner, so a
     * projectile's tickets can be found and released from its id alone.
     */
    private static final Map<UUID, Entity> ACTIVE_PROJECTILES = new HashMap<>();
    /**
     * Records, per UUID, the dimension and chunks last ticketed, so updateWindow can diff against
     * it and releaseWindow knows which tickets to remove.
     */
    private static final Map<UUID, ShellChunkWindow> WINDOWS = new HashMap<>();

    private MortarShellChunkLoadingManager() {
    }

    // Starts tracking when a projectile joins a server level; the tick scan
    // below keeps its corridor current as it moves.
    @SubscribeEvent
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !isTrackedProjectile(event.getEntity())) {
            return;
        }

        final Entity projectile = event.getEntity();
        ACTIVE_PROJECTILES.put(projectile.m_20148_(), projectile);
        updateWindow(level, projectile);
    }

    @SubscribeEvent
    public static void onEntityLeave(final EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !isTrackedProjectile(event.getEntity())) {
            return;
        }

        final Entity projectile = event.getEntity();
        // The two-argument remove drops the entry only while it still maps to this same entity
        // value; the tickets are released either way.
        ACTIVE_PROJECTILES.remove(projectile.m_20148_(), projectile);
        releaseShell(level.m_7654_(), projectile.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Runs once per tick in the END phase and skips the scan when nothing is tracked.
        if (event.phase != TickEvent.Phase.END || ACTIVE_PROJECTILES.isEmpty()) {
            return;
        }

        final MinecraftServer server = event.getServer();
        final Iterator<Map.Entry<UUID, Entity>> iterator =
                ACTIVE_PROJECTILES.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<UUID, Entity> entry = iterator.next();
            final Entity projectile = entry.getValue();
            // A projectile that fails any of these checks, including one now in a level of a
            // different server, has its tickets released and is dropped through the iterator,
            // which avoids a ConcurrentModificationException.
            if (projectile.m_213877_()
                    || !projectile.m_6084_()
                    || !(projectile.m_9236_() instanceof ServerLevel level)
                    || level.m_7654_() != server) {
                releaseShell(server, entry.getKey());
                iterator.remove();
                continue;
            }

            updateWindow(level, projectile);
        }
    }

    /**
     * Diffs the new corridor against the stored window. Chunks only in the new set gain a ticket
     * and chunks only in the old set lose one. Chunks in both are left alone, so they never drop
     * out of force-loading between ticks.
     */
    private static void updateWindow(final ServerLevel level, final Entity projectile) {
        final UUID shellId = projectile.m_20148_();
        final ResourceKey<Level> dimension = level.m_46472_();
        final Set<Long> required = createCorridor(projectile);
        ShellChunkWindow previous = WINDOWS.get(shellId);

        // After a dimension change the old tickets belong to another level, so they are released
        // there through the server and the shell is treated as new.
        if (previous != null && !previous.dimension().equals(dimension)) {
            releaseWindow(level.m_7654_(), shellId, previous);
            previous = null;
        }

        final Set<Long> oldChunks = previous == null ? Set.of() : previous.chunks();
        for (final long packed : required) {
            if (!oldChunks.contains(packed)) {
                setTicket(level, shellId, packed, true);
            }
        }
        for (final long packed : oldChunks) {
            if (!required.contains(packed)) {
                setTicket(level, shellId, packed, false);
            }
        }

        WINDOWS.put(shellId, new ShellChunkWindow(dimension, required));
    }

    /**
     * Builds the axis-aligned chunk rectangle covering the start position and the point 3 ticks of
     * velocity ahead, plus one chunk of margin; height is ignored. For example, x moving from 5 to
     * 35 with z at 0 gives chunk X 0..2 and Z 0..0, widened to X -1..3 and Z -1..1, which is 15
     * chunks.
     */
    private static Set<Long> createCorridor(final Entity projectile) {
        final Vec3 start = projectile.m_20182_();
        final Vec3 end = start.m_82549_(projectileVelocity(projectile)
                .m_82490_((double) LOOKAHEAD_TICKS));

        final int startChunkX = blockToChunk(start.f_82479_);
        final int startChunkZ = blockToChunk(start.f_82481_);
        final int endChunkX = blockToChunk(end.f_82479_);
        final int endChunkZ = blockToChunk(end.f_82481_);

        final int minX = Math.min(startChunkX, endChunkX) - CHUNK_MARGIN;
        final int maxX = Math.max(startChunkX, endChunkX) + CHUNK_MARGIN;
        final int minZ = Math.min(startChunkZ, endChunkZ) - CHUNK_MARGIN;
        final int maxZ = Math.max(startChunkZ, endChunkZ) + CHUNK_MARGIN;

        final Set<Long> chunks = new HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                chunks.add(ChunkPos.m_45589_(x, z));
            }
        }
        return chunks;
    }

    private static boolean isTrackedProjectile(final Entity entity) {
        return entity instanceof MortarShell82mmO832duEntity
                || entity instanceof StingerMissileEntity;
    }

    private static Vec3 projectileVelocity(final Entity projectile) {
        // Mortar shells report velocity through getFlightVelocity, while other projectiles use
        // m_20184_.
        if (projectile instanceof MortarShell82mmO832duEntity shell) {
            return shell.getFlightVelocity();
        }
        return projectile.m_20184_();
    }

    private static int blockToChunk(final double coordinate) {
        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1 rather than 0.
        return Math.floorDiv(Mth.m_14107_(coordinate), 16);
    }

    private static void setTicket(
            final ServerLevel level,
            final UUID shellId,
            final long packedChunk,
            final boolean add
    ) {
        // The packed long is unpacked back into X and Z for forceChunk, whose add flag chooses
        // between placing and removing the ticket.
        final ChunkPos chunk = new ChunkPos(packedChunk);
        // Ticking ticket owned by the shell's UUID.
        ForgeChunkManager.forceChunk(
                level,
                "mhwarfare",
                shellId,
                chunk.f_45578_,
                chunk.f_45579_,
                add,
                true
        );
    }

    /**
     * Removes the stored window first, so a later release for the same UUID finds nothing and does
     * nothing.
     */
    private static void releaseShell(final MinecraftServer server, final UUID shellId) {
        final ShellChunkWindow window = WINDOWS.remove(shellId);
        if (window != null) {
            releaseWindow(server, shellId, window);
        }
    }

    private static void releaseWindow(
            final MinecraftServer server,
            final UUID shellId,
            final ShellChunkWindow window
    ) {
        // Looks up the level by the window's recorded dimension rather than the projectile's
        // current one, since the window may come from an earlier dimension; if that level no
        // longer exists, nothing is released.
        final ServerLevel level = server.m_129880_(window.dimension());
        if (level == null) {
            return;
        }

        for (final long packed : window.chunks()) {
            setTicket(level, shellId, packed, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        final MinecraftServer server = event.getServer();
        // Releases every window's tickets while the levels still exist, then empties both maps.
        for (final Map.Entry<UUID, ShellChunkWindow> entry : WINDOWS.entrySet()) {
            releaseWindow(server, entry.getKey(), entry.getValue());
        }
        WINDOWS.clear();
        ACTIVE_PROJECTILES.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Clears both maps again, discarding anything tracked after the stopping handler ran.
        WINDOWS.clear();
        ACTIVE_PROJECTILES.clear();
    }

    /**
     * Counts only mortar shells, whereas activeProjectileCount also includes missiles.
     */
    public static int activeShellCount() {
        int count = 0;
        for (final Entity projectile : ACTIVE_PROJECTILES.values()) {
            if (projectile instanceof MortarShell82mmO832duEntity) {
                count++;
            }
        }
        return count;
    }

    public static int activeProjectileCount() {
        return ACTIVE_PROJECTILES.size();
    }

    public static int forcedChunkCount() {
        int count = 0;
        // Sums the window sizes of all projectiles, so a chunk held by two projectiles counts
        // twice.
        for (final ShellChunkWindow window : WINDOWS.values()) {
            count += window.chunks().size();
        }
        return count;
    }

    private record ShellChunkWindow(
            ResourceKey<Level> dimension,
            Set<Long> chunks
    ) {
        /**
         * Set.copyOf stores an unmodifiable copy, so later changes to the caller's set cannot
         * alter a recorded window.
         */
        private ShellChunkWindow {
            chunks = Set.copyOf(chunks);
        }
    }
}
