// Stand-in for Minecraft's DamageSources (not the real game): the level's damage source factory.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final DamageType GENERIC = DamageType.of("generic"), MAGIC = DamageType.of("magic"),
            INDIRECT_MAGIC = DamageType.of("indirect_magic"), WITHER = DamageType.of("wither"),
            PLAYER_ATTACK = DamageType.of("player_attack"), ARROW = DamageType.of("arrow"), GENERIC_KILL = DamageType.of("generic_kill");

    /**
     * Each call builds a new source here, whereas the game's factory returns one shared instance
     * for these parameterless sources.
     */
    public DamageSource generic() { return new DamageSource(GENERIC, null, null); }

    public DamageSource magic() { return new DamageSource(MAGIC, null, null); }

    public DamageSource wither() { return new DamageSource(WITHER, null, null); }

    /** Bypasses invulnerability. */
    public DamageSource genericKill() { return new DamageSource(GENERIC_KILL, null, null); }

    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return new DamageSource(INDIRECT_MAGIC, direct, causing);
    }

    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER_ATTACK, player, player); }

    public DamageSource arrow(Entity arrow, Entity shooter) { return new DamageSource(ARROW, arrow, shooter); }
}
