/*
 * Gates each incoming voice packet from a player, then forwards it to nearby listeners as natural
 * voice, to radio listeners on a compatible profile, and optionally to bystanders who hear a
 * receiver's radio speaker. handle runs the cheap checks first (voice enabled, sender state,
 * packet shape, per-player rate), then dispatches on the packet's route. Radio delivery also sends
 * the same frames as natural voice and collects receptions that the speaker-leak pass reuses.
 * RATE_STATES and the radio and proximity managers hold per-player state, which clearAll and
 * removePlayer drop together.
 */
package net.vallavia.mhwarfare.modules.voice.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.voice.MHVoice;
import net.vallavia.mhwarfare.modules.voice.network.VoiceNetwork;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceConstants;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class VoiceServerRouter {
    /**
     * Length of one rate-limit window: one second in System.nanoTime units.
     */
    private static final long WINDOW_NANOS = 1_000_000_000L;
    /**
     * Radio packets whose audio level is at or below this permille keep the transmission refreshed
     * but are not delivered to anyone.
     */
    private static final int RADIO_SILENT_KEEPALIVE_MAX_LEVEL = 3;
    /**
     * Per-player rate counters keyed by UUID; an entry lives until removePlayer or clearAll
     * removes it.
     */
    private static final Map<UUID, RateState> RATE_STATES = new HashMap<>();

    private VoiceServerRouter() {
    }

    /**
     * Rate limiting is reached only after structural validation passes, so malformed packets never
     * use up a player's per-second budget.
     */
    public static void handle(ServerboundVoicePacket packet, ServerPlayer sender) {
        if (!MHWarfareConfig.SERVER.voiceEnabled.get() || sender == null || !sender.m_6084_() || sender.m_5833_()) {
            return;
        }
        if (!isStructurallyValid(packet) || !allowPacket(sender.m_20148_())) {
            return;
        }
        if (packet.route() == VoiceRoute.RADIO) {
            routeRadio(packet, sender);
        } else if (packet.route() == VoiceRoute.PROXIMITY) {
            routeProximity(packet, sender);
        }
    }

    /**
     * Drops the router's rate state along with every radio and proximity manager's state in one
     * call.
     */
    public static void clearAll() {
        RATE_STATES.clear();
        RadioChannelManager.clearAll();
        RadioSignalCalculator.clearAll();
        RadioRelayDeliveryQueue.clearAll();
        ProximityVoiceStateManager.clearAll();
        ProximityOcclusionCalculator.clearAll();
    }

    /**
     * Drops the same per-player state as clearAll, but only for this one player.
     */
    public static void removePlayer(UUID playerId) {
        RATE_STATES.remove(playerId);
        RadioChannelManager.removePlayer(playerId);
        RadioSignalCalculator.removePlayer(playerId);
        RadioRelayDeliveryQueue.removePlayer(playerId);
        ProximityVoiceStateManager.removePlayer(playerId);
        ProximityOcclusionCalculator.removePlayer(playerId);
    }

    private static void routeProximity(ServerboundVoicePacket packet, ServerPlayer sender) {
        routeNaturalVoice(packet, sender, packet.audioBytesView(), (float) sender.m_20185_(), (float) sender.m_20188_(), (float) sender.m_20189_());
    }

    /**
     * Sends the frames to every valid listener within the sender's mode range scaled by the config
     * multiplier. For example, WHISPER is 12 blocks, and with a multiplier of 1.5 that gives 18
     * blocks; m_20280_ is then compared against 324. Natural voice is sent with channel 0, signal
     * 1000 and relayed false, and occlusion is worked out for each pair.
     */
    private static void routeNaturalVoice(ServerboundVoicePacket packet, ServerPlayer sender, byte[] sharedPayload, float sourceX, float sourceY, float sourceZ) {
        ProximityVoiceMode mode = ProximityVoiceStateManager.modeFor(sender);
        for (ServerPlayer listener : sender.m_284548_().m_6907_()) {
            double configuredRange = mode.rangeBlocks() * MHWarfareConfig.SERVER.voiceProximityRangeMultiplier.get();
            if (!isValidListener(listener, sender) || listener.m_20280_(sender) > configuredRange * configuredRange) {
                continue;
            }
            int occlusionPermille = ProximityOcclusionCalculator.calculate(sender, listener);
            VoiceNetwork.sendToPlayer(listener, new ClientboundVoicePacket(
                    sender.m_20148_(), VoiceRoute.PROXIMITY, mode, sourceX, sourceY, sourceZ, 0, 1000, false, occlusionPermille,
                    packet.firstSequence(), packet.frameCount(), packet.audioLevelPermille(), packet.discontinuity(), sharedPayload));
        }
    }

    /**
     * A radio packet is forwarded only while the sender keeps a transmission slot and holds a
     * powered radio whose profile is usable. Each listener gets a packet either directly or
     * through the relay queue, and every delivery is recorded for the speaker-leak pass.
     */
    private static void routeRadio(ServerboundVoicePacket packet, ServerPlayer sender) {
        // A false result means the sender cannot hold a transmission, so nothing is routed, not
        // even natural voice.
        if (!RadioChannelManager.refreshTransmission(sender)) {
            return;
        }
        ItemStack senderRadio = RadioEquipmentApi.getEquippedRadio(sender);
        if (senderRadio.m_41619_() || !RadioItemData.isPowered(senderRadio)) {
            // Releasing here keeps a sender without a working radio from holding the transmission
            // that refreshTransmission just renewed.
            RadioChannelManager.releaseTransmission(sender);
            return;
        }
        RadioNetworkProfile senderProfile = RadioNetworkProfile.from(sender, senderRadio);
        if (!senderProfile.isUsable()) {
            RadioChannelManager.releaseTransmission(sender);
            return;
        }
        // At this point the transmission has already been refreshed, so near-silent packets keep
        // the channel held without producing radio, natural or speaker audio.
        if (packet.audioLevelPermille() <= RADIO_SILENT_KEEPALIVE_MAX_LEVEL) {
            return;
        }
        int channel = senderProfile.channel();
        byte[] sharedPayload = packet.audioBytesView();
        float senderX = (float) sender.m_20185_();
        float senderY = (float) sender.m_20188_();
        float senderZ = (float) sender.m_20189_();
        List<RadioReception> receptions = new ArrayList<>();
        for (ServerPlayer listener : sender.m_284548_().m_6907_()) {
            // Listeners who are transmitting themselves are skipped and receive no radio audio.
            if (!isValidListener(listener, sender) || RadioChannelManager.isTransmitting(listener)) {
                continue;
            }
            ItemStack listenerRadio = RadioEquipmentApi.getEquippedRadio(listener);
            if (listenerRadio.m_41619_() || !RadioItemData.isPowered(listenerRadio)) {
                continue;
            }
            RadioNetworkProfile listenerProfile = RadioNetworkProfile.from(listener, listenerRadio);
            if (!senderProfile.canCommunicateWith(listenerProfile)) {
                continue;
            }
            RadioSignalRoute signalRoute = RadioSignalCalculator.calculateRoute(sender, listener);
            int signalPermille = signalRoute.signalPermille();
            // A packet is dropped for a listener when there is no signal, or when the weak-signal
            // check, keyed by that listener and the packet's first sequence, rejects it.
            if (signalPermille <= 0
                    || RadioSignalCalculator.shouldDropVeryWeakPacket(listener.m_20148_(), packet.firstSequence(), signalPermille)) {
                continue;
            }
            ClientboundVoicePacket outgoing = new ClientboundVoicePacket(
                    sender.m_20148_(), VoiceRoute.RADIO, ProximityVoiceMode.NORMAL, senderX, senderY, senderZ, channel,
                    signalPermille, signalRoute.relayed(), 1000, packet.firstSequence(), packet.frameCount(),
                    packet.audioLevelPermille(), packet.discontinuity(), sharedPayload);
            // While this listener already has queued packets from this sender, direct packets are
            // queued too, so they cannot overtake earlier relayed audio.
            boolean preserveQueuedOrder = RadioRelayDeliveryQueue.hasPendingFlow(listener, sender.m_20148_());
            if (signalRoute.relayed() || preserveQueuedOrder) {
                RadioRelayDeliveryQueue.enqueue(listener, outgoing, signalRoute.addedDelayTicks(), true);
            } else {
                VoiceNetwork.sendToPlayer(listener, outgoing);
                // Only the direct branch marks the listener as receiving here.
                RadioPowerManager.markReceiving(listener);
            }
            // The reception is recorded whether the packet went direct or was queued, so the
            // speaker leak can follow the same signal and delay.
            receptions.add(new RadioReception(listener, signalPermille, signalRoute.relayed(), signalRoute.addedDelayTicks()));
        }
        // Close voice is always natural, even when both players have radios.
        // The same payload array is shared by every outgoing packet.
        routeNaturalVoice(packet, sender, sharedPayload, senderX, senderY, senderZ);
        if (MHWarfareConfig.SERVER.voiceRadioSpeakerLeak.get()) {
            routeRadioSpeakerLeak(packet, sender, channel, sharedPayload, receptions);
        }
    }


    /**
     * Bystanders who did not receive the radio directly hear the nearest live receiver within the
     * configured speaker range. The sound is placed at that receiver, 1.15 above its m_20186_
     * coordinate, and takes that receiver's signal, relay flag and delay. Occlusion is measured
     * from the carrier to the bystander.
     */
    private static void routeRadioSpeakerLeak(
            ServerboundVoicePacket packet,
            ServerPlayer originalSender,
            int channel,
            byte[] sharedPayload,
            List<RadioReception> receptions
    ) {
        // With no receptions there is no speaker to leak from.
        if (receptions.isEmpty()) {
            return;
        }

        // Direct receivers are excluded so they never get a second, speaker copy of the same
        // audio.
        Set<UUID> directReceiverIds = new HashSet<>();
        for (RadioReception reception : receptions) {
            directReceiverIds.add(reception.receiver().m_20148_());
        }

        double speakerRange = MHWarfareConfig.SERVER.voiceRadioSpeakerLeakRangeBlocks.get();
        double speakerRangeSquared = speakerRange * speakerRange;

        for (ServerPlayer bystander : originalSender.m_284548_().m_6907_()) {
            if (!isValidListener(bystander, originalSender) || directReceiverIds.contains(bystander.m_20148_())) {
                continue;
            }

            RadioReception nearest = null;
            double nearestDistanceSquared = Double.MAX_VALUE;
            for (RadioReception reception : receptions) {
                ServerPlayer receiver = reception.receiver();
                if (receiver == bystander || !receiver.m_6084_() || receiver.m_5833_()) {
                    continue;
                }

                double distanceSquared = bystander.m_20280_(receiver);
                // The strict less-than means that when two receivers are equally close, the one
                // earlier in the list wins.
                if (distanceSquared <= speakerRangeSquared && distanceSquared < nearestDistanceSquared) {
                    nearestDistanceSquared = distanceSquared;
                    nearest = reception;
                }
            }

            if (nearest == null) {
                continue;
            }

            ServerPlayer radioCarrier = nearest.receiver();
            int occlusionPermille = ProximityOcclusionCalculator.calculate(radioCarrier, bystander);
            ClientboundVoicePacket speakerPacket = new ClientboundVoicePacket(
                    originalSender.m_20148_(),
                    VoiceRoute.RADIO_SPEAKER,
                    ProximityVoiceMode.NORMAL,
                    (float) radioCarrier.m_20185_(),
                    (float) (radioCarrier.m_20186_() + 1.15D),
                    (float) radioCarrier.m_20189_(),
                    channel,
                    nearest.signalPermille(),
                    nearest.relayed(),
                    occlusionPermille,
                    packet.firstSequence(),
                    packet.frameCount(),
                    packet.audioLevelPermille(),
                    packet.discontinuity(),
                    sharedPayload
            );

            // This uses the same ordering rule as direct radio delivery, but enqueues with false
            // where the radio path passes true.
            boolean preserveQueuedOrder = RadioRelayDeliveryQueue.hasPendingFlow(bystander, originalSender.m_20148_());
            if (nearest.relayed() || preserveQueuedOrder) {
                RadioRelayDeliveryQueue.enqueue(bystander, speakerPacket, nearest.delayTicks(), false);
            } else {
                VoiceNetwork.sendToPlayer(bystander, speakerPacket);
            }
        }
    }

    /**
     * The sender is never its own listener, and the listener must pass both player-state checks.
     */
    private static boolean isValidListener(ServerPlayer listener, ServerPlayer sender) {
        return listener != sender && listener.m_6084_() && !listener.m_5833_();
    }

    /**
     * Only PROXIMITY and RADIO are accepted, so clients cannot submit RADIO_SPEAKER. frameCount is
     * limited to 1..3, which keeps the multiplication small; two frames must carry exactly 960
     * bytes, and three frames reach the 1440 maximum.
     */
    private static boolean isStructurallyValid(ServerboundVoicePacket packet) {
        int frameCount = packet.frameCount();
        int expectedBytes = frameCount * VoiceConstants.BYTES_PER_ENCODED_FRAME;
        return (packet.route() == VoiceRoute.PROXIMITY
                || packet.route() == VoiceRoute.RADIO)
                && frameCount >= 1
                && frameCount <= VoiceConstants.FRAMES_PER_PACKET
                && packet.audioLevelPermille() >= 0
                && packet.audioLevelPermille() <= 1000
                && packet.audioBytesView().length == expectedBytes
                && expectedBytes <= VoiceConstants.MAX_PACKET_AUDIO_BYTES;
    }

    /**
     * Fixed-window limiter: the first packet more than a second after the window start opens a new
     * window. Dropped packets still count toward the limit. With a limit of 50, the 51st packet in
     * a window is dropped, and only that first excess packet logs a warning.
     */
    private static boolean allowPacket(UUID playerId) {
        long now = System.nanoTime();
        // A new player's window begins at this packet.
        RateState state = RATE_STATES.computeIfAbsent(playerId, ignored -> new RateState(now));
        if (now - state.windowStartedNanos >= WINDOW_NANOS) {
            state.windowStartedNanos = now;
            state.packetCount = 0;
            state.warnedThisWindow = false;
        }
        state.packetCount++;
        int maximumPackets = MHWarfareConfig.SERVER.voiceMaximumPacketsPerSecond.get();
        if (state.packetCount <= maximumPackets) {
            return true;
        }
        if (!state.warnedThisWindow) {
            state.warnedThisWindow = true;
            MHVoice.LOGGER.warn("Dropping excessive voice packets from {} (limit={}/s)", playerId, maximumPackets);
        }
        return false;
    }

    /**
     * Mutable counters for one player's current window.
     */
    private static final class RateState {
        private long windowStartedNanos;
        private int packetCount;
        private boolean warnedThisWindow;

        private RateState(long windowStartedNanos) {
            this.windowStartedNanos = windowStartedNanos;
        }
    }

    /**
     * What the speaker-leak pass needs from each direct radio delivery.
     */
    private record RadioReception(
            ServerPlayer receiver,
            int signalPermille,
            boolean relayed,
            int delayTicks
    ) {
    }
}
