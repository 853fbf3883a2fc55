/*
 * Tests the mob ability system in play. install tags each species with the mod's mob tag and
 * exactly one ability goal, and leaves vanilla mobs untouched. The goal names its ability on
 * nearby players' action bars, shows particles during the windup, then strikes. Separate tests
 * cover melee shapes (slam, leap, pull, blink), ranged shapes (volley, eruption, cloud, nova),
 * healing of wounded allies, boss phases that gate summons and enrage, and recovery after an
 * ability throws. Most tests go through vs, which spawns a caster and ticks until a chosen ability
 * is named, so later tick counts start from that announcement.
 */
package dev.torvalia.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torvalia.TorvaliaTest;
import dev.torvalia.compat.Compat;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MobAbilitiesTest extends TorvaliaTest {
    /**
     * Undoes everything earlier casts did to the player — position, motion, health, effects and
     * hurt cooldown — so the next hit is measured from 20 health and lands in full.
     */
    private static void reset(ServerPlayer p) {
        p.setPos(0.5, 64, 0.5);
        p.setDeltaMovement(Vec3.ZERO);
        p.setHealth(20);
        p.removeAllEffects();
        p.invulnerableTime = 0;
    }

    /** Summons the species at (0.5, 64, z) against p at the origin and ticks until it names the ability. */
    private Mob vs(String id, double z, ServerPlayer p, String name) {
        // Each tick before the wanted ability is named, the player is reset, so any other ability
        // cast meanwhile leaves no trace. The search gives up after 300 ticks and then fails the
        // assertion.
        Mob m = summon("torvalia:" + id, 0.5, 64, z);
        m.setTarget(p);
        for (int i = 0; i < 300 && !name.equals(overlay(p)); i++) {
            reset(p);
            tick(1);
        }
        assertEquals(name, overlay(p));
        reset(p);
        return m;
    }

    /** Species: the kit ids join as torvalia:<id> tagged with one ability goal, never two; band, boss; vanilla none. */
    @Test
    void speciesJoinWithOneAbilityGoal() {
        // The 19 ids, in band order, three to a band.
        String[] ids = ("crypt_shambler bone_warden crypt_lord cavern_lurker mossback hollow_knight drowned_husk"
                + " tide_stalker deep_warden magma_brute ember_witch cinder_magus ash_revenant cinder_archer"
                + " ashen_colossus void_walker rift_caster void_sovereign spire_sovereign").split(" ");
        // Band is i / 3 capped at 5, and bosses are every third id plus the last: for example
        // ashen_colossus, i = 14, is band 4 and a boss, and spire_sovereign, i = 18, is band
        // min(5, 6) = 5 and a boss.
        for (int i = 0; i < 19; i++) {
            Mob m = summon("torvalia:" + ids[i], 0.5, 64, 5.5);
            // install is called on top of whatever joining the world did, and the goal count must
            // still be one.
            MobAbilities.install(m);
            assertTrue(m.entityTags().contains("torvalia_mob"), ids[i]);
            assertEquals(1, Compat.goals(m).getAvailableGoals().size(), ids[i]);
            assertEquals(Math.min(5, i / 3), SpireMobs.bandOf(m.getType()), ids[i]);
            assertEquals(i % 3 == 2 || i == 18, SpireMobs.isBoss(m.getType()), ids[i]);
        }
        Mob z = summon("minecraft:zombie", 0.5, 64, 5.5);
        MobAbilities.install(z);
        // A vanilla zombie gets neither tags nor goals from install.
        assertTrue(z.entityTags().isEmpty() && z.goalSelector.getAvailableGoals().isEmpty());
    }

    /** The goal: names the in-range ability, telegraphs each windup tick, hits for power × gb_pow inside the arc
     *  with weakness, then cooldown and gap hold the next cast. */
    @Test
    void abilityGoalTelegraphsThenCleaves() {
        // side stands 3 blocks to the side of the caster, within range to see the name but outside
        // the strike arc.
        ServerPlayer p = player(null, 1, 0, 0), side = player(null, 1, 0, 0);
        side.setPos(3.5, 64, 2.5);
        // The gb_pow tag sets the power to 150 %: the player's 20 health drops to 15.5, so the hit
        // deals 4.5.
        summon("torvalia:crypt_shambler", 0.5, 64, 2.5, "gb_pow:150");
        for (int i = 0; i < 100 && overlay(p).isEmpty(); i++) tick(1);
        assertEquals("Rotting Claw", overlay(p));
        assertEquals("Rotting Claw", overlay(side));
        // Each of the ten windup ticks must add particles and deal no damage.
        for (int i = 0; i < 10; i++) {
            int n = level.particleCount();
            tick(1);
            assertTrue(level.particleCount() > n && p.getHealth() == 20);
        }
        // The eleventh tick is the strike.
        tick(1);
        assertEquals(15.5, p.getHealth(), 1e-4);
        assertTrue(side.getHealth() == 20 && p.hasEffect(MobEffects.WEAKNESS));
        reset(p);
        // Clears the action bar so the next announcement can be seen as a change from "".
        p.displayClientMessage(null, true);
        // 99 ticks of silence show that the cooldown and gap hold the next cast back.
        tick(99);
        assertEquals("", overlay(p));
        for (int i = 0; i < 200 && overlay(p).isEmpty(); i++) tick(1);
        assertEquals("Rotting Claw", overlay(p));
    }

    /** Slam rings the caster, leap blasts where it lands, pull yanks toward the caster, blink slashes from behind. */
    @Test
    void meleePalette() {
        ServerPlayer p = player(null, 1, 0, 0), q = player(null, 1, 0, 0);
        // q stands 4.5 blocks behind the player, on the far side from every caster below.
        q.setPos(0.5, 64, -4.5);
        Mob m = vs("bone_warden", 2.5, p, "Rattle");
        tick(17);
        // 20 − 17.3 = 2.7 from the slam, with p knocked toward −z, away from the caster, while q,
        // 7 blocks from the caster, is untouched.
        assertEquals(17.3, p.getHealth(), 1e-4);
        assertTrue(p.getDeltaMovement().z < 0 && q.getHealth() == 20);
        m.discard();
        m = vs("crypt_shambler", 8.5, p, "Grave Lunge");
        tick(45);
        // The caster started 8 blocks away; ending below z = 3 shows that it leapt to the player.
        assertTrue(m.getZ() < 3 && p.getHealth() == 17 && p.hasEffect(MobEffects.WEAKNESS));
        m.discard();
        m = vs("drowned_husk", 14.5, p, "Drowning Chain");
        tick(25);
        // Pulled from z = 0.5 past z = 5, toward the caster at 14.5.
        assertTrue(p.getZ() > 5 && p.getHealth() < 20 && p.hasEffect(MobEffects.SLOWNESS));
        m.discard();
        m = vs("void_walker", 18.5, p, "Void Step");
        tick(19);
        // The caster lands at z = −1.7, 2.2 blocks past the player at 0.5, so the slash comes from
        // behind; it deals 16.5 and blinds.
        assertEquals(-1.7, m.getZ(), 1e-6);
        assertTrue(p.getHealth() == 3.5 && p.hasEffect(MobEffects.BLINDNESS));
    }

    /** Volley fires along the warning line, eruption spares who left its marks, cloud pulses while it lasts,
     *  nova expands and strikes each player once; a caster 20 blocks off takes the player itself. */
    @Test
    void rangedPalette() {
        ServerPlayer p = player(null, 1, 0, 0), q = player(null, 1, 0, 0);
        q.setPos(0.5, 64, -4.5);
        Mob m = vs("bone_warden", 10.5, p, "Bone Shot");
        // Waits for the swing that fires the volley, then moves the player off the line; q, still
        // on the line, takes 3 and weakness.
        for (int i = 0; i < 30 && m.swingCount == 0; i++) tick(1);
        p.setPos(3.5, 64, 0.5);
        tick(9);
        assertTrue(p.getHealth() == 20 && q.getHealth() == 17 && q.hasEffect(MobEffects.WEAKNESS));
        m.discard();
        // Resets q after the volley hit it.
        reset(q);
        m = vs("hollow_knight", 20.9, p, "Soul Thorns");
        p.setPos(0.5, 64, -9.5);
        tick(30);
        assertEquals(20, p.getHealth());
        // 6.21 is 4.6 × 1.35, the boss multiplier named in the boss test, since hollow_knight is a
        // boss; q stayed put while p stepped away.
        assertEquals(20 - 6.21, q.getHealth(), 1e-3);
        m.discard();
        // Moves q out of the cloud's reach so only p is measured.
        q.setPos(0.5, 64, -12.5);
        m = vs("cavern_lurker", 2.5, p, "Venom Spit");
        tick(41);
        // 20 − 10.8 = 9.2 is lost over the cloud's pulses in 41 ticks.
        assertEquals(10.8, p.getHealth(), 1e-3);
        assertTrue(p.hasEffect(MobEffects.POISON));
        p.setPos(0.5, 64, -12.5);
        tick(60);
        reset(p);
        // After the player has been away for 60 ticks and is then reset, 20 further ticks at the
        // origin do no damage.
        tick(20);
        assertEquals(20, p.getHealth());
        m.discard();
        m = vs("cinder_magus", 2.5, p, "Cinder Nova");
        reset(q);
        q.setPos(0.5, 64, -6.5);
        // Counts the packets sent to p, to show that the nova reaches it once over the next 42
        // ticks.
        int sent = p.connection.sent().size();
        tick(27);
        // The nova has reached p at 2 blocks but not yet q at 9 blocks; 15 ticks later it has.
        assertTrue(p.getHealth() < 20 && q.getHealth() == 20);
        tick(15);
        assertTrue(q.getHealth() < 20);
        assertEquals(sent + 1, p.connection.sent().size());
        m.discard();
        // No target is set, yet a caster 20 blocks away picks the player itself and starts
        // casting.
        m = summon("torvalia:rift_caster", 0.5, 64, 20.5);
        reset(p);
        p.displayClientMessage(null, true);
        for (int i = 0; i < 200 && overlay(p).isEmpty(); i++) tick(1);
        assertTrue(m.getTarget() == p && overlay(p).equals("Rift Bolts"));
    }

    /** Mend: not while allies sit at 70 % or more, nor out of sight; heals the most wounded torvalia mob or minion
     *  by 30 %. */
    @Test
    void mendHealsTheMostWoundedAlly() {
        ServerPlayer p = player(null, 1, 0, 0);
        p.setPos(-5.5, 64, 1.5);
        // A torvalia ally at 15 health and a plain zombie at 2; the plain one never counts as an
        // ally, however low its health.
        Mob ally = summon("torvalia:crypt_shambler", 17.5, 64, -15.5);
        Mob plain = summon("minecraft:zombie", 15.5, 64, -17.5);
        ally.setHealth(15);
        plain.setHealth(2);
        this.<Mob>summon("torvalia:ember_witch", 17.5, 64, -17.5).setTarget(p);
        // With the only torvalia ally at 15, the healer casts nothing.
        tick(40);
        assertEquals("", overlay(p));
        // The minion tag lets a plain zombie count as an ally; at 4 it becomes the most wounded.
        Mob minion = summon("minecraft:zombie", 15.5, 64, -15.5, MobAbilities.MINION);
        minion.setHealth(4);
        ally.setHealth(10);
        // This block sits on the line between the healer at (17.5, −17.5) and the player at (−5.5,
        // 1.5), blocking sight, so no heal is cast until it is removed.
        BlockPos wall = new BlockPos(8, 65, -10);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        tick(40);
        assertEquals("", overlay(p));
        level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
        tick(60);
        assertEquals("Ember Mending", overlay(p));
        // Only the minion is healed: 4 + 30 % of a zombie's 20 = 10. The ally stays at 10 and the
        // plain zombie stays at 2.
        assertTrue(minion.getHealth() == 10 && ally.getHealth() == 10 && plain.getHealth() == 2);
    }

    /** Boss: summon only from phase 1 and under the cap; each phase enrages (speed, strength last, word within 30);
     *  boss power ×1.35; the last phase casts faster. */
    @Test
    void bossPhasesGateSummonAndEnrage() {
        ServerPlayer p = player(null, 1, 0, 0), w = player(null, 1, 0, 0);
        // w stands 26 blocks from the boss, within the 30 that enrage words reach.
        w.setPos(8.5, 64, -17.5);
        Mob b = summon("torvalia:hollow_knight", -17.5, 64, -17.5);
        b.setTarget(p);
        // At full health the boss names nothing.
        tick(40);
        assertEquals("", overlay(p));
        List<Entity> cap = new ArrayList<>();
        // Four minions fill the cap, so dropping to 90 health below still brings no summon.
        for (int i = 0; i < 4; i++) cap.add(summon("minecraft:zombie", -15.5, 64, -17.5, MobAbilities.MINION));
        b.setHealth(90);
        tick(40);
        assertEquals("", overlay(p));
        // Removing them frees the cap, and the boss then summons and enrages.
        cap.forEach(Entity::discard);
        for (int i = 0; i < 40 && overlay(p).isEmpty(); i++) tick(1);
        assertEquals("Hollow Echoes", overlay(p));
        assertTrue(overlay(w).endsWith(" is enraged!"));
        assertEquals(0, b.getEffect(MobEffects.SPEED).getAmplifier());
        tick(33);
        List<Mob> ms = level.getEntitiesOfClass(Mob.class, b.getBoundingBox().inflate(9),
                m -> m.entityTags().contains(MobAbilities.MINION));
        // Two minions appear, of the boss's band 1 and not bosses themselves; they are discarded
        // so they do not blur the next phase.
        assertEquals(2, ms.size());
        for (Mob m : ms) {
            assertTrue(m.isPersistenceRequired() && m.getTarget() == p && SpireMobs.bandOf(m.getType()) == 1
                    && !SpireMobs.isBoss(m.getType()));
            m.discard();
        }
        // Dropping to 40 health enters the last phase, and p is moved within range of its attack.
        b.setHealth(40);
        p.setPos(3.5, 64, -17.5);
        for (int i = 0; i < 120 && p.getHealth() == 20; i++) tick(1);
        // 4.6 × 1.35 = 6.21, with poison at amplifier 1.
        assertEquals(20 - 6.21, p.getHealth(), 1e-3);
        assertEquals(1, p.getEffect(MobEffects.POISON).getAmplifier());
        assertTrue(overlay(w).endsWith(" is furious!") && b.hasEffect(MobEffects.STRENGTH));
        assertEquals(1, b.getEffect(MobEffects.SPEED).getAmplifier());
        // Puts the player 3 blocks from the boss with a clear action bar; a name within 33 ticks
        // shows the last phase casting faster.
        p.setPos(-17.5, 64, -14.5);
        p.setDeltaMovement(Vec3.ZERO);
        p.displayClientMessage(null, true);
        tick(33);
        assertNotEquals("", overlay(p));
    }

    /** An ability that throws is logged through Torvalia.LOGGER and the goal casts again later. */
    @Test
    void throwingAbilityIsLoggedAndGoalGoesOn() {
        // Throws on the first hurtServer call only, so a later cast can do real damage.
        ServerPlayer p = new ServerPlayer(level, "x") {
            int hits;

            @Override
            public boolean hurtServer(ServerLevel l, DamageSource s, float a) {
                if (hits++ == 0) throw new IllegalStateException("boom");
                return super.hurtServer(l, s, a);
            }
        };
        server.getPlayerList().placeNewPlayer(p);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // The assertion below reads the logged failure from System.err, so it is captured here.
        System.setErr(new PrintStream(err, true));
        try {
            vs("crypt_shambler", 2.5, p, "Rotting Claw");
            tick(11);
        } finally {
            // Restored in finally, so a failure inside still leaves later tests printing normally.
            System.setErr(old);
        }
        assertTrue(err.toString().contains("Ability Rotting Claw of torvalia:crypt_shambler failed"), err.toString());
        // After 300 more ticks the goal has cast again and hurt the player, so the exception did
        // not stop it.
        tick(300);
        assertTrue(p.getHealth() < 20);
    }
}
