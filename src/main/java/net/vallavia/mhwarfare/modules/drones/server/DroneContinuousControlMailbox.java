package net.vallavia.mhwarfare.modules.drones.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a bounded, latest-wins mailbox for continuous remote controls so a high-frequency input
 * client can never grow the server scheduler queue. Each player/drone pair has at most one pending
 * execution. A newer value replaces older pending input before it is executed.
 */
@Mod.EventBusSubscriber(modid = "mhwarfare", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DroneContinuousControlMailbox {
  private static final Map<Key, Slot> SLOTS = new ConcurrentHashMap<>();

  private DroneContinuousControlMailbox() {}

  public static void enqueueLatest(ServerPlayer player, UUID droneId, Runnable serverWork,
      Consumer<Runnable> initialScheduler) {
    if (player == null || droneId == null || serverWork == null || initialScheduler == null
        || player.m_213877_()) {
      return;
    }
    Key key = new Key(player.m_20148_(), droneId);
    // Slots are never removed after draining; they live until clearPlayer or server stop.
    Slot slot = SLOTS.computeIfAbsent(key, ignored -> new Slot());
    // A replaced Runnable never runs; it is only counted as coalesced.
    Runnable replaced = slot.latest.getAndSet(serverWork);
    slot.received.incrementAndGet();
    if (replaced != null) {
      slot.coalesced.incrementAndGet();
    }
    // The initial task goes through the caller's scheduler, while all retries use the server
    // directly.
    if (slot.scheduled.compareAndSet(false, true)) {
      initialScheduler.accept(() -> drain(player, key, slot));
    }
  }

  /**
   * Clears only cumulative counters. Pending input is left in place.
   */
  public static void resetDiagnostics(UUID playerId, UUID droneId) {
    if (playerId == null || droneId == null) return;
    // Creates an empty slot if none exists, unlike diagnostics, which only reads.
    Slot slot = SLOTS.computeIfAbsent(new Key(playerId, droneId), ignored -> new Slot());
    slot.received.set(0L);
    slot.executed.set(0L);
    slot.coalesced.set(0L);
  }

  public static Diagnostics diagnostics(UUID playerId, UUID droneId) {
    if (playerId == null || droneId == null) return Diagnostics.EMPTY;
    Slot slot = SLOTS.get(new Key(playerId, droneId));
    return slot == null ? Diagnostics.EMPTY
        : new Diagnostics(slot.received.get(), slot.executed.get(), slot.coalesced.get());
  }

  private static void drain(ServerPlayer player, Key key, Slot slot) {
    // Check the player again when the task actually executes; it may have been removed since the
    // work was queued.
    Runnable work = slot.latest.getAndSet(null);
    if (work != null && !player.m_213877_()) {
      slot.executed.incrementAndGet();
      work.run();
    }
    // The flag is cleared before re-checking latest. Input arriving during work.run() either
    // schedules itself or is caught here, and the compareAndSet stops both paths from queuing.
    slot.scheduled.set(false);
    if (slot.latest.get() != null && slot.scheduled.compareAndSet(false, true)) {
      MinecraftServer server = player.m_20194_();
      if (server != null && !player.m_213877_()) {
        server.execute(() -> drain(player, key, slot));
      } else {
        // With no server or a removed player, pending input is dropped and the slot is left
        // unscheduled.
        slot.scheduled.set(false);
        slot.latest.set(null);
      }
    }
  }

  public static void clearPlayer(UUID playerId) {
    if (playerId == null) return;
    // A drain already queued keeps its own Slot reference and still runs. Later input gets a fresh
    // Slot with zeroed counters.
    SLOTS.keySet().removeIf(key -> playerId.equals(key.playerId));
  }

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    clearPlayer(event.getEntity().m_20148_());
  }

  @SubscribeEvent
  public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
    clearPlayer(event.getEntity().m_20148_());
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    SLOTS.clear();
  }

  private record Key(UUID playerId, UUID droneId) {}

  private static final class Slot {
    private final AtomicReference<Runnable> latest = new AtomicReference<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong executed = new AtomicLong();
    private final AtomicLong coalesced = new AtomicLong();
  }

  public record Diagnostics(long receivedSnapshots, long executedSnapshots, long coalescedSnapshots) {
    private static final Diagnostics EMPTY = new Diagnostics(0L, 0L, 0L);
  }
}
