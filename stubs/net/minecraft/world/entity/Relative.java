// Stand-in for Minecraft's Relative (not the real game): the teleport coordinates that count as offsets;
// the mod passes none, so it has no members.
package net.minecraft.world.entity;

public enum Relative {}
