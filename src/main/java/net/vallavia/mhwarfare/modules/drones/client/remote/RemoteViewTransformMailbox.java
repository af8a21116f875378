/*
 * Buffers piloted-view transform packets per session UUID, keeping only the highest-sequence
 * packet pending. enqueueLatest drops packets at or below the last applied sequence, swaps the
 * newer of the pending and incoming packets into the slot, and queues a drain only when none is
 * already queued. drain hands the pending packet to RemoteViewClientEngine.updateTransform and
 * requeues itself through minecraft.execute if more arrived meanwhile. beginSession resets
 * counters and drops other sessions, while finishSession removes one.
 */
package net.vallavia.mhwarfare.modules.drones.client.remote;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.drones.network.packet.RemoteViewTransformS2CPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Inbox for piloted transform updates that keeps only the latest packet per session. */
public final class RemoteViewTransformMailbox {
    private static final Map<UUID, Slot> SLOTS = new ConcurrentHashMap<>();

    private RemoteViewTransformMailbox() {
    }

    /**
     * A null packet, session or scheduler is ignored silently. initialScheduler queues a drain
     * whenever none is pending, and a drain that finds more work requeues itself through
     * minecraft.execute instead.
     */
    public static void enqueueLatest(RemoteViewTransformS2CPacket packet, Consumer<Runnable> initialScheduler) {
        if (packet == null || packet.sessionId() == null || initialScheduler == null) {
            return;
        }
        Slot slot = SLOTS.computeIfAbsent(packet.sessionId(), ignored -> new Slot());
        slot.received.incrementAndGet();
        long alreadyApplied = slot.lastAppliedSequence.get();
        // A lastAppliedSequence of -1 means nothing has been applied yet, so any sequence passes.
        // Otherwise a packet at or below it, such as 9 or 10 after 10 was applied, only counts as
        // a stale drop.
        if (alreadyApplied >= 0L && packet.sequence() <= alreadyApplied) {
            slot.staleNetworkDrops.incrementAndGet();
            return;
        }

        // newer must stay side-effect free because getAndUpdate may call it more than once under
        // contention. Example: with 12 pending, an incoming 15 adds one to coalesced and becomes
        // pending, and a later 11 counts as a stale drop while 15 stays.
        RemoteViewTransformS2CPacket replaced = slot.latest.getAndUpdate(current -> newer(current, packet));
        if (replaced != null && packet.sequence() > replaced.sequence()) {
            slot.coalesced.incrementAndGet();
        } else if (replaced != null && packet.sequence() <= replaced.sequence()) {
            slot.staleNetworkDrops.incrementAndGet();
        }
        // The flag lets only one drain per slot be queued at a time, and drain clears it.
        if (slot.scheduled.compareAndSet(false, true)) {
            initialScheduler.accept(() -> drain(packet.sessionId(), slot));
        }
    }

    /**
     * A null id clears every slot. Otherwise the slots of all other sessions are removed and this
     * session's counters restart, with lastAppliedSequence back to -1 so its first packet passes
     * whatever its sequence.
     */
    public static void beginSession(UUID sessionId) {
        if (sessionId == null) {
            clearAll();
            return;
        }
        SLOTS.entrySet().removeIf(entry -> !sessionId.equals(entry.getKey()));
        Slot slot = SLOTS.computeIfAbsent(sessionId, ignored -> new Slot());
        slot.received.set(0L);
        slot.applied.set(0L);
        slot.coalesced.set(0L);
        slot.staleNetworkDrops.set(0L);
        slot.maximumSequenceJump.set(0L);
        slot.lastAppliedSequence.set(-1L);
    }

    /**
     * An unknown or null session reports all zeros, and each counter is read separately, so the
     * five values are not one atomic snapshot.
     */
    public static Diagnostics diagnostics(UUID sessionId) {
        if (sessionId == null) {
            return Diagnostics.EMPTY;
        }
        Slot slot = SLOTS.get(sessionId);
        return slot == null ? Diagnostics.EMPTY : new Diagnostics(
                slot.received.get(),
                slot.applied.get(),
                slot.coalesced.get(),
                slot.staleNetworkDrops.get(),
                slot.maximumSequenceJump.get());
    }

    public static void finishSession(UUID sessionId) {
        if (sessionId == null) {
            return;
        }
        Slot slot = SLOTS.remove(sessionId);
        if (slot != null) {
            // Clearing latest means a drain already queued with this Slot finds nothing to apply.
            slot.latest.set(null);
        }
    }

    public static void clearAll() {
        SLOTS.clear();
    }

    /**
     * Equal sequences keep current, so a duplicate never replaces the pending packet.
     */
    private static RemoteViewTransformS2CPacket newer(RemoteViewTransformS2CPacket current,
                                                      RemoteViewTransformS2CPacket incoming) {
        if (current == null || incoming.sequence() > current.sequence()) {
            return incoming;
        }
        return current;
    }

    private static void drain(UUID sessionId, Slot slot) {
        RemoteViewTransformS2CPacket packet = slot.latest.getAndSet(null);
        if (packet != null) {
            long previousApplied = slot.lastAppliedSequence.getAndSet(packet.sequence());
            if (previousApplied >= 0L) {
                // Records the largest gap between consecutive applied sequences, so 10 then 15
                // records 5, and a gap of zero or less counts as 1.
                slot.maximumSequenceJump.accumulateAndGet(
                        Math.max(1L, packet.sequence() - previousApplied),
                        Math::max);
            }
            slot.applied.incrementAndGet();
            RemoteViewClientEngine.updateTransform(packet.sessionId(), packet.sequence(),
                    new Vec3(packet.x(), packet.y(), packet.z()),
                    new Vec3(packet.velocityX(), packet.velocityY(), packet.velocityZ()),
                    packet.yaw(), packet.pitch(), packet.roll(),
                    packet.yawRateDegreesPerTick(), packet.pitchRateDegreesPerTick(), packet.rollRateDegreesPerTick());
        }
        // The flag is cleared before latest is read again, because a packet that arrived during
        // this drain saw scheduled as true and queued nothing, and this check is what gets it
        // applied.
        slot.scheduled.set(false);
        if (slot.latest.get() != null && slot.scheduled.compareAndSet(false, true)) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft != null) {
                minecraft.execute(() -> drain(sessionId, slot));
            } else {
                // Without a client instance the pending packet is dropped and the slot is left
                // idle.
                slot.scheduled.set(false);
                slot.latest.set(null);
            }
        }
    }

    private static final class Slot {
        private final AtomicReference<RemoteViewTransformS2CPacket> latest = new AtomicReference<>();
        private final AtomicBoolean scheduled = new AtomicBoolean();
        private final AtomicLong received = new AtomicLong();
        private final AtomicLong applied = new AtomicLong();
        private final AtomicLong coalesced = new AtomicLong();
        private final AtomicLong staleNetworkDrops = new AtomicLong();
        private final AtomicLong lastAppliedSequence = new AtomicLong(-1L);
        private final AtomicLong maximumSequenceJump = new AtomicLong();
    }

    public record Diagnostics(long receivedTransforms,
                              long appliedTransforms,
                              long coalescedTransforms,
                              long staleNetworkDrops,
                              long maximumSequenceJump) {
        private static final Diagnostics EMPTY = new Diagnostics(0L, 0L, 0L, 0L, 0L);
    }
}
