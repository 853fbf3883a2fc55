package dev.torvalia.skill;

import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;

import net.minecraft.server.level.ServerPlayer;

/**
 * Mana: kept in PlayerData within 0..max, regenerated for every player.
 */
public final class ManaState {
    /** Share of max mana restored every {@link #REGEN_TICKS} ticks. */
    public static final double REGEN_SHARE = 0.05;
    public static final int REGEN_TICKS = 20;

    private ManaState() {}

    /** No class means no mana; otherwise 40 plus 4 per level. */
    public static double max(PlayerData d) {
        // Level 1 gives 44 and level 10 gives 80.
        return d.classId == null ? 0 : 40 + 4 * d.level;
    }

    public static double get(ServerPlayer p) {
        return PlayerDataStore.of(p).mana;
    }

    public static void set(ServerPlayer p, double mana) {
        PlayerData d = PlayerDataStore.of(p);
        // Clamped to 0..max. With no class, max is 0, so mana stays 0.
        d.mana = Math.max(0, Math.min(max(d), mana));
    }

    public static void add(ServerPlayer p, double amount) {
        set(p, get(p) + amount);
    }

    /** Takes the cost only when the player has it all. */
    public static boolean spend(ServerPlayer p, int cost) {
        double have = get(p);
        // Too little mana leaves it untouched and returns false.
        if (have < cost) return false;
        set(p, have - cost);
        return true;
    }

    public static void init() {
        TickEvent.SERVER_POST.register(server -> {
            // Every 20 ticks each player gets 5 % of max, e.g. 4 at level 10.
            if (server.getTickCount() % REGEN_TICKS != 0) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                add(p, max(PlayerDataStore.of(p)) * REGEN_SHARE);
                SkillHandler.sendMana(p, false);
            }
        });
    }
}
