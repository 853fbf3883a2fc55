package dev.torvalia.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One player's class, progress and mana. */
public final class PlayerData {
    /** The class id, or null with no class. */
    public String classId;
    /**
     * Starts with no elements, level 1 and mana 0 until ManaState.set runs.
     */
    public Set<Element> elements = EnumSet.noneOf(Element.class);
    /** Skill ids picked from any class. */
    public List<String> picks = new ArrayList<>();
    public int level = 1;
    public double mana;
    public final Map<Stat, Integer> stats = new EnumMap<>(Stat.class);

    public int get(Stat stat) {
        // A stat that was never put reads 0.
        return stats.getOrDefault(stat, 0);
    }
}
