// Stand-in for Minecraft's creative inventory tab (not the real game): lists the items that named it.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;

    public CreativeModeTab(Component title, Supplier<ItemStack> icon) {
        this.title = title;
        this.icon = icon;
    }

    public Component getDisplayName() { return title; }

    public ItemStack getIconItem() { return icon.get(); }

    /** Every registered item whose properties put it in this tab, in registration order. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM.values()) {
            if (item.tab != null && item.tab.get() == this) out.add(new ItemStack(item));
        }
        return out;
    }
}
