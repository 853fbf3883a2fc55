// Stand-in for Minecraft's network packet type (not the real game): what the server sends a client.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
