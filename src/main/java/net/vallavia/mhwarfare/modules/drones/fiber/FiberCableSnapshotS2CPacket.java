/*
 * Carries cable segments for one dimension from server to client. encode writes each segment's
 * fields in a fixed order, and decode reads them back in that same order. Decode throws on a count
 * above MAX_SEGMENTS or on any out-of-range segment, which rejects the whole packet. handle passes
 * the decoded packet to ClientFiberCables through the network context's work queue.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.drones.client.fiber.ClientFiberCables;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record FiberCableSnapshotS2CPacket(
    ResourceLocation dimension, List<FiberCableSnapshotS2CPacket.Segment> segments) {
  public static final int MAX_SEGMENTS = 512;

  /**
   * After decode, remainingTicks lies within 0..1200 and a broken segment has both anchors set to
   * -1.
   */
  public record Segment(
      UUID cable, int index, Vec3 a, Vec3 b, int anchorA, int anchorB, boolean broken,
      int remainingTicks) {}

  public static void encode(FiberCableSnapshotS2CPacket packet, FriendlyByteBuf buffer) {
    buffer.m_130085_(packet.dimension);
    buffer.m_130130_(packet.segments.size());
    for (Segment s : packet.segments) {
      buffer.m_130077_(s.cable);
      buffer.m_130130_(s.index);
      write(buffer, s.a);
      write(buffer, s.b);
      buffer.writeInt(s.anchorA);
      buffer.writeInt(s.anchorB);
      buffer.writeBoolean(s.broken);
      buffer.m_130130_(s.remainingTicks);
    }
  }

  public static FiberCableSnapshotS2CPacket decode(FriendlyByteBuf buffer) {
    ResourceLocation dimension = buffer.m_130281_();
    int count = buffer.m_130242_();
    // Checked before the list is allocated, so the count can't size it beyond the limit.
    if (count < 0 || count > MAX_SEGMENTS) {
      throw new IllegalArgumentException("Fiber segment count");
    }
    List<Segment> segments = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      UUID cable = buffer.m_130259_();
      int index = buffer.m_130242_();
      Vec3 a = read(buffer);
      Vec3 b = read(buffer);
      int anchorA = buffer.readInt();
      int anchorB = buffer.readInt();
      boolean broken = buffer.readBoolean();
      int remainingTicks = buffer.m_130242_();
      if (remainingTicks < 0
          || remainingTicks > 1_200
          || index < 0
          || index >= FiberCablePath.MAX_NODES
          || !FiberCablePath.finite(a)
          || !FiberCablePath.finite(b)
          || a.m_82557_(b) > 4_096.0) {
        throw new IllegalArgumentException("Invalid fiber segment");
      }
      segments.add(
          new Segment(cable, index, a, b, broken ? -1 : anchorA, broken ? -1 : anchorB, broken,
              remainingTicks));
    }
    // Stored as an immutable copy.
    return new FiberCableSnapshotS2CPacket(dimension, List.copyOf(segments));
  }

  private static void write(FriendlyByteBuf b, Vec3 v) {
    b.writeDouble(v.f_82479_);
    b.writeDouble(v.f_82480_);
    b.writeDouble(v.f_82481_);
  }

  private static Vec3 read(FriendlyByteBuf b) {
    return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
  }

  public static void handle(
      FiberCableSnapshotS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
    NetworkEvent.Context context = supplier.get();
    // The client update runs through enqueueWork rather than directly on the thread that delivered
    // the packet.
    context.enqueueWork(() -> ClientFiberCables.accept(packet));
    context.setPacketHandled(true);
  }
}
