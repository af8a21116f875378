package net.vallavia.mhwarfare.modules.drones.world;

import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Applies admitted aircraft movement without entering Minecraft's terrain collision pipeline.
 */
public final class DroneGenerationFreeCruiseMotion {
    private DroneGenerationFreeCruiseMotion() {
    }

    /**
     * Whether a cruise tick should skip world collision: the aircraft is admitted to
     * generation-free transit and its swept collision envelope is not fully loaded.
     */
    public static boolean shouldBypassWorldCollision(Entity entity, Vec3 requestedMovement) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        // Only FP1 and Alexa can be admitted. Every other entity keeps world collision.
        boolean admitted = false;
        if (entity instanceof FP1Entity fp1) {
            admitted = HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                fp1.isFlightReleased(),
                fp1.isHeavyLaunchLocked(),
                fp1.isCrashed(),
                fp1.getAutopilotPhase()
            );
        } else if (entity instanceof AlexaSpatiumEntity alexa) {
            admitted = AlexaSpatiumGenerationFreeFlightPolicy.canAdvance(alexa, requestedMovement);
        }
        // Bypass happens only when some envelope chunk is missing. A fully loaded envelope keeps
        // normal collision.
        return admitted && !hasLoadedCollisionEnvelope(level, entity, requestedMovement);
    }

    /**
     * Whether every chunk in the swept collision envelope is loaded. When it is, the aircraft keeps
     * normal collision against the loaded blocks.
     */
    public static boolean hasLoadedCollisionEnvelope(Entity entity, Vec3 requestedMovement) {
        return entity.m_9236_() instanceof ServerLevel level
            && hasLoadedCollisionEnvelope(level, entity, requestedMovement);
    }

    /**
     * Moves an admitted aircraft straight by the requested movement, without collision, and returns
     * the applied displacement.
     */
    public static Vec3 advanceWithoutWorldCollision(Entity entity, Vec3 requestedMovement) {
        boolean admitted = false;
        if (entity instanceof FP1Entity fp1) {
            admitted = HeavyDroneGenerationFreeCruisePolicy.canAdvance(
                fp1.isFlightReleased(),
                fp1.isHeavyLaunchLocked(),
                fp1.isCrashed(),
                fp1.getAutopilotPhase()
            );
        } else if (entity instanceof AlexaSpatiumEntity alexa) {
            admitted = AlexaSpatiumGenerationFreeFlightPolicy.canAdvance(alexa, requestedMovement);
        }
        // This throws instead of moving, so callers must confirm admission first.
        if (!admitted) {
            throw new IllegalStateException("generation-free movement outside admitted aircraft transit");
        }

        // Null or non-finite movement becomes zero, leaving the entity in place.
        Vec3 movement = finiteOrZero(requestedMovement);
        Vec3 start = entity.m_20182_();
        entity.m_20256_(movement);
        entity.f_19812_ = true;
        entity.m_6034_(start.f_82479_ + movement.f_82479_, start.f_82480_ + movement.f_82480_,
            start.f_82481_ + movement.f_82481_);
        // A direct translation never touches terrain, so clear any stale ground contact.
        entity.m_6853_(false);
        // Returns the displacement measured from the resulting position, not the request.
        return entity.m_20182_().m_82546_(start);
    }

    /** Whether loaded entity contact state is kept while world collision is bypassed. */
    public static boolean preserveLoadedEntityContactDuringBypass(Entity entity) {
        // Only Alexa keeps this state. FP1 and other entities do not.
        return entity instanceof AlexaSpatiumEntity;
    }

    /** Chunk range swept by the entity's bounding box over the requested movement step. */
    public static DroneCollisionEnvelopeMath.ChunkRange collisionEnvelopeChunkRange(
        Entity entity,
        Vec3 requestedMovement
    ) {
        if (entity == null) {
            // This is an inverted, empty range: chunkCount is 0, contains is always false, and the
            // loops below run zero times.
            return new DroneCollisionEnvelopeMath.ChunkRange(0, -1, 0, -1);
        }
        Vec3 movement = finiteOrZero(requestedMovement);
        AABB box = entity.m_20191_();
        return DroneCollisionEnvelopeMath.sweptChunkRange(
            box.f_82288_,
            box.f_82290_,
            box.f_82291_,
            box.f_82293_,
            movement.f_82479_,
            movement.f_82481_,
            DroneCollisionEnvelopeMath.DEFAULT_INFLATION_BLOCKS
        );
    }

    private static boolean hasLoadedCollisionEnvelope(
        ServerLevel level,
        Entity entity,
        Vec3 requestedMovement
    ) {
        DroneCollisionEnvelopeMath.ChunkRange range =
            collisionEnvelopeChunkRange(entity, requestedMovement);
        for (int chunkX = range.minimumChunkX(); chunkX <= range.maximumChunkX(); chunkX++) {
            for (int chunkZ = range.minimumChunkZ(); chunkZ <= range.maximumChunkZ(); chunkZ++) {
                // A null result for any chunk fails the whole envelope immediately.
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Vec3 finiteOrZero(Vec3 value) {
        return value != null
            && Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_)
            ? value
            : Vec3.f_82478_;
    }
}
