package dev.torvalia.skill;

import dev.torvalia.data.Element;
import dev.torvalia.data.TorvaliaClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every skill, and which of them a player can use.
 */
public final class Skills {
    /** The Rogue's skills in cost-constant order; the n-th (from 0) unlocks at level 1 + 3n. */
    public static final List<Skill> ALL = new ArrayList<>();

    static {
        // Order sets both unlock level and slot: shadow_step unlocks at 1, throwing_knives at 4,
        // and shadow_possession, the fourteenth, at 40.
        rogue("shadow_step", RogueSkills.STEP_COST, RogueSkills::shadowStep);
        rogue("throwing_knives", RogueSkills.KNIVES_COST, RogueSkills::throwingKnives);
        rogue("vanish", RogueSkills.VANISH_COST, RogueSkills::vanish);
        rogue("mark_for_death", RogueSkills.MARK_COST, RogueSkills::markForDeath);
        rogue("shadow_meld", RogueSkills.MELD_COST, RogueSkills::shadowMeld);
        rogue("venom_blade", RogueSkills.VENOM_COST, RogueSkills::venomBlade);
        rogue("backstab", RogueSkills.BACKSTAB_COST, RogueSkills::backstab);
        rogue("smoke_bomb", RogueSkills.SMOKE_COST, RogueSkills::smokeBomb);
        rogue("fan_of_knives", RogueSkills.FAN_COST, RogueSkills::fanOfKnives);
        rogue("blade_dance", RogueSkills.DANCE_BLADES_COST, RogueSkills::bladeDance);
        rogue("execute", RogueSkills.EXECUTE_COST, RogueSkills::execute);
        rogue("shadow_dance", RogueSkills.SHADOW_DANCE_COST, RogueSkills::shadowDance);
        rogue("thousand_cuts", RogueSkills.CUTS_COST, RogueSkills::thousandCuts);
        rogue("shadow_possession", RogueSkills.POSSESSION_COST, RogueSkills::shadowPossession);
    }

    private Skills() {}

    private static void rogue(String id, int cost, Skill.Cast cast) {
        // ALL.size() before the add is this skill's index.
        ALL.add(new Skill(id, cost, TorvaliaClass.ROGUE.id(), 1 + 3 * ALL.size(), cast));
    }

    /**
     * The class's unlocked skills in order, then the picked skills not already listed. The
     * slot a skill key names is the index in this list. No skill depends on the elements yet.
     */
    public static List<Skill> available(String classId, Set<Element> elements,
                                        List<String> picks, int level) {
        List<Skill> out = new ArrayList<>();
        for (Skill s : ALL) {
            // Class skills come first, in ALL's order.
            if (s.classId().equals(classId) && level >= s.unlockLevel()) out.add(s);
        }
        // Picks follow in pick order. An unknown id adds nothing, a repeated pick is added once,
        // and a pick already unlocked keeps its earlier slot.
        for (String id : picks) {
            for (Skill s : ALL) {
                if (s.id().equals(id) && !out.contains(s)) out.add(s);
            }
        }
        return out;
    }
}
