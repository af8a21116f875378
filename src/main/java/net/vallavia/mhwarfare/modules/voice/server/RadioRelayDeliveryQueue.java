/*
 * Holds voice packets per server until the game time they are due, then sends them once more
 * checks pass. enqueue stamps each packet with a due time that is always later than the last one
 * queued on its speaker-to-receiver flow. It records that time as a watermark, which
 * hasPendingFlow reads. tick must run each server tick to deliver every due entry in
 * due-then-insertion order, check the receiver and its radio again, and flag radio deliveries to
 * RadioPowerManager.markReceiving. A server's state is dropped once its queue and watermarks are
 * both empty. removePlayer removes every entry where the player is speaker or receiver.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.WeakHashMap;

import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Per-server priority queue for voice packets that are delivered after a delay.
 *
 * <p>Per-flow ordering is preserved by always assigning a {@code dueGameTime}
 * later than the previous packet's on the same (speaker, receiver) flow.
 */
public final class RadioRelayDeliveryQueue {
    /**
     * Keyed weakly by server, so an entry whose server is no longer referenced can be collected;
     * tick also removes an emptied entry.
     */
    private static final Map<MinecraftServer, QueueState> STATES = new WeakHashMap<>();

    private RadioRelayDeliveryQueue() {
    }

    /**
     * True if the (speaker, receiver) flow still has a queued packet that
     * hasn't been delivered yet.
     */
    public static boolean hasPendingFlow(ServerPlayer receiver, UUID speakerId) {
        if (receiver == null || speakerId == null || receiver.m_20194_() == null) {
            return false;
        }
        QueueState state = STATES.get(receiver.m_20194_());
        if (state == null) {
            return false;
        }
        Long due = state.lastDueByFlow.get(new DeliveryKey(speakerId, receiver.m_20148_()));
        // A flow whose last packet is due on this very tick still counts as pending.
        return due != null && due >= receiver.m_284548_().m_46467_();
    }

    public static void enqueue(ServerPlayer receiver, ClientboundVoicePacket packet, int requestedDelayTicks, boolean markRadioReceiving) {
        if (receiver == null || packet == null || receiver.m_20194_() == null) {
            return;
        }

        MinecraftServer server = receiver.m_20194_();
        QueueState state = STATES.computeIfAbsent(server, ignored -> new QueueState());
        long now = receiver.m_284548_().m_46467_();
        DeliveryKey key = new DeliveryKey(packet.speakerId(), receiver.m_20148_());
        // Preserve playback order for the same speaker -> receiver stream.
        long due = now + Math.max(0, requestedDelayTicks);
        Long previousDue = state.lastDueByFlow.get(key);
        // Negative delays are clamped to zero. Example: at now 100 with delay 5, due is 105, but
        // if the flow's watermark is 107, due becomes 108.
        if (previousDue != null && due <= previousDue) {
            due = previousDue + 1L;
        }
        state.lastDueByFlow.put(key, due);
        // nextOrder breaks ties between entries with equal due times, so they come out in
        // insertion order.
        state.queue.add(new PendingDelivery(due, state.nextOrder++, receiver.m_20148_(), key, packet, markRadioReceiving));
    }

    public static void tick(MinecraftServer server) {
        QueueState state = STATES.get(server);
        if (state == null || state.queue.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        while (!state.queue.isEmpty() && state.queue.peek().dueGameTime <= now) {
            PendingDelivery pending = state.queue.poll();
            // The receiver is looked up by UUID at delivery; a player who is not found, or fails
            // the state checks, loses the packet silently.
            ServerPlayer receiver = server.m_6846_().m_11259_(pending.receiverId);
            if (receiver != null && receiver.f_8906_ != null && receiver.m_6084_() && !receiver.m_5833_()
                    && isStillReceivable(receiver, pending.packet)) {
                VoiceNetwork.sendToPlayer(receiver, pending.packet);
                if (pending.markRadioReceiving) {
                    RadioPowerManager.markReceiving(receiver);
                }
            }
            // Only clear this flow's ordering watermark once its latest queued
            // packet has drained.
            Long finalDue = state.lastDueByFlow.get(pending.deliveryKey);
            // The watermark is removed only when it equals this entry's due time, whether or not
            // the entry was sent. With entries due 105 and 108, draining 105 leaves 108 in place.
            if (finalDue != null && finalDue == pending.dueGameTime) {
                state.lastDueByFlow.remove(pending.deliveryKey);
            }
        }

        if (state.queue.isEmpty() && state.lastDueByFlow.isEmpty()) {
            STATES.remove(server);
        }
    }

    public static void removePlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }

        for (QueueState state : STATES.values()) {
            // The flow key holds the speaker and receiver IDs, so both queued entries and
            // watermarks involving the player in either role are removed.
            state.queue.removeIf(pending -> pending.receiverId.equals(playerId) || pending.packet.speakerId().equals(playerId));
            state.lastDueByFlow.keySet().removeIf(key -> key.speakerId.equals(playerId) || key.receiverId.equals(playerId));
        }
    }

    public static void clearAll() {
        STATES.clear();
    }

    /** Re-validated at delivery time: by then the receiver's radio may have changed. */
    private static boolean isStillReceivable(ServerPlayer receiver, ClientboundVoicePacket packet) {
        // Speaker-route packets skip the radio checks. Any other non-RADIO route is dropped. RADIO
        // packets need a receiver who is not transmitting and has a powered radio on the packet's
        // channel.
        if (packet.route() == VoiceRoute.RADIO_SPEAKER) {
            return true;
        }
        if (packet.route() != VoiceRoute.RADIO || RadioChannelManager.isTransmitting(receiver)) {
            return false;
        }
        ItemStack radio = RadioEquipmentApi.getEquippedRadio(receiver);
        return !radio.m_41619_()
                && RadioItemData.isPowered(radio)
                && RadioItemData.getChannel(radio) == packet.radioChannel();
    }

    private record DeliveryKey(UUID speakerId, UUID receiverId) {
    }

    private record PendingDelivery(long dueGameTime, long order, UUID receiverId, DeliveryKey deliveryKey, ClientboundVoicePacket packet, boolean markRadioReceiving)
            implements Comparable<PendingDelivery> {
        @Override
        public int compareTo(PendingDelivery other) {
            int dueComparison = Long.compare(this.dueGameTime, other.dueGameTime);
            // Orders by due time first, then by insertion order.
            return dueComparison != 0 ? dueComparison : Long.compare(this.order, other.order);
        }
    }

    private static final class QueueState {
        private final PriorityQueue<PendingDelivery> queue = new PriorityQueue<>();
        private final Map<DeliveryKey, Long> lastDueByFlow = new HashMap<>();
        private long nextOrder;
    }
}
