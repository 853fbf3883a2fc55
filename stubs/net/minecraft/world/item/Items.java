// Stand-in for Minecraft's vanilla items (not the real game): the plain sword the host hands out.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item IRON_SWORD = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace("iron_sword"),
            new Item(new Item.Properties().sword(ToolMaterial.IRON, 3f, -2.4f)));

    private Items() {}
}
