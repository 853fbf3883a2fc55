/*
 * Startup checks after the mod has started. The first test confirms that the rogue config file
 * exists, lists the creative tab's items in order, checks the tab's icon and name, and counts the
 * torvalia entity types. The second test switches knivesOnly off in that file and reloads the
 * config. It then checks that a sword hit lands, and finally puts the file back.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.platform.Platform;
import dev.torvalia.item.KnifeItems;
import dev.torvalia.registry.TorvaliaRegistries;
import dev.torvalia.skill.RogueConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class TorvaliaStartTest extends TorvaliaTest {
    /** The start writes the config and registers the tab (a knife its icon), its knives and staffs, and the 19 species. */
    @Test
    void initRegistersTheModsContent() {
        assertTrue(Files.exists(Platform.getConfigFolder().resolve("torvalia-rogue.properties")));
        List<String> tab = TorvaliaRegistries.MAIN_TAB.get().getDisplayItems().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList();
        // assertEquals compares the lists in order, so changing the order in which items are added
        // to the tab fails this test even if the same items are there.
        assertEquals(List.of("torvalia:wooden_knife", "torvalia:stone_knife", "torvalia:copper_knife",
                "torvalia:iron_knife", "torvalia:golden_knife", "torvalia:diamond_knife",
                "torvalia:netherite_knife", "torvalia:fire_staff", "torvalia:frost_staff",
                "torvalia:storm_staff"), tab);
        assertTrue(KnifeItems.isKnife(TorvaliaRegistries.MAIN_TAB.get().getIconItem()));
        assertEquals("Torvalia", TorvaliaRegistries.MAIN_TAB.get().getDisplayName().getString());
        // Counts every registered entity type id in the torvalia namespace, so adding or removing
        // a species means changing the 19.
        assertEquals(19, BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> id.getNamespace().equals("torvalia")).count());
    }

    /** The config file is what the mod uses: with knivesOnly=false there, a Rogue's sword hit lands. */
    @Test
    void configFileIsRead() throws IOException {
        Path file = Platform.getConfigFolder().resolve("torvalia-rogue.properties");
        String written = Files.readString(file);
        Files.writeString(file, written.replace("knivesOnly=true", "knivesOnly=false"));
        try {
            // Editing the file has no effect until load() reads it again.
            RogueConfig.load();
            ServerPlayer p = player("rogue", 45, 0, 0);
            Mob m = zombie(0.5, 3.5);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            m.hurtServer(level, level.damageSources().playerAttack(p), 4);
            // A health of 16 means the full 4 damage was applied to the zombie.
            assertEquals(16, m.getHealth());
        } finally {
            // Writing the old text back and reloading in finally restores knivesOnly=true for
            // later tests, even when an assertion fails.
            Files.writeString(file, written);
            RogueConfig.load();
        }
    }
}
