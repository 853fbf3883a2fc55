// Stand-in for Architectury's CreativeTabRegistry (not the real library).
package dev.architectury.registry;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * Architectury's version also offers tab-appending methods.
 */
public final class CreativeTabRegistry {
    private CreativeTabRegistry() {}

    public static CreativeModeTab create(Component title, Supplier<ItemStack> icon) {
        return new CreativeModeTab(title, icon);
    }
}
