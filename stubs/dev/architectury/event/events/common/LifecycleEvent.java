// Stand-in for Architectury's LifecycleEvent (not the real library): server stopping and stopped.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    Event<ServerState> SERVER_STOPPING = state();
    Event<ServerState> SERVER_STOPPED = state();

    private static Event<ServerState> state() {
        return new Event<>(ls -> s -> List.copyOf(ls).forEach(l -> l.stateChanged(s)));
    }

    interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
