// Stand-in for net.minecraft.network.PacketSendListener (callbacks of a sent packet; none are made here).
package net.minecraft.network;

public interface PacketSendListener {
}
