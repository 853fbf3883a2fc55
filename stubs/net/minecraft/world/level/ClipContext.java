// Stand-in for Minecraft's ClipContext (not the real game): a block ray cast request.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;

    /**
     * The block, fluid and entity arguments are ignored here, while the game uses them to choose
     * which shapes the ray hits.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    /** COLLIDER stops at blocks with a collision box. */
    public boolean stopsAt(BlockState state) {
        return state.isSolid();
    }

    public enum Block { COLLIDER }

    /** The stand-in world holds no fluids. */
    public enum Fluid { NONE }
}
