// Stand-in for Minecraft's compound NBT tag (not the real game): named string values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only strings; the game's tag also holds numbers, lists and nested tags.
 */
public final class CompoundTag {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }

    public String getStringOr(String key, String fallback) { return values.getOrDefault(key, fallback); }

    public void remove(String key) { values.remove(key); }

    public boolean isEmpty() { return values.isEmpty(); }

    public CompoundTag copy() {
        CompoundTag t = new CompoundTag();
        t.values.putAll(values);
        return t;
    }

    @Override
    public String toString() { return values.toString(); }
}
