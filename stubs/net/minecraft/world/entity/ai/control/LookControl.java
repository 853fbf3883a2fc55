// Stand-in for Minecraft's LookControl (not the real game): turns a mob's head toward a point, a bounded
// step per tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;
    private Vec3 wanted;
    private float maxYaw, maxPitch;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity e, float maxYaw, float maxPitch) {
        setLookAt(e.getX(), e.getEyeY(), e.getZ(), maxYaw, maxPitch);
    }

    public void setLookAt(double x, double y, double z, float maxYaw, float maxPitch) {
        wanted = new Vec3(x, y, z);
        this.maxYaw = maxYaw;
        this.maxPitch = maxPitch;
    }

    /** One step toward the wanted point; a look request lasts one tick. */
    public void tick() {
        if (wanted == null) return;
        Vec3 d = wanted.subtract(mob.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Turns the body yaw here; Minecraft's look control turns the head.
        mob.setYRot(turn(mob.getYRot(), yaw, maxYaw));
        mob.setXRot(turn(mob.getXRot(), pitch, maxPitch));
        wanted = null;
    }

    private static float turn(float from, float to, float max) {
        float diff = ((to - from) % 360 + 540) % 360 - 180;
        return from + Math.max(-max, Math.min(max, diff));
    }
}
