package dev.torvalia.data;

import java.util.Locale;

/** Staff elements; each one gets a "<id>_staff" item. */
public enum Element {
    FIRE, FROST, STORM;

    /**
     * Locale.ROOT keeps ids such as fire stable under any default locale.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
