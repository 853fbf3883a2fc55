// Stand-in for Minecraft's ItemStack (not the real game): an item with its own copy of the components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this.item = item;
        this.components = item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.components);
    }

    /**
     * No count in this stub: only a missing item makes a stack empty, unlike the game, where a
     * count of zero also does.
     */
    public boolean isEmpty() { return item == null; }

    /**
     * Gives null for the empty stack, where the game gives air.
     */
    public Item getItem() { return item; }

    public boolean is(Item other) { return !isEmpty() && item == other; }

    public boolean is(TagKey<Item> tag) { return !isEmpty() && BuiltInRegistries.ITEM.isInTag(tag, item); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T v = get(type);
        return v == null ? fallback : v;
    }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    public <T> void remove(DataComponentType<T> type) { components.remove(type); }

    /** The components that differ from the item's defaults, e.g. custom data and lore. */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>(components);
        if (item != null) patch.entrySet().removeIf(e -> e.getValue().equals(item.components.get(e.getKey())));
        return patch;
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
