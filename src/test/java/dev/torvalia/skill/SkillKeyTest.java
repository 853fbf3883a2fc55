package dev.torvalia.skill;

import static org.junit.jupiter.api.Assertions.*;

import dev.torvalia.TorvaliaTest;
import dev.torvalia.item.StaffItems;
import dev.torvalia.data.Element;
import java.util.List;
import java.util.Set;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SkillKeyTest extends TorvaliaTest {
    private static ClientboundCustomPayloadPacket mana(int mana, int max) {
        return new ClientboundCustomPayloadPacket(new SkillHandler.ManaPayload(mana, max));
    }

    /** Skill key: the slot indexes class skills by unlock level (1 + 3n), then new picks; the cast spends mana and syncs it. */
    @Test
    void skillKeyCastsTheSlotsSkill() {
        // Level 4 unlocks levels 1 and 4 as slots 0 and 1, so slot 2 is the first pick,
        // shadow_step.
        ServerPlayer p = player("rogue", 4, 0, 0, "shadow_step", "vanish");
        SkillHandler.use(p, 2);
        // 56 − 18 = 38.
        assertEquals(38, ManaState.get(p), 1e-6);
        assertTrue(p.hasEffect(MobEffects.SPEED));
        assertEquals(mana(38, 56), p.connection.sent().get(p.connection.sent().size() - 1));
        // Level 7 reaches levels 1, 4 and 7, which makes three skills.
        assertEquals(3, Skills.available("rogue", Set.of(), List.of(), 7).size());
    }

    /** Out-of-range slots do nothing; short of mana shows not_enough_mana and casts nothing. */
    @Test
    void badSlotOrTooLittleManaCastsNothing() {
        ServerPlayer p = player("rogue", 4, 0, 0, "vanish");
        // Only slots 0–2 exist here, so −1 and 3 do nothing, not even an overlay.
        SkillHandler.use(p, -1);
        SkillHandler.use(p, 3);
        assertEquals(56, ManaState.get(p), 1e-6);
        assertNull(p.lastOverlay());
        ManaState.set(p, 17);
        SkillHandler.use(p, 2);
        assertEquals("Not enough mana.", p.lastOverlay().getString());
        assertEquals(17, ManaState.get(p), 1e-6);
        assertFalse(p.hasEffect(MobEffects.SPEED));
    }

    /** A cast that returns false gives the mana back and does not attune the held staff. */
    @Test
    void failedCastIsRefunded() {
        // Removed in finally so the dud never leaks into other tests.
        Skill dud = new Skill("dud", 10, "none", 1, (pl, l, d) -> false);
        Skills.ALL.add(dud);
        try {
            ServerPlayer p = player("mage", 1, 0, 0, "dud");
            ItemStack staff = new ItemStack(StaffItems.STAFFS.get(Element.FROST).get());
            p.setItemInHand(InteractionHand.MAIN_HAND, staff);
            SkillHandler.use(p, 0);
            // For a level 1 mage the 10 spent comes back, leaving the full 44.
            assertEquals(44, ManaState.get(p), 1e-6);
            assertNull(staff.get(DataComponents.CUSTOM_DATA));
        } finally {
            Skills.ALL.remove(dud);
        }
    }

    /** Mana regenerates 5 % of max each 20 ticks up to max; the packet goes out on change or when forced. */
    @Test
    void manaRegeneratesAndSyncs() {
        ServerPlayer p = player("rogue", 5, 0, 0);
        ManaState.set(p, 0);
        tick(20);
        // 5 % of 60 is 3 per 20 ticks.
        assertEquals(3, ManaState.get(p), 1e-6);
        assertEquals(mana(3, 60), p.connection.sent().get(p.connection.sent().size() - 1));
        // 59 + 3 is capped at 60.
        ManaState.set(p, 59);
        tick(20);
        assertEquals(60, ManaState.get(p), 1e-6);
        int sent = p.connection.sent().size();
        // Unchanged mana sends no packet, but forcing sends one anyway.
        tick(20);
        assertEquals(60, ManaState.get(p), 1e-6);
        assertEquals(sent, p.connection.sent().size());
        SkillHandler.sendMana(p, true);
        assertEquals(mana(60, 60), p.connection.sent().get(sent));
    }
}
