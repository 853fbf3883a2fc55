// Stand-in for Architectury's PlayerEvent (not the real library): join, quit and respawn.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Only join, quit and respawn; Architectury's PlayerEvent also has others, such as PLAYER_CLONE.
 */
public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = new Event<>(ls -> p -> List.copyOf(ls).forEach(l -> l.join(p)));
    Event<PlayerQuit> PLAYER_QUIT = new Event<>(ls -> p -> List.copyOf(ls).forEach(l -> l.quit(p)));
    Event<PlayerRespawn> PLAYER_RESPAWN = new Event<>(ls -> (p, end, reason) ->
            List.copyOf(ls).forEach(l -> l.respawn(p, end, reason)));

    interface PlayerJoin {
        void join(ServerPlayer player);
    }

    interface PlayerQuit {
        void quit(ServerPlayer player);
    }

    interface PlayerRespawn {
        void respawn(ServerPlayer newPlayer, boolean conqueredEnd, Entity.RemovalReason reason);
    }
}
