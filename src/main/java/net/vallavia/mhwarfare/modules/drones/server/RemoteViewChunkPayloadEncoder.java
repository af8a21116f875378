/*
 * submit takes one of 26 permits, wraps the packet in an EncodingTask with a rising sequence
 * number, and hands it to a two-thread pool whose PriorityBlockingQueue orders tasks by
 * EncodingTask.compareTo. A worker writes the packet into a pooled direct buffer and completes the
 * task's future with an EncodedPayload. From then on that payload owns the buffer, and whoever
 * takes it must release it. The returned EncodingHandle lets the caller watch the future, move a
 * still-queued task to another priority, or cancel it. Each task's flags are guarded by its own
 * monitor, and releasePermitOnce stops a permit from being returned twice.
 */
package net.vallavia.mhwarfare.modules.drones.server;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.vallavia.mhwarfare.modules.drones.server.RemoteViewChunkEncodingPriorityPolicy.Priority;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Encodes chunk payload packets on a small background pool. Work is priority ordered, bounded and
 * can be cancelled before a worker starts it.
 */
public final class RemoteViewChunkPayloadEncoder {
    private static final int WORKERS = 2;
    private static final int QUEUE_CAPACITY = 24;
    private static final int MAX_OUTSTANDING = 26; // queue plus no more than two tasks being encoded
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    private static final AtomicLong TASK_SEQUENCE = new AtomicLong();
    /**
     * Caps the number of tasks held between submit and the return of their permit.
     */
    private static final Semaphore OUTSTANDING_PERMITS = new Semaphore(MAX_OUTSTANDING);
    private static final PriorityBlockingQueue<Runnable> WORK_QUEUE = new PriorityBlockingQueue<>();
    /**
     * Core and maximum size are both WORKERS, so at most two threads encode, and other tasks wait
     * in WORK_QUEUE.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            WORKERS,
            WORKERS,
            30L,
            TimeUnit.SECONDS,
            WORK_QUEUE,
            new EncoderThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());

    static {
        // Lets both threads exit after 30 idle seconds; new threads are created on the next task.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private RemoteViewChunkPayloadEncoder() {
    }

    @Nullable
    public static EncodingHandle submit(Packet<?> packet, Priority priority) {
        // A null return means nothing was queued; when all 26 permits are taken, tryAcquire fails
        // at once instead of blocking the caller.
        if (packet == null || priority == null || !OUTSTANDING_PERMITS.tryAcquire()) {
            return null;
        }
        EncodingTask task = new EncodingTask(packet, priority, TASK_SEQUENCE.incrementAndGet());
        try {
            // Using execute rather than submit puts the EncodingTask itself into the queue, so
            // compareTo orders it and EXECUTOR.remove can find it later.
            EXECUTOR.execute(task);
            return new EncodingHandle(task);
        } catch (RejectedExecutionException rejected) {
            // The permit was taken before the task existed, so a rejected task must give it back
            // here.
            task.releasePermitOnce();
            return null;
        }
    }

    public static int queuedTasks() {
        return EXECUTOR.getQueue().size();
    }

    public static int activeWorkers() {
        return EXECUTOR.getActiveCount();
    }

    public static int outstandingTasks() {
        // For example, with 20 permits available this reports 6.
        return MAX_OUTSTANDING - OUTSTANDING_PERMITS.availablePermits();
    }

    private static EncodedPayload encodeNow(Packet<?> packet) {
        long startedNanos = System.nanoTime();
        // On success the buffer goes to EncodedPayload unreleased; only the failure path in
        // finally frees it.
        ByteBuf raw = PooledByteBufAllocator.DEFAULT.directBuffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
        boolean success = false;
        try {
            packet.m_5779_(buffer);
            int payloadBytes = buffer.readableBytes();
            // A payload over 2,097,152 bytes (2 MiB) fails the task instead of being returned.
            if (payloadBytes < 0 || payloadBytes > 2097152) {
                throw new IllegalArgumentException("Remote View payload is too large: " + payloadBytes);
            }
            success = true;
            return new EncodedPayload(raw, payloadBytes, Math.max(0L, System.nanoTime() - startedNanos));
        } finally {
            if (!success && raw.refCnt() > 0) {
                raw.release();
            }
        }
    }

    public static final class EncodingHandle {
        private final EncodingTask task;

        private EncodingHandle(EncodingTask task) {
            this.task = task;
        }

        public CompletableFuture<EncodedPayload> future() {
            return task.future;
        }

        public Priority priority() {
            return task.priority();
        }

        public boolean reprioritize(Priority priority) {
            return task.reprioritize(priority);
        }

        public boolean isQueued() {
            return task.isQueued();
        }

        /**
         * If the future was not done, cancel marks it cancelled and the callback sees no payload;
         * the callback frees a payload only when the future had already completed, and in that
         * case cancel returns false.
         */
        public boolean cancelAndRelease() {
            boolean cancelled = task.cancel();
            task.future.whenComplete((payload, error) -> {
                if (payload != null) {
                    payload.release();
                }
            });
            return cancelled;
        }
    }

    private static final class EncodingTask implements Runnable, Comparable<EncodingTask> {
        private final Packet<?> packet;
        private final long sequence;
        private final CompletableFuture<EncodedPayload> future = new CompletableFuture<>();
        private final AtomicBoolean permitReleased = new AtomicBoolean();
        /**
         * Only reprioritize changes this, and only while the task is out of the queue, so the
         * queue's ordering is never disturbed.
         */
        private Priority priority;
        /**
         * These three flags are read and written only under the task's monitor.
         */
        private boolean started;
        private boolean finished;
        private boolean cancelled;

        private EncodingTask(Packet<?> packet, Priority priority, long sequence) {
            this.packet = packet;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            synchronized (this) {
                // A task cancelled after leaving the queue can still reach a worker; it just
                // returns its permit.
                if (cancelled || finished) {
                    finished = true;
                    releasePermitOnce();
                    return;
                }
                started = true;
            }

            EncodedPayload payload = null;
            try {
                payload = encodeNow(packet);
                synchronized (this) {
                    // A cancel that arrived during encoding wins, and the fresh buffer is freed
                    // instead of being published.
                    if (cancelled || future.isCancelled()) {
                        payload.release();
                        payload = null;
                    } else {
                        future.complete(payload);
                        payload = null;
                    }
                    finished = true;
                }
            } catch (Throwable throwable) {
                synchronized (this) {
                    finished = true;
                    // If the future was already cancelled, the error is dropped, and a waiting
                    // caller sees the cancellation.
                    if (!future.isCancelled()) {
                        future.completeExceptionally(throwable);
                    }
                }
            } finally {
                // Frees a payload still held here if an exception escaped before it was published
                // or released.
                if (payload != null) {
                    payload.release();
                }
                releasePermitOnce();
            }
        }

        private synchronized Priority priority() {
            return priority;
        }

        private boolean reprioritize(Priority requested) {
            if (requested == null) {
                return false;
            }
            synchronized (this) {
                // A task a worker has taken, or one already ended, keeps its place, and asking for
                // the current priority changes nothing.
                if (started || finished || cancelled || requested == priority) {
                    return false;
                }
                // The queue orders by priority on insertion, so the task is removed and resubmitted.
                boolean removed = EXECUTOR.remove(this);
                // Removal fails when a worker has just taken the task, and the priority then stays
                // as it was.
                if (!removed) {
                    return false;
                }
                priority = requested;
                try {
                    EXECUTOR.execute(this);
                    return true;
                } catch (RejectedExecutionException rejected) {
                    // The task is already out of the queue, so a rejected resubmit ends it for
                    // good and fails its future.
                    cancelled = true;
                    finished = true;
                    future.completeExceptionally(rejected);
                    releasePermitOnce();
                    return false;
                }
            }
        }

        /**
         * Returns true only when encoding had not yet begun. A task already running is still marked
         * cancelled, and its result is released when it finishes.
         */
        private boolean cancel() {
            synchronized (this) {
                if (finished || cancelled) {
                    return false;
                }
                cancelled = true;
                future.cancel(false);
                // When removal fails on an unstarted task, a worker has dequeued it but not yet
                // entered run; this still returns true, and run then sees cancelled and returns
                // the permit.
                if (!started && EXECUTOR.remove(this)) {
                    finished = true;
                    releasePermitOnce();
                    return true;
                }
                return !started;
            }
        }

        private synchronized boolean isQueued() {
            return !started
                    && !finished
                    && !cancelled
                    && EXECUTOR.getQueue().contains(this);
        }

        private void releasePermitOnce() {
            // Submit rejection, run, reprioritize and cancel can all reach this, and the
            // compare-and-set lets only the first of them return the permit.
            if (permitReleased.compareAndSet(false, true)) {
                OUTSTANDING_PERMITS.release();
            }
        }

        @Override
        public int compareTo(EncodingTask other) {
            if (other == null) {
                return -1;
            }
            // The lower rank runs first, and equal ranks fall back to submission order; a
            // PREDICTIVE task with sequence 9 runs before a BACKGROUND task with sequence 3.
            int byPriority = Integer.compare(priority.rank(), other.priority.rank());
            if (byPriority != 0) {
                return byPriority;
            }
            return Long.compare(sequence, other.sequence);
        }
    }

    public static final class EncodedPayload {
        /**
         * Set to null on release, so buffer() returns null afterwards and a second release does
         * nothing.
         */
        private ByteBuf buffer;
        private final int payloadBytes;
        private final long encodeNanos;

        private EncodedPayload(ByteBuf buffer, int payloadBytes, long encodeNanos) {
            this.buffer = buffer;
            this.payloadBytes = payloadBytes;
            this.encodeNanos = encodeNanos;
        }

        public ByteBuf buffer() {
            return buffer;
        }

        public int payloadBytes() {
            return payloadBytes;
        }

        public long encodeNanos() {
            return encodeNanos;
        }

        public synchronized void release() {
            ByteBuf owned = buffer;
            buffer = null;
            if (owned != null && owned.refCnt() > 0) {
                owned.release();
            }
        }
    }

    private static final class EncoderThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(
                    runnable,
                    "MH-RemoteView-ChunkEncoder-" + THREAD_IDS.incrementAndGet());
            // Daemon threads do not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            // NORM_PRIORITY - 1 is 4, which is above MIN_PRIORITY, so encoder threads run one step
            // below normal.
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            return thread;
        }
    }
}
