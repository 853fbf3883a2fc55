// Stand-in for Minecraft's WrappedGoal (not the real game): a goal with its priority and running state.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
    private final int priority;
    private final Goal goal;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() { return goal; }

    public int getPriority() { return priority; }

    public boolean isRunning() { return running; }

    /** A running goal gives way to one of a lower priority number. */
    public boolean canBeReplacedBy(WrappedGoal other) {
        // Unlike the game, this ignores whether the running goal is interruptable; only the
        // priority numbers decide.
        return other.priority < priority;
    }

    void start() {
        running = true;
        goal.start();
    }

    void stop() {
        running = false;
        goal.stop();
    }
}
