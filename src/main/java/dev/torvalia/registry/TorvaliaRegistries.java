/*
 * Registers the mod's single creative tab, torvalia:main, through a deferred register that init()
 * commits; Torvalia.init calls it before KnifeItems.init.
 */
package dev.torvalia.registry;

import dev.architectury.registry.CreativeTabRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.Torvalia;
import dev.torvalia.item.KnifeItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * The creative tab that lists every Torvalia item.
 */
public final class TorvaliaRegistries {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Torvalia.MOD_ID, Registries.CREATIVE_MODE_TAB);

    /** The icon is looked up lazily, once the knives are registered. */
    public static final RegistrySupplier<CreativeModeTab> MAIN_TAB = TABS.register("main",
            () -> CreativeTabRegistry.create(Component.translatable("itemGroup.torvalia.main"),
                    () -> new ItemStack(KnifeItems.KNIVES.get("iron_knife").get())));

    private TorvaliaRegistries() {}

    public static void init() {
        TABS.register();
    }
}
