package dev.torvalia.echo;

import net.minecraft.world.entity.Entity;

/**
 * Echoes are entities tagged {@value #TAG}; skills leave them alone.
 */
public final class EchoManager {
    public static final String TAG = "torvalia_echo";

    private EchoManager() {}

    public static boolean isEcho(Entity e) {
        // Only the tag decides. Any entity carrying it counts as an echo.
        return e.entityTags().contains(TAG);
    }
}
