/*
 * Turns bullet flight into what players see and hear. frame collects tracer frames per level
 * during a tick, and flush sends each player a rotating batch of nearby frames and then empties
 * the buffer. crack sends a supersonic crack to players near a flight segment, and impact sends
 * impact effects, spawns particles and can start fires. CURSORS holds each player's rotation
 * offset between flushes; clear resets both maps.
 */
package net.vallavia.mhwarfare.modules.weapons.ballistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryImpactS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryWeaponSoundS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.network.TracerFramesS2CPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class BulletPresentation {
    /**
     * Keyed by level identity, holding at most 1024 frames per level until the next flush or
     * clear.
     */
    private static final Map<ServerLevel, List<TracerFrame>> FRAMES = new IdentityHashMap<>();
    /**
     * Per player UUID, the index into that player's eligible list where the next flush starts.
     */
    private static final Map<UUID, Integer> CURSORS = new HashMap<>();
    private static final ResourceLocation CRACK = new ResourceLocation("mhwarfare", "bullet_supersonic_crack");

    private BulletPresentation() {}

    public static void frame(ServerLevel level, TracerFrame frame) {
        boolean luminous = false;
        boolean moving = false;
        BulletPhysics.Vector prev = null;
        for (TracerFrame.Sample sample : frame.samples()) {
            luminous |= sample.glow() > 0.0f;
            if (prev != null && sample.position().add(prev.scale(-1.0D)).speed() > 1.0E-6D) {
                moving = true;
            }
            prev = sample.position();
        }
        // A frame that has not ended is kept only if some sample glows and the position changes
        // between two consecutive samples. Ended frames are always kept, so clients learn when a
        // tracer stops.
        if (!frame.ended() && (!luminous || !moving)) return;
        List<TracerFrame> list = FRAMES.computeIfAbsent(level, ignored -> new ArrayList<>());
        if (list.size() < 1024) list.add(frame);
    }

    public static Vec3 observer(ServerPlayer player) {
        Entity view = DroneViewSessionManager.getViewEntity(player);
        // Uses the drone view entity's m_146892_ position when it is in the player's level, and
        // falls back to the player's own.
        return view != null && view.m_9236_() == player.m_9236_() ? view.m_146892_() : player.m_146892_();
    }

    public static void flush() {
        Set<UUID> online = new HashSet<>();
        for (Map.Entry<ServerLevel, List<TracerFrame>> entry : FRAMES.entrySet()) {
            for (ServerPlayer player : entry.getKey().m_6907_()) {
                online.add(player.m_20148_());
                Vec3 eye = observer(player);
                Vec3 body = player.m_146892_();
                List<TracerFrame> eligible = new ArrayList<>();
                for (TracerFrame frame : entry.getValue()) {
                    for (TracerFrame.Sample sample : frame.samples()) {
                        Vec3 point = new Vec3(sample.position().x(), sample.position().y(), sample.position().z());
                        // 1,440,000 is 1200 squared, so a frame qualifies if any sample is within
                        // 1200 blocks of the view point or of the player.
                        if (Math.min(eye.m_82557_(point), body.m_82557_(point)) <= 1_440_000.0D) {
                            eligible.add(frame);
                            break;
                        }
                    }
                }
                if (eligible.isEmpty()) continue;
                // floorMod keeps the stored cursor in range when the eligible list has shrunk
                // since the last flush.
                int start = Math.floorMod(CURSORS.getOrDefault(player.m_20148_(), 0), eligible.size());
                // At most 256 frames per player per flush, sent in packets of 64.
                int sent = Math.min(256, eligible.size());
                List<TracerFrame> batch = new ArrayList<>();
                for (int i = 0; i < sent; i++) {
                    batch.add(eligible.get((start + i) % eligible.size()));
                    if (batch.size() == 64) {
                        ModNetworking.sendToPlayer(player, new TracerFramesS2CPacket(entry.getKey().m_46472_().m_135782_(), List.copyOf(batch)));
                        batch.clear();
                    }
                }
                if (!batch.isEmpty()) {
                    ModNetworking.sendToPlayer(player, new TracerFramesS2CPacket(entry.getKey().m_46472_().m_135782_(), List.copyOf(batch)));
                }
                // Example: 300 eligible frames and cursor 200 send frames 200 to 299 and 0 to 155,
                // and store 156.
                CURSORS.put(player.m_20148_(), (start + sent) % eligible.size());
            }
        }
        // Only players found in a level with buffered frames during this flush keep their cursor.
        CURSORS.keySet().retainAll(online);
        // Frames are sent at most in one flush, and any that did not fit a player's batch are
        // dropped.
        FRAMES.clear();
    }

    public static void clear() {
        FRAMES.clear();
        CURSORS.clear();
    }

    public static void crack(ServerLevel level, UUID owner, Set<UUID> heard, Vec3 start, Vec3 end, double speed) {
        // Only speeds above 343 produce a crack.
        if (speed <= 343.0D) return;
        Vec3 delta = end.m_82546_(start);
        // Squared length, so the projection below yields a fraction of the segment.
        double lengthSquared = delta.m_82556_();
        // A segment that barely moves is skipped, which also avoids dividing by a near-zero
        // length.
        if (lengthSquared < 1.0E-9D) return;
        for (ServerPlayer player : level.m_6907_()) {
            // heard is shared across calls by the caller, so each player hears at most one crack
            // per set and the shooter never does.
            if (player.m_20148_().equals(owner) || heard.contains(player.m_20148_())) continue;
            Vec3 eye = observer(player);
            double travelled = eye.m_82546_(start).m_82526_(delta) / lengthSquared;
            // Players whose nearest point falls before the start or past the end of the segment
            // are skipped.
            if (travelled < 0.0D || travelled > 1.0D) continue;
            Vec3 closest = start.m_82549_(delta.m_82490_(travelled));
            double range = closest.m_82554_(eye);
            // Cracks reach only within 8 blocks, and a set holds at most 256 listeners.
            if (range > 8.0D || heard.size() >= 256) continue;
            heard.add(player.m_20148_());
            ModNetworking.sendToPlayer(player, new InfantryWeaponSoundS2CPacket(CRACK,
                    closest.f_82479_, closest.f_82480_, closest.f_82481_, (float) (0.8D * (1.0D - range / 10.0D)),
                    1.0f, true, -1));
        }
    }

    public static void impact(ServerLevel level, ServerPlayer shooter, BlockHitResult hit, boolean glowing) {
        InfantryImpactS2CPacket.send(level, hit);
        BlockState state = level.m_8055_(hit.m_82425_());
        Vec3 point = hit.m_82450_();
        // Blocks with the hard tag get the first particle type, 5 of them for a glowing round and
        // 2 otherwise. Every other block gets 5 particles of its own block state.
        if (state.m_204336_(BulletSurfaceContact.HARD)) {
            level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                    glowing ? 5 : 2, 0.015, 0.015, 0.015, 0.08);
        } else {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    point.f_82479_, point.f_82480_, point.f_82481_, 5, 0.04, 0.04, 0.04, 0.05);
        }
        if (glowing && state.m_204336_(BulletSurfaceContact.IGNITABLE)
                && level.m_46469_().m_46207_(GameRules.f_46131_)
                && level.f_46441_.m_188500_() < MHWarfareConfig.SERVER.tracerIgnitionChance.get()) {
            // Fire goes in the neighbouring block on the side of the hit face.
            BlockPos fire = hit.m_82425_().m_121945_(hit.m_82434_());
            BlockState fireState = Blocks.f_50083_.m_49966_();
            // Fire is placed only if the target position and the fire state pass the level checks
            // and a non-null shooter passes m_7966_ there. Without a shooter, no fire is placed.
            if (level.m_46859_(fire) && fireState.m_60710_(level, fire)
                    && shooter != null && level.m_7966_(shooter, fire)) {
                level.m_7731_(fire, fireState, 3);
            }
        }
    }
}
