package dev.torvalia;

import dev.torvalia.combat.CombatHandler;
import dev.torvalia.item.KnifeItems;
import dev.torvalia.item.StaffItems;
import dev.torvalia.mob.SpireMobs;
import dev.torvalia.registry.TorvaliaRegistries;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.RogueConfig;
import dev.torvalia.skill.RogueSkills;
import dev.torvalia.skill.fx.Tasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's start: the host calls {@link #init()} once.
 */
public final class Torvalia {
    public static final String MOD_ID = "torvalia";
    public static final Logger LOGGER = LoggerFactory.getLogger("torvalia");

    private Torvalia() {}

    /**
     * Order matters. The config loads first so every tunable is set before anything reads it, and
     * the tab comes before the items. The combat hook and mana regen follow the content.
     */
    public static void init() {
        RogueConfig.load();
        // The tab goes first: the items name it when their suppliers run.
        TorvaliaRegistries.init();
        KnifeItems.init();
        StaffItems.init();
        SpireMobs.init();
        RogueSkills.init();
        CombatHandler.init();
        Tasks.init();
        ManaState.init();
        LOGGER.info("Torvalia ready");
    }
}
