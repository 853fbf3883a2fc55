// Stand-in for Minecraft's BlockState (not the real game): one state per block kind.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Holds just a block; isFaceSturdy ignores level, position and face and returns the full-cube
 * flag, unlike Minecraft's per-face shape test.
 */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public boolean is(Block b) { return block == b; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean isSolid() { return block.isSolid(); }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) { return block.isFullCube(); }

    @Override
    public String toString() { return block.toString(); }
}
