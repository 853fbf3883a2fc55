// Stand-in for Minecraft's Block (not the real game): a block kind with a collision and a full-face flag.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Identifier id;
    private final boolean solid, fullCube;
    private final BlockState defaultState;

    public Block(Identifier id, boolean solid, boolean fullCube) {
        this.id = id;
        this.solid = solid;
        this.fullCube = fullCube;
        this.defaultState = new BlockState(this);
    }

    public Identifier id() { return id; }

    /** Has a collision box (taken as the whole cube). */
    public boolean isSolid() { return solid; }

    /** Its faces are whole squares that can carry things. */
    public boolean isFullCube() { return fullCube; }

    public BlockState defaultBlockState() { return defaultState; }

    @Override
    public String toString() { return id.toString(); }
}
