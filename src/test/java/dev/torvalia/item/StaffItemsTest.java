/*
 * Tests the elemental staffs. It checks that each element has one staff with stack size 1 and
 * fixed damage and speed. A Mage's skill use binds an unbound staff by writing the skill id under
 * a custom-data key and adding a lore line; a bound staff keeps its first skill, and a Rogue's is
 * left alone. Right-clicking a bound staff casts that skill at a discount, but only for a Mage who
 * still knows it. Crouch-clicking a grindstone unbinds it for half the maximum mana. Figures
 * assume a level-1 Mage with no stats, who has 44 mana, and vanish, which costs 18 and 14 with a
 * staff.
 */
package dev.torvalia.item;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.torvalia.TorvaliaTest;
import dev.torvalia.data.Element;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.SkillHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class StaffItemsTest extends TorvaliaTest {
    /**
     * The custom-data key the staffs store their bound skill under; the tests read and write it
     * directly.
     */
    private static final String KEY = "torvalia_staff_skill";

    /**
     * Always a fire staff; when bound is not null it is bound in advance by writing the key. Tests
     * read the binding back through the returned stack.
     */
    private static ItemStack staff(ServerPlayer p, InteractionHand hand, String bound) {
        ItemStack s = new ItemStack(StaffItems.STAFFS.get(Element.FIRE).get());
        if (bound != null) CustomData.update(DataComponents.CUSTOM_DATA, s, t -> t.putString(KEY, bound));
        p.setItemInHand(hand, s);
        return s;
    }

    private static String bound(ItemStack s) {
        CustomData cd = s.get(DataComponents.CUSTOM_DATA);
        // Returns "" both when the stack has no custom data and when the key is absent, so
        // "unbound" reads the same either way.
        return cd == null ? "" : cd.copyTag().getStringOr(KEY, "");
    }

    /** Staffs: one <element>_staff per element, stack size 1, staff damage and speed. */
    @Test
    void oneStaffPerElement() {
        ServerPlayer p = player(null, 1, 0, 0);
        for (Element e : Element.values()) {
            // Looks staffs up by the id pattern torvalia:<element id>_staff, so a missing or
            // renamed element staff fails here.
            ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("torvalia:" + e.id() + "_staff")));
            assertEquals(1, s.get(DataComponents.MAX_STACK_SIZE));
            p.setItemInHand(InteractionHand.MAIN_HAND, s);
            assertEquals(1 + StaffItems.STAFF_DAMAGE, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
            assertEquals(4 + StaffItems.STAFF_SPEED, p.getAttributeValue(Attributes.ATTACK_SPEED), 1e-6);
        }
    }

    /** Attune: a Mage's skill use binds an unbound staff (data, lore, overlay); no rebinding; a Rogue's stays unbound. */
    @Test
    void skillUseAttunesAMagesStaff() {
        // The picks fill slots in order: vanish is slot 0 and shadow_step is slot 1.
        ServerPlayer mage = player("mage", 1, 0, 0, "vanish", "shadow_step");
        // The off hand is used to show that attuning does not need the staff in the main hand.
        ItemStack s = staff(mage, InteractionHand.OFF_HAND, null);
        SkillHandler.use(mage, 0);
        assertEquals("vanish", bound(s));
        assertEquals("Attuned: Vanish", s.get(DataComponents.LORE).lines().get(0).getString());
        assertEquals("Your staff is attuned to Vanish", mage.lastOverlay().getString());
        // A second skill use leaves the first binding in place.
        SkillHandler.use(mage, 1);
        assertEquals("vanish", bound(s));
        ServerPlayer rogue = player("rogue", 1, 0, 0);
        ItemStack r = staff(rogue, InteractionHand.MAIN_HAND, null);
        SkillHandler.use(rogue, 0);
        // The Rogue's skill use does not bind the staff, so the key stays absent.
        assertEquals("", bound(r));
    }

    /** Cast from the staff: a Mage casts the bound skill at the discount; non-Mage, forgotten spell, unbound staff. */
    @Test
    void rightClickCastsTheBoundSkill() {
        ServerPlayer mage = player("mage", 1, 0, 0, "vanish");
        staff(mage, InteractionHand.MAIN_HAND, "vanish");
        assertEquals(InteractionResult.SUCCESS, mage.getMainHandItem().getItem().use(level, mage, InteractionHand.MAIN_HAND));
        // The discount is 75 % rounded up: 18 × 0.75 = 13.5, which becomes 14, so 44 − 14 = 30.
        assertEquals(44 - 14, ManaState.get(mage), 1e-6);
        ServerPlayer rogue = player("rogue", 7, 0, 0);
        staff(rogue, InteractionHand.MAIN_HAND, "vanish").getItem().use(level, rogue, InteractionHand.MAIN_HAND);
        assertEquals("Only Mages can wake a staff.", rogue.lastOverlay().getString());
        // 68 is this level-7 Rogue's full mana; it is unchanged, so a refused cast charges
        // nothing.
        assertEquals(68, ManaState.get(rogue), 1e-6);
        // Clearing the picks makes the bound spell unknown; the next check shows mana stays at 30.
        PlayerDataStore.of(mage).picks.clear();
        mage.getMainHandItem().getItem().use(level, mage, InteractionHand.MAIN_HAND);
        assertEquals("You no longer know the spell in this staff.", mage.lastOverlay().getString());
        assertEquals(30, ManaState.get(mage), 1e-6);
        // An unbound staff's use returns PASS instead of casting.
        assertEquals(InteractionResult.PASS,
                staff(mage, InteractionHand.MAIN_HAND, null).getItem().use(level, mage, InteractionHand.MAIN_HAND));
    }

    /** Unbind: crouch + grindstone costs half the max mana, clears key and lore only; short of mana or other clicks. */
    @Test
    void grindstoneUnbindsTheStaff() {
        ServerPlayer p = player("mage", 1, 0, 0, "vanish");
        ItemStack s = staff(p, InteractionHand.MAIN_HAND, null);
        SkillHandler.use(p, 0);
        // An unrelated key, used to show that unbinding removes only the staff's own key.
        CustomData.update(DataComponents.CUSTOM_DATA, s, t -> t.putString("other", "kept"));
        BlockPos grind = new BlockPos(1, 64, 0);
        level.setBlockAndUpdate(grind, Blocks.GRINDSTONE.defaultBlockState());
        // Without crouching, the handler passes (value null) and nothing is charged.
        assertNull(click(p, grind).value());
        p.setShiftKeyDown(true);
        // Crouching but clicking the stone floor also passes, so only a grindstone unbinds.
        assertNull(click(p, new BlockPos(0, 63, 0)).value());
        // 21 is one short of half of 44, so the click below is refused with FALSE and a red
        // message, and the binding stays.
        ManaState.set(p, 21);
        assertEquals(Boolean.FALSE, click(p, grind).value());
        assertEquals("You need half your mana to unbind the staff.", p.lastOverlay().getString());
        assertTrue(((MutableComponent) p.lastOverlay()).getStyle().contains(ChatFormatting.RED));
        assertEquals("vanish", bound(s));
        ManaState.set(p, 30);
        assertEquals(Boolean.TRUE, click(p, grind).value());
        // 30 − 22 = 8; the payload below carries the current and maximum mana, 8 and 44.
        assertEquals(8, ManaState.get(p), 1e-6);
        CompoundTag tag = s.get(DataComponents.CUSTOM_DATA).copyTag();
        assertEquals("", tag.getStringOr(KEY, ""));
        assertEquals("kept", tag.getStringOr("other", ""));
        assertNull(s.get(DataComponents.LORE));
        assertEquals("The staff forgets its spell.", p.lastOverlay().getString());
        assertTrue(p.connection.sent().contains(new ClientboundCustomPayloadPacket(new SkillHandler.ManaPayload(8, 44))));
        // Once nothing is bound, the click passes (null) rather than being refused.
        assertNull(click(p, grind).value());
    }

    private static EventResult click(ServerPlayer p, BlockPos pos) {
        // Fires the registered right-click-block handlers as a main-hand click on the block's top
        // face; the returned EventResult carries the handler's decision.
        return InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(p, InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /** Mage discount: a Mage with a staff in either hand pays 75 % rounded up; without one, or a Rogue, pays full. */
    @Test
    void mageWithStaffPaysLess() {
        // Same class and pick for two players, so the staff alone explains the cost difference;
        // the Rogue gets the same pick.
        ServerPlayer off = player("mage", 1, 0, 0, "vanish"), none = player("mage", 1, 0, 0, "vanish"),
                rogue = player("rogue", 1, 0, 0, "vanish");
        staff(off, InteractionHand.OFF_HAND, null);
        staff(rogue, InteractionHand.MAIN_HAND, null);
        SkillHandler.use(off, 0);
        SkillHandler.use(none, 0);
        // The Rogue holds a staff but is not a Mage, so it pays the full 18.
        SkillHandler.use(rogue, 1);
        assertEquals(44 - 14, ManaState.get(off), 1e-6);
        assertEquals(44 - 18, ManaState.get(none), 1e-6);
        assertEquals(44 - 18, ManaState.get(rogue), 1e-6);
        ServerPlayer misser = player("mage", 1, 0, 0, "throwing_knives");
        staff(misser, InteractionHand.MAIN_HAND, null);
        // Set below the maximum of 44, so a refund larger than the cost would show as a rise above
        // 30.
        ManaState.set(misser, 30);
        SkillHandler.use(misser, 0); // no target: the refund is what was paid, no more
        assertEquals(30, ManaState.get(misser), 1e-6);
    }
}
