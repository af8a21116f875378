/*
 * Carries one drone's signal-link readings from server to client as a record of bounded integer
 * fields plus a bundle of four channel snapshots. The server builds it with from or fromRelayed,
 * which merge a SignalLink, the SignalDiagnostics for that route and the jamming figures into
 * create; percentages become tenths-of-a-percent integers. encode writes the fields in a fixed
 * order and decode must read them back in exactly that order. Enums travel as ordinals, so both
 * sides need the same enum declarations. On the client, handle hands the decoded packet to
 * ClientSignalPacketBridge.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.network.packet;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.electronicwarfare.network.ClientSignalPacketBridge;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.CameraSensorType;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneChannelBundleSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.DroneJammingSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalChannelSnapshot;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalDiagnostics;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalFrequencyBand;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLinkState;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNode;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRole;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalRouteType;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalTransport;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

/**
 * Fields ending in Permille hold tenths of a percent, so 1000 means 100%; latency is in
 * milliseconds and the game time is taken from the link.
 */
public record SignalLinkSnapshotS2CPacket(
        UUID droneId,
        boolean available,
        SignalRouteType routeType,
        SignalLinkState state,
        float distanceBlocks,
        int strengthPermille,
        int latencyMilliseconds,
        int packetLossPermille,
        int interferencePermille,
        int videoJammingPermille,
        int telemetryJammingPermille,
        int affectingStationCount,
        int effectiveRangeBlocks,
        int transmitPowerPermille,
        int receiveQualityPermille,
        int antennaHealthPermille,
        int distanceLossPermille,
        int jammingLossPermille,
        int relayBonusPermille,
        long calculatedAtGameTime,
        DroneChannelBundleSnapshot channels
) {
    /**
     * Every construction passes through here, including decode, so values read off the wire are
     * bounded again before use. A null droneId throws at once, while null enums and channels get
     * the lost or unavailable defaults instead.
     */
    public SignalLinkSnapshotS2CPacket {
        droneId = Objects.requireNonNull(droneId, "droneId");
        routeType = routeType == null ? SignalRouteType.DIRECT : routeType;
        state = state == null ? SignalLinkState.LOST : state;
        // NaN, infinite and negative distances all become 0.
        distanceBlocks = Float.isFinite(distanceBlocks) ? Math.max(0F, distanceBlocks) : 0F;
        strengthPermille = permille(strengthPermille);
        // Latency is passed through m_14045_ with the bounds 0 and 60000, the same bounds
        // encodeChannel uses for channel latency.
        latencyMilliseconds = Mth.m_14045_(latencyMilliseconds, 0, 60_000);
        packetLossPermille = permille(packetLossPermille);
        interferencePermille = permille(interferencePermille);
        videoJammingPermille = permille(videoJammingPermille);
        telemetryJammingPermille = permille(telemetryJammingPermille);
        affectingStationCount = Mth.m_14045_(affectingStationCount, 0, 1024);
        effectiveRangeBlocks = Mth.m_14045_(effectiveRangeBlocks, 0, 1_000_000);
        transmitPowerPermille = permille(transmitPowerPermille);
        receiveQualityPermille = permille(receiveQualityPermille);
        antennaHealthPermille = permille(antennaHealthPermille);
        distanceLossPermille = permille(distanceLossPermille);
        jammingLossPermille = permille(jammingLossPermille);
        relayBonusPermille = permille(relayBonusPermille);
        calculatedAtGameTime = Math.max(0L, calculatedAtGameTime);
        // A null bundle is swapped for the four lost channels, so encode can read the channels
        // unchecked.
        channels = channels == null ? unavailableChannels() : channels;
    }

    /**
     * Builds a direct-route snapshot, with the diagnostics computed from the two endpoints and the
     * link.
     */
    public static SignalLinkSnapshotS2CPacket from(
            SignalLink link,
            SignalNode source,
            SignalNode target,
            DroneJammingSnapshot jamming,
            DroneChannelBundleSnapshot channels
    ) {
        return create(link, SignalDiagnostics.calculate(source, target, link), jamming, channels);
    }

    /**
     * Builds a snapshot for a path through a relay node; the two legs and the direct link go to
     * calculateRelayed for the diagnostics.
     */
    public static SignalLinkSnapshotS2CPacket fromRelayed(
            SignalLink link,
            SignalNode source,
            SignalNode relay,
            SignalNode target,
            SignalLink firstLeg,
            SignalLink secondLeg,
            SignalLink directLink,
            DroneJammingSnapshot jamming,
            DroneChannelBundleSnapshot channels
    ) {
        return create(link, SignalDiagnostics.calculateRelayed(
                source,
                relay,
                target,
                link,
                firstLeg,
                secondLeg,
                directLink
        ), jamming, channels);
    }

    /**
     * link must not be null, since its target node id becomes droneId; jamming may be null.
     */
    private static SignalLinkSnapshotS2CPacket create(
            SignalLink link,
            SignalDiagnostics diagnostics,
            DroneJammingSnapshot jamming,
            DroneChannelBundleSnapshot channels
    ) {
        // Falling back to NONE lets a drone with no jamming data still produce a packet without a
        // null check on every percent getter.
        DroneJammingSnapshot safeJamming = jamming == null ? DroneJammingSnapshot.NONE : jamming;
        // The interference field is filled from the jamming control percent. Doubles are rounded,
        // so a latency of 12.6 ms is sent as 13.
        return new SignalLinkSnapshotS2CPacket(
                link.targetNodeId(), true, link.routeType(), link.state(), (float) link.distanceBlocks(),
                percentToPermille(link.strengthPercent()), (int) Math.round(link.latencyMilliseconds()),
                percentToPermille(link.packetLossPercent()),
                percentToPermille(safeJamming.controlPercent()),
                percentToPermille(safeJamming.videoPercent()),
                percentToPermille(safeJamming.telemetryPercent()), safeJamming.affectingStationCount(),
                (int) Math.round(diagnostics.effectiveRangeBlocks()),
                percentToPermille(diagnostics.transmitPowerPercent()),
                percentToPermille(diagnostics.receiveQualityPercent()),
                percentToPermille(diagnostics.antennaHealthPercent()),
                percentToPermille(diagnostics.distanceLossPercent()),
                percentToPermille(diagnostics.jammingLossPercent()),
                percentToPermille(diagnostics.relayBonusPercent()), link.calculatedAtGameTime(), channels
        );
    }

    /**
     * Builds the placeholder for a drone with no link: packet loss and distance loss at 1000,
     * every other reading 0, and channels marked lost.
     */
    public static SignalLinkSnapshotS2CPacket unavailable(UUID droneId) {
        return new SignalLinkSnapshotS2CPacket(
                droneId, false, SignalRouteType.DIRECT, SignalLinkState.LOST,
                0F, 0, 0, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 0, 0, 0L,
                unavailableChannels()
        );
    }

    public static void encode(SignalLinkSnapshotS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneId);
        buffer.writeBoolean(packet.available);
        // An unavailable packet puts only the id and the flag on the wire; decode rebuilds the
        // rest through unavailable.
        if (!packet.available) {
            return;
        }
        // The order of these writes is the wire format; decode reads the same fields in the same
        // order.
        buffer.m_130130_(packet.routeType.ordinal());
        buffer.m_130130_(packet.state.ordinal());
        buffer.writeFloat(packet.distanceBlocks);
        buffer.m_130130_(packet.strengthPermille);
        buffer.m_130130_(packet.latencyMilliseconds);
        buffer.m_130130_(packet.packetLossPermille);
        buffer.m_130130_(packet.interferencePermille);
        buffer.m_130130_(packet.videoJammingPermille);
        buffer.m_130130_(packet.telemetryJammingPermille);
        buffer.m_130130_(packet.affectingStationCount);
        buffer.m_130130_(packet.effectiveRangeBlocks);
        buffer.m_130130_(packet.transmitPowerPermille);
        buffer.m_130130_(packet.receiveQualityPermille);
        buffer.m_130130_(packet.antennaHealthPermille);
        buffer.m_130130_(packet.distanceLossPermille);
        buffer.m_130130_(packet.jammingLossPermille);
        buffer.m_130130_(packet.relayBonusPermille);
        buffer.m_130103_(packet.calculatedAtGameTime);
        // The channels go out in a fixed role order: control, video, telemetry, navigation. That
        // order matches the decodeChannel calls, which supply each channel's role, since no role
        // is written.
        encodeChannel(packet.channels.control(), buffer);
        encodeChannel(packet.channels.video(), buffer);
        encodeChannel(packet.channels.telemetry(), buffer);
        encodeChannel(packet.channels.navigation(), buffer);
        buffer.m_130130_(packet.channels.defaultSensor().ordinal());
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads below consume the buffer in
     * the order encode wrote it.
     */
    public static SignalLinkSnapshotS2CPacket decode(FriendlyByteBuf buffer) {
        UUID droneId = buffer.m_130259_();
        boolean available = buffer.readBoolean();
        if (!available) {
            return unavailable(droneId);
        }
        // An unknown ordinal does not fail here; enumAt falls back to DIRECT, LOST or NONE.
        return new SignalLinkSnapshotS2CPacket(
                droneId, true,
                enumAt(SignalRouteType.values(), buffer.m_130242_(), SignalRouteType.DIRECT),
                enumAt(SignalLinkState.values(), buffer.m_130242_(), SignalLinkState.LOST),
                buffer.readFloat(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130258_(),
                new DroneChannelBundleSnapshot(
                        decodeChannel(buffer, SignalRole.CONTROL),
                        decodeChannel(buffer, SignalRole.VIDEO),
                        decodeChannel(buffer, SignalRole.TELEMETRY),
                        decodeChannel(buffer, SignalRole.NAVIGATION),
                        enumAt(CameraSensorType.values(), buffer.m_130242_(), CameraSensorType.NONE)
                )
        );
    }

    /**
     * Marks the packet handled at once, while the client-side work is queued for later.
     */
    public static void handle(SignalLinkSnapshotS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork runs the bridge on the game's main thread rather than the network thread
        // that decoded the packet.
        context.enqueueWork(() -> ClientSignalPacketBridge.handle(packet));
        context.setPacketHandled(true);
    }

    /**
     * Non-finite input gives 0. For example, 87.36 becomes 873.6, rounds to 874, then passes
     * through permille.
     */
    private static int percentToPermille(double percent) {
        if (!Double.isFinite(percent)) {
            return 0;
        }
        // The int cast comes after rounding, so a huge percent saturates at Integer.MAX_VALUE
        // before permille bounds it.
        return permille((int) Math.round(percent * 10.0D));
    }

    /**
     * Bounds a value with m_14045_ between 0 and 1000; all the percentage-based fields go through
     * here.
     */
    private static int permille(int value) {
        return Mth.m_14045_(value, 0, 1000);
    }

    /**
     * Each channel is written as scaled integers: quality, loss and interference in tenths of a
     * percent, latency in whole milliseconds.
     */
    private static void encodeChannel(SignalChannelSnapshot channel, FriendlyByteBuf buffer) {
        buffer.m_130130_(channel.transport().ordinal());
        buffer.m_130130_(channel.frequencyBand().ordinal());
        buffer.m_130130_(channel.channel());
        buffer.m_130130_(percentToPermille(channel.qualityPercent()));
        // Latency is rounded and bounded here because the channel snapshot holds it as a double.
        buffer.m_130130_(Mth.m_14045_((int) Math.round(channel.latencyMilliseconds()), 0, 60_000));
        buffer.m_130130_(percentToPermille(channel.packetLossPercent()));
        buffer.m_130130_(percentToPermille(channel.interferencePercent()));
        buffer.m_130130_(channel.state().ordinal());
        buffer.writeBoolean(channel.encrypted());
        buffer.writeBoolean(channel.interceptableVideo());
    }

    /**
     * Reverses encodeChannel; the role is given by the caller's position in the bundle, not read
     * from the buffer.
     */
    private static SignalChannelSnapshot decodeChannel(FriendlyByteBuf buffer, SignalRole expectedRole) {
        SignalTransport transport = enumAt(SignalTransport.values(), buffer.m_130242_(), SignalTransport.NONE);
        SignalFrequencyBand band = enumAt(
                SignalFrequencyBand.values(), buffer.m_130242_(), SignalFrequencyBand.NONE
        );
        int channel = buffer.m_130242_();
        // Dividing by 10 turns the permille back into a percent, so 874 becomes 87.4. Some of the
        // original precision is lost on the round trip.
        double quality = buffer.m_130242_() / 10.0D;
        double latency = buffer.m_130242_();
        double packetLoss = buffer.m_130242_() / 10.0D;
        double interference = buffer.m_130242_() / 10.0D;
        SignalLinkState state = enumAt(
                SignalLinkState.values(), buffer.m_130242_(), SignalLinkState.LOST
        );
        // The two readBoolean calls are evaluated in order, giving encrypted first, then
        // interceptableVideo, to match encodeChannel.
        return new SignalChannelSnapshot(
                expectedRole, transport, band, channel, quality, latency, packetLoss,
                interference, state, buffer.readBoolean(), buffer.readBoolean()
        );
    }

    /**
     * Used both by the constructor's null fallback and by unavailable, so missing channel data
     * always looks the same to the client.
     */
    private static DroneChannelBundleSnapshot unavailableChannels() {
        return new DroneChannelBundleSnapshot(
                unavailableChannel(SignalRole.CONTROL),
                unavailableChannel(SignalRole.VIDEO),
                unavailableChannel(SignalRole.TELEMETRY),
                unavailableChannel(SignalRole.NAVIGATION),
                CameraSensorType.NONE
        );
    }

    /**
     * A lost channel reports 100% packet loss and no transport or band, and is marked encrypted
     * but not interceptable.
     */
    private static SignalChannelSnapshot unavailableChannel(SignalRole role) {
        return new SignalChannelSnapshot(
                role, SignalTransport.NONE, SignalFrequencyBand.NONE, 0,
                0.0D, 0.0D, 100.0D, 0.0D, SignalLinkState.LOST, true, false
        );
    }

    /**
     * Maps a decoded ordinal back to its constant. A negative or too-large index, say 7 for a
     * three-value enum, yields the fallback instead of throwing.
     */
    private static <T> T enumAt(T[] values, int index, T fallback) {
        return index >= 0 && index < values.length ? values[index] : fallback;
    }
}
