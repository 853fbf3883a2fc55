// Stand-in for Architectury's RegistrySupplier (not the real library): the entry a DeferredRegister registered.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

public interface RegistrySupplier<T> extends Supplier<T> {
}
