// Stand-in for Minecraft's swing animation kinds (not the real game).
package net.minecraft.world.item;

public enum SwingAnimationType {
    STAB
}
