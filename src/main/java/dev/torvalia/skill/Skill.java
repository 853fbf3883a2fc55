package dev.torvalia.skill;

import dev.torvalia.data.PlayerData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A castable skill: mana cost, owning class, unlock level and what it does.
 */
public record Skill(String id, int cost, String classId, int unlockLevel, Cast cast) {

    /** Casts the skill; false means nothing happened and the mana is refunded. */
    @FunctionalInterface
    public interface Cast {
        boolean cast(ServerPlayer p, ServerLevel level, PlayerData data);
    }

    /**
     * Builds the translation key from the id, so id "vanish" gives "skill.torvalia.vanish".
     */
    public String nameKey() {
        return "skill.torvalia." + id;
    }
}
