/*
 * Server-side fiber cable handling: cutting by holding, snapshots for clients, and cleanup.
 * Holding packets act as heartbeats; hold() keeps one Hold per player and preserves its start tick
 * while the level, cable and segment stay the same and heartbeats come within 8 ticks. playerTick
 * drops holds that go stale or become invalid, and severs the segment once 30 ticks have passed
 * since the start. Every 4 ticks each level sends every player up to 512 nearby segments, nearest
 * first. All maps are static and are cleared on logout and at server stop.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.entity.Khizhak13Entity;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhwarfare")
public final class FiberCableEvents {
    /**
     * At 20 ticks per second this is 1.5 seconds of continuous holding.
     */
    public static final int HOLD_TICKS = 30;
    /**
     * Largest allowed gap in ticks between heartbeats; a longer gap restarts the hold in hold()
     * and drops it in playerTick.
     */
    private static final int HEARTBEAT_TIMEOUT = 8;
    /**
     * Game tick of each player's latest holding packet, used to ignore further packets in the same
     * tick.
     */
    private static final Map<UUID, Long> LAST_INPUT = new HashMap<>();
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private static final class Hold {
        final ServerLevel level;
        final UUID cable;
        final int segment;
        final long started;
        long heartbeat;
        Hold(ServerPlayer player, UUID cable, int segment) {
            this.level = player.m_284548_();
            this.cable = cable;
            this.segment = segment;
            this.started = this.heartbeat = level.m_46467_();
        }
    }

    /**
     * Players whose last snapshot was non-empty, so that a single empty snapshot follows when
     * nothing is visible any more.
     */
    private static final Set<UUID> HAD_SNAPSHOT = new HashSet<>();

    private FiberCableEvents() {}

    /**
     * Any connection gesture cancels a cut in progress.
     */
    public static void connectionGesture(ServerPlayer player) {
        HOLDS.remove(player.m_20148_());
    }

    public static void hold(ServerPlayer player, FiberCableCutC2SPacket packet) {
        UUID id = player.m_20148_();
        if (!packet.holding()) {
            HOLDS.remove(id);
            return;
        }

        long now = player.m_284548_().m_46467_();
        Long last = LAST_INPUT.put(id, now);
        // Only the first holding packet per player per tick is processed.
        if (last != null && last == now) return;

        Hold current = HOLDS.get(id);
        if (current != null && current.heartbeat == now) return;
        // Viewing through a drone, or aiming at a segment that canCut rejects, cancels the hold.
        if (DroneViewSessionManager.getViewEntity(player) != null
                || !FiberCableSavedData.get(player.m_284548_()).canCut(player, packet.cable(), packet.segment())) {
            HOLDS.remove(id);
            return;
        }

        // For example, heartbeats at 100 and 105 on segment 3 keep the start at 100; a change of
        // segment, or a heartbeat at 115 (a gap of 10, over 8), starts a new hold at the current
        // tick.
        if (current == null || current.level != player.m_284548_()
                || !current.cable.equals(packet.cable()) || current.segment != packet.segment()
                || now - current.heartbeat > HEARTBEAT_TIMEOUT) {
            HOLDS.put(id, new Hold(player, packet.cable(), packet.segment()));
        } else {
            current.heartbeat = now;
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Hold hold = HOLDS.get(player.m_20148_());
        if (hold == null) return;
        long now = player.m_284548_().m_46467_();
        FiberCableSavedData data = FiberCableSavedData.get(player.m_284548_());
        // The hold is dropped if the player changed level, the game time reads earlier than the
        // start, heartbeats stopped, a drone view began or the segment can no longer be cut.
        if (hold.level != player.m_284548_() || now < hold.started
                || now - hold.heartbeat > HEARTBEAT_TIMEOUT
                || DroneViewSessionManager.getViewEntity(player) != null
                || !data.canCut(player, hold.cable, hold.segment)) {
            HOLDS.remove(player.m_20148_());
            return;
        }
        // For example, a hold started at 100 severs on the first player tick at 130 or later,
        // provided no heartbeat gap exceeded 8.
        if (now - hold.started >= HOLD_TICKS) {
            data.sever(player.m_284548_(), data.get(hold.cable), hold.segment);
            HOLDS.remove(player.m_20148_());
            player.m_5661_(Component.m_237115_("message.mhwarfare.fiber.cut")
                    .m_130940_(ChatFormatting.YELLOW), true);
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12033_, SoundSource.PLAYERS, 0.6F, 1.25F);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        FiberCableSavedData data = FiberCableSavedData.get(level);
        // Cable data advances every tick, but snapshots are built only on game times divisible by
        // 4.
        data.tick(level);
        if (level.m_46467_() % 4 != 0) return;

        for (ServerPlayer player : level.m_6907_()) {
            Entity view = DroneViewSessionManager.getViewEntity(player);
            Vec3 body = player.m_146892_();
            // The drone's eye is the second viewpoint only if the drone is in this same level;
            // otherwise both viewpoints are the player's own eye.
            Vec3 eye = view != null && view.m_9236_() == level ? view.m_146892_() : body;
            Set<FiberCableSavedData.Segment> found = data.nearby(body, 48.0D);
            // 64 is 8 squared: a camera more than 8 blocks from the body also searches 256 blocks
            // around the camera.
            if (eye.m_82557_(body) > 64.0D) found.addAll(data.nearby(eye, 256.0D));
            List<FiberCableSnapshotS2CPacket.Segment> visible = new ArrayList<>();

            for (FiberCableSavedData.Segment segment : found) {
                FiberCableSavedData.Cable cable = data.get(segment.cableId());
                int index = segment.index();
                // The search may return segments of cables that are gone, or an index with no
                // following node; both are skipped.
                if (cable == null || index + 1 >= cable.path.nodes.size()) continue;
                Vec3 a = cable.path.nodes.get(index).point;
                Vec3 b = cable.path.nodes.get(index + 1).point;
                // 4096 is 64 squared, so segments longer than 64 blocks are not sent.
                if (!FiberCablePath.finite(a) || !FiberCablePath.finite(b) || a.m_82557_(b) > 4096.0D) continue;
                double bodyDistance = FiberCablePath.closest(body, a, b).m_82557_(body);
                double cameraDistance = FiberCablePath.closest(eye, a, b).m_82557_(eye);
                int cameraRadius = view != null ? 256 : 48;
                // A segment is kept if it lies within 48 blocks of the body or within the camera
                // radius of the eye; both tests compare squared distances.
                if (bodyDistance > 48.0D * 48.0D && cameraDistance > cameraRadius * cameraRadius) continue;
                int anchorA = -1;
                int anchorB = -1;
                // Anchors are entity network ids and are set only for intact cables: the first
                // segment attaches to the owner and the last (index nodes-2) to the drone; -1
                // means no anchor.
                if (cable.path.intact()) {
                    Entity owner = level.m_8791_(cable.ownerId);
                    Entity drone = level.m_8791_(cable.droneId);
                    if (index == 0 && owner != null) anchorA = owner.m_19879_();
                    if (index == cable.path.nodes.size() - 2 && drone != null) anchorB = drone.m_19879_();
                }
                // The severed segment itself is not sent.
                if (index == cable.path.severedSegment) continue;
                // Intact cables report 1200; broken ones report the ticks left until removeAt,
                // clamped to 0..1200.
                int remainingTicks = cable.path.intact() ? 1200 :
                        (int) Math.max(0L, Math.min(1200L, cable.removeAt - level.m_46467_()));
                visible.add(new FiberCableSnapshotS2CPacket.Segment(cable.droneId, index, a, b, anchorA, anchorB, !cable.path.intact(), remainingTicks));
            }

            // Sorting by the nearer of the two viewpoints means the 512 cap drops the farthest
            // segments.
            visible.sort(Comparator.comparingDouble(s -> Math.min(
                    FiberCablePath.closest(body, s.a(), s.b()).m_82557_(body),
                    FiberCablePath.closest(eye, s.a(), s.b()).m_82557_(eye))));
            if (visible.size() > 512) visible = new ArrayList<>(visible.subList(0, 512));
            // remove() is true only if the previous snapshot was non-empty, so exactly one empty
            // snapshot is sent and later empty rounds send nothing.
            if (!visible.isEmpty() || HAD_SNAPSHOT.remove(player.m_20148_())) {
                ModNetworking.sendToPlayer(player, new FiberCableSnapshotS2CPacket(
                        level.m_46472_().m_135782_(), List.copyOf(visible)));
                if (!visible.isEmpty()) HAD_SNAPSHOT.add(player.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Khizhak13Entity drone)) return;
        Entity.RemovalReason reason = drone.m_146911_();
        // Unlike the registry handler, a change of dimension also counts here, so the drone's
        // cables are removed from the level it left.
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED
                || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            FiberCableSavedData.get(level).removed(level, drone.m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_INPUT.remove(event.getEntity().m_20148_());
        HOLDS.remove(event.getEntity().m_20148_());
        HAD_SNAPSHOT.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) {
            FiberCableSavedData data = FiberCableSavedData.get(player.m_284548_());
            // Only cables in the level the player is in when logging out are checked; each one the
            // player owns is severed at segment 0.
            for (FiberCableSavedData.Cable cable : data.cables.values()) {
                if (cable.ownerId.equals(player.m_20148_())) data.sever(player.m_284548_(), cable, 0);
            }
        }
    }

    /**
     * Clears the static state so nothing carries over to a later server started in the same
     * process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { HOLDS.clear();
        LAST_INPUT.clear(); HAD_SNAPSHOT.clear(); }
}
