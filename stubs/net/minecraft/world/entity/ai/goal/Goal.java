// Stand-in for Minecraft's Goal (not the real game): one behaviour a mob's goal selector runs.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public void start() {
    }

    public void stop() {
    }

    /** false: ticked only on the selector's full (every other) ticks. */
    public boolean requiresUpdateEveryTick() { return false; }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    /** Goals sharing a flag don't run together; the lower priority number wins. */
    public enum Flag { MOVE, LOOK, TARGET }
}
