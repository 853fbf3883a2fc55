// Stand-in for Minecraft's use results (not the real game).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS
}
