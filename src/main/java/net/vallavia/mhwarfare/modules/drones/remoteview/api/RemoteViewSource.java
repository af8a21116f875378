package net.vallavia.mhwarfare.modules.drones.remoteview.api;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.remoteview.RemoteViewMotionSanitizer;
import net.vallavia.mhwarfare.modules.drones.remoteview.protocol.RemoteViewRejectReason;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public interface RemoteViewSource {

    UUID getViewId();

    ServerLevel getViewLevel();

    Vec3 getViewPosition();

    /**
     * Velocity, yaw and pitch all derive from the tracking entity, which may be null.
     */
    default Vec3 getViewVelocity() {
        return RemoteViewMotionSanitizer.visualVelocity(getTrackingEntity());
    }

    default float getViewYaw() {
        Entity entity = getTrackingEntity();
        // Without a tracking entity the view faces a fixed yaw and pitch of 0.
        return entity == null ? 0.0F : entity.m_146908_();
    }

    default float getViewPitch() {
        Entity entity = getTrackingEntity();
        return entity == null ? 0.0F : entity.m_146909_();
    }

    /** Visual camera roll in degrees. */
    default float getViewRoll() {
        return 0.0F;
    }

    default float getViewYawRateDegreesPerTick() {
        return 0.0F;
    }

    default float getViewPitchRateDegreesPerTick() {
        return 0.0F;
    }

    default float getViewRollRateDegreesPerTick() {
        return 0.0F;
    }

    int getViewDistanceChunks();

    default boolean shouldFreezeViewer() {
        return true;
    }

    default boolean shouldRedirectVanillaEntityTracking() {
        return true;
    }

    /** Interval in ticks between extra corrections of mod entities. */
    default int getModEntityCorrectionIntervalTicks() {
        return 0;
    }

    boolean isAvailableTo(ServerPlayer player);

    /**
     * Null means available. The default turns any refusal into SOURCE_UNAVAILABLE, which is
     * retryable; override to report a more specific reason.
     */
    @Nullable
    default RemoteViewRejectReason getAvailabilityRejection(ServerPlayer player) {
        return isAvailableTo(player) ? null : RemoteViewRejectReason.SOURCE_UNAVAILABLE;
    }

    @Nullable
    Entity getTrackingEntity();

    /**
     * The shift by 4 is arithmetic, so negative blocks land in negative chunks: -1 >> 4 is -1 and
     * 17 >> 4 is 1.
     */
    default ChunkPos getViewChunk() {
        Vec3 position = getViewPosition();
        return new ChunkPos(Mth.m_14107_(position.f_82479_) >> 4, Mth.m_14107_(position.f_82481_) >> 4);
    }

    /**
     * Same conversion as getViewChunk, applied to Y as well to pick the section.
     */
    default SectionPos getViewSection() {
        Vec3 position = getViewPosition();
        return SectionPos.m_123173_(
                Mth.m_14107_(position.f_82479_) >> 4,
                Mth.m_14107_(position.f_82480_) >> 4,
                Mth.m_14107_(position.f_82481_) >> 4);
    }
}
