// Stand-in for Minecraft's BlockPos (not the real game): integer block coordinates.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/**
 * Only below here; Minecraft's BlockPos also offers above and others.
 */
public record BlockPos(int x, int y, int z) {
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public BlockPos below() { return below(1); }

    public BlockPos below(int n) { return new BlockPos(x, y - n, z); }
}
