// Stand-in for Minecraft's entity-velocity packet (not the real game).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundSetEntityMotionPacket(int id, Vec3 motion) implements Packet<Object> {
    public ClientboundSetEntityMotionPacket(Entity e) {
        this(e.getId(), e.getDeltaMovement());
    }
}
