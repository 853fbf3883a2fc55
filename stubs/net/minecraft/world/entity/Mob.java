// Stand-in for Minecraft's Mob (not the real game): goal and target selectors run each tick unless noAi,
// a target, a navigation that only stops, a look control and line-of-sight sensing.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation();
    private final LookControl lookControl = new LookControl(this);
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        registerGoals();
    }

    /** Subclasses add their goals here (called from the constructor). */
    protected void registerGoals() {
    }

    @Override
    protected AttributeMap createAttributes() {
        return super.createAttributes().with(Attributes.FOLLOW_RANGE, 16);
    }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public Sensing getSensing() { return sensing; }

    /** Moves and counts down effects like any living entity, then thinks: targets, goals, looking. */
    @Override
    public void tick() {
        super.tick();
        if (noAi || !isAlive()) return;
        boolean full = tickCount % 2 == 0;
        targetSelector.tick(full);
        goalSelector.tick(full);
        lookControl.tick();
    }

    /** A mob without AI does not move at all. */
    @Override
    protected void travel() {
        if (!noAi) super.travel();
    }
}
