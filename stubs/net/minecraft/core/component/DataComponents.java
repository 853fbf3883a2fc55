// Stand-in for Minecraft's item data components (not the real game): the ones this mod reads or writes.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.SwingAnimation;

public final class DataComponents {
    public static final DataComponentType<SwingAnimation> SWING_ANIMATION = new DataComponentType<>("swing_animation");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType<>("attribute_modifiers");
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = new DataComponentType<>("max_stack_size");
    /** Set by {@code fireResistant()}: the item survives fire and lava. */
    public static final DataComponentType<Boolean> FIRE_RESISTANT = new DataComponentType<>("fire_resistant");

    private DataComponents() {}
}
