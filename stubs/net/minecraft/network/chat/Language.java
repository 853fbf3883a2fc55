// Stand-in for Minecraft's language table (not the real game): en_us.json files of loaded mods, read on first use.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Language {
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static Map<String, String> table;

    private Language() {}

    /** The translation of a key, or the key itself when no language file names it. */
    static synchronized String get(String key) {
        if (table == null) {
            table = new HashMap<>();
            try {
                var urls = Language.class.getClassLoader().getResources("assets/torvalia/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        Matcher m = ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        while (m.find()) table.put(m.group(1), m.group(2).replace("\\\"", "\""));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Language file unreadable", e);
            }
        }
        return table.getOrDefault(key, key);
    }
}
