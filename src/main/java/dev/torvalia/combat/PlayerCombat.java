package dev.torvalia.combat;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.torvalia.skill.fx.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Short windows in which no damage lands on a player, counted in server ticks.
 */
public final class PlayerCombat {
    /** Player UUID to the first tick at which damage lands again. */
    private static final Map<UUID, Long> IFRAMES_UNTIL = new HashMap<>();

    private PlayerCombat() {}

    /** A new server counts its ticks from 0 again, so the windows end with the server. */
    static void init() {
        LifecycleEvent.SERVER_STOPPED.register(server -> IFRAMES_UNTIL.clear());
    }

    /** No damage lands on {@code p} during this tick and the next {@code ticks - 1}. */
    public static void grantIFrames(ServerPlayer p, int ticks) {
        // max keeps the longer window. At tick 100 a grant of 5 sets 105 and covers ticks
        // 100..104, and a later grant of 2 leaves it at 105.
        IFRAMES_UNTIL.merge(p.getUUID(), Tasks.now(p) + ticks, Math::max);
    }

    public static boolean hasIFrames(ServerPlayer p) {
        // A player never granted reads 0L, so only an entry above the current tick protects.
        return IFRAMES_UNTIL.getOrDefault(p.getUUID(), 0L) > Tasks.now(p);
    }
}
