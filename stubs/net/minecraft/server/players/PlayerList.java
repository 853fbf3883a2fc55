// Stand-in for Minecraft's PlayerList (not the real game): joins, quits and respawns players.
package net.minecraft.server.players;

import dev.architectury.event.events.common.PlayerEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getName().getString().equals(name)) return p;
        return null;
    }

    /** Adds the player to its level and the list, then fires PLAYER_JOIN. */
    public void placeNewPlayer(ServerPlayer p) {
        p.unsetRemoved();
        p.level().addFreshEntity(p);
        players.add(p);
        PlayerEvent.PLAYER_JOIN.invoker().join(p);
    }

    /** Fires PLAYER_QUIT, then takes the player out of its level and the list. */
    public void remove(ServerPlayer p) {
        PlayerEvent.PLAYER_QUIT.invoker().quit(p);
        p.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(p);
    }

    public void removeAll() {
        for (ServerPlayer p : List.copyOf(players)) remove(p);
    }

    /** Brings a dead (or living) player back at full health without effects, then fires PLAYER_RESPAWN. */
    public ServerPlayer respawn(ServerPlayer p) {
        // Returns the same object; the real respawn builds a new player and discards the old.
        boolean wasDead = p.isDeadOrDying();
        p.remove(Entity.RemovalReason.DISCARDED);
        p.unsetRemoved();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.setDeltaMovement(0, 0, 0);
        p.level().addFreshEntity(p);
        PlayerEvent.PLAYER_RESPAWN.invoker().respawn(p, false,
                wasDead ? Entity.RemovalReason.KILLED : Entity.RemovalReason.DISCARDED);
        return p;
    }
}
