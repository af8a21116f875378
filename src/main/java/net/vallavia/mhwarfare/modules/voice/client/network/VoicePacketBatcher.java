/*
 * Groups 480-byte encoded voice frames into outgoing packets of up to three frames, drops long
 * runs of silence, and queues finished packets for a sender to drain. Every frame gets a sequence
 * number, kept or not, so skipped frames show as gaps, and a packet is flagged discontinuous when
 * frames were skipped before it. On the radio route, silence beyond the tail still produces a
 * periodic one-frame keepalive packet. The queue holds at most eight packets and evicts the oldest
 * when full, counting each eviction. Methods that build packets are synchronized, while drainTo
 * and pendingPacketCount rely on the queue's own thread safety.
 */
package net.vallavia.mhwarfare.modules.voice.client.network;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;

public final class VoicePacketBatcher {
    private static final int MAX_PENDING_PACKETS = 8;
    /**
     * A frame whose clamped level is at or below this value counts as silent.
     */
    private static final int SILENCE_LEVEL_PERMILLE = 3;
    /**
     * The first this-many silent frames of a run are still sent, so the end of speech is not cut
     * off abruptly.
     */
    private static final int SILENCE_TAIL_FRAMES = 15;
    /**
     * Past the tail, the radio route keeps one silent frame at each multiple of this count within
     * the silent run.
     */
    private static final int SILENCE_KEEPALIVE_INTERVAL_FRAMES = 20;

    private final VoiceRoute route;
    private final BlockingQueue<ServerboundVoicePacket> pendingPackets = new ArrayBlockingQueue<>(MAX_PENDING_PACKETS);
    // Room for three encoded frames of 480 bytes each
    private final ByteArrayOutputStream currentAudio = new ByteArrayOutputStream(1440);
    private int nextSequence;
    private int firstSequence;
    private int frameCount;
    private int packetPeakLevelPermille;
    private int consecutiveSilentFrames;
    private int skippedFramesSincePacket;
    private boolean currentPacketDiscontinuous;
    private int droppedPackets;

    public VoicePacketBatcher(VoiceRoute route) {
        this.route = route;
    }

    public synchronized void acceptFrame(byte[] encodedFrame, int levelPermille) {
        if (encodedFrame == null || encodedFrame.length != 480) {
            throw new IllegalArgumentException("Unexpected encoded voice frame size");
        }

        // Out-of-range levels are clamped into 0..1000, so a negative level counts as silent and
        // the packet peak never exceeds 1000.
        int clampedLevel = Math.max(0, Math.min(1_000, levelPermille));
        boolean silent = clampedLevel <= SILENCE_LEVEL_PERMILLE;

        consecutiveSilentFrames = silent ? consecutiveSilentFrames + 1 : 0;

        // With a tail of 15 and an interval of 20, silent frames 1 to 15 are kept as tail, frames
        // 16 to 19 are skipped, and frames 20, 40, 60 and so on become keepalives; the proximity
        // route skips everything after frame 15.
        boolean radioSilenceKeepalive = route == VoiceRoute.RADIO
                && silent
                && consecutiveSilentFrames > SILENCE_TAIL_FRAMES
                && consecutiveSilentFrames % SILENCE_KEEPALIVE_INTERVAL_FRAMES == 0;

        boolean keepFrame = !silent
                || consecutiveSilentFrames <= SILENCE_TAIL_FRAMES
                || radioSilenceKeepalive;

        // The sequence advances even for skipped frames, so the next packet's first sequence jumps
        // by the number of frames dropped.
        int sequence = nextSequence++;

        if (!keepFrame) {
            skippedFramesSincePacket++;
            return;
        }

        // A keepalive must be sent as a packet of its own, so any tail frames still buffered are
        // sent first.
        if (radioSilenceKeepalive && frameCount > 0) {
            finishCurrentPacket();
        }

        // The first frame of a packet fixes its starting sequence, and the discontinuity flag
        // records whether any frame was skipped since the previous packet began.
        if (frameCount == 0) {
            firstSequence = sequence;
            currentPacketDiscontinuous = skippedFramesSincePacket > 0;
            skippedFramesSincePacket = 0;
        }

        currentAudio.writeBytes(encodedFrame);
        frameCount++;
        packetPeakLevelPermille = Math.max(packetPeakLevelPermille, clampedLevel);

        // Three frames fill a packet; a keepalive is sent immediately as a one-frame packet.
        if (radioSilenceKeepalive || frameCount >= 3) {
            finishCurrentPacket();
        }
    }

    /**
     * Sends a partly filled packet now; with no buffered frames it does nothing.
     */
    public synchronized void flush() {
        finishCurrentPacket();
    }

    /**
     * Not synchronized: it polls until the queue is empty, so packets finished by another thread
     * during the loop may be delivered in the same call.
     */
    public void drainTo(Consumer<ServerboundVoicePacket> consumer) {
        ServerboundVoicePacket packet;

        while ((packet = pendingPackets.poll()) != null) {
            consumer.accept(packet);
        }
    }

    /**
     * Throws away the partial packet and every queued packet but keeps the sequence counter,
     * silence run, skip count and drop count, so the packets that follow continue the same
     * numbering.
     */
    public synchronized void discardPending() {
        currentAudio.reset();
        frameCount = 0;
        packetPeakLevelPermille = 0;
        currentPacketDiscontinuous = false;
        pendingPackets.clear();
    }

    /**
     * Returns every counter to its starting value, so the next frame gets sequence 0 and the
     * dropped count restarts.
     */
    public synchronized void reset() {
        currentAudio.reset();
        frameCount = 0;
        firstSequence = 0;
        nextSequence = 0;
        packetPeakLevelPermille = 0;
        consecutiveSilentFrames = 0;
        skippedFramesSincePacket = 0;
        currentPacketDiscontinuous = false;
        droppedPackets = 0;
        pendingPackets.clear();
    }

    public int pendingPacketCount() {
        return pendingPackets.size();
    }

    public synchronized int droppedPacketCount() {
        return droppedPackets;
    }

    private void finishCurrentPacket() {
        if (frameCount == 0) {
            return;
        }

        ServerboundVoicePacket packet = new ServerboundVoicePacket(
                route,
                firstSequence,
                frameCount,
                packetPeakLevelPermille,
                currentPacketDiscontinuous,
                currentAudio.toByteArray()
        );

        // When the queue is full, drop the oldest packet to make room
        if (!pendingPackets.offer(packet)) {
            // Only synchronized methods reach this point, so no other producer can take the freed
            // slot before the retry; a concurrent drain can only free more room.
            pendingPackets.poll();
            pendingPackets.offer(packet);
            droppedPackets++;
        }

        // Clears only per-packet state; firstSequence is overwritten when the next packet's first
        // frame arrives.
        currentAudio.reset();
        frameCount = 0;
        packetPeakLevelPermille = 0;
        currentPacketDiscontinuous = false;
    }
}
