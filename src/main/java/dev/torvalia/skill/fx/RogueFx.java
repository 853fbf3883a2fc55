package dev.torvalia.skill.fx;

import dev.torvalia.sound.TorvaliaSounds;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Rogue's particle effects, one per skill beat. The timed ones keep
 * drawing every tick until their time is up or their entity is gone.
 */
public final class RogueFx {
    private static final int SHADOW = 0x3A1455, BLOOD = 0x9E1010, VENOM = 0x5BC236, BLACK = 0x000000;
    /** Plain blade colour, shared with the knife slash. */
    static final int STEEL = 0xC0C0C8;

    private RogueFx() {}

    /** Runs {@code draw} with the tick index for {@code ticks} ticks while {@code e} lives. */
    private static void during(LivingEntity e, int ticks, IntConsumer draw) {
        // A one-element array, so the lambda can advance a counter it captures.
        int[] t = {0};
        Tasks.run((server, now) -> {
            // True ends the job. The check comes before drawing, so draw gets indices 0 to ticks -
            // 1 and never runs after e dies or is removed.
            if (!e.isAlive() || e.isRemoved() || t[0] >= ticks) return true;
            draw.accept(t[0]++);
            return false;
        });
    }

    static Vec3 chest(LivingEntity e) {
        // getY(0.6) is 60% up the bounding box, so the point scales with the entity's height.
        return new Vec3(e.getX(), e.getY(0.6), e.getZ());
    }

    /** The horizontal unit vector to the right of where {@code e} looks. */
    private static Vec3 side(LivingEntity e) {
        Vec3 l = e.getLookAngle();
        Vec3 f = new Vec3(l.x, 0, l.z);
        // Looking straight up or down leaves no horizontal part; this falls back to +z rather than
        // normalise a zero vector.
        f = f.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : f.normalize();
        // (x, z) to (-z, x) turns forward a quarter turn. Facing +z, this gives -x.
        return new Vec3(-f.z, 0, f.x);
    }

    /** Smoke where a cloak breaks. */
    public static void puff(ServerLevel level, Vec3 at, double spread, int count) {
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, count,
                spread * 0.3, spread * 0.4, spread * 0.3, 0.02);
        // The ring sits 0.9 below at, with twice as many points as smoke particles.
        Fx.ring(level, ParticleTypes.SMOKE, at.add(0, -0.9, 0), spread * 0.5, count * 2);
    }

    /** A strike line from the Rogue and a spray of blood and crits. */
    public static void backstab(LivingEntity victim, ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 c = chest(victim);
        Fx.beam(level, Fx.fade(SHADOW, BLOOD, 1.0F), p.getEyePosition(), c, 0.3);
        level.sendParticles(Fx.dust(BLOOD, 1.4F), c.x, c.y, c.z, 14, 0.25, 0.3, 0.25, 0.0);
        level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 10, 0.3, 0.3, 0.3, 0.4);
    }

    /** Venom splashing on a poisoned victim. */
    public static void venomHit(ServerLevel level, LivingEntity victim) {
        Vec3 c = chest(victim);
        level.sendParticles(Fx.dust(VENOM, 1.1F), c.x, c.y, c.z, 10, 0.3, 0.4, 0.3, 0.0);
        Fx.ring(level, Fx.fade(VENOM, 0x1E4010, 0.8F), victim.position().add(0, 0.1, 0), 0.6, 8);
    }

    /** A diagonal cut across the target, square to the Rogue's look. */
    public static void cut(ServerLevel level, ServerPlayer p, LivingEntity target) {
        Vec3 c = chest(target), s = side(p).scale(0.6);
        Fx.beam(level, Fx.dust(SHADOW, 0.9F), c.add(s).add(0, 0.35, 0),
                c.subtract(s).add(0, -0.35, 0), 0.15);
    }

    /** A smoke burst at the start and an ink trail for the dash. */
    public static void shadowStep(ServerPlayer p) {
        p.level().sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 0.5, p.getZ(),
                10, 0.3, 0.4, 0.3, 0.02);
        // The position is read each tick, so the trail follows the dash for six ticks.
        during(p, 6, t -> p.level().sendParticles(ParticleTypes.SQUID_INK,
                p.getX(), p.getY() + 0.8, p.getZ(), 3, 0.2, 0.4, 0.2, 0.0));
    }

    /** A steel line to each knife's target. */
    public static void knives(ServerPlayer p, List<LivingEntity> hits) {
        for (LivingEntity e : hits) {
            Vec3 c = chest(e);
            Fx.beam(p.level(), Fx.dust(STEEL, 0.7F), p.getEyePosition(), c, 0.5);
            p.level().sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 6, 0.2, 0.2, 0.2, 0.2);
        }
    }

    /** A blood-red halo over the marked target while the mark lasts. */
    public static void mark(LivingEntity t, int ticks) {
        // Only a ServerLevel can send particles; otherwise nothing is drawn.
        if (!(t.level() instanceof ServerLevel level)) return;
        during(t, ticks, i -> {
            // One ring every fifth tick, 0.3 above the head.
            if (i % 5 == 0) Fx.ring(level, Fx.dust(BLOOD, 0.9F),
                    t.position().add(0, t.getBbHeight() + 0.3, 0), 0.4, 8);
        });
    }

    /** Venom coating the blade hand. */
    public static void venomStart(ServerPlayer p) {
        // The hand is taken as 0.4 to the right of the eyes and 0.6 below them.
        Vec3 h = p.getEyePosition().add(side(p).scale(0.4)).add(0, -0.6, 0);
        p.level().sendParticles(Fx.fade(VENOM, 0x1E4010, 1.2F), h.x, h.y, h.z,
                12, 0.1, 0.2, 0.1, 0.0);
        Fx.ringOut(p.level(), Fx.dust(VENOM, 1.0F), p.position().add(0, 1.0, 0), 0.4, 16, 0.15);
    }

    /** A fading shadow silhouette left where the Rogue stood, with a whoosh. */
    public static void afterimage(ServerPlayer p) {
        ParticleOptions ghost = Fx.fade(SHADOW, BLACK, 1.3F);
        // Layers every 0.3 blocks from 0.1 to just under the box height, so a 1.8-tall player gets
        // six.
        for (double y = 0.1; y < p.getBbHeight(); y += 0.3) {
            p.level().sendParticles(ghost, p.getX(), p.getY() + y, p.getZ(), 3, 0.15, 0.05, 0.15, 0.0);
        }
        Tasks.sound(p, p.level(), TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 1.8f);
    }

    /** The Rogue stepping out of the shadows at {@code at}. */
    public static void arrival(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1.0, at.z, 16, 0.3, 0.6, 0.3, 0.1);
        Fx.ringOut(level, ParticleTypes.SQUID_INK, at.add(0, 0.1, 0), 0.3, 12, 0.2);
    }

    /** A bang and a wide smoke cloud. */
    public static void smokeBomb(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 o = p.position();
        level.sendParticles(ParticleTypes.EXPLOSION, o.x, o.y + 0.5, o.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, o.x, o.y + 1.0, o.z, 60, 2.5, 1.0, 2.5, 0.02);
        Fx.ringOut(level, ParticleTypes.POOF, o.add(0, 0.3, 0), 0.6, 24, 0.4);
    }

    /** Knives flying out all around at chest height. */
    public static void fan(ServerPlayer p) {
        Vec3 o = p.position().add(0, 1.0, 0);
        Fx.ringOut(p.level(), ParticleTypes.CRIT, o, 0.5, 24, 0.8);
        Fx.ring(p.level(), ParticleTypes.SWEEP_ATTACK, o, 2.0, 8);
    }

    /** A falling blade of blood onto the target. */
    public static void execute(ServerPlayer p, LivingEntity t) {
        ServerLevel level = p.level();
        Fx.beam(level, Fx.dust(BLOOD, 1.8F), t.position().add(0, t.getBbHeight() + 1.5, 0),
                t.position(), 0.2);
        Fx.ringOut(level, Fx.dust(BLOOD, 1.2F), t.position().add(0, 0.2, 0), 0.5, 20, 0.3);
    }

    /** Two shadow blades circling the Rogue while the dance lasts. */
    public static void dance(ServerPlayer p, int ticks) {
        ParticleOptions blade = Fx.fade(SHADOW, BLACK, 1.0F);
        during(p, ticks, i -> {
            for (int k = 0; k < 2; k++) {
                // The two blades are half a turn apart. They advance 0.45 radians a tick, about
                // one turn per 14 ticks, and bob 0.3 around 1.0 up.
                double a = i * 0.45 + Math.PI * k;
                Fx.put(p.level(), blade, p.position().add(Math.cos(a) * 0.9,
                        1.0 + 0.3 * Math.sin(i * 0.2), Math.sin(a) * 0.9));
            }
        });
    }

    /** A shadow shockwave as Thousand Cuts begins. */
    public static void cutsStart(ServerPlayer p) {
        Fx.ringOut(p.level(), Fx.dust(SHADOW, 1.4F), p.position().add(0, 0.5, 0), 1.0, 32, 0.9);
        p.level().sendParticles(ParticleTypes.SQUID_INK, p.getX(), p.getY() + 1.0, p.getZ(),
                20, 0.4, 0.6, 0.4, 0.05);
    }

    /** Slashes and crits on one Thousand Cuts target. */
    public static void flurry(ServerLevel level, LivingEntity t) {
        Vec3 c = chest(t);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 3, 0.4, 0.3, 0.4, 0.0);
        level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 8, 0.3, 0.4, 0.3, 0.3);
    }

    /** Soul flames at the feet of a bound mob while it is held. */
    public static void bindMark(LivingEntity mob, int ticks) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        during(mob, ticks, i -> {
            // Flames every tenth tick only, keeping the held mark sparse.
            if (i % 10 == 0) Fx.ring(level, ParticleTypes.SOUL_FIRE_FLAME,
                    mob.position().add(0, 0.1, 0), 0.7, 10);
        });
    }

    /** A shadow circle under the Rogue while the possession lasts. */
    public static void possession(ServerPlayer p, int ticks) {
        during(p, ticks, i -> {
            // One ring every fifth tick, 0.1 above the ground.
            if (i % 5 == 0) Fx.ring(p.level(), Fx.dust(SHADOW, 1.2F), p.position().add(0, 0.1, 0), 1.2, 14);
        });
    }

    /** A shadow arm rising from the ground on the Rogue's side of the target. */
    public static void arm(ServerLevel level, ServerPlayer p, LivingEntity t) {
        // Flattened to the ground plane.
        Vec3 to = p.position().subtract(t.position()).multiply(1, 0, 1);
        // A Rogue standing in the target's column gives a zero vector, so the arm starts at the
        // target's feet. Otherwise it starts 0.8 toward the Rogue.
        Vec3 base = t.position().add(to.lengthSqr() < 1.0e-4 ? Vec3.ZERO : to.normalize().scale(0.8));
        Vec3 c = chest(t);
        Fx.beam(level, Fx.fade(SHADOW, BLACK, 1.1F), base, c, 0.2);
        Fx.put(level, ParticleTypes.SWEEP_ATTACK, c);
    }

    /** The binding thread from the Rogue to a bound mob. */
    public static void chain(ServerLevel level, ServerPlayer p, LivingEntity m) {
        // Runs from 0.9 above the Rogue's feet to the mob's mid-height.
        Fx.beam(level, Fx.dust(SHADOW, 0.7F), p.position().add(0, 0.9, 0),
                m.position().add(0, m.getBbHeight() * 0.5, 0), 0.6);
    }

    /** A thin shadow thread between two points. */
    public static void thread(ServerLevel level, Vec3 from, Vec3 to) {
        Fx.beam(level, Fx.fade(SHADOW, BLACK, 0.8F), from, to, 0.35);
    }

    /** The Rogue sinking into a shadow. */
    public static void meld(ServerPlayer p) {
        Fx.ring(p.level(), ParticleTypes.LARGE_SMOKE, p.position().add(0, 0.1, 0), 0.8, 10);
        p.level().sendParticles(ParticleTypes.SQUID_INK, p.getX(), p.getY() + 1.0, p.getZ(),
                16, 0.3, 0.6, 0.3, 0.02);
    }
}
