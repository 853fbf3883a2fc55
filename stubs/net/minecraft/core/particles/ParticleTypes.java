// Stand-in for Minecraft's particle types (not the real game): the ones this mod draws.
package net.minecraft.core.particles;

/**
 * Each type here is a record compared by its id string, whereas the game's particle types are
 * registry entries compared by identity.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType("minecraft:angry_villager");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("minecraft:cloud");
    public static final SimpleParticleType CRIT = new SimpleParticleType("minecraft:crit");
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("minecraft:explosion");
    public static final SimpleParticleType HEART = new SimpleParticleType("minecraft:heart");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("minecraft:large_smoke");
    public static final SimpleParticleType POOF = new SimpleParticleType("minecraft:poof");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("minecraft:portal");
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("minecraft:reverse_portal");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("minecraft:smoke");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("minecraft:soul_fire_flame");
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType("minecraft:squid_ink");
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType("minecraft:sweep_attack");

    private ParticleTypes() {}
}
