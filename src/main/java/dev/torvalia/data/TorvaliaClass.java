package dev.torvalia.data;

import java.util.Locale;

/** The classes a player can take; {@link #id()} is what PlayerData.classId holds. */
public enum TorvaliaClass {
    ROGUE, MAGE;

    public String id() {
        // Locale.ROOT keeps ids such as rogue stable under any default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
