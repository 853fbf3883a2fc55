/*
 * Hands out one mutable PlayerData per player UUID, created empty on first lookup; later calls
 * return the same object, so callers change it in place, and entries are kept in memory without
 * ever being removed here.
 */
package dev.torvalia.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Keeps one PlayerData per player UUID, in memory. */
public final class PlayerDataStore {
    private static final Map<UUID, PlayerData> DATA = new HashMap<>();

    private PlayerDataStore() {}

    public static PlayerData of(ServerPlayer p) {
        return DATA.computeIfAbsent(p.getUUID(), id -> new PlayerData());
    }
}
