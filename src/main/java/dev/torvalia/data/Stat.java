package dev.torvalia.data;

/** Player stats read by the skills. */
public enum Stat {
    /**
     * Unset stats read 0 through PlayerData.get.
     */
    AGILITY, LUCK
}
