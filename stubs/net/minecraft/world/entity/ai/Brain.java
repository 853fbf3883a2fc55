// Stand-in for Minecraft's Brain (not the real game): a mob's memories by type.
package net.minecraft.world.entity.ai;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/**
 * Memories never expire here, unlike Minecraft's Brain, where they can time out.
 */
public class Brain {
    private final Map<MemoryModuleType<?>, Object> memories = new LinkedHashMap<>();

    public <T> void setMemory(MemoryModuleType<T> type, T value) { memories.put(type, value); }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getMemory(MemoryModuleType<T> type) { return Optional.ofNullable((T) memories.get(type)); }

    public boolean hasMemoryValue(MemoryModuleType<?> type) { return memories.containsKey(type); }

    public void eraseMemory(MemoryModuleType<?> type) { memories.remove(type); }
}
