// Stand-in for Minecraft's GoalSelector (not the real game): runs goals canUse -> start -> tick while
// canContinueToUse -> stop, one goal per flag, lower priority number first.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }

    public Set<WrappedGoal> getAvailableGoals() { return goals; }

    /**
     * full (every other tick): stops goals that can't go on, starts usable ones, ticks the running ones.
     * Otherwise only the running goals that require an update every tick are checked and ticked.
     */
    public void tick(boolean full) {
        List<WrappedGoal> order = new ArrayList<>(goals);
        order.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : order) {
            if (w.isRunning() && (full || w.getGoal().requiresUpdateEveryTick()) && !w.getGoal().canContinueToUse()) stop(w);
        }
        if (full) {
            for (WrappedGoal w : order) {
                if (w.isRunning() || !free(w) || !w.getGoal().canUse()) continue;
                for (Goal.Flag f : w.getGoal().getFlags()) {
                    WrappedGoal held = locks.get(f);
                    if (held != null) stop(held);
                    locks.put(f, w);
                }
                w.start();
            }
        }
        for (WrappedGoal w : order) {
            if (w.isRunning() && (full || w.getGoal().requiresUpdateEveryTick())) w.getGoal().tick();
        }
    }

    private boolean free(WrappedGoal w) {
        for (Goal.Flag f : w.getGoal().getFlags()) {
            WrappedGoal held = locks.get(f);
            if (held != null && !held.canBeReplacedBy(w)) return false;
        }
        return true;
    }

    private void stop(WrappedGoal w) {
        w.stop();
        locks.values().removeIf(h -> h == w);
    }
}
