// Stand-in for Minecraft's Warden (not the real game): anger per entity and a brain whose ATTACK_TARGET
// memory is its target.
package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    /** Anger at which the warden attacks. */
    public static final int ANGRY = 80;
    private final Brain brain = new Brain();
    private final Map<UUID, Integer> anger = new HashMap<>();

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    public Brain getBrain() { return brain; }

    public int getAngerAt(Entity e) { return anger.getOrDefault(e.getUUID(), 0); }

    /** Host: makes the warden angrier at an entity; an angry warden targets it. */
    public void increaseAngerAt(Entity e, int amount) {
        // Anger has no cap and never decays here, unlike the game, which holds it at 150 at most.
        int a = anger.merge(e.getUUID(), amount, Integer::sum);
        if (a >= ANGRY && e instanceof LivingEntity le) setTarget(le);
    }

    /** Forgets all anger at the entity and stops targeting it. */
    public void clearAnger(Entity e) {
        anger.remove(e.getUUID());
        if (getTarget() == e) setTarget(null);
    }

    @Override
    public LivingEntity getTarget() { return brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null); }

    @Override
    public void setTarget(LivingEntity target) {
        if (target == null) brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        else brain.setMemory(MemoryModuleType.ATTACK_TARGET, target);
    }
}
