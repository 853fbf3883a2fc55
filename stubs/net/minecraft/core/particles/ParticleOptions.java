// Stand-in for Minecraft's particle options (not the real game): what a particle looks like.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
