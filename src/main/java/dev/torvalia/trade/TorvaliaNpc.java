package dev.torvalia.trade;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * A Torvalia trader; skills never target it.
 */
public class TorvaliaNpc extends PathfinderMob {
    /**
     * Passes type and level to PathfinderMob and adds no state.
     */
    public TorvaliaNpc(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
