package dev.torvalia.skill;

import static org.junit.jupiter.api.Assertions.*;

import dev.torvalia.TorvaliaTest;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class RogueSkillsTest extends TorvaliaTest {
    /**
     * Expected healths use this factor: 10 − P = 8.775 in markForDeath, 2 + 0.6 × P = 2.735 in
     * shadowDance.
     */
    static final double P = 1.225;

    /**
     * Level 45; every refund check below expects the full 220 mana.
     */
    ServerPlayer rogue() {
        return player("rogue", 45, 0, 0);
    }

    Mob boss(double z) {
        return summon("minecraft:warden", 0.5, 64, z);
    }

    static void use(ServerPlayer p, int slot) {
        SkillHandler.use(p, slot);
    }

    /** Shadow Step: dash packet and speed; a hit in the next 4 ticks does nothing. */
    @Test
    void shadowStep() {
        ServerPlayer p = rogue();
        use(p, 0);
        // At yaw 0 the Rogue faces +z, so the dash shows as a motion packet with z above 1.8.
        assertTrue(p.connection.sent().stream().anyMatch(k -> k instanceof ClientboundSetEntityMotionPacket m
                && m.motion().z > 1.8) && p.hasEffect(MobEffects.SPEED));
        // Three ticks in, the hit is still ignored; after the fourth tick the full 5 lands.
        tick(3);
        p.hurtServer(level, level.damageSources().generic(), 5);
        assertEquals(20, p.getHealth());
        tick(1);
        p.hurtServer(level, level.damageSources().generic(), 5);
        assertEquals(15, p.getHealth());
    }

    /** Throwing Knives: the first three on the look line are hit and marked; no target refunds. */
    @Test
    void throwingKnives() {
        ServerPlayer p = rogue();
        // No mob on the look line, so the cast fails and its mana comes back.
        use(p, 1);
        assertEquals("No target for your knives.", overlay(p));
        assertEquals(220, ManaState.get(p));
        // These are spaced 2 apart straight ahead; only the nearest three may be hit and marked.
        List<Mob> line = List.of(zombie(0.5, 3.5), zombie(0.5, 5.5), zombie(0.5, 7.5), zombie(0.5, 9.5));
        use(p, 1);
        for (int i = 0; i < 4; i++) {
            assertEquals(i < 3, line.get(i).getHealth() < 20);
            assertEquals(i < 3, line.get(i).hasEffect(MobEffects.GLOWING));
        }
    }

    /** Vanish: invisible, hidden, aggro dropped; an arrow is no strike; the next melee strike is an Ambush and ends it. */
    @Test
    void vanish() {
        ServerPlayer p = rogue();
        Mob m = zombie(0.5, -2.5);
        m.setTarget(p);
        use(p, 2);
        tick(1);
        assertNull(m.getTarget());
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY) && p.entityTags().contains("torvalia_hidden"));
        Arrow arrow = EntityType.ARROW.create(level);
        level.addFreshEntity(arrow);
        // A player's arrow must not count as the melee strike that sets off Ambush.
        m.hurtServer(level, level.damageSources().arrow(arrow, p), 4);
        assertFalse(overlay(p).startsWith("AMBUSH"));
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));
        // Clears the hurt cooldown left by the arrow; otherwise the second hurt of 4 is swallowed
        // and no Ambush fires.
        m.invulnerableTime = 0;
        m.hurtServer(level, level.damageSources().playerAttack(p), 4);
        assertTrue(overlay(p).startsWith("AMBUSH"));
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY));
    }

    /** Mark for Death: glowing, and +20 % damage from the marking Rogue only. */
    @Test
    void markForDeath() {
        // q is a second Rogue, and its hits must get no mark bonus.
        ServerPlayer p = rogue(), q = rogue();
        Mob m = zombie(0.5, 3.5);
        use(p, 3);
        assertTrue(m.hasEffect(MobEffects.GLOWING));
        // q's 5 leaves 15 because the mark is not its own.
        m.hurtServer(level, level.damageSources().playerAttack(q), 5);
        tick(1);
        assertEquals(15, m.getHealth(), 1e-3);
        m.invulnerableTime = 0;
        // p's 5 must take 5 + P = 6.225, leaving 10 − P = 8.775.
        m.hurtServer(level, level.damageSources().playerAttack(p), 5);
        tick(1);
        assertEquals(10 - P, m.getHealth(), 1e-3);
    }

    /** Shadow Meld: rides the looked-at host, drains 2 mana a second; a second cast steps out for free. */
    @Test
    void shadowMeld() {
        ServerPlayer p = rogue();
        zombie(0.5, 3.5);
        use(p, 4);
        // After 20 ticks, 10 plus one regen of 11 (5 % of 220) minus the 2 drained gives 19.
        ManaState.set(p, 10);
        tick(20);
        assertEquals(66.15, p.getY(), 1e-3);
        assertEquals(19, ManaState.get(p), 1e-3);
        // Stepping out costs nothing, so mana is still 19.
        use(p, 4);
        assertEquals("You step out of the shadow.", overlay(p));
        assertEquals(19, ManaState.get(p), 1e-3);
    }

    /** Meld rules: a boss host is refused, else your own shadow; an empty pool or sneaking steps out. */
    @Test
    void meldRules() {
        ServerPlayer p = rogue();
        Mob w = boss(3.5);
        // The warden is a boss, so the meld is refused and the mana refunded.
        use(p, 4);
        assertEquals("Its shadow is too strong to hide in.", overlay(p));
        assertEquals(220, ManaState.get(p));
        w.discard();
        use(p, 4);
        assertEquals("You melt into your own shadow.", overlay(p));
        // One mana cannot cover the 2-a-second drain, so within 20 ticks the meld lets go.
        ManaState.set(p, 1);
        tick(20);
        assertEquals("Out of mana: the shadow lets go.", overlay(p));
        ManaState.set(p, 100);
        use(p, 4);
        // Holding sneak for 6 ticks is enough to step out.
        p.setShiftKeyDown(true);
        tick(6);
        assertEquals("You step out of the shadow.", overlay(p));
    }

    /** Hops: melded and holding forward, the Rogue travels to a dark floor spot (not a lit one), then to a host. */
    @Test
    void meldHops() {
        ServerPlayer p = rogue();
        use(p, 4);
        // The first flag is forward, the only key held.
        p.setLastClientInput(new Input(true, false, false, false, false, false, false));
        // While the floor is lit no spot qualifies, so z stays at 0.5.
        tick(10);
        assertEquals(0.5, p.getZ());
        level.setLightLevel(0);
        tick(12);
        assertEquals(11.3, p.getZ(), 1e-3);
        assertEquals(209, ManaState.get(p), 1e-3);
        // This host is 15 ahead. The next hop rides it at the same y 66.15 as on the zombie in
        // shadowMeld.
        zombie(0.5, 15.5);
        tick(16);
        assertEquals(205, ManaState.get(p), 1e-3);
        assertEquals(15.5, p.getZ(), 1e-3);
        assertEquals(66.15, p.getY(), 1e-3);
    }

    /** Venom Blade: melee and skill hits poison for 20 s; a foe marked by the Rogue also withers. */
    @Test
    void venomBlade() {
        ServerPlayer p = rogue();
        Mob a = zombie(3.5, 0.5), b = zombie(0.5, 3.5), c = zombie(-3.5, 0.5);
        use(p, 5);
        use(p, 1);
        assertTrue(b.hasEffect(MobEffects.POISON) && !b.hasEffect(MobEffects.WITHER));
        a.hurtServer(level, level.damageSources().playerAttack(p), 1);
        b.hurtServer(level, level.damageSources().playerAttack(p), 1);
        assertTrue(a.hasEffect(MobEffects.POISON) && !a.hasEffect(MobEffects.WITHER));
        assertTrue(b.hasEffect(MobEffects.WITHER));
        tick(400);
        c.hurtServer(level, level.damageSources().playerAttack(p), 1);
        assertFalse(c.hasEffect(MobEffects.POISON));
    }

    /** Backstab: teleports behind the target and strikes with the behind bonus; no room refunds. */
    @Test
    void backstab() {
        ServerPlayer p = rogue();
        Mob m = zombie(0.5, 4.5);
        // Yaw 180 faces −z, so behind it is +z: 4.5 + 1.3 = 5.8.
        m.setYRot(180);
        use(p, 6);
        assertEquals(5.8, p.getZ(), 1e-3);
        // 20 − 8.25 × 1.25 × 1.225 leaves about 7.367 health.
        assertEquals(20 - 8.25 * 1.25 * P, m.getHealth(), 1e-3);
        m.discard();
        p.setPos(0.5, 64, 0.5);
        p.setYRot(0);
        zombie(0.5, 4.5);
        // Stone on all four sides of the zombie's block (0, 4) leaves nowhere to stand behind it.
        for (int[] b : new int[][] {{0, 3}, {0, 5}, {-1, 4}, {1, 4}}) setblock(b[0], b[1]);
        use(p, 6);
        assertEquals("No room to get behind it.", overlay(p));
        // 206 = 220 − 14 for the first cast; the failed second cast is refunded.
        assertEquals(206, ManaState.get(p), 1e-3);
    }

    void setblock(int x, int z) {
        level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState());
    }

    /** Smoke Bomb: foes within 6 are blinded, slowed and lose any target; the Rogue is shadowed. */
    @Test
    void smokeBomb() {
        ServerPlayer p = rogue();
        // near is 5 away, inside the radius of 6, and far is 8 away. near's target is a mob, and
        // it is cleared too.
        Mob near = zombie(0.5, 5.5), far = zombie(0.5, 8.5);
        near.setTarget(far);
        use(p, 7);
        assertTrue(near.hasEffect(MobEffects.BLINDNESS) && near.hasEffect(MobEffects.SLOWNESS));
        assertNull(near.getTarget());
        assertFalse(far.hasEffect(MobEffects.BLINDNESS));
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));
    }

    /** Fan of Knives: every enemy within 6 is hit and marked; none in reach refunds. */
    @Test
    void fanOfKnives() {
        ServerPlayer p = rogue();
        // At 8 away it is out of reach, so the first cast fails and refunds.
        Mob far = zombie(0.5, 8.5);
        use(p, 8);
        assertEquals("No enemies within reach.", overlay(p));
        assertEquals(220, ManaState.get(p));
        // b is 5 to the side, so reach is a radius, not the look line.
        Mob a = zombie(0.5, 5.5), b = zombie(-4.5, 0.5);
        use(p, 8);
        for (Mob m : List.of(a, b)) assertTrue(m.getHealth() < 20 && m.hasEffect(MobEffects.GLOWING));
        assertEquals(20, far.getHealth());
    }

    /** Blade Dance: five strikes cycle through the targets (A B A B A), then the Rogue returns. */
    @Test
    void bladeDance() {
        ServerPlayer p = rogue();
        Mob a = zombie(0.5, 3.5), b = zombie(0.5, -4.5);
        // Absorption soaks every strike, so the loss measures damage without killing.
        a.setAbsorptionAmount(100);
        b.setAbsorptionAmount(100);
        use(p, 9);
        tick(15);
        // A B A B A gives a three strikes and b two. With equal strikes, 3 × b's loss equals 2 ×
        // a's.
        assertEquals(3 * (100 - b.getAbsorptionAmount()), 2 * (100 - a.getAbsorptionAmount()), 0.01);
        // Still away at tick 15; one more tick brings the Rogue back to 0.5.
        assertTrue(p.getZ() > 2);
        tick(1);
        assertEquals(0.5, p.getZ(), 1e-9);
    }

    /** Execute: a non-boss under 25 % dies for +20 mana and its mark passes on; 25 % or a boss survives. */
    @Test
    void execute() {
        ServerPlayer p = rogue();
        // heir glows only once the execute passes the mark on.
        Mob heir = zombie(3.5, 3.5), w = boss(3.5);
        // 4 is far under 25 % of a warden's health, yet a boss survives. Absorption keeps the hit
        // itself from killing.
        w.setHealth(4);
        w.setAbsorptionAmount(100);
        use(p, 10);
        assertTrue(w.isAlive());
        w.discard();
        Mob m = zombie(0.5, 3.5);
        // 5 of 20 is exactly 25 %, which is not under, so it lives; 4.9 is under.
        m.setHealth(5);
        m.setAbsorptionAmount(100);
        use(p, 10);
        assertTrue(m.isAlive());
        m.setHealth(4.9f);
        use(p, 10);
        assertFalse(m.isAlive());
        // 135 includes the +20 for the kill.
        assertEquals(135, ManaState.get(p), 1e-3);
        assertTrue(heir.hasEffect(MobEffects.GLOWING));
    }

    /** Shadow Dance: every hit for 10 s is an Ambush; the dance is never consumed. */
    @Test
    void shadowDance() {
        ServerPlayer p = rogue();
        Mob m = zombie(0.5, -2.5);
        use(p, 11);
        for (int i = 0; i < 3; i++) {
            // The third hit comes after 200 more ticks, past the 10 s dance.
            if (i == 2) tick(200);
            float h = m.getHealth();
            m.invulnerableTime = 0;
            m.hurtServer(level, level.damageSources().playerAttack(p), 2);
            tick(1);
            // Inside the dance a 2-damage hit takes 2 + 0.6 × 1.225 = 2.735; after it, just 2.
            assertEquals(i < 2 ? 2 + 0.6 * P : 2, h - m.getHealth(), 1e-3);
        }
    }

    /** Thousand Cuts: every enemy within 16 is marked, then struck in turn. */
    @Test
    void thousandCuts() {
        ServerPlayer p = rogue();
        // These are 3, 15 and 11 from the Rogue, all within 16; out is 18 away.
        List<Mob> in = List.of(zombie(0.5, 3.5), zombie(0.5, 15.5), zombie(-10.5, 0.5));
        Mob out = zombie(0.5, 18.5);
        use(p, 12);
        assertEquals("Thousand Cuts: 3 enemies marked.", overlay(p));
        tick(30);
        for (Mob m : in) assertTrue(m.hasEffect(MobEffects.GLOWING) && m.getHealth() < 20);
        assertEquals(20, out.getHealth());
    }

    /** Shadow Possession: binds and freezes foes in the cone or near; after 2 s puppets strike unbound foes. */
    @Test
    void shadowPossession() {
        ServerPlayer p = rogue();
        // puppet is 10 ahead in the cone. behind is 10 back, outside the cone and too far to count
        // as near.
        Mob puppet = zombie(0.5, 10.5), foe = zombie(0.5, 13.5), behind = zombie(0.5, -9.5);
        puppet.setAbsorptionAmount(100);
        // Set here to hold the foe in place, so only its health is checked.
        foe.setNoAi(true);
        use(p, 13);
        assertTrue(puppet.isNoAi() && puppet.entityTags().contains("torvalia_shadow_bound"));
        assertFalse(behind.isNoAi());
        // No puppet strike by tick 49; the first lands on tick 50.
        tick(49);
        assertEquals(20, foe.getHealth());
        tick(1);
        assertTrue(foe.getHealth() < 20);
    }

    /** Possession: hit fires the arms, recast pulls non-bosses free, possessed is thrown, sneak-cast leaps, sneak 1 s ends. */
    @Test
    void possessionCommands() {
        ServerPlayer p = rogue();
        Mob a = zombie(0.5, 6.5), b = zombie(4.5, 0.5), w = summon("minecraft:warden", -4.5, 64, 0.5);
        a.setAbsorptionAmount(100);
        b.setAbsorptionAmount(100);
        use(p, 13);
        // Hitting a bound mob makes the arms strike another, so b loses absorption.
        a.hurtServer(level, level.damageSources().playerAttack(p), 1);
        assertTrue(b.getAbsorptionAmount() < 100);
        use(p, 13);
        assertEquals(140, ManaState.get(p));
        // After 10 ticks a is pulled within 2.5, while the warden, a boss, stays at x −4.5.
        tick(10);
        assertTrue(a.distanceTo(p) < 2.5);
        assertEquals(-4.5, w.getX());
        tick(30);
        // Hitting the possessed a throws it: its AI comes back and it moves 0.45 upward.
        a.hurtServer(level, level.damageSources().playerAttack(p), 1);
        assertFalse(a.isNoAi());
        assertEquals(0.45, a.getDeltaMovement().y, 1e-9);
        p.setShiftKeyDown(true);
        use(p, 13);
        // The leap ends 1.3 from b, the same gap Backstab leaves.
        assertEquals(1.3, p.distanceTo(b), 1e-3);
        // Shift is still held: b is bound at 19 ticks and free at 20, which ends the possession.
        tick(19);
        assertTrue(b.isNoAi());
        tick(1);
        assertFalse(b.isNoAi());
        assertEquals("The shadows let go.", overlay(p));
    }

    /** Possession limits: marked foes bound from behind, six at most; arrows deflected for 5 mana; kills extend to the hard end. */
    @Test
    void possessionLimits() {
        ServerPlayer p = rogue();
        Mob marked = zombie(0.5, -10.5);
        // Face the mob behind, mark it, then face +z again so it is behind when possession is
        // cast.
        p.setYRot(180);
        use(p, 3);
        p.setYRot(0);
        List<Mob> all = new ArrayList<>(List.of(marked));
        // Seven more ahead make eight candidates; only six are bound, the marked one included.
        for (int i = 0; i < 7; i++) all.add(zombie(i - 2.5, 5.5));
        // Absorption 1000 keeps every bound mob alive through puppet strikes.
        for (Mob m : all) m.setAbsorptionAmount(1000);
        use(p, 13);
        assertTrue(marked.isNoAi());
        assertEquals(6, all.stream().filter(Mob::isNoAi).count());
        Arrow arrow = EntityType.ARROW.create(level);
        level.addFreshEntity(arrow);
        // An arrow from a bound mob at the Rogue is removed and does no harm, for 5 mana.
        p.hurtServer(level, level.damageSources().arrow(arrow, marked), 5);
        assertTrue(p.getHealth() == 20 && arrow.isRemoved());
        assertEquals(123, ManaState.get(p), 1e-3);
        // Eleven kills extend the possession, but not past its hard end.
        for (int i = 0; i < 11; i++) zombie(-8.5, 8.5).hurtServer(level, level.damageSources().indirectMagic(p, p), 99);
        // Bound at tick 439 and free at 440: that is the hard end.
        tick(439);
        assertTrue(marked.isNoAi());
        tick(1);
        assertFalse(marked.isNoAi());
    }
}
