/*
 * Carries a drone's route from the server to the ground-station client. encode writes the id,
 * enabled flag, active index, up to 128 mission points, the FP1 mission mode and an optional
 * strike point. decode reads them back in the same order, and handle passes the result to
 * GroundStationRouteClientState.apply inside the queued client task.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.client.groundstation.GroundStationRouteClientState;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1MissionMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public record GroundStationRouteSyncS2CPacket(UUID droneId, boolean enabled, int activeIndex,
                                              List<DroneRouteData.MissionPoint> missionPoints,
                                              FP1MissionMode fp1MissionMode, BlockPos fp1StrikePoint) {
    public static void encode(GroundStationRouteSyncS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.droneId);
        buffer.writeBoolean(packet.enabled);
        buffer.m_130130_(packet.activeIndex);
        // Math.max(16, 128) is 128, so at most 128 points are written; a 200-point route sends
        // only its first 128. decode applies the same cap, so both sides agree on the count.
        int count = Math.min(packet.missionPoints.size(), Math.max(16, 128));
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            // Each point is sanitized before writing, and decode sanitizes it again on arrival.
            DroneRouteData.MissionPoint point = packet.missionPoints.get(index).sanitized();
            GroundStationRoutePositionCodec.write(buffer, point.position());
            buffer.m_130130_(point.command().ordinal());
            buffer.m_130130_(point.radiusBlocks());
            buffer.m_130130_(point.waitSeconds());
            buffer.m_130130_(point.targetSpeedBlocksPerSecond());
        }
        // A null mode is written as FLIGHT, and a presence flag goes before the strike point so
        // that a null strike point survives the round trip.
        FP1MissionMode mode = packet.fp1MissionMode == null ? FP1MissionMode.FLIGHT : packet.fp1MissionMode;
        buffer.m_130130_(mode.id());
        buffer.writeBoolean(packet.fp1StrikePoint != null);
        if (packet.fp1StrikePoint != null) {
            GroundStationRoutePositionCodec.write(buffer, packet.fp1StrikePoint);
        }
    }

    public static GroundStationRouteSyncS2CPacket decode(FriendlyByteBuf buffer) {
        UUID droneId = buffer.m_130259_();
        boolean enabled = buffer.readBoolean();
        // A negative active index is raised to 0 here.
        int activeIndex = Math.max(0, buffer.m_130242_());
        // The count is passed through Mth with 0 and the same 128 cap before it sizes the list and
        // drives the read loop.
        int count = Mth.m_14045_(buffer.m_130242_(), 0, Math.max(16, 128));
        List<DroneRouteData.MissionPoint> points = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            points.add(new DroneRouteData.MissionPoint(
                    GroundStationRoutePositionCodec.read(buffer),
                    DroneRouteData.MissionCommand.fromId(buffer.m_130242_()),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_()).sanitized());
        }
        FP1MissionMode mode = FP1MissionMode.fromId(buffer.m_130242_());
        BlockPos strikePoint = buffer.readBoolean()
                ? GroundStationRoutePositionCodec.read(buffer) : null;
        // List.copyOf hands the client state an unmodifiable list.
        return new GroundStationRouteSyncS2CPacket(droneId, enabled, activeIndex, List.copyOf(points), mode, strikePoint);
    }

    public static void handle(GroundStationRouteSyncS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> GroundStationRouteClientState.apply(
                packet.droneId, packet.enabled, packet.activeIndex, packet.missionPoints,
                packet.fp1MissionMode, packet.fp1StrikePoint));
        context.setPacketHandled(true);
    }

}
