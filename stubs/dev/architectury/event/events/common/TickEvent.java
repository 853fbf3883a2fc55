// Stand-in for Architectury's TickEvent (not the real library): after each server tick.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public interface TickEvent {
    Event<Server> SERVER_POST = new Event<>(ls -> s -> List.copyOf(ls).forEach(l -> l.tick(s)));

    interface Server {
        void tick(MinecraftServer server);
    }
}
