// Stand-in for Minecraft's MemoryModuleType (not the real game): a kind of brain memory, known by identity.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;

public final class MemoryModuleType<T> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<LivingEntity> ROAR_TARGET = new MemoryModuleType<>();
    public static final MemoryModuleType<BlockPos> DISTURBANCE_LOCATION = new MemoryModuleType<>();
    public static final MemoryModuleType<Boolean> RECENT_PROJECTILE = new MemoryModuleType<>();

    private MemoryModuleType() {}
}
