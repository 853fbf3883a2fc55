/*
 * Sets up the mod once per test run and gives each test a fresh server whose overworld has a 41 by
 * 41 stone floor at y = 63 under full light. The server is stopped after each test. Subclasses
 * build scenes through the helpers: player joins someone with a class, level, agility, luck and
 * skill picks at full mana; summon creates any registered entity by id with tags; lookAt aims an
 * entity; overlay reads the action bar; tick advances the server. The helpers use the per-test
 * server and level, so they only work after startServer has run.
 */
package dev.torvalia;

import dev.architectury.platform.Platform;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.skill.ManaState;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** The shared fixture: the mod started once as the game starts it, a fresh server per test. */
public abstract class TorvaliaTest {
    private static boolean started;
    protected MinecraftServer server;
    protected ServerLevel level;

    @BeforeAll
    static void startMod() throws IOException {
        if (started) return;
        started = true;
        // Set before Torvalia.init, so init sees the new temporary folder rather than the default
        // one.
        Platform.setConfigFolder(Files.createTempDirectory("torvalia-config"));
        Torvalia.init();
    }

    /** A stone floor at y = 63, so feet stand at y = 64, lit to full. */
    @BeforeEach
    void startServer() {
        server = new MinecraftServer();
        level = server.overworld();
        // The bounds are inclusive, so x and z each run over 41 values centred on the origin,
        // which covers every spot the tests use.
        for (int x = -20; x <= 20; x++)
            for (int z = -20; z <= 20; z++)
                level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        level.setLightLevel(15);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Joins a player at the origin with full mana; classId null means no class. */
    protected ServerPlayer player(String classId, int lvl, int agility, int luck, String... picks) {
        ServerPlayer p = new ServerPlayer(level, "p" + System.nanoTime() % 1000);
        PlayerData d = PlayerDataStore.of(p);
        d.classId = classId;
        d.level = lvl;
        d.stats.put(Stat.AGILITY, agility);
        d.stats.put(Stat.LUCK, luck);
        d.picks.addAll(List.of(picks));
        // Filled in last, after the class, level and stats are set, so ManaState.max is computed
        // from the values just written.
        d.mana = ManaState.max(d);
        // The 0.5 offsets centre the player on block (0, 0), standing on the floor.
        p.setPos(0.5, 64, 0.5);
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Entity> T summon(String id, double x, double y, double z, String... tags) {
        // Unchecked cast: if the caller picks the wrong T, the ClassCastException shows up where
        // the result is assigned, not here.
        T e = (T) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id)).create(level);
        e.setPos(x, y, z);
        for (String tag : tags) e.addTag(tag);
        level.addFreshEntity(e);
        return e;
    }

    /** A zombie standing on the floor. */
    protected Mob zombie(double x, double z) {
        return summon("minecraft:zombie", x, 64, z);
    }

    /** Turns the entity's eyes toward a point. */
    protected static void lookAt(Entity e, Vec3 at) {
        Vec3 d = at.subtract(e.getEyePosition());
        // Yaw 0 faces +z: a target straight ahead on +z gives atan2(0, dz) = 0°, and one on +x
        // gives atan2(-1, 0) = -90°.
        e.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        // Negated, so a target above the eyes (d.y > 0) gives a negative pitch, which means
        // looking up.
        e.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    protected static void lookAt(Entity e, Entity target) {
        // Aims at the middle of the target's bounding box rather than its feet.
        lookAt(e, target.position().add(0, target.getBbHeight() / 2, 0));
    }

    /** The player's action-bar line, "" before any. */
    protected static String overlay(ServerPlayer p) {
        return p.lastOverlay() == null ? "" : p.lastOverlay().getString();
    }

    protected void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }
}
