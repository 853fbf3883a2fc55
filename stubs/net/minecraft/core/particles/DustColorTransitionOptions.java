// Stand-in for Minecraft's dust particle fading between two colours (not the real game).
package net.minecraft.core.particles;

public record DustColorTransitionOptions(int fromColor, int toColor, float scale) implements ParticleOptions {
}
