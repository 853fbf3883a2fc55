// Stand-in for Minecraft's PathNavigation (not the real game): stand-in mobs walk no paths, so stopping has
// no path to drop; their motion is left alone, as the game leaves it.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    /** Drops the path being walked: the stand-in never sets one. */
    public void stop() {
    }
}
