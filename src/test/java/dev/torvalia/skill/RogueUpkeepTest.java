package dev.torvalia.skill;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.torvalia.TorvaliaTest;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.warden.Warden;
import org.junit.jupiter.api.Test;

class RogueUpkeepTest extends TorvaliaTest {
    static final String HIDDEN = "torvalia_hidden", FROZEN = "torvalia_shadow_bound";

    /** Living Rogues get night vision; from level 10 they are silent and nearby wardens forget them. */
    @Test
    void passives() {
        // Level 10 is the threshold: r at 10 goes silent, low at 9 does not, yet both get night
        // vision. The mage gets neither.
        ServerPlayer r = player("rogue", 10, 0, 0), low = player("rogue", 9, 0, 0), mage = player("mage", 45, 0, 0);
        Warden w = summon("minecraft:warden", 0.5, 64, 10.5);
        // Anger at low must survive, since only Rogues from level 10 are forgotten.
        w.increaseAngerAt(low, 100);
        w.increaseAngerAt(r, 100);
        w.getBrain().setMemory(MemoryModuleType.ROAR_TARGET, r);
        tick(40);
        assertTrue(r.hasEffect(MobEffects.NIGHT_VISION) && low.hasEffect(MobEffects.NIGHT_VISION));
        assertFalse(mage.hasEffect(MobEffects.NIGHT_VISION) || mage.isSilent() || low.isSilent());
        assertTrue(r.isSilent());
        assertEquals(0, w.getAngerAt(r));
        assertEquals(100, w.getAngerAt(low));
        assertFalse(w.getBrain().hasMemoryValue(MemoryModuleType.ROAR_TARGET));
    }

    /** A cloaked Rogue is removed from other players' view and invulnerable, and shown again after. */
    @Test
    void cloakHides() {
        ServerPlayer r = player("rogue", 45, 0, 0), other = player("mage", 45, 0, 0);
        // Slot 7 is Smoke Bomb. Its cloak is on at tick 1 and gone by tick 60.
        SkillHandler.use(r, 7);
        tick(1);
        assertTrue(other.connection.sent().stream().anyMatch(k -> k instanceof ClientboundRemoveEntitiesPacket x
                && x.ids()[0] == r.getId()));
        assertTrue(r.isInvulnerable() && r.entityTags().contains(HIDDEN));
        tick(59);
        assertFalse(r.isInvulnerable() || r.entityTags().contains(HIDDEN));
    }

    /** Quit, respawn and death end a Rogue's possession and free its mobs; a quit drops its marks. */
    @Test
    void leavingClears() {
        // i picks the way out (0 quit, 1 respawn, 2 death), and each must free the bound zombie.
        for (int i = 0; i < 3; i++) {
            ServerPlayer p = player("rogue", 45, 0, 0);
            Mob m = summon("minecraft:zombie", 0.5, 64, -3.5);
            SkillHandler.use(p, 13);
            assertTrue(m.isNoAi());
            if (i == 0) server.getPlayerList().remove(p);
            else if (i == 1) server.getPlayerList().respawn(p);
            else p.hurtServer(level, level.damageSources().genericKill(), 100);
            assertFalse(m.isNoAi());
        }
        ServerPlayer p = player("rogue", 45, 0, 0);
        Mob m = summon("minecraft:zombie", 0.5, 64, 3.5);
        // Slot 3 marks. After quitting and rejoining, p's 5 lands as a plain 5, leaving 15.
        SkillHandler.use(p, 3);
        server.getPlayerList().remove(p);
        server.getPlayerList().placeNewPlayer(p);
        m.hurtServer(level, level.damageSources().playerAttack(p), 5);
        tick(1);
        assertEquals(15, m.getHealth(), 1e-3);
    }

    /** Server stopping frees possessed mobs; a mob loaded frozen gets its AI back unless a possession holds it. */
    @Test
    void frozenMobs() {
        ServerPlayer p = player("rogue", 45, 0, 0);
        Mob bound = summon("minecraft:zombie", 0.5, 64, 3.5);
        SkillHandler.use(p, 13);
        // Unloading and reloading a bound mob must not thaw it while its possession lives.
        level.removeFromLevel(bound);
        level.addFreshEntity(bound);
        assertTrue(bound.isNoAi());
        // stale carries the bound tag with no possession behind it, so adding it thaws it.
        Mob stale = EntityType.ZOMBIE.create(level);
        stale.setNoAi(true);
        stale.addTag(FROZEN);
        level.addFreshEntity(stale);
        assertFalse(stale.isNoAi() || stale.entityTags().contains(FROZEN));
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server);
        assertFalse(bound.isNoAi() || bound.entityTags().contains(FROZEN));
    }

    /** Shadow Step's i-frames end with the server: on a fresh one, counting from tick 0 again, a hit lands. */
    @Test
    void iFramesEndWithTheServer() {
        ServerPlayer p = player("rogue", 45, 0, 0);
        SkillHandler.use(p, 0);
        // The new server counts ticks from 0 again, and the old Shadow Step immunity must not
        // cover this hit.
        server.stop();
        server = new MinecraftServer();
        level = server.overworld();
        p.setLevel(level);
        server.getPlayerList().placeNewPlayer(p);
        p.hurtServer(level, level.damageSources().generic(), 5);
        assertEquals(15, p.getHealth());
    }

    /** A player joining with a stale hidden tag loses it and its invulnerability. */
    @Test
    void staleHiddenTag() {
        // q joins with the hidden tag and invulnerability but no cloak, and joining must clear
        // both.
        ServerPlayer q = new ServerPlayer(level, "q");
        q.addTag(HIDDEN);
        q.setInvulnerable(true);
        server.getPlayerList().placeNewPlayer(q);
        assertFalse(q.isInvulnerable() || q.entityTags().contains(HIDDEN));
    }
}
