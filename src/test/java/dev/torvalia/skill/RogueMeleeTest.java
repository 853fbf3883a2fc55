package dev.torvalia.skill;

import static org.junit.jupiter.api.Assertions.*;

import dev.torvalia.TorvaliaTest;
import dev.torvalia.item.KnifeItems;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RogueMeleeTest extends TorvaliaTest {
    /**
     * Every bonus's surplus over the base 4 is scaled by P in the expected values.
     */
    static final double P = 1.225;

    /** A zombie whose absorption takes every hit, so damage reads off it. */
    Mob tank(double x, double z) {
        Mob m = summon("minecraft:zombie", x, 64, z);
        m.setAbsorptionAmount(1000);
        return m;
    }

    /** Hits for 4 as the player, lets the surplus land, and returns the damage done. */
    double strike(ServerPlayer p, Mob m) {
        float before = m.getAbsorptionAmount();
        // Cleared so back-to-back strikes each land instead of being cut by the immunity window.
        m.invulnerableTime = 0;
        m.hurtServer(level, level.damageSources().playerAttack(p), 4);
        // The hit itself takes exactly 4; any bonus arrives on the following tick.
        assertEquals(before - 4, m.getAbsorptionAmount(), 1e-3);
        tick(1);
        return before - m.getAbsorptionAmount();
    }

    /** Ambush: shadow, meld and dance multiply a hit (surplus a tick later); no cloak, no bonus. */
    @Test
    void ambush() {
        int[] slots = {2, 4, 11};
        double[] mult = {1.95, 1.95 * 1.25, 1.3};
        for (int i = 0; i < 3; i++) {
            ServerPlayer p = player("rogue", 45, 0, 0);
            p.setPos(4 * i, 64, 0.5);
            Mob m = tank(4 * i, -2.5);
            SkillHandler.use(p, slots[i]);
            // For slot 2: 4 + 4 × 0.95 × 1.225 = 8.655.
            assertEquals(4 + 4 * (mult[i] - 1) * P, strike(p, m), 1e-3);
            // Shadow and meld end with the first hit; the dance at slot 11 is not rechecked.
            if (i < 2) assertEquals(4, strike(p, m), 1e-3);
        }
    }

    /** Behind the back: x1.25 on an Ambush only, x1.3 with a knife; a marked Ambush crits and gives 5 mana. */
    @Test
    void behindKnifeAndMarks() {
        ServerPlayer p = player("rogue", 45, 10, 0);
        Mob m = tank(0.5, 3.5), facing = tank(0.5, -2.5);
        assertEquals(4, strike(p, m), 1e-3);
        SkillHandler.use(p, 2);
        assertEquals(4 + 4 * (1.95 * 1.25 - 1) * P, strike(p, m), 1e-3);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(KnifeItems.KNIVES.get("iron_knife").get()));
        assertEquals(4 + 4 * 0.3 * P, strike(p, m), 1e-3);
        // No bonus on the zombie at -2.5: the knife's ×1.3 needs a hit from behind.
        assertEquals(4, strike(p, facing), 1e-3);
        SkillHandler.use(p, 3);
        SkillHandler.use(p, 2);
        double mana = ManaState.get(p);
        assertEquals(4 + 4 * (1.2 * 1.95 * 1.25 * 1.7 * 1.3 - 1) * P, strike(p, m), 1e-3);
        assertEquals(mana + 5, ManaState.get(p), 1e-3);
    }

    /** Crits: luck gives at most a 50 % chance, agility at most x2.5; a non-Rogue's crit is a flat x1.5. */
    @Test
    void crits() {
        ServerPlayer p = player("rogue", 45, 100, 100);
        Mob m = tank(0.5, -2.5);
        Set<Long> seen = new HashSet<>();
        // Rounded to hundredths so doubles compare in the set; with a 50 % chance, 30 strikes
        // almost surely show both values.
        for (int i = 0; i < 30; i++) seen.add(Math.round(strike(p, m) * 100));
        // 4 + 6P: agility caps the crit at ×2.5, whose surplus is 1.5 × 4 = 6.
        assertEquals(Set.of(400L, Math.round((4 + 6 * P) * 100)), seen);
        ServerPlayer mage = player("mage", 45, 100, 100, "vanish", "mark_for_death");
        Mob n = tank(0.5, 3.5);
        SkillHandler.use(mage, 1);
        SkillHandler.use(mage, 0);
        // Slot 1 marks, slot 0 ambushes; the Mage's crit factor is the flat 1.5.
        assertEquals(4 + 4 * (1.2 * 1.95 * 1.25 * 1.5 - 1) * P, strike(mage, n), 1e-3);
    }

    /** knivesOnly: a Rogue's sword hit is cancelled with its message; another class's sword hit lands. */
    @Test
    void knivesOnly() {
        ServerPlayer p = player("rogue", 45, 0, 0), mage = player("mage", 45, 0, 0);
        Mob m = tank(0.5, 3.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        mage.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        m.hurtServer(level, level.damageSources().playerAttack(p), 4);
        // Unchanged absorption: the Rogue's sword hit was cancelled.
        assertEquals(1000, m.getAbsorptionAmount());
        assertEquals("A Rogue only fights with knives.", p.lastOverlay().getString());
        m.hurtServer(level, level.damageSources().playerAttack(mage), 4);
        assertEquals(996, m.getAbsorptionAmount());
    }

    /** A melded Rogue takes only invulnerability-bypassing damage; a hit breaks the shadow, not a dance. */
    @Test
    void rogueHurt() {
        ServerPlayer p = player("rogue", 45, 0, 0);
        SkillHandler.use(p, 4);
        // Generic damage misses the melded Rogue; genericKill bypasses invulnerability and breaks
        // the shadow.
        p.hurtServer(level, level.damageSources().generic(), 5);
        assertTrue(p.getHealth() == 20 && p.hasEffect(MobEffects.INVISIBILITY));
        p.hurtServer(level, level.damageSources().genericKill(), 5);
        assertTrue(p.getHealth() == 15 && !p.hasEffect(MobEffects.INVISIBILITY));
        SkillHandler.use(p, 11);
        p.hurtServer(level, level.damageSources().generic(), 5);
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));
    }
}
