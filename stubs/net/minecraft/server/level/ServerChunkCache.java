// Stand-in for Minecraft's ServerChunkCache (not the real game): which entities are tracked for clients.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Set<Entity> tracked = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** Stops tracking: the other players in the level are told to remove the entity. */
    public void removeEntity(Entity e) {
        if (!tracked.remove(e)) return;
        for (ServerPlayer p : level.players()) {
            // Tells every other player, not just trackers.
            if (p != e) p.connection.send(new ClientboundRemoveEntitiesPacket(e.getId()));
        }
    }

    /** Starts tracking again, as when an entity first appears. */
    public void addEntity(Entity e) { tracked.add(e); }
}
