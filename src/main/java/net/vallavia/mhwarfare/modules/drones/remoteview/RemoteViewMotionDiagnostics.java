/*
 * Counts camera and entity missing-chunk motion fallbacks for the current Remote View session and
 * writes them to the debug log. beginSession sets the id and zeroes both counters. The record
 * methods log only on their first hit and every 200th. finishSession writes one summary and
 * resets, but only for the active id. The record methods do not check for a session, so counts
 * made outside one are kept and logged with session=null.
 */
package net.vallavia.mhwarfare.modules.drones.remoteview;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class RemoteViewMotionDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long DEBUG_INTERVAL = 200L;

    @Nullable
    private static UUID activeSession;
    private static long cameraFallbacks;
    private static long entityFallbacks;

    private RemoteViewMotionDiagnostics() {}

    /**
     * Overwrites any session still open, dropping its counts without a summary line.
     */
    public static void beginSession(@Nullable UUID sessionId) {
        activeSession = sessionId;
        cameraFallbacks = 0L;
        entityFallbacks = 0L;
    }

    public static void finishSession(@Nullable UUID sessionId) {
        // A null or mismatched id is ignored, so finishing a stale session cannot reset the
        // counters of a newer one.
        if (activeSession == null
                || sessionId == null
                || !activeSession.equals(sessionId)) {
            return;
        }
        if (cameraFallbacks > 0L || entityFallbacks > 0L) {
            LOGGER.debug(
                    "Remote View missing-chunk motion fallback summary: "
                            + "session={}, camera={}, entities={}",
                    activeSession,
                    cameraFallbacks,
                    entityFallbacks);
        }
        activeSession = null;
        cameraFallbacks = 0L;
        entityFallbacks = 0L;
    }

    public static void recordCameraFallback(
            Entity camera,
            BlockPos start,
            BlockPos end,
            int ticksSinceTransform) {
        // Incremented before the check, so the first fallback is count 1 and is always logged. The
        // logged chunk values are block coordinates shifted right by 4, that is floor-divided by
        // 16: block 35 gives chunk 2, block -1 gives chunk -1.
        cameraFallbacks++;
        if (shouldWriteDebug(cameraFallbacks)) {
            LOGGER.debug(
                    "Remote View camera used bounded no-collision fallback: "
                            + "session={}, count={}, startChunk=[{}, {}], "
                            + "endChunk=[{}, {}], transformAge={}",
                    activeSession,
                    cameraFallbacks,
                    start.m_123341_() >> 4,
                    start.m_123343_() >> 4,
                    end.m_123341_() >> 4,
                    end.m_123343_() >> 4,
                    ticksSinceTransform);
        }
    }

    public static void recordEntityFallback(
            Entity entity,
            BlockPos start,
            BlockPos end,
            int ticksSinceCorrection) {
        entityFallbacks++;
        if (shouldWriteDebug(entityFallbacks)) {
            LOGGER.debug(
                    "Remote View entity used bounded no-collision fallback: "
                            + "session={}, count={}, type={}, id={}, "
                            + "startChunk=[{}, {}], endChunk=[{}, {}], "
                            + "correctionAge={}",
                    activeSession,
                    entityFallbacks,
                    entity.m_6095_(),
                    entity.m_19879_(),
                    start.m_123341_() >> 4,
                    start.m_123343_() >> 4,
                    end.m_123341_() >> 4,
                    end.m_123343_() >> 4,
                    ticksSinceCorrection);
        }
    }

    /**
     * With DEBUG_INTERVAL at 200, counts 1, 200, 400 and so on are logged and 2 to 199 are not, so
     * each counter writes at most one line per 200 fallbacks after the first.
     */
    private static boolean shouldWriteDebug(long count) {
        return count == 1L || count % DEBUG_INTERVAL == 0L;
    }
}
