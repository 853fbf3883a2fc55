/*
 * Scales skill numbers by 1 + 0.005 × player level: level 20 gives 1.1, so 10 damage becomes 11
 * and 100 ticks become 110.
 */
package dev.torvalia.skill;

import dev.torvalia.data.PlayerDataStore;

import net.minecraft.server.level.ServerPlayer;

/**
 * Skill damage and durations grow by 0.5 % per player level.
 */
public final class Proficiency {
    public static final double PER_LEVEL = 0.005;

    private Proficiency() {}

    private static double factor(ServerPlayer p) {
        return 1.0 + PER_LEVEL * PlayerDataStore.of(p).level;
    }

    public static float damage(ServerPlayer p, float amount) {
        return (float) (amount * factor(p));
    }

    public static int duration(ServerPlayer p, int ticks) {
        // Rounds half up: at level 1, 100 ticks become 100.5, which rounds to 101.
        return (int) Math.round(ticks * factor(p));
    }
}
