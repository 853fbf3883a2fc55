// Stand-in for Minecraft's vanilla blocks (not the real game): the few the mod and the host place.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class Blocks {
    private static final Map<Identifier, Block> BY_ID = new LinkedHashMap<>();
    public static final Block AIR = of("air", false, false);
    public static final Block STONE = of("stone", true, true);
    public static final Block GRINDSTONE = of("grindstone", true, false);

    private Blocks() {}

    private static Block of(String path, boolean solid, boolean full) {
        Block b = new Block(Identifier.withDefaultNamespace(path), solid, full);
        BY_ID.put(b.id(), b);
        return b;
    }

    /** Host lookup by id ("stone" or "minecraft:stone"); null when unknown. */
    public static Block byId(String id) { return BY_ID.get(Identifier.parse(id)); }
}
