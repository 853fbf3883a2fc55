// Stand-in for Minecraft's built-in registries (not the real game); vanilla content registers on first use.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);

    static {
        // vanilla content registers itself when its class loads; a load already under way returns at once
        for (Class<?> c : List.of(Items.class, EntityType.class)) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {}

    /** The registry behind a registry key, for deferred registers. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<Registry<T>> key) {
        for (Registry<?> r : List.of(ITEM, ENTITY_TYPE, CREATIVE_MODE_TAB)) {
            if (r.key().equals(key)) return (Registry<T>) r;
        }
        throw new IllegalArgumentException("No registry " + key);
    }
}
