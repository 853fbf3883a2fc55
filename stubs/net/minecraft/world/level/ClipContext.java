// Stand-in for Minecraft's ClipContext (not the real game): a block ray cast request.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    /** COLLIDER stops at blocks with a collision box; OUTLINE and VISUAL at any non-air block. */
    public boolean stopsAt(BlockState state) {
        return block == Block.COLLIDER ? state.isSolid() : !state.isAir();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL }

    /** The stand-in world holds no fluids, so every mode passes through all of them. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
