// Stand-in for Minecraft's Direction (not the real game): a block face; the mod names only the top one.
package net.minecraft.core;

public enum Direction {
    UP
}
