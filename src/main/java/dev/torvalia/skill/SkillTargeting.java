package dev.torvalia.skill;

import dev.torvalia.skill.fx.Fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Who a skill reaches: along the look line, or all around the player.
 */
public final class SkillTargeting {
    private SkillTargeting() {}

    /**
     * Living entities the look line crosses before the first block, nearest first, at most
     * {@code max}; {@code trail} is drawn every half block along the line.
     */
    public static List<LivingEntity> ray(ServerPlayer p, ServerLevel level, double range, int max,
                                         ParticleOptions trail) {
        Vec3 from = p.getEyePosition();
        Vec3 dir = p.getLookAngle();
        // Collider blocks stop the line and fluids do not. Passing the player keeps the clip from
        // stopping on itself.
        BlockHitResult block = level.clip(new ClipContext(from, from.add(dir.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // On a miss the line runs to full range.
        Vec3 end = block.getType() == HitResult.Type.MISS ? from.add(dir.scale(range))
                : block.getLocation();
        // The query box spans the whole segment plus a block, so every entity the line could cross
        // is a candidate. The 0.3 inflation lets near misses count.
        List<LivingEntity> hits = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0),
                e -> e != p && e.isAlive() && !e.isSpectator()
                        && e.getBoundingBox().inflate(0.3).clip(from, end).isPresent()));
        // Sorted by distance to the eye, so the cap below keeps the nearest.
        hits.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        Fx.beam(level, trail, from, end, 0.5);
        // subList is a view of hits. A list at or under max is returned whole.
        return hits.size() > max ? hits.subList(0, max) : hits;
    }

    /** Living monsters within {@code radius} of the player, nearest first. */
    public static List<LivingEntity> enemiesAround(ServerPlayer p, ServerLevel level, double radius) {
        List<LivingEntity> out = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(radius),
                e -> e instanceof Enemy && e.isAlive() && e.distanceToSqr(p) <= radius * radius));
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        return out;
    }
}
