// Stand-in for Minecraft's Sensing (not the real game): line of sight by a block ray cast, eye to eye.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }

    /**
     * Unlike the game, there is no 128-block cutoff and no per-tick cache of seen entities.
     */
    public boolean hasLineOfSight(Entity e) {
        return e.level() == mob.level() && mob.level().clip(new ClipContext(mob.getEyePosition(), e.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getType() == HitResult.Type.MISS;
    }
}
