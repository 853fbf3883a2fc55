package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.platform.Platform;
import dev.torvalia.item.KnifeItems;
import dev.torvalia.registry.TorvaliaRegistries;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

class TorvaliaStartTest extends TorvaliaTest {
    /** The start writes the config and registers the tab (a knife its icon), its knives and staffs, and the 19 species. */
    @Test
    void initRegistersTheModsContent() {
        assertTrue(Files.exists(Platform.getConfigFolder().resolve("torvalia-rogue.properties")));
        List<String> tab = TorvaliaRegistries.MAIN_TAB.get().getDisplayItems().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList();
        assertEquals(List.of("torvalia:wooden_knife", "torvalia:stone_knife", "torvalia:copper_knife",
                "torvalia:iron_knife", "torvalia:golden_knife", "torvalia:diamond_knife",
                "torvalia:netherite_knife", "torvalia:fire_staff", "torvalia:frost_staff",
                "torvalia:storm_staff"), tab);
        assertTrue(KnifeItems.isKnife(TorvaliaRegistries.MAIN_TAB.get().getIconItem()));
        assertEquals("Torvalia", TorvaliaRegistries.MAIN_TAB.get().getDisplayName().getString());
        assertEquals(19, BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> id.getNamespace().equals("torvalia")).count());
    }
}
