// Stand-in for Minecraft's Item (not the real game): default components, creative tab and right-click use.
package net.minecraft.world.item;

import dev.architectury.registry.registries.RegistrySupplier;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class Item {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    final Map<DataComponentType<?>, Object> components;
    final RegistrySupplier<CreativeModeTab> tab;

    public Item(Properties properties) {
        this.components = new LinkedHashMap<>(properties.components);
        this.tab = properties.tab;
    }

    /** Right-click in the air; a plain item does nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always gives PASS whatever components the item has, where the game first lets
        // consumable, equippable and similar items act.
        return InteractionResult.PASS;
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private RegistrySupplier<CreativeModeTab> tab;

        public Properties() {
            // Only the stack size is set here; the game's default components also include others,
            // such as rarity and an empty lore.
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        /** A sword of the material: one per stack, the material's damage bonus added to its damage. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            stacksTo(1);
            return attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                            attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE),
                            EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, attackSpeed,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .build());
        }

        public Properties fireResistant() {
            return component(DataComponents.FIRE_RESISTANT, true);
        }

        public Properties setId(ResourceKey<Item> id) {
            // Ignores the key, unlike the game, where an item built without its id set fails in
            // its constructor.
            return this;
        }

        public Properties arch$tab(RegistrySupplier<CreativeModeTab> tab) {
            this.tab = tab;
            return this;
        }
    }
}
