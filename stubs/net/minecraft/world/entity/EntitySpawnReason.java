// Stand-in for Minecraft's EntitySpawnReason (not the real game): why an entity was spawned.
package net.minecraft.world.entity;

/**
 * Only EVENT here; Minecraft's enum has many more reasons.
 */
public enum EntitySpawnReason { EVENT }
