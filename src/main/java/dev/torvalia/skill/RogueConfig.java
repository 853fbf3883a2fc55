/*
 * Holds the Rogue settings as public static fields that other code reads directly, and load()
 * fills them from torvalia-rogue.properties in the platform config folder. load() reflects over
 * the public fields, parses each key present in the file by the field's type, and writes a file of
 * default values only when none exists. Torvalia.init calls load() before registering anything
 * else, so later readers see the file's values.
 */
package dev.torvalia.skill;

import dev.architectury.platform.Platform;
import dev.torvalia.Torvalia;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The Rogue's tunables. Every public field is a key of torvalia-rogue.properties in the
 * config folder; the file is written with the defaults when it is missing.
 */
public final class RogueConfig {
    /** Bosses: vanilla ones and Torvalia's own. */
    private static final String BOSSES = "minecraft:ender_dragon,minecraft:wither,minecraft:warden,"
            + "minecraft:elder_guardian,torvalia:crypt_lord,torvalia:hollow_knight,torvalia:deep_warden,"
            + "torvalia:cinder_magus,torvalia:ashen_colossus,torvalia:void_sovereign,torvalia:spire_sovereign";

    // ---- melee ----
    public static boolean knivesOnly = true;
    public static double knifeBehindMult = 1.3;
    /** Item ids that count as knives, comma-separated in the file. */
    public static Set<String> extraKnives = ids("");

    // ---- ambush, marks and crits ----
    public static double ambushBase = 1.5, ambushPerLevel = 0.01, danceAmbush = 1.3;
    public static double meldMult = 1.25, behindMult = 1.25;
    public static double markBonus = 0.2, markedAmbushMana = 5;
    public static int markSeconds = 10;
    public static double critBase = 1.5, critPerLuck = 0.01, maxCritChance = 0.5;
    public static double critDamagePerAgility = 0.02, maxCritMult = 2.5;

    // ---- meld and hops ----
    public static double meldRange = 16, drainPerSecond = 2;
    public static int meldBaseSeconds = 10;
    public static double hopCost = 4, hopSpeed = 1.2, coneDegrees = 30, walkRange = 16;
    public static int hopDelayTicks = 10, darkLightLevel = 7;
    /** Entity ids that cannot be melded into. */
    public static Set<String> meldBlocked = ids(BOSSES);

    // ---- possession ----
    public static double possessionRange = 12, deflectMana = 5;
    public static int possessionMaxBound = 6, possessionArms = 2, armIntervalTicks = 20;
    /** Entity ids that are only slowed and weakened, never possessed. */
    public static Set<String> possessionBlocked = ids(BOSSES);

    private RogueConfig() {}

    /**
     * Exact string match on full ids such as minecraft:wither, as written in the file.
     */
    public static boolean extraKnife(String id) {
        return extraKnives.contains(id);
    }

    public static boolean meldBlocked(String id) {
        return meldBlocked.contains(id);
    }

    public static boolean possessionBlocked(String id) {
        return possessionBlocked.contains(id);
    }

    /** Reads the file into the fields; keys it lacks keep their defaults. */
    public static void load() {
        Path file = Platform.getConfigFolder().resolve("torvalia-rogue.properties");
        try {
            boolean exists = Files.exists(file);
            Properties props = new Properties();
            if (exists) {
                try (Reader in = Files.newBufferedReader(file)) {
                    props.load(in);
                }
            }
            StringBuilder defaults = new StringBuilder("# Torvalia Rogue settings\n");
            // getFields() yields only public fields, so the private BOSSES list is never a key;
            // their order is not fixed, so the written file's key order may vary.
            for (Field f : RogueConfig.class.getFields()) {
                String value = props.getProperty(f.getName());
                // A key that is present overrides the default; a value that does not parse as the
                // field's number type throws NumberFormatException, which the catch below does not
                // cover.
                if (value != null) f.set(null, parse(f.getType(), value.trim()));
                // Records the value after any override; the text is only written out when the file
                // was missing, in which case every value is the default.
                defaults.append(f.getName()).append('=').append(text(f.get(null))).append('\n');
            }
            // An existing file is never rewritten, so keys it lacks keep their defaults without
            // ever appearing in it.
            if (!exists) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, defaults);
            }
        } catch (IOException | ReflectiveOperationException e) {
            // Fields set before the failure keep their new values; the rest keep their defaults.
            Torvalia.LOGGER.error("Could not read {}; keeping defaults", file, e);
        }
    }

    private static Object parse(Class<?> type, String value) {
        // Only int, double and boolean are parsed as such; every other field is taken to be a set
        // of ids.
        if (type == int.class) return Integer.parseInt(value);
        if (type == double.class) return Double.parseDouble(value);
        // Anything other than true, in any letter case, reads as false.
        if (type == boolean.class) return Boolean.parseBoolean(value);
        return ids(value);
    }

    private static String text(Object value) {
        // Sets are joined with commas, the same form ids() reads back.
        return value instanceof Set<?> set ? String.join(",", set.stream().map(String::valueOf).toList())
                : String.valueOf(value);
    }

    private static Set<String> ids(String list) {
        Set<String> out = new LinkedHashSet<>();
        // Splits on commas, trims each part and drops blanks: " a, ,b " gives [a, b] and an empty
        // string gives an empty set; duplicates collapse and first-seen order is kept.
        for (String id : list.split(",")) {
            if (!id.isBlank()) out.add(id.trim());
        }
        return out;
    }
}
