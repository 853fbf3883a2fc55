// Stand-in for Minecraft's coloured dust particle (not the real game).
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
