// Stand-in for Minecraft's PathNavigation (not the real game): walks a mob in a straight line to a spot.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) {
        goal = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean moveTo(Entity e, double speed) { return moveTo(e.getX(), e.getY(), e.getZ(), speed); }

    public void stop() { goal = null; }

    /** Sets the horizontal motion toward the spot at the mob's movement speed; done within half a block. */
    public void tick() {
        if (goal == null) return;
        Vec3 to = goal.subtract(mob.position()).multiply(1, 0, 1);
        if (to.lengthSqr() < 0.25) {
            goal = null;
            return;
        }
        Vec3 step = to.normalize().scale(mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speed);
        mob.setDeltaMovement(step.x, mob.getDeltaMovement().y, step.z);
        mob.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
    }
}
