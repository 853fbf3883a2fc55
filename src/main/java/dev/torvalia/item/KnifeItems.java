/*
 * Registers seven tiered knives that hit like swords and swing with a stab animation, then adds a
 * damage hook that plays a slash effect when a player hits directly with a knife. The static block
 * fills KNIVES through add, whose suppliers run only once init calls ITEMS.register, so init must
 * run before any knife supplier's get is used. isKnife accepts three sources: the knives tag,
 * extra item ids from RogueConfig, and the registered knives. isMeleeWeapon and hasAttackDamage
 * split held items into knives and other damage-dealing weapons.
 */
package dev.torvalia.item;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.registry.TorvaliaRegistries;
import dev.torvalia.skill.RogueConfig;
import dev.torvalia.skill.fx.SlashFx;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;

/**
 * Tiered knife items and the knife slash hook.
 */
public final class KnifeItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("torvalia", Registries.ITEM);
    public static final float KNIFE_DAMAGE = 1.5f;
    public static final float KNIFE_SPEED = -1.6f;

    /**
     * Keyed by registry path such as "iron_knife"; LinkedHashMap keeps the tier order from wooden
     * to netherite.
     */
    public static final Map<String, RegistrySupplier<Item>> KNIVES = new LinkedHashMap<>();
    public static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };
    /**
     * Shared by every knife tier; the 8 is passed through to SwingAnimation unchanged.
     */
    private static final SwingAnimation STAB_SWING = new SwingAnimation(SwingAnimationType.STAB, 8);
    public static final TagKey<Item> KNIFE_TAG = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("torvalia", "knives"));

    static {
        add("wooden", ToolMaterial.WOOD, false);
        add("stone", ToolMaterial.STONE, false);
        add("copper", ToolMaterial.COPPER, false);
        add("iron", ToolMaterial.IRON, false);
        add("golden", ToolMaterial.GOLD, false);
        add("diamond", ToolMaterial.DIAMOND, false);
        add("netherite", ToolMaterial.NETHERITE, true);
    }

    private KnifeItems() {}

    /**
     * For tier "iron" this builds the path "iron_knife", used both as the registry name and in the
     * item's id, so the two stay equal.
     */
    private static void add(String tier, ToolMaterial material, boolean fireproof) {
        String path = tier + "_knife";
        KNIVES.put(path, ITEMS.register(path, () -> {
            Item.Properties props = new Item.Properties()
                    .arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .sword(material, KNIFE_DAMAGE, KNIFE_SPEED)
                    .component(DataComponents.SWING_ANIMATION, STAB_SWING)
                    .setId(ResourceKey.create(Registries.ITEM,
                            Identifier.fromNamespaceAndPath("torvalia", path)));
            // Only the netherite call passes true, so only that tier resists fire.
            return new Item(fireproof ? props.fireResistant() : props);
        }));
    }

    public static void init() {
        ITEMS.register();

        EntityEvent.LIVING_HURT.register((victim, source, amount) -> {
            // The direct entity must be the player too, so damage dealt through a projectile,
            // whose direct entity differs, gets no slash.
            if (source.getEntity() instanceof ServerPlayer p
                    && source.getDirectEntity() == p
                    && isKnife(p.getMainHandItem())) {
                SlashFx.slash(p, victim, p.getMainHandItem());
            }
            // Always passes, so the hook never cancels or changes the damage.
            return EventResult.pass();
        });
    }

    public static boolean isKnife(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // The registry key's toString gives "namespace:path", the form the config check is given.
        if (stack.is(KNIFE_TAG)
                || RogueConfig.extraKnife(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))
            return true;
        // The registered knives count even if the tag or config leaves them out.
        for (RegistrySupplier<Item> knife : KNIVES.values()) {
            if (stack.is(knife.get())) return true;
        }
        return false;
    }

    public static boolean isMeleeWeapon(ItemStack stack) {
        // An iron sword counts, but a knife never does, even though it deals attack damage.
        return !isKnife(stack) && hasAttackDamage(stack);
    }

    public static boolean hasAttackDamage(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Stacks with no modifiers component fall back to EMPTY, so the loop finds nothing and the
        // method returns false.
        ItemAttributeModifiers attrs = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        for (ItemAttributeModifiers.Entry entry : attrs.modifiers()) {
            if (entry.attribute().equals(Attributes.ATTACK_DAMAGE)) return true;
        }
        return false;
    }
}
