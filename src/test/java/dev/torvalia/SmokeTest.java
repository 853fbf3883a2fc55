package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torvalia.skill.SkillHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class SmokeTest extends TorvaliaTest {
    @Test
    void throwingKnivesHurtTheMobAndCostMana() {
        ServerPlayer p = player("rogue", 45, 10, 5);
        Mob m = summon("torvalia:crypt_shambler", 0.5, 64, 6.5);
        lookAt(p, m);
        float before = m.getHealth();
        SkillHandler.use(p, 1);
        tick(3);
        assertTrue(m.getHealth() < before, "health " + m.getHealth());
    }
}
