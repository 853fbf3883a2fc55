package dev.torvalia.skill.fx;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Particle shapes shared by the skill and mob effects, all sent through
 * {@code level.sendParticles}.
 */
public final class Fx {

    private Fx() {}

    /** Coloured dust of the given size. */
    public static ParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(rgb, size);
    }

    /** Dust that fades from one colour to another. */
    public static ParticleOptions fade(int rgbFrom, int rgbTo, float size) {
        return new DustColorTransitionOptions(rgbFrom, rgbTo, size);
    }

    /** One still particle at {@code at}. */
    public static void put(ServerLevel level, ParticleOptions particle, Vec3 at) {
        // A count of 1 with zero spread and speed places the particle exactly at the point.
        level.sendParticles(particle, at.x, at.y, at.z, 1, 0, 0, 0, 0);
    }

    /** A flat circle of {@code points} particles around {@code centre}. */
    public static void ring(ServerLevel level, ParticleOptions particle, Vec3 centre,
                            double radius, int points) {
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced from +x: with 8 points, one every 45 degrees.
            double a = 2 * Math.PI * i / points;
            put(level, particle, centre.add(Math.cos(a) * radius, 0, Math.sin(a) * radius));
        }
    }

    /**
     * A circle whose particles fly outward at {@code speed}: a count of 0 makes
     * the offset the particle's direction of motion.
     */
    public static void ringOut(ServerLevel level, ParticleOptions particle, Vec3 centre,
                               double radius, int points, double speed) {
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            double cx = Math.cos(a), cz = Math.sin(a);
            level.sendParticles(particle, centre.x + cx * radius, centre.y, centre.z + cz * radius,
                    0, cx, 0, cz, speed);
        }
    }

    /** A straight line from {@code from} to {@code to}, a particle every {@code step} blocks. */
    public static void beam(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to,
                            double step) {
        Vec3 d = to.subtract(from);
        // n counts whole steps. 2.3 blocks at step 0.5 gives n = 4 and five particles, the last
        // exactly at to.
        int n = (int) (d.length() / step);
        for (int i = 0; i <= n; i++) {
            // A line shorter than one step draws one particle at from, which avoids dividing 0 by
            // 0.
            put(level, particle, n == 0 ? from : from.add(d.scale((double) i / n)));
        }
    }
}
