package dev.torvalia.combat;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.torvalia.skill.RogueSkills;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * The hurt hook: i-frames first, then the Rogue's damage rules.
 */
public final class CombatHandler {
    private CombatHandler() {}

    public static void init() {
        PlayerCombat.init();
        EntityEvent.LIVING_HURT.register((victim, source, amount) -> {
            // I-frames are checked first, so a protected player's hurt is cancelled before the
            // Rogue rules ever see it.
            if (victim instanceof ServerPlayer p && PlayerCombat.hasIFrames(p)) {
                return EventResult.interruptFalse();
            }
            // The Rogue rules run only on server levels. Any other level passes.
            if (victim.level() instanceof ServerLevel level) {
                return RogueSkills.onHurt(victim, source, amount, level);
            }
            return EventResult.pass();
        });
    }

    /** A direct hit: the attacker itself dealt it, not a projectile or other go-between. */
    public static boolean isMelee(DamageSource source) {
        // A null causing entity, as with falls or fire, is never melee. An arrow's direct entity
        // is the arrow, not its shooter.
        return source.getEntity() != null && source.getDirectEntity() == source.getEntity();
    }
}
