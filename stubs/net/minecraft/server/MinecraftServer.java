// Stand-in for Minecraft's server (not the real game): one level, a player list and a tick counter.
package net.minecraft.server;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return overworld; }

    /**
     * Only the overworld; the real server also has Nether and End.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }

    /** One game tick: entities (movement, effects, goals, i-frames), then SERVER_POST. */
    public void tick() {
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick();
        TickEvent.SERVER_POST.invoker().tick(this);
    }

    /** SERVER_STOPPING, the players leave, then SERVER_STOPPED. */
    public void stop() {
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(this);
        playerList.removeAll();
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(this);
    }
}
