/*
 * Runs one lock-on session per player on the server. At the end of each tick, while a ready
 * Stinger is in use, it keeps or picks a target, builds lock progress from that target's signature
 * and sends state snapshots to that player. Sessions sit in a static map keyed by the player's
 * UUID. They are dropped on logout, on dimension change, after launch or reload, or when the
 * launcher stops being used. A LOCKED session outlives release of the use input by a two-tick
 * grace, so lockedTarget can still return the target right after the input ends.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger.targeting;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerLauncherItem;
import net.vallavia.mhwarfare.modules.ordnance.stinger.StingerTubeState;
import net.vallavia.mhwarfare.modules.ordnance.stinger.network.StingerTargetStateS2CPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StingerTargetLockManager {
    /**
     * Private to this class; each player has at most one session, replaced whenever the launcher
     * instance or hand changes.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * A snapshot goes out at least every second tick even when nothing changed.
     */
    private static final int SNAPSHOT_INTERVAL_TICKS = 2;
    /**
     * How many ticks past the last active tick a LOCKED session stays valid.
     */
    private static final long INPUT_HANDOFF_GRACE_TICKS = 2L;

    private StingerTargetLockManager() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        tick(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the session without a packet, while a dimension change also sends IDLE.
        if (event.getEntity() instanceof ServerPlayer player) clear(player, false);
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player, true);
    }

    private static void tick(ServerPlayer player) {
        ItemStack useStack = player.m_21211_();
        boolean activeReadyStinger = player.m_6117_()
                && useStack.m_41720_() instanceof StingerLauncherItem
                && StingerLauncherItem.getTubeState(useStack) == StingerTubeState.READY;
        if (!activeReadyStinger) {
            // A locked session survives briefly while the use input is released for the launch.
            Session pending = SESSIONS.get(player.m_20148_());
            if (pending != null
                    && pending.state == StingerTargetState.LOCKED
                    && sameReadyTube(player, pending)
                    && player.m_284548_().m_46467_() - pending.lastActiveTick <= INPUT_HANDOFF_GRACE_TICKS) {
                return;
            }
            // The containsKey check means IDLE is sent once when a session ends, not on every idle
            // tick.
            if (SESSIONS.containsKey(player.m_20148_())) clear(player, true);
            return;
        }

        Session session = SESSIONS.get(player.m_20148_());
        // The launcher is compared by reference, so a different ItemStack instance or a hand swap
        // starts fresh with zero progress and a forced snapshot.
        if (session == null || session.launcher != useStack || session.hand != player.m_7655_()) {
            session = new Session();
            session.launcher = useStack;
            session.hand = player.m_7655_();
            SESSIONS.put(player.m_20148_(), session);
        }
        // The grace window here and in lockedTarget is measured from this stamp.
        session.lastActiveTick = player.m_284548_().m_46467_();

        // An existing target is re-sampled through the wider tracking cone; a new best target is
        // searched for only when that fails.
        StingerTargetingSystem.TargetSample sample = session.targetUuid == null
                ? null
                : StingerTargetingSystem.maintain(player, session.targetUuid);
        if (sample == null) {
            StingerTargetingSystem.TargetSample replacement = StingerTargetingSystem.acquireBest(player);
            UUID replacementUuid = replacement == null ? null : replacement.target().m_20148_();
            // If the search finds the same UUID again, progress and state carry over; a different
            // target, or none, restarts progress at zero.
            if (!Objects.equals(session.targetUuid, replacementUuid)) {
                session.targetUuid = replacementUuid;
                session.progress = 0F;
                session.state = replacement == null ? StingerTargetState.SEARCHING : StingerTargetState.ACQUIRING;
                session.forceSnapshot = true;
            }
            sample = replacement;
        }

        if (sample == null) {
            session.state = StingerTargetState.SEARCHING;
            session.progress = 0F;
        } else if (session.state != StingerTargetState.LOCKED) {
            session.progress = StingerTargetingMath.advanceProgress(session.progress, sample.signature());
            // The threshold sits just under 1 because summed float steps of 1/ticks can land
            // slightly below 1.0, e.g. 22 steps of 1/22 at full signature.
            session.state = session.progress >= 0.9999F ? StingerTargetState.LOCKED : StingerTargetState.ACQUIRING;
        } else {
            // Once LOCKED, progress stays pinned and the lock holds for as long as maintain keeps
            // finding the target.
            session.progress = 1F;
        }

        session.ticksSinceSnapshot++;
        // ticksSinceSnapshot was just incremented, so with an interval of 2 a snapshot goes out
        // every other tick unless it is forced or the state changed.
        if (session.forceSnapshot
                || session.ticksSinceSnapshot >= SNAPSHOT_INTERVAL_TICKS
                || session.lastSentState != session.state) {
            sendSnapshot(player, session, sample);
        }
    }

    public static @Nullable Entity lockedTarget(ServerPlayer player, InteractionHand hand) {
        if (player == null) return null;
        Session session = SESSIONS.get(player.m_20148_());
        // Hand, the same READY tube instance and a last active tick at most two ticks old must all
        // hold; any failure also clears the session and sends IDLE.
        if (session == null
                || session.state != StingerTargetState.LOCKED
                || session.targetUuid == null
                || session.hand != hand
                || !sameReadyTube(player, session)
                || player.m_284548_().m_46467_() - session.lastActiveTick > INPUT_HANDOFF_GRACE_TICKS) {
            clear(player, true);
            return null;
        }
        // The target is re-sampled, so a lock that has left the cone, range or line of sight since
        // the last tick yields null.
        StingerTargetingSystem.TargetSample sample = StingerTargetingSystem.maintain(player, session.targetUuid);
        if (sample == null) {
            clear(player, true);
            return null;
        }
        return sample.target();
    }

    private static boolean sameReadyTube(ServerPlayer player, Session session) {
        // The stack now in the session's hand must be the very instance the session began with,
        // and its tube must still be READY.
        return !player.m_213877_()
                && player.m_6084_()
                && !player.m_5833_()
                && session.hand != null
                && session.launcher != null
                && player.m_21120_(session.hand) == session.launcher
                && StingerLauncherItem.getTubeState(session.launcher) == StingerTubeState.READY;
    }

    public static void clearAfterLaunch(ServerPlayer player) {
        clear(player, true);
    }

    public static void clearAfterReload(ServerPlayer player) {
        clear(player, true);
    }

    private static void clear(ServerPlayer player, boolean notifyClient) {
        Session removed = SESSIONS.remove(player.m_20148_());
        if (notifyClient) {
            // IDLE carries entity id -1 and zero progress.
            ModNetworking.sendToPlayer(player, new StingerTargetStateS2CPacket(StingerTargetState.IDLE, -1, 0F));
        }
    }

    private static void sendSnapshot(ServerPlayer player,
                                     Session session,
                                     @Nullable StingerTargetingSystem.TargetSample sample) {
        // -1 marks "no target" in the packet.
        int entityId = sample == null ? -1 : sample.target().m_19879_();
        ModNetworking.sendToPlayer(player, new StingerTargetStateS2CPacket(session.state, entityId, session.progress));
        session.lastSentState = session.state;
        session.ticksSinceSnapshot = 0;
        session.forceSnapshot = false;
    }

    /**
     * lastSentState starts as IDLE and state as SEARCHING, so the first tick always differs and
     * sends; forceSnapshot also guarantees this.
     */
    private static final class Session {
        private ItemStack launcher;
        private InteractionHand hand;
        private long lastActiveTick;
        private UUID targetUuid;
        private float progress;
        private StingerTargetState state = StingerTargetState.SEARCHING;
        private StingerTargetState lastSentState = StingerTargetState.IDLE;
        private int ticksSinceSnapshot;
        private boolean forceSnapshot = true;
    }
}
