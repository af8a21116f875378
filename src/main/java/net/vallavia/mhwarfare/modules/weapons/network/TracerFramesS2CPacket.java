/*
 * Carries batches of tracer frames for one dimension from the server to ClientTracers. Each frame
 * holds an id, a tick, pistol and ended flags, and an ordered list of samples; each sample has a
 * phase, a position and a glow. encode writes everything without checks. decode rebuilds the
 * frames and throws on any count or value outside the limits below, so senders must stay within
 * those limits for the client to accept the packet.
 */
package net.vallavia.mhwarfare.modules.weapons.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.vallavia.mhwarfare.modules.weapons.ballistics.BulletPhysics;
import net.vallavia.mhwarfare.modules.weapons.ballistics.TracerFrame;
import net.vallavia.mhwarfare.modules.weapons.client.ClientTracers;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record TracerFramesS2CPacket(ResourceLocation dimension, List<TracerFrame> frames) {
    public static void encode(TracerFramesS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.frames.size());
        for (TracerFrame frame : packet.frames) {
            buffer.m_130077_(frame.id());
            buffer.writeLong(frame.tick());
            buffer.writeBoolean(frame.pistol());
            buffer.writeBoolean(frame.ended());
            buffer.m_130130_(frame.samples().size());
            for (TracerFrame.Sample sample : frame.samples()) {
                buffer.writeFloat(sample.phase());
                buffer.writeDouble(sample.position().x());
                buffer.writeDouble(sample.position().y());
                buffer.writeDouble(sample.position().z());
                buffer.writeFloat(sample.glow());
            }
        }
    }

    public static TracerFramesS2CPacket decode(FriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.m_130281_();
        int count = buffer.m_130242_();
        // A packet may hold at most 64 frames; a count of zero is allowed and gives an empty list.
        if (count < 0 || count > 64)
            throw new IllegalArgumentException("Tracer frame count");

        List<TracerFrame> frames = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            UUID id = buffer.m_130259_();
            long tick = buffer.readLong();
            boolean pistol = buffer.readBoolean();
            boolean ended = buffer.readBoolean();
            int sampleCount = buffer.m_130242_();
            // Each frame needs 1 to 96 samples, so a frame with no samples is rejected.
            if (sampleCount < 1 || sampleCount > 96)
                throw new IllegalArgumentException("Tracer sample count");
            List<TracerFrame.Sample> samples = new ArrayList<>(sampleCount);
            // Starting below zero lets the first phase be any value from 0 up; after that, each
            // phase must be no smaller than the one before it.
            float previous = -1.0F;
            for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
                float phase = buffer.readFloat();
                BulletPhysics.Vector position = new BulletPhysics.Vector(
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble());
                float glow = buffer.readFloat();
                // A sample is rejected unless phase and glow are finite and within [0, 1], the
                // phase does not drop, the position's speed() is finite, y is within 10,000,000,
                // and x and z are within 30,000,000. For example, phases 0.0, 0.4, 0.4, 0.9 pass,
                // while 0.6 followed by 0.5 throws.
                if (!Float.isFinite(phase) || phase < 0.0F || phase < previous ||
                        phase > 1.0F ||
                        !Double.isFinite(position.speed()) ||
                        Math.abs(position.y()) > 10_000_000 ||
                        Math.abs(position.x()) > 30_000_000 ||
                        Math.abs(position.z()) > 30_000_000 ||
                        !Float.isFinite(glow) || glow < 0.0F || glow > 1.0F)
                    throw new IllegalArgumentException("Invalid tracer sample");
                previous = phase;
                samples.add(new TracerFrame.Sample(phase, position, glow));
            }
            frames.add(new TracerFrame(id, tick, pistol, ended, samples));
        }
        // List.copyOf returns an unmodifiable list, so the decoded frames cannot be changed
        // afterwards.
        return new TracerFramesS2CPacket(dimension, List.copyOf(frames));
    }

    public static void handle(TracerFramesS2CPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientTracers.accept(packet));
        context.setPacketHandled(true);
    }
}
