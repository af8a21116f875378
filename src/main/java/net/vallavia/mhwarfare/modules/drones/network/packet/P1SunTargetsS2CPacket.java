/*
 * Sends the server's list of candidate targets for one P1-Sun drone to the client, which hands it
 * to P1SunTargetClientState on the client thread. Each TargetEntry holds identity, type id,
 * position, velocity, distance and a selected flag. At most MAX_TARGETS entries are written, and
 * decode applies the same cap.
 */
package net.vallavia.mhwarfare.modules.drones.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.p1sun.P1SunTargetClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record P1SunTargetsS2CPacket(UUID droneUuid, List<TargetEntry> targets) {
    /**
     * This cap is shared by both ends, so a list of 30 targets sends only the first 24 in list
     * order.
     */
    private static final int MAX_TARGETS = 24;

    public static void encode(P1SunTargetsS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.droneUuid);
        int count = Math.min(MAX_TARGETS, msg.targets.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            TargetEntry target = msg.targets.get(i);
            buf.m_130077_(target.uuid);
            buf.m_130130_(target.entityId);
            // Type ids are limited to 64 characters on both write and read, so the two limits must
            // stay equal.
            buf.m_130072_(target.typeId, 64);
            buf.writeDouble(target.x);
            buf.writeDouble(target.y);
            buf.writeDouble(target.z);
            // Velocity and distance go over the wire as floats and come back widened to double,
            // losing precision, while positions stay full doubles.
            buf.writeFloat((float) target.velocityX);
            buf.writeFloat((float) target.velocityY);
            buf.writeFloat((float) target.velocityZ);
            buf.writeFloat((float) target.distance);
            buf.writeBoolean(target.selected);
        }
    }

    public static P1SunTargetsS2CPacket decode(FriendlyByteBuf buf) {
        UUID droneUuid = buf.m_130259_();
        // A negative or oversized count is pulled into 0..24 before the list is allocated.
        int count = Math.min(MAX_TARGETS, Math.max(0, buf.m_130242_()));
        List<TargetEntry> targets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            targets.add(new TargetEntry(
                    buf.m_130259_(),
                    buf.m_130242_(),
                    buf.m_130136_(64),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readBoolean()
            ));
        }
        // List.copyOf makes the decoded list unmodifiable before it reaches client state.
        return new P1SunTargetsS2CPacket(droneUuid, List.copyOf(targets));
    }

    public static void handle(P1SunTargetsS2CPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> P1SunTargetClientState.accept(msg.droneUuid, msg.targets));
        ctx.setPacketHandled(true);
    }

    public record TargetEntry(
            UUID uuid,
            int entityId,
            String typeId,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            double distance,
            boolean selected
    ) {
    }
}
