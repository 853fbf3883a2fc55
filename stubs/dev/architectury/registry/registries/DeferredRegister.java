// Stand-in for Architectury's DeferredRegister (not the real library): entries made and registered on register().
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Entries are made and stored during the register() call itself; the returned supplier offers only
 * get, whereas Architectury's RegistrySupplier also offers getId and isPresent.
 */
public final class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<Registry<T>> key;
    private final List<Entry<? extends T>> entries = new ArrayList<>();

    private DeferredRegister(String modId, ResourceKey<Registry<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<Registry<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String path, Supplier<R> factory) {
        Entry<R> e = new Entry<>(Identifier.fromNamespaceAndPath(modId, path), factory);
        entries.add(e);
        return e;
    }

    /** Makes every entry and puts it into its registry. */
    public void register() {
        Registry<T> registry = BuiltInRegistries.byKey(key);
        for (Entry<? extends T> e : entries) e.make(registry);
    }

    private static final class Entry<R> implements RegistrySupplier<R> {
        private final Identifier id;
        private final Supplier<R> factory;
        private R value;

        Entry(Identifier id, Supplier<R> factory) {
            this.id = id;
            this.factory = factory;
        }

        <T> void make(Registry<T> registry) {
            @SuppressWarnings("unchecked")
            R v = (R) registry.register(id, (T) factory.get());
            value = v;
        }

        @Override
        public R get() {
            if (value == null) throw new IllegalStateException("Registry entry not present: " + id);
            return value;
        }
    }
}
