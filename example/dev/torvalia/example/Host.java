/*
 * Drives the mod from standard input: main builds one server and its overworld, runs
 * Torvalia.init(), then reads one command per line, hands it to run() and calls report() after
 * every command, even a failed one. report() compares the current state with what the previous
 * call saw. The entity-line map is replaced by a fresh snapshot each time, while per-player packet
 * counts, the last overlay object and the sound and particle totals act as high-water marks, so
 * only new output prints. join() fills PlayerData before placing the player, and the lookup
 * helpers turn words into entities, items and positions, throwing IllegalArgumentException for
 * anything unknown.
 */
package dev.torvalia.example;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.torvalia.Torvalia;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.skill.ManaState;
import dev.torvalia.skill.SkillHandler;
import dev.torvalia.skill.Skills;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The example host: a stand-in server with one level, Torvalia.init(), then one command a line from
 * standard input, acted out as the game would; after each command it prints what changed.
 */
public final class Host {
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = server.overworld();
    private final List<ServerPlayer> known = new ArrayList<>();
    /**
     * Last snapshot of entity lines keyed by handle(); report() swaps in a new map each call
     * rather than editing this one.
     */
    private Map<String, String> lines = new LinkedHashMap<>();
    /**
     * How many of each player's sent packets report() has already printed; the next report prints
     * from this index on.
     */
    private final Map<ServerPlayer, Integer> packetsSeen = new HashMap<>();
    /**
     * Compared by reference in report(), so a new Component counts as a new overlay even when its
     * text is the same.
     */
    private final Map<ServerPlayer, Component> overlaySeen = new HashMap<>();
    /**
     * Sound-list size and particle count as of the last report.
     */
    private int soundsSeen, particlesSeen;

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        Torvalia.init();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Words split on runs of whitespace; a blank line yields a single empty word, so the
            // check below skips it, and lines starting with # are skipped as comments.
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty() || a[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            // stop leaves the loop before run(), so the server is stopped and one last report
            // shows what stopping changed.
            if (a[0].equals("stop")) break;
            try {
                host.run(a);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("error: " + (e instanceof IllegalArgumentException && e.getMessage() != null
                        ? e.getMessage() : "bad arguments for " + a[0]));
            }
            // Runs after errors too, so changes a command made before failing are still printed.
            host.report();
        }
        host.server.stop();
        host.report();
    }

    private void run(String[] a) {
        switch (a[0]) {
            case "floor" -> {
                // x and z each run from -20 to 20 inclusive, 41 blocks a side; the floor's top
                // surface is y=64, where join() places players.
                for (int x = -20; x <= 20; x++)
                    for (int z = -20; z <= 20; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
                System.out.println("stone floor 41x41 at y=63");
            }
            case "setblock" -> {
                // setblock x y z id: the block id is the fourth argument and the position is the
                // first three.
                Block b = Blocks.byId(a[4]);
                if (b == null) throw new IllegalArgumentException("unknown block " + a[4]);
                level.setBlockAndUpdate(pos(a, 1), b.defaultBlockState());
                System.out.println("block " + a[1] + " " + a[2] + " " + a[3] + " = " + b);
            }
            case "light" -> {
                level.setLightLevel(Integer.parseInt(a[1]));
                System.out.println("light " + a[1]);
            }
            case "player" -> join(a);
            case "summon" -> {
                // summon type x y z [tags...]; a bare id falls back to the torvalia namespace in
                // lookup().
                EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, a[1], "entity type");
                Entity e = type.create(level);
                if (e == null) throw new IllegalArgumentException(a[1] + " cannot be summoned");
                e.setPos(num(a[2]), num(a[3]), num(a[4]));
                // Tags are added before addFreshEntity, so listeners that run when the entity
                // joins already see them, e.g. the echo tag torvalia_echo.
                for (int i = 5; i < a.length; i++) e.addTag(a[i]);
                // A refused entity is not in the level and never shows up in report().
                if (!level.addFreshEntity(e)) System.out.println("the level refused " + a[1]);
            }
            // give name item [offhand]: any third word other than offhand means the main hand, and
            // the new stack replaces whatever was held.
            case "give" -> player(a[1]).setItemInHand(a.length > 3 && a[3].equals("offhand")
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, new ItemStack(lookup(BuiltInRegistries.ITEM, a[2], "item")));
            case "tp" -> entity(a[1]).teleportTo(num(a[2]), num(a[3]), num(a[4]));
            case "look" -> {
                Entity e = entity(a[1]);
                Vec3 d = new Vec3(num(a[2]), num(a[3]), num(a[4])).subtract(e.getEyePosition());
                // Yaw comes from the horizontal direction: a target straight along +z gives 0, and
                // one along -x gives atan2(1, 0) = 90 degrees.
                e.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
                // Pitch is negative when looking up: a target 1 block above and 1 block away
                // horizontally gives -45.
                e.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
            }
            case "sneak", "forward" -> {
                ServerPlayer p = player(a[1]);
                boolean on = a[2].equals("on");
                if (!on && !a[2].equals("off")) throw new IllegalArgumentException("say on or off");
                Input i = p.getLastClientInput();
                boolean sneak = a[0].equals("sneak");
                // Sneak also sets the shift-key flag, so isShiftKeyDown() and the stored input
                // agree; forward only changes the input.
                if (sneak) p.setShiftKeyDown(on);
                // Input is rebuilt with one flag replaced and every other flag copied from the
                // previous input.
                p.setLastClientInput(new Input(sneak ? i.forward() : on, i.backward(), i.left(), i.right(), i.jump(),
                        sneak ? on : i.shift(), i.sprint()));
            }
            case "skill" -> SkillHandler.use(player(a[1]), Integer.parseInt(a[2]));
            case "attack" -> {
                ServerPlayer p = player(a[1]);
                LivingEntity victim = living(a[2]);
                // The damage is the player's current ATTACK_DAMAGE attribute value; the printed
                // boolean is what hurtServer returned.
                float dmg = (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE);
                System.out.println("hit for " + dmg + ": " + victim.hurtServer(level, level.damageSources().playerAttack(p), dmg));
            }
            case "shoot" -> {
                Entity shooter = entity(a[1]);
                LivingEntity victim = living(a[2]);
                Arrow arrow = new Arrow(EntityType.ARROW, level);
                // The arrow starts at the shooter's eye height, so it has a position in the level.
                arrow.setPos(shooter.getX(), shooter.getEyeY(), shooter.getZ());
                level.addFreshEntity(arrow);
                // The arrow is the direct entity and the shooter the causing one, so
                // CombatHandler.isMelee() sees this hit as not melee; the damage is always 4.
                System.out.println("arrow hit for 4.0: " + victim.hurtServer(level, level.damageSources().arrow(arrow, shooter), 4f));
                // Discarded before report() runs, so the arrow never appears as a + line.
                arrow.discard();
            }
            case "use" -> {
                ServerPlayer p = player(a[1]);
                ItemStack stack = p.getMainHandItem();
                // Prints the item's own use result; an empty main hand is reported without calling
                // anything.
                System.out.println("use: " + (stack.isEmpty() ? "empty hand" : stack.getItem().use(level, p, InteractionHand.MAIN_HAND)));
            }
            case "useon" -> {
                ServerPlayer p = player(a[1]);
                BlockPos pos = pos(a, 2);
                // Fires the right-click-block event as a main-hand click on the block's top face.
                EventResult r = InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(p, InteractionHand.MAIN_HAND, pos, Direction.UP);
                System.out.println("right-click event: " + r);
                // When no listener interrupted, the block's vanilla behaviour is only mentioned,
                // not performed.
                if (!r.interruptsFurtherEvaluation()) {
                    System.out.println(level.getBlockState(pos) + " would now do its own vanilla use (not in the stand-in)");
                }
            }
            case "tick" -> {
                int n = Integer.parseInt(a[1]);
                // ManaState's listener acts only on tick counts divisible by 20, so from a fresh
                // server tick 20 reaches its first regeneration step.
                for (int i = 0; i < n; i++) server.tick();
                System.out.println("tick " + server.getTickCount());
            }
            // The player leaves the list but stays in known, so report() keeps checking its
            // overlay and packets.
            case "quit" -> server.getPlayerList().remove(player(a[1]));
            // Prints the snapshot taken at the last report, not a fresh one.
            case "show" -> lines.values().forEach(l -> System.out.println("  " + l));
            default -> throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    /** player name class level agility luck [picks...]: sets the mod's data, fills mana, joins at spawn. */
    private void join(String[] a) {
        if (server.getPlayerList().getPlayerByName(a[1]) != null) throw new IllegalArgumentException(a[1] + " is already online");
        ServerPlayer p = new ServerPlayer(level, a[1]);
        PlayerData d = PlayerDataStore.of(p);
        // none gives no class, and hence zero max mana; any other word must equal a TorvaliaClass
        // id such as rogue or mage.
        d.classId = a[2].equals("none") ? null : Arrays.stream(TorvaliaClass.values()).map(TorvaliaClass::id)
                .filter(a[2]::equals).findFirst().orElseThrow(() -> new IllegalArgumentException("unknown class " + a[2]));
        d.level = Integer.parseInt(a[3]);
        d.stats.put(Stat.AGILITY, Integer.parseInt(a[4]));
        d.stats.put(Stat.LUCK, Integer.parseInt(a[5]));
        // Words from the seventh on are skill picks; with exactly six words the sub-list is empty,
        // and with fewer a[5] has already thrown.
        for (String id : Arrays.asList(a).subList(6, a.length)) {
            // Each pick must be the id of a skill in Skills.ALL; picks are appended to a list, so
            // repeating an id adds it twice.
            if (Skills.ALL.stream().noneMatch(s -> s.id().equals(id))) throw new IllegalArgumentException("unknown skill " + id);
            d.picks.add(id);
        }
        // Must follow the class and level, since set() clamps to max(d): a rogue at level 5 gets
        // 40 + 4*5 = 60 mana, while the same call made before classId was set would clamp to 0.
        ManaState.set(p, ManaState.max(d));
        p.setPos(0.5, 64, 0.5); // spawn: on top of the floor
        // known keeps every player that ever joined, for report().
        known.add(p);
        // Placed last, so anything reacting to the join finds the data already filled in.
        server.getPlayerList().placeNewPlayer(p);
    }

    // ---- what changed ----

    /** Prints the entity lines that changed, then each player's new overlay and packets, sounds and particles. */
    private void report() {
        Map<String, String> now = new LinkedHashMap<>();
        for (Entity e : level.getAllEntities()) now.put(handle(e), describe(e));
        // ~ marks a changed line for a handle seen before and + marks a new handle; unchanged
        // lines print nothing.
        now.forEach((k, v) -> { if (!v.equals(lines.get(k))) System.out.println((lines.containsKey(k) ? "~ " : "+ ") + v); });
        // - marks an entity present last time and gone now.
        lines.forEach((k, v) -> { if (!now.containsKey(k)) System.out.println("- " + v); });
        lines = now;
        for (ServerPlayer p : known) {
            String name = "  " + p.getName().getString();
            // Reference comparison; the first report prints any overlay, since nothing was seen
            // yet.
            if (p.lastOverlay() != overlaySeen.get(p)) System.out.println(name + " overlay: " + p.lastOverlay().getString());
            overlaySeen.put(p, p.lastOverlay());
            // Only packets sent since the last report are printed; the first report prints all of
            // them.
            print(name + " packet: ", p.connection.sent().subList(packetsSeen.getOrDefault(p, 0), p.connection.sent().size()));
            packetsSeen.put(p, p.connection.sent().size());
        }
        print("  sound: ", level.sounds().subList(soundsSeen, level.sounds().size()));
        soundsSeen = level.sounds().size();
        if (level.particleCount() > particlesSeen) System.out.println("  particles: +" + (level.particleCount() - particlesSeen));
        particlesSeen = level.particleCount();
    }

    /** One line per distinct item, repeats folded into "xN". */
    private static void print(String prefix, List<?> items) {
        Map<String, Integer> n = new LinkedHashMap<>();
        // Counts equal strings: [a, b, a] prints a x2 and then b, in order of first appearance.
        for (Object o : items) n.merge(o.toString(), 1, Integer::sum);
        n.forEach((s, c) -> System.out.println(prefix + s + (c > 1 ? " x" + c : "")));
    }

    private static String handle(Entity e) {
        // Players appear by name and everything else as #id, the same forms entity() accepts.
        return e instanceof ServerPlayer p ? p.getName().getString() : "#" + e.getId();
    }

    private static String describe(Entity e) {
        StringBuilder sb = new StringBuilder(handle(e)).append(' ').append(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))
                .append(String.format(" (%.1f, %.1f, %.1f)", e.getX(), e.getY(), e.getZ()));
        if (e instanceof LivingEntity le) {
            sb.append(String.format(" hp %.1f/%.0f", le.getHealth(), le.getMaxHealth()));
            if (!le.getActiveEffects().isEmpty()) sb.append(" effects").append(le.getActiveEffects());
        }
        // Tags are sorted so their order is the same in every report and only real changes show as
        // ~.
        if (!e.entityTags().isEmpty()) sb.append(" tags").append(new TreeSet<>(e.entityTags()));
        if (e.isInvulnerable()) sb.append(" invulnerable");
        if (e instanceof Mob m && m.getTarget() != null) sb.append(" target=").append(handle(m.getTarget()));
        if (e instanceof ServerPlayer p) {
            PlayerData d = PlayerDataStore.of(p);
            // Mana and max mana print as whole numbers, so a change under half a point may leave
            // the line unchanged; facing is yaw/pitch rounded to whole degrees.
            sb.append(String.format(" mana %.0f/%.0f facing %d/%d", d.mana, ManaState.max(d), Math.round(p.getYRot()), Math.round(p.getXRot())));
            if (p.isShiftKeyDown()) sb.append(" sneaking");
            if (p.getLastClientInput().forward()) sb.append(" forward");
            sb.append(" main=").append(stack(p.getMainHandItem())).append(" off=").append(stack(p.getOffhandItem()));
        }
        return sb.toString();
    }

    /** The stack and its changed components; lore lines as text. */
    private static String stack(ItemStack s) {
        // getComponentsPatch holds only the components that differ from the item's defaults; each
        // is printed in braces, with lore shown as its lines of text.
        StringBuilder sb = new StringBuilder(s.toString());
        s.getComponentsPatch().forEach((type, v) -> sb.append(" {").append(type).append('=')
                .append(v instanceof ItemLore lore ? lore.lines().stream().map(Component::getString).toList() : v).append('}'));
        return sb.toString();
    }

    // ---- arguments ----

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** "#3" or "3" for an entity id, otherwise a player name. */
    private Entity entity(String ref) {
        // After removing # signs, an all-digit ref is an entity id, so a player whose name is only
        // digits cannot be referred to here.
        if (!ref.replace("#", "").matches("\\d+")) return player(ref);
        Entity e = level.getEntity(Integer.parseInt(ref.replace("#", "")));
        if (e == null) throw new IllegalArgumentException("no entity " + ref);
        return e;
    }

    private LivingEntity living(String ref) {
        if (entity(ref) instanceof LivingEntity le) return le;
        throw new IllegalArgumentException(ref + " is not a living entity");
    }

    /** "zombie" is minecraft:zombie; an id not found there is tried under torvalia:, e.g. "fire_staff". */
    private static <T> T lookup(Registry<T> registry, String id, String what) {
        // Identifier.parse of a bare id like zombie uses the minecraft namespace.
        T v = registry.getValue(Identifier.parse(id));
        // The torvalia retry happens only for ids without a colon, so minecraft:fire_staff is not
        // retried.
        if (v == null && !id.contains(":")) v = registry.getValue(Identifier.fromNamespaceAndPath(Torvalia.MOD_ID, id));
        if (v == null) throw new IllegalArgumentException("unknown " + what + " " + id);
        return v;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }
}
