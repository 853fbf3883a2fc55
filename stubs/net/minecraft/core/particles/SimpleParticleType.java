// Stand-in for Minecraft's plain particle type (not the real game).
package net.minecraft.core.particles;

public record SimpleParticleType(String id) implements ParticleOptions {
}
