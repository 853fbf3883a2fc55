// Stand-in for Minecraft's NearestAttackableTargetGoal (not the real game): now and then picks the nearest
// living, visible-enough entity of a class within follow range as the mob's target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> targetType;
    private final boolean mustSee;
    private LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(5) != 0) return false; // looks around about every 10 ticks
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE), best = Double.MAX_VALUE;
        target = null;
        for (T t : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4, range),
                t -> inReach(t) && (!mustSee || mob.getSensing().hasLineOfSight(t)))) {
            double d = mob.distanceToSqr(t);
            if (d < best) {
                best = d;
                target = t;
            }
        }
        return target != null;
    }

    /** Alive, not a spectator, not invulnerable, and within range (an invisible one only up close). */
    private boolean inReach(LivingEntity t) {
        // The game scales the invisible factor by the armor worn; here it is always 0.07.
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE) * (t.hasEffect(MobEffects.INVISIBILITY) ? 0.07 : 1);
        return t != mob && t.isAlive() && !t.isSpectator() && !t.isInvulnerable() && t.level() == mob.level()
                && mob.distanceToSqr(t) <= range * range;
    }

    @Override
    public boolean canContinueToUse() { return mob.getTarget() == target && target != null && inReach(target); }

    @Override
    public void start() { mob.setTarget(target); }

    @Override
    public void stop() {
        if (mob.getTarget() == target) mob.setTarget(null);
        target = null;
    }
}
