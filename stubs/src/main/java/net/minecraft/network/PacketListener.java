// Stand-in for net.minecraft.network.PacketListener: receives packets of one protocol side.
package net.minecraft.network;

public interface PacketListener {
}
