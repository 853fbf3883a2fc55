// Stand-in for Minecraft's remove-entities packet (not the real game).
package net.minecraft.network.protocol.game;

import java.util.Arrays;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... ids) implements Packet<Object> {
    @Override
    public String toString() { return "ClientboundRemoveEntitiesPacket" + Arrays.toString(ids); }
}
