// Stand-in for Architectury's Platform (not the real library): where the loader keeps config files.
package dev.architectury.platform;

import java.nio.file.Path;

public final class Platform {
    private static Path configFolder = Path.of("config");

    private Platform() {}

    public static Path getConfigFolder() { return configFolder; }

    /** Set by the host (the loader decides this in the real game). */
    public static void setConfigFolder(Path folder) { configFolder = folder; }
}
