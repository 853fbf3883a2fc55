// Stand-in for Minecraft's custom payload type (not the real game): a mod's own packet body.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
