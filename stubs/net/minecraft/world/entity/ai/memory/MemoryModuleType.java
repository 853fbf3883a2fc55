// Stand-in for Minecraft's MemoryModuleType (not the real game): a named kind of brain memory.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

public final class MemoryModuleType<T> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<LivingEntity> ROAR_TARGET = new MemoryModuleType<>("roar_target");
    public static final MemoryModuleType<BlockPos> DISTURBANCE_LOCATION = new MemoryModuleType<>("disturbance_location");
    public static final MemoryModuleType<Boolean> RECENT_PROJECTILE = new MemoryModuleType<>("recent_projectile");

    private final String name;

    private MemoryModuleType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
