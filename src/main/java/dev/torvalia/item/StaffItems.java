package dev.torvalia.item;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.Element;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.registry.TorvaliaRegistries;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.Skill;
import dev.torvalia.skill.SkillHandler;
import dev.torvalia.skill.Skills;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * One staff per element. A Mage who uses a skill while holding an unbound staff
 * attunes the staff to that skill. Once attuned, using the staff casts the bound spell.
 * To unbind, CROUCH + RIGHT-CLICK a GRINDSTONE: it spends half your MAX mana and
 * clears the staff. Mages holding a staff pay less mana for their skills.
 */
public final class StaffItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create("torvalia", Registries.ITEM);

    /** Staff attack damage and attack speed modifiers. */
    public static final double STAFF_DAMAGE = 2.0, STAFF_SPEED = -2.4;
    /** Mages holding a staff pay this fraction less mana. */
    public static final double MANA_DISCOUNT = 0.25;
    /** Un-binding a staff costs this fraction of max mana. */
    public static final double UNBIND_MANA_SHARE = 0.5;
    /**
     * Custom-data key holding the bound skill id; savedId, bind and clear must all use it.
     */
    private static final String SAVED = "torvalia_staff_skill";

    public static final Map<Element, RegistrySupplier<Item>> STAFFS = new LinkedHashMap<>();
    static {
        // One staff per element, registered as "<element id>_staff"; adding an element adds a
        // staff.
        for (Element element : Element.values()) {
            String path = element.id() + "_staff";
            STAFFS.put(element, ITEMS.register(path, () -> new StaffItem(new Item.Properties()
                    .arch$tab(TorvaliaRegistries.MAIN_TAB)
                    .stacksTo(1)
                    .attributes(ItemAttributeModifiers.builder()
                            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, STAFF_DAMAGE, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                            .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, STAFF_SPEED, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                            .build())
                    .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("torvalia", path))))));
        }
    }

    private StaffItems() {}

    /** Registers the staff items and the grindstone unbind handler. */
    public static void init() {
        ITEMS.register();

        // Crouch + right-click a grindstone with an attuned staff unbinds it.
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            // Client-side and non-crouching clicks pass through, so a normal grindstone click
            // still opens its screen.
            if (!(player instanceof ServerPlayer p) || !p.isShiftKeyDown()) return EventResult.pass();
            ItemStack staff = p.getItemInHand(hand);
            // Unbound staffs pass through too, so crouch-clicking with one never costs mana.
            if (!isStaff(staff) || savedId(staff) == null) return EventResult.pass();
            if (!p.level().getBlockState(pos).is(Blocks.GRINDSTONE)) return EventResult.pass();
            // Rounded up, e.g. max mana 15 at 0.5 costs 8; with max mana 0 the cost is 0.
            int cost = (int) Math.ceil(ManaState.max(PlayerDataStore.of(p)) * UNBIND_MANA_SHARE);
            // The click is consumed even when mana is short, so the grindstone doesn't open.
            if (!ManaState.spend(p, cost)) {
                Compat.overlay(p, Component.literal("You need half your mana to unbind the staff.").withStyle(ChatFormatting.RED));
                return EventResult.interruptFalse();
            }
            // Mana is resent before the staff is cleared so the client bar shows the spent amount.
            SkillHandler.sendMana(p, true);
            clear(staff);
            ServerLevel level = p.level();
            level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1f, 1f);
            level.sendParticles(ParticleTypes.CRIT, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 14, 0.3, 0.2, 0.3, 0.2);
            Compat.overlay(p, Component.literal("The staff forgets its spell.").withStyle(ChatFormatting.GRAY));
            return EventResult.interruptTrue(); // also stops a real grindstone opening
        });
    }

    public static boolean isStaff(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (RegistrySupplier<Item> s : STAFFS.values()) if (stack.is(s.get())) return true;
        return false;
    }

    /** The skill bound to this staff, or null. */
    public static String savedId(ItemStack staff) {
        if (!isStaff(staff)) return null;
        CustomData cd = staff.get(DataComponents.CUSTOM_DATA);
        // A missing component or missing key both read as "", which is mapped to null so callers
        // test for null only.
        String id = cd == null ? "" : cd.copyTag().getStringOr(SAVED, "");
        return id.isEmpty() ? null : id;
    }

    // ---- the item: right-clicking an attuned staff casts its bound spell ----

    /** A staff that can be used to cast once bound. */
    public static final class StaffItem extends Item {
        StaffItem(Properties properties) { super(properties); }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // Unbound staffs return PASS on both sides so normal right-click handling continues.
            String saved = savedId(player.getItemInHand(hand));
            if (saved == null) return InteractionResult.PASS; // unbound: right-click does nothing
            // The client reports success without casting; only the server casts.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer sp) castSaved(sp, saved);
            return InteractionResult.SUCCESS;
        }
    }

    // ---- binding and casting ----

    private static void bind(ItemStack staff, Skill skill) {
        CustomData.update(DataComponents.CUSTOM_DATA, staff, tag -> tag.putString(SAVED, skill.id()));
        // Lore is overwritten to show the binding; clear removes all lore, so other lore lines on
        // the staff are lost.
        staff.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Attuned: ").withStyle(ChatFormatting.GOLD)
                        .append(Component.translatable(skill.nameKey()).withStyle(ChatFormatting.YELLOW)),
                Component.literal("Right-click to cast it.").withStyle(ChatFormatting.GRAY),
                Component.literal("Crouch + right-click a grindstone to unbind (costs half your mana).")
                        .withStyle(ChatFormatting.DARK_GRAY))));
    }

    private static void clear(ItemStack staff) {
        // Only the skill key is removed; other custom data on the staff stays.
        CustomData.update(DataComponents.CUSTOM_DATA, staff, tag -> tag.remove(SAVED));
        staff.remove(DataComponents.LORE);
    }

    private static ItemStack heldStaff(ServerPlayer p) {
        // Main hand wins when both hands hold a staff, so binding and discount use that one.
        if (isStaff(p.getMainHandItem())) return p.getMainHandItem();
        if (isStaff(p.getOffhandItem())) return p.getOffhandItem();
        return ItemStack.EMPTY;
    }

    /** Mage casting with a staff saves 25% mana. */
    public static int discount(ServerPlayer p, int cost) {
        // Non-positive costs are returned unchanged and never raised to 1.
        if (cost <= 0 || heldStaff(p).isEmpty()) return cost;
        PlayerData d = PlayerDataStore.of(p);
        if (!TorvaliaClass.MAGE.id().equals(d.classId)) return cost;
        // Rounded up with a floor of 1, e.g. cost 10 becomes ceil(7.5) = 8, cost 1 stays 1.
        return Math.max(1, (int) Math.ceil(cost * (1.0 - MANA_DISCOUNT)));
    }

    /**
     * Attunes a held, unbound staff to the given skill if the player is a Mage.
     * Already-attuned staffs are left untouched.
     */
    public static void bindIfEmpty(ServerPlayer p, Skill skill) {
        ItemStack staff = heldStaff(p);
        // An already bound staff is never rebound; unbinding at a grindstone is the only way to
        // change it.
        if (staff.isEmpty() || savedId(staff) != null) return;
        if (!TorvaliaClass.MAGE.id().equals(PlayerDataStore.of(p).classId)) return;
        bind(staff, skill);
        Compat.overlay(p, Component.literal("Your staff is attuned to ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable(skill.nameKey()).withStyle(ChatFormatting.YELLOW)));
    }

    /**
     * Casts the spell saved on a staff through its slot among the player's
     * available skills.
     */
    private static void castSaved(ServerPlayer p, String skillId) {
        PlayerData data = PlayerDataStore.of(p);
        if (!TorvaliaClass.MAGE.id().equals(data.classId)) {
            Compat.overlay(p, Component.literal("Only Mages can wake a staff.").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The slot index is the skill's position in this list, so it must match the order
        // SkillHandler.use expects.
        List<Skill> known = Skills.available(data.classId, data.elements, data.picks, data.level);
        for (int slot = 0; slot < known.size(); slot++) {
            if (known.get(slot).id().equals(skillId)) {
                // Casting goes through the normal skill path, so mana cost, discount and any
                // checks there apply as usual.
                SkillHandler.use(p, slot);
                return;
            }
        }
        // Reached when the bound skill is no longer in the available list, e.g. after class or
        // element changes; the binding stays.
        Compat.overlay(p, Component.literal("You no longer know the spell in this staff.").withStyle(ChatFormatting.GRAY));
    }
}
