/*
 * Plays an FP-1 impact purely as effects. It broadcasts an explosion visual through
 * DroneViewSessionManager, plays two layered sounds, spawns particle bursts and surface debris,
 * and sends impact feedback packets to nearby players. It then calls m_146870_ on the drone. The
 * centre is captured from the bounding box once at the start and passed to every step.
 */
package net.vallavia.mhwarfare.modules.drones.fp1;

import net.vallavia.mhwarfare.modules.drones.combat.BoundedExplosionVisuals;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.FP1ImpactFeedbackS2CPacket;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class FP1HeavyImpactEffects {
    private static final float REMOTE_VISUAL_RADIUS = 12.0F;
    private static final double FEEDBACK_DISTANCE_BLOCKS = 176.0D;
    /**
     * Comparing squared distances avoids a square root: 176² = 30,976.
     */
    private static final double FEEDBACK_DISTANCE_SQR =
            FEEDBACK_DISTANCE_BLOCKS * FEEDBACK_DISTANCE_BLOCKS;

    private FP1HeavyImpactEffects() {}

    public static void detonateVisualOnly(FP1Entity drone) {
        // Returns with no effects for a null drone, one whose m_213877_ is true, or one not in a
        // ServerLevel.
        if (drone == null || drone.m_213877_() || !(drone.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Uses the bounding-box centre, so effects sit mid-body rather than at the entity's feet
        // position.
        Vec3 center = drone.m_20191_().m_82399_();
        DroneViewSessionManager.broadcastExplosionVisual(level, center, REMOTE_VISUAL_RADIUS);
        playLayeredBoom(level, center);
        emitInitialBurst(level, center);
        sendCameraFeedback(level, center);
        drone.m_146870_();
    }

    private static void playLayeredBoom(ServerLevel level, Vec3 center) {
        // Two plays of the same sound: a louder, lower one at volume 7.5 with pitch 0.66 to 0.695,
        // and a quieter, higher one at 4.2 with pitch 0.86 to 0.915, randomised per play.
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11913_, SoundSource.BLOCKS, 7.5F,
                0.66F + level.f_46441_.m_188501_() * 0.035F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11913_, SoundSource.BLOCKS, 4.2F,
                0.86F + level.f_46441_.m_188501_() * 0.055F);
    }

    private static void emitInitialBurst(ServerLevel level, Vec3 center) {
        // Four particle bursts of 2, 8, 52 and 72 particles, with spread growing from about 1.2 to
        // 3.4 blocks horizontally and raised slightly above the centre.
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.20D,
                center.f_82481_, 2, 1.20D, 0.55D, 1.20D, 0.0D);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.35D,
                center.f_82481_, 8, 2.25D, 1.15D, 2.25D, 0.05D);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.45D,
                center.f_82481_, 52, 2.35D, 1.25D, 2.35D, 0.14D);
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.30D,
                center.f_82481_, 72, 3.40D, 1.70D, 3.40D, 0.18D);
        BoundedExplosionVisuals.spawnSurfaceDebris(level, center, REMOTE_VISUAL_RADIUS);
    }

    private static void sendCameraFeedback(ServerLevel level, Vec3 center) {
        // Iterates every player on the server and keeps only those in the impact's level.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_284548_() != level) {
                continue;
            }
            // A player qualifies if either their body or their live view entity in this level is
            // within 176 blocks, so someone viewing through a nearby entity from far away still
            // receives feedback.
            boolean body_near = player.m_20182_().m_82557_(center) <= FEEDBACK_DISTANCE_SQR;
            Entity remote = DroneViewSessionManager.getViewEntity(player);
            boolean remote_near = remote != null
                    && !remote.m_213877_()
                    && remote.m_9236_() == level
                    && remote.m_20182_().m_82557_(center) <= FEEDBACK_DISTANCE_SQR;
            if (body_near || remote_near) {
                // The packet carries the impact centre with a fixed final argument of 1.0F, so
                // every qualifying player gets the same feedback regardless of distance.
                ModNetworking.sendToPlayer(player, new FP1ImpactFeedbackS2CPacket(
                        center.f_82479_,
                        center.f_82480_,
                        center.f_82481_,
                        1.0F));
            }
        }
    }
}
