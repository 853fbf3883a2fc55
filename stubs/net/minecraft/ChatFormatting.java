// Stand-in for Minecraft's text formatting codes (not the real game).
package net.minecraft;

/**
 * Only nine codes here; Minecraft's enum also has others, such as WHITE and ITALIC.
 */
public enum ChatFormatting {
    DARK_RED, RED, GOLD, YELLOW, GREEN, GRAY, DARK_GRAY, DARK_PURPLE, BOLD
}
