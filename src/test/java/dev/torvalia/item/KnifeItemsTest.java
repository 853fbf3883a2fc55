/*
 * Tests the knife items. It checks that seven tiers are registered, that each tier's attack damage
 * and speed come out of its material, and that knives stab when swung and only netherite resists
 * fire. It checks which stacks count as knives or as melee weapons, and that a slash effect
 * appears only on a direct main-hand knife hit, without changing the damage dealt.
 */
package dev.torvalia.item;

import static org.junit.jupiter.api.Assertions.*;

import dev.torvalia.TorvaliaTest;
import dev.torvalia.registry.TorvaliaRegistries;
import dev.torvalia.skill.RogueConfig;
import java.util.List;
import java.util.Set;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.*;
import org.junit.jupiter.api.Test;

class KnifeItemsTest extends TorvaliaTest {
    /** Knives: tiers in order in the tab, tier sword stats with knife values, stab swing, only netherite fireproof. */
    @Test
    void knivesAreRegisteredPerTier() {
        List<String> tiers = List.of("wooden", "stone", "copper", "iron", "golden", "diamond", "netherite");
        List<ToolMaterial> mats = List.of(ToolMaterial.WOOD, ToolMaterial.STONE, ToolMaterial.COPPER, ToolMaterial.IRON,
                ToolMaterial.GOLD, ToolMaterial.DIAMOND, ToolMaterial.NETHERITE);
        // The test expects the knives to fill the first seven tab entries, in the same order as
        // tiers and mats.
        List<ItemStack> tab = TorvaliaRegistries.MAIN_TAB.get().getDisplayItems();
        // A joined player is needed only to read the attribute values the held knife produces.
        ServerPlayer p = player(null, 1, 0, 0);
        for (int i = 0; i < 7; i++) {
            Item knife = BuiltInRegistries.ITEM.getValue(Identifier.parse("torvalia:" + tiers.get(i) + "_knife"));
            assertSame(knife, tab.get(i).getItem(), tiers.get(i));
            ItemStack s = new ItemStack(knife);
            p.setItemInHand(InteractionHand.MAIN_HAND, s);
            // The player's base of 1 plus the knife's own damage plus the material's bonus, so
            // each tier differs only by attackDamageBonus.
            assertEquals(1 + KnifeItems.KNIFE_DAMAGE + mats.get(i).attackDamageBonus(),
                    p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6, tiers.get(i));
            // The base attack speed of 4 shifted by KNIFE_SPEED; this is the same for every tier.
            assertEquals(4 + KnifeItems.KNIFE_SPEED, p.getAttributeValue(Attributes.ATTACK_SPEED), 1e-6);
            assertEquals(SwingAnimationType.STAB, s.get(DataComponents.SWING_ANIMATION).type());
            // Index 6 is netherite, the last tier, so it is the only knife expected to carry
            // FIRE_RESISTANT.
            assertEquals(i == 6, s.get(DataComponents.FIRE_RESISTANT) != null, tiers.get(i));
        }
    }

    /** What counts as a knife: own tiers, the tag, extraKnives; never a sword. isMeleeWeapon: sword only. */
    @Test
    void knifeAndMeleeWeaponRules() {
        ItemStack knife = new ItemStack(KnifeItems.KNIVES.get("stone_knife").get());
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // Both items are registered at runtime; they start out neither tagged nor listed, so they
        // show which rule makes each one count.
        Item tagged = BuiltInRegistries.ITEM.register(Identifier.parse("test:tagged_blade"),
                new Item(new Item.Properties()));
        Item listed = BuiltInRegistries.ITEM.register(Identifier.parse("test:listed_blade"),
                new Item(new Item.Properties()));
        assertTrue(KnifeItems.isKnife(knife));
        assertFalse(KnifeItems.isKnife(sword));
        // Binding the tag is enough: the next line passes without any config change.
        BuiltInRegistries.ITEM.bindTag(KnifeItems.KNIFE_TAG, tagged);
        assertTrue(KnifeItems.isKnife(new ItemStack(tagged)));
        // extraKnives is static and shared, so the old set is put back in finally even if the
        // assertion fails.
        Set<String> old = RogueConfig.extraKnives;
        try {
            RogueConfig.extraKnives = Set.of("test:listed_blade");
            assertTrue(KnifeItems.isKnife(new ItemStack(listed)));
        } finally {
            RogueConfig.extraKnives = old;
        }
        assertTrue(KnifeItems.isMeleeWeapon(sword));
        assertFalse(KnifeItems.isMeleeWeapon(knife));
        // An empty stack is not a melee weapon either.
        assertFalse(KnifeItems.isMeleeWeapon(ItemStack.EMPTY));
    }

    /** Knife slash: a direct main-hand knife hit draws the slash; a sword hit or an arrow doesn't; damage unchanged. */
    @Test
    void slashOnlyOnDirectKnifeHit() {
        ServerPlayer p = player(null, 1, 0, 0);
        Zombie z = summon("minecraft:zombie", 0.5, 64, 2.5);
        lookAt(z, p);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // A sword hit with no knife in hand must draw no particles.
        z.hurtServer(level, level.damageSources().playerAttack(p), 3f);
        assertEquals(0, level.particleCount());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(KnifeItems.KNIVES.get("iron_knife").get()));
        Arrow arrow = new Arrow(EntityType.ARROW, level);
        // With the knife held but the damage coming from an arrow, there are still no particles,
        // so only direct hits slash.
        z.hurtServer(level, level.damageSources().arrow(arrow, p), 5f);
        assertEquals(0, level.particleCount());
        // The arrow's 5 falls inside the hurt cooldown left by the sword's 3, so only the excess
        // of 2 lands: 20 − 3 − 2 = 15.
        assertEquals(15f, z.getHealth(), 1e-4);
        // Eleven ticks let the hurt cooldown lapse, so the knife hit below lands in full: 15 − 4 =
        // 11, showing the slash adds no damage.
        tick(11);
        z.hurtServer(level, level.damageSources().playerAttack(p), 4f);
        assertTrue(level.particleCount() > 0);
        // The failure message lists every sound played, which helps when the slash sound is
        // missing.
        assertTrue(level.sounds().contains("minecraft:entity.player.attack.sweep"), level.sounds().toString());
        assertEquals(11f, z.getHealth(), 1e-4);
    }
}
