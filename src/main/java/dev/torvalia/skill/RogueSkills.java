/*
 * Runs the Rogue class's skills on the server: shadow cloaks, ambush and crit damage, marks,
 * venom, melds with their hops, and Shadow Possession. All state sits in static maps keyed by
 * UUID. Most hold expiry ticks that count only while greater than the current tick. The public
 * skill methods fill these maps and return true, refunding mana first on a miss. The server tick
 * loop, the melee damage hook and the death, quit and respawn listeners read, refresh and clear
 * them. Skill damage passes through multiplier and then rawHurt, whose applying flag stops onHurt
 * from handling it again. Delayed strikes are queued as tasks that the tick loop runs once they
 * are due. init must run once to wire up every listener.
 */
package dev.torvalia.skill;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.combat.CombatHandler;
import dev.torvalia.combat.PlayerCombat;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.echo.EchoManager;
import dev.torvalia.item.KnifeItems;
import dev.torvalia.item.StaffItems;
import dev.torvalia.skill.fx.RogueFx;
import dev.torvalia.skill.fx.Tasks;
import dev.torvalia.sound.TorvaliaSounds;
import dev.torvalia.trade.TorvaliaNpc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Rogue's skills: shadow, ambush and crit damage, marks, venom, Shadow
 * Meld with its hops, and Shadow Possession, plus the melee damage hook and
 * the per-tick upkeep for all of them.
 */
public final class RogueSkills {

    /**
     * Only static state and methods exist here, so the class is never instantiated.
     */
    private RogueSkills() {}

    // ---- mana costs ----
    public static final int STEP_COST = 8, KNIVES_COST = 10, VANISH_COST = 18,
            MARK_COST = 12, MELD_COST = 16, VENOM_COST = 14,
            BACKSTAB_COST = 14, SMOKE_COST = 20, FAN_COST = 22,
            DANCE_BLADES_COST = 30, EXECUTE_COST = 35, SHADOW_DANCE_COST = 45,
            CUTS_COST = 60, POSSESSION_COST = 80;

    /**
     * Tag placed on mobs whose AI was switched off by a binding. It is added only when the mob
     * still had AI. release and the ADD listener therefore give AI back only to mobs this code
     * froze, never to mobs that were AI-less already.
     */
    private static final String FROZEN_TAG = "torvalia_shadow_bound";
    /**
     * A callback due at server tick at. The tick loop runs it once when at is at or before the
     * current tick, then drops it.
     */
    private static final class Task {
        final long at; final Consumer<MinecraftServer> run;
        Task(long at, Consumer<MinecraftServer> run) { this.at = at; this.run = run; }
    }

    /**
     * What takeShadow found and spent. NONE means there was no cloak. SHADOW and MELD are consumed
     * by the call. DANCE is reported but never consumed.
     */
    private enum State { NONE, SHADOW, MELD, DANCE }
    /**
     * A mark stored in MARKS under the victim's UUID. A victim holds one mark at a time, so
     * marking it again replaces both the owner and the expiry. Only the owner gains from it, and
     * only before until.
     */
    private record MarkInfo(UUID owner, long until) {}

    /**
     * SHADOW, DANCE and VENOM map a Rogue to an expiry tick. An entry that has passed is simply
     * ignored by the checks that compare it with now, until tickShadow or clearPlayer removes it.
     */
    private static final Map<UUID, Long> SHADOW = new HashMap<>();
    private static final Map<UUID, Long> DANCE = new HashMap<>();
    private static final Map<UUID, Long> VENOM = new HashMap<>();
    /**
     * Keyed by the marked victim, not by the Rogue. Entries are swept every 20 ticks in tick,
     * dropped when the victim dies, and dropped for an owner in clearPlayer.
     */
    private static final Map<UUID, MarkInfo> MARKS = new HashMap<>();
    /**
     * At most one meld per Rogue. Its presence alone counts as being in shadow, whatever SHADOW
     * holds.
     */
    private static final Map<UUID, Meld> MELD = new HashMap<>();

    /** A meld: the host ridden (the Rogue's own UUID for a self-meld) and its drain clock. */
    private static final class Meld {
        /**
         * host is mutable because finishWalk moves the meld to a new host or back to the Rogue.
         * lastHostPos is where the Rogue is dropped if the host disappears. lastDrain starts at
         * start, so the first mana drain comes 20 ticks into the meld. walking is true while a hop
         * runs, and tickMeld then stops pinning the Rogue onto the host.
         */
        UUID host; final long start; Vec3 lastHostPos; long lastDrain; boolean walking;
        Meld(UUID host, long start) {
            this.host = host; this.start = start; this.lastDrain = start;
        }
    }

    /** A hop in progress: toward a living host or a dark floor spot. */
    private static final class Walk {
        /**
         * dest is a fixed point and entity is null for a floor spot. For an entity hop,
         * advanceWalk follows the entity's head each tick. Once deadline passes the hop finishes
         * wherever the Rogue is; findNode sets it 40 ticks ahead.
         */
        final Vec3 dest; final UUID entity; final long deadline;
        Walk(Vec3 dest, UUID entity, long deadline) {
            this.dest = dest; this.entity = entity; this.deadline = deadline;
        }
    }
    /**
     * One hop in progress per Rogue. A hop is removed whenever the shadow or meld carrying it
     * ends.
     */
    private static final Map<UUID, Walk> WALK = new HashMap<>();

    // ================= possession state =================

    private static final class Poss {
        /**
         * Kills extend until in onDeath, but never past hardEnd, which is fixed 200 ticks (10 s)
         * after the first until. Example: cast at tick 1000 for 10 s gives until 1200 and hardEnd
         * 1400, so the longest possible possession ends at tick 1400.
         */
        final long start; long until; final long hardEnd;
        /**
         * bound keeps bind order, which armStrike's rotating cursor indexes. boundAt records the
         * bind tick that starts the 40-tick wait before a non-boss becomes possessed. bosses are
         * only slowed and weakened, never frozen or pulled.
         */
        final List<UUID> bound = new ArrayList<>();
        final Map<UUID, Long> boundAt = new HashMap<>();
        final Set<UUID> bosses = new HashSet<>();
        final Set<UUID> possessed = new HashSet<>();
        final Map<UUID, Long> pulling = new HashMap<>();   // uuid -> pull end
        final Map<UUID, Long> thrown = new HashMap<>();    // thrown mob -> flight end
        /**
         * sneakTicks counts consecutive sneaking ticks; reaching 20 ends the possession. armCursor
         * only grows, so successive arm strikes keep rotating through the targets.
         */
        int sneakTicks;
        int armCursor;
        Poss(long start, long until) {
            this.start = start; this.until = until; this.hardEnd = until + 200;
        }
    }

    /**
     * POSSESSION holds at most one per Rogue. BOUND_ALL is the union of every possession's bound
     * mobs, so a mob can be bound by only one Rogue at a time. The ADD listener also uses it to
     * tell whether a frozen tag still belongs to a live binding.
     */
    private static final Map<UUID, Poss> POSSESSION = new HashMap<>();
    private static final Set<UUID> BOUND_ALL = new HashSet<>();
    /**
     * Tasks due at given ticks. Skills append to the list and only tick removes from it.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /** Set while we deal our own damage (recursion guard for onHurt). */
    private static boolean applying;

    // ===== event wiring =====

    public static void init() {
        // Hooked to the post-tick phase, so expiries, hops and possession upkeep run once per
        // server tick after the world has ticked.
        TickEvent.SERVER_POST.register(RogueSkills::tick);

        // Returns pass so other death handlers still run and the death itself goes ahead.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            onDeath(entity, source);
            return EventResult.pass();
        });

        // a stale hidden tag from an earlier session is cleared on join;
        // quit and respawn drop all Rogue state
        PlayerEvent.PLAYER_JOIN.register(p -> {
            // HIDDEN is in memory only, so a player who joins carrying the tag from an earlier
            // session is not tracked. The tag and the permanent invulnerability it implies are
            // removed only in that case, leaving a live hide untouched.
            if (p.entityTags().contains(HIDDEN_TAG) && !HIDDEN.contains(p.getUUID())) {
                p.removeTag(HIDDEN_TAG);
                Compat.setPermanentlyInvulnerable(p, false);
            }
        });
        // Quit and respawn both drop every map entry for the player, end any possession and
        // restore visibility, so nothing outlives the session or the old body.
        PlayerEvent.PLAYER_QUIT.register(p -> clearPlayer(p.level().getServer(), p.getUUID()));
        PlayerEvent.PLAYER_RESPAWN.register((p, alive, reason) ->
                clearPlayer(p.level().getServer(), p.getUUID()));

        // a mob left frozen by a binding that no longer exists gets its AI back
        EntityEvent.ADD.register((entity, world) -> {
            // BOUND_ALL starts empty after a restart because SERVER_STOPPED clears it. A mob
            // loaded from disk with the frozen tag therefore gets its AI back, and the tag is
            // removed so this happens only once.
            if (entity instanceof Mob mob
                    && mob.entityTags().contains(FROZEN_TAG)
                    && !BOUND_ALL.contains(mob.getUUID())) {
                mob.setNoAi(false);
                mob.removeTag(FROZEN_TAG);
            }
            return EventResult.pass();
        });

        // Possessions end while the levels still exist, so release can find bound mobs and restore
        // their AI before they are saved. The keys are copied because endPossession removes
        // entries from the map being walked.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            for (UUID id : new ArrayList<>(POSSESSION.keySet()))
                endPossession(server, id, false);
        });
        // All skill maps and pending tasks are wiped once the server has stopped, so a server
        // started again in the same process begins with no leftover state.
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            SHADOW.clear(); DANCE.clear(); VENOM.clear(); MARKS.clear();
            MELD.clear(); WALK.clear(); HOP_READY.clear();
            POSSESSION.clear(); BOUND_ALL.clear(); TASKS.clear();
        });
    }

    /**
     * Unhiding goes through setHidden when the player can be found, so the tag and invulnerability
     * are reverted and watchers re-track the player. Otherwise only the id is dropped. Marks owned
     * by the player are removed from every victim before the possession ends and its mobs are
     * released.
     */
    private static void clearPlayer(MinecraftServer server, UUID id) {
        if (HIDDEN.contains(id)) {
            ServerPlayer p = server == null ? null : playerOf(server, id);
            if (p != null) setHidden(p, false); else HIDDEN.remove(id);
        }
        SHADOW.remove(id); DANCE.remove(id); VENOM.remove(id);
        MELD.remove(id); WALK.remove(id); HOP_READY.remove(id);
        MARKS.values().removeIf(m -> m.owner().equals(id));
        endPossession(server, id, false);
    }

    /**
     * Any dying entity loses the mark it carries. A dying player is only cleaned up and returns
     * early, so a player's death never extends a possession or releases a binding.
     */
    private static void onDeath(LivingEntity entity, DamageSource source) {
        MARKS.remove(entity.getUUID());
        MinecraftServer server = entity.level().getServer();
        // a dead Rogue loses invisibility and every skill state at once
        if (entity instanceof ServerPlayer p) {
            p.removeEffect(MobEffects.INVISIBILITY);
            clearPlayer(server, p.getUUID());
            return;
        }
        // each kill during possession extends it by 1 s, up to its hard end
        if (source.getEntity() instanceof ServerPlayer rogue) {
            Poss ps = POSSESSION.get(rogue.getUUID());
            if (ps != null) ps.until = Math.min(ps.hardEnd, ps.until + 20L);
        }
        // a bound mob that dies is dropped from every possession
        if (BOUND_ALL.remove(entity.getUUID())) {
            for (Poss ps : POSSESSION.values()) forget(ps, entity.getUUID());
        }
    }

    /**
     * Leaves thrown and BOUND_ALL untouched. A thrown mob keeps its flight entry after being
     * forgotten, and callers that need the mob unfrozen also call release.
     */
    private static void forget(Poss ps, UUID id) {
        ps.bound.remove(id); ps.boundAt.remove(id); ps.bosses.remove(id);
        ps.possessed.remove(id); ps.pulling.remove(id);
    }

    // ================= shared predicates & targeting =================

    private static boolean isRogue(ServerPlayer p) {
        // Class membership comes from the stored player data, so every Rogue-only check in this
        // code follows that stored class id.
        return TorvaliaClass.ROGUE.id().equals(PlayerDataStore.of(p).classId);
    }

    private static String typeId(Entity e) {
        // The entity type's registry key, such as minecraft:zombie, is the string checked against
        // the meld and possession block lists.
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }

    /**
     * Skills never target the caster, dead entities, any player, echoes or trade NPCs.
     */
    private static boolean validTarget(LivingEntity e, ServerPlayer self) {
        return e != self && e.isAlive()
                && !(e instanceof Player) && !EchoManager.isEcho(e)
                && !(e instanceof TorvaliaNpc);
    }

    /** Mobs on either block list count as bosses (no instant kill from Execute). */
    private static boolean isBoss(LivingEntity e) {
        // Being on either list is enough, so a mob blocked only from melds is still spared
        // Execute's instant kill.
        String id = typeId(e);
        return RogueConfig.meldBlocked(id) || RogueConfig.possessionBlocked(id);
    }

    /**
     * Keeps ray order and stops at max valid hits. Invalid entities along the ray are skipped and
     * do not use up a slot.
     */
    private static List<LivingEntity> targets(ServerPlayer from, ServerLevel level,
                                              double range, int max,
                                              ParticleOptions trail) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : SkillTargeting.ray(from, level, range, 12, trail)) {
            if (!validTarget(e, from)) continue;
            out.add(e);
            if (out.size() >= max) break;
        }
        return out;
    }

    /**
     * Returns every valid enemy that SkillTargeting reports within radius, with no cap and in the
     * order it gives them.
     */
    private static List<LivingEntity> enemies(ServerPlayer from, ServerLevel level,
                                              double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : SkillTargeting.enemiesAround(from, level, radius)) {
            if (validTarget(e, from)) out.add(e);
        }
        return out;
    }

    /**
     * The ray is cut at the first colliding block, so entities behind walls are not picked.
     * Candidates come from a box swept along the shortened ray. Of those whose box, grown by 0.3,
     * the ray crosses, the one nearest the eye wins. Null means nothing was hit.
     */
    private static LivingEntity lookedAt(ServerPlayer p, ServerLevel level, double range) {
        Vec3 from = p.getEyePosition();
        Vec3 end = from.add(p.getLookAngle().scale(range));
        BlockHitResult block = level.clip(new ClipContext(
                from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : level.getEntities(p, p.getBoundingBox()
                .expandTowards(end.subtract(from)).inflate(1.0),
                x -> x instanceof LivingEntity le && le.isAlive()
                        && !le.isSpectator())) {
            if (e.getBoundingBox().inflate(0.3).clip(from, end).isPresent()) {
                double d = e.distanceToSqr(from);
                if (d < bestDist) { bestDist = d; best = (LivingEntity) e; }
            }
        }
        return best;
    }

    /**
     * The mana paid (the cost after any staff discount) is refunded and the skill reports
     * success, so a miss costs nothing.
     */
    private static boolean miss(ServerPlayer p, int cost, String hint) {
        // The refund is the discounted cost, matching what was spent. Returning true reports the
        // cast as done, so no further failure handling runs for it.
        ManaState.add(p, StaffItems.discount(p, cost));
        Compat.overlay(p, Component.literal(hint).withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * The task does not run here. tick runs it on the first tick whose count reaches at.
     */
    private static void schedule(long at, Consumer<MinecraftServer> run) {
        TASKS.add(new Task(at, run));
    }

    /**
     * Returns null for an offline player, which is why scheduled tasks look the Rogue up again by
     * UUID each time they run.
     */
    private static ServerPlayer playerOf(MinecraftServer server, UUID id) {
        return server.getPlayerList().getPlayer(id);
    }

    /**
     * Every teleport-like move in this code goes through Compat and keeps the entity's facing.
     */
    private static void moveTo(Entity e, ServerLevel level, Vec3 pos) {
        Compat.moveKeepingRotation(e, level, pos);
    }

    /** True when no block lies between {@code from} and {@code to}. */
    private static boolean clear(ServerLevel level, Entity who, Vec3 from, Vec3 to) {
        // Only colliding block shapes count and fluids are ignored; entities are not checked at
        // all.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, who)).getType() == HitResult.Type.MISS;
    }

    /**
     * Horizontal unit facing. A nearly vertical gaze would leave a zero vector, so +Z is used
     * instead and callers never normalize a zero length.
     */
    private static Vec3 flatLook(LivingEntity e) {
        Vec3 look = e.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        return flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /** True when the attacker stands within the victim's rear arc. */
    private static boolean isBehind(ServerPlayer attacker, LivingEntity victim) {
        // A dot product below -0.5 puts the attacker more than 120 degrees from the victim's
        // facing, that is within 60 degrees either side of straight behind. Example: facing +Z
        // with the attacker due -Z gives dot -1, which counts; an attacker due +X gives 0, which
        // does not.
        Vec3 to = attacker.position().subtract(victim.position());
        Vec3 flatTo = new Vec3(to.x, 0, to.z);
        if (flatTo.lengthSqr() < 1.0e-4) return true; // point-blank counts
        return flatLook(victim).dot(flatTo.normalize()) < -0.5;
    }

    // ================= the ambush doctrine =================

    private static boolean inDance(ServerPlayer p, long now) {
        // A missing entry defaults to tick 0, which counts as expired.
        return DANCE.getOrDefault(p.getUUID(), 0L) > now;
    }

    /** Any cloak that carries aggro-dropping and ambush power. */
    private static boolean inShadow(ServerPlayer p, long now) {
        // A meld counts whatever SHADOW holds. A plain shadow counts only until its expiry tick.
        return SHADOW.getOrDefault(p.getUUID(), 0L) > now
                || MELD.containsKey(p.getUUID()) || inDance(p, now);
    }

    /** Dance or possession make meld time and hops free of mana. */
    private static boolean isFree(ServerPlayer p, long now) {
        // While either holds, tickMeld skips the time cap and the mana drain, and tickWalk skips
        // hop costs.
        return inDance(p, now) || POSSESSION.containsKey(p.getUUID());
    }

    /**
     * Invisibility lasts 10 ticks past the shadow so it does not blink off before tickShadow ends
     * the cloak and removes the effect itself.
     */
    private static void enterShadow(ServerPlayer p, ServerLevel level, int ticks) {
        SHADOW.put(p.getUUID(), Tasks.now(p) + ticks);
        p.addEffect(new MobEffectInstance(
                MobEffects.INVISIBILITY, ticks + 10, 0, false, false));
        dropAggro(p, level);
    }

    /** End shadow and meld, with a puff of smoke if either was active. */
    private static void breakShadow(ServerPlayer p, ServerLevel level) {
        UUID id = p.getUUID();
        // The non-short-circuit | makes both maps lose their entry. With || a meld would survive
        // whenever a shadow entry also existed.
        boolean was = SHADOW.remove(id) != null | MELD.remove(id) != null;
        WALK.remove(id);
        if (was) {
            p.removeEffect(MobEffects.INVISIBILITY);
            RogueFx.puff(level, p.position().add(0, 1, 0), 1.4, 6);
        }
    }

    /**
     * This is where ambush power is spent. A dance is reported and left running. A meld or an
     * unexpired shadow is broken and reported. Anything else is NONE. Each cloak therefore powers
     * a single strike, and the first of several hits in one cast takes it.
     */
    private static State takeShadow(ServerPlayer p, ServerLevel level, long now) {
        if (inDance(p, now)) return State.DANCE; // never consumed
        boolean melded = MELD.containsKey(p.getUUID());
        if (!melded && SHADOW.getOrDefault(p.getUUID(), 0L) <= now) return State.NONE;
        breakShadow(p, level);
        return melded ? State.MELD : State.SHADOW;
    }

    /**
     * Only mobs within 32 blocks that are targeting this player are affected. Their target and
     * revenge memory are cleared so they do not reacquire the player at once.
     */
    private static void dropAggro(ServerPlayer p, ServerLevel level) {
        for (Mob m : level.getEntitiesOfClass(Mob.class,
                p.getBoundingBox().inflate(32.0),
                x -> x.getTarget() == p)) {
            m.setTarget(null);
            m.setLastHurtByMob(null);
        }
    }

    /**
     * Dance uses its own flat value. Shadow and meld scale with level: ambushBase plus
     * ambushPerLevel per level.
     */
    private static double ambushMult(PlayerData data, State st) {
        return st == State.DANCE
                ? RogueConfig.danceAmbush
                : RogueConfig.ambushBase
                        + RogueConfig.ambushPerLevel * data.level;
    }

    /**
     * The full single-strike multiplier: mark bonus, Ambush, behind-the-back,
     * and crits — consuming the shadow on the way. Returns the factor the
     * caller must also apply to its real damage.
     */
    private static double multiplier(ServerPlayer p, ServerLevel level,
                                     LivingEntity victim,
                                     boolean forceBehind, boolean forceAmbush) {
        // The factor is built by multiplying in order: the owner's live mark, the ambush bonus,
        // the extra meld factor, the behind factor, then the crit factor. Example: if markBonus
        // were 0.25 and the ambush factor 2.0 with no other bonus, f would be 1.25 × 2.0 = 2.5.
        long now = Tasks.now(p);
        PlayerData data = PlayerDataStore.of(p);
        double f = 1.0;
        MarkInfo mark = MARKS.get(victim.getUUID());
        boolean marked = mark != null && mark.owner().equals(p.getUUID())
                && mark.until() > now;
        if (marked) f *= 1.0 + RogueConfig.markBonus;

        // The shadow is consumed even if the caller's damage is later cancelled, so a cast that
        // misses after this point still spends the cloak.
        State st = takeShadow(p, level, now);
        boolean ambush = st != State.NONE || forceAmbush;
        boolean crit = false;
        if (ambush) {
            // A forced ambush without any cloak uses the shadow formula. A dance uses danceAmbush
            // and a meld uses the shadow formula times meldMult.
            f *= st == State.NONE ? ambushMult(data, State.SHADOW)
                    : ambushMult(data, st);
            if (st == State.MELD) f *= RogueConfig.meldMult;
            if (marked) {
                crit = true; // an ambush on a marked foe always crits
                ManaState.add(p, RogueConfig.markedAmbushMana);
            }
        }
        // && binds tighter than ||, so a natural behind bonus needs an ambush, while forceBehind
        // applies behindMult on any strike.
        if (ambush && isBehind(p, victim) || forceBehind)
            f *= RogueConfig.behindMult;
        // Rogues roll a Luck-based crit chance capped at maxCritChance, and their crit factor
        // grows with Agility up to maxCritMult. Other players never roll and crit only after a
        // guaranteed marked ambush, at the flat critBase.
        if (isRogue(p)) {
            if (!crit && p.getRandom().nextDouble() < Math.min(
                    RogueConfig.maxCritChance,
                    RogueConfig.critPerLuck * data.get(Stat.LUCK))) crit = true;
            if (crit) {
                f *= Math.min(RogueConfig.maxCritMult,
                        RogueConfig.critBase
                                + RogueConfig.critDamagePerAgility
                                        * data.get(Stat.AGILITY));
            }
        } else if (crit) {
            f *= RogueConfig.critBase; // non-Rogues get the flat crit bonus
        }
        // The overlay shows the full factor with one decimal, e.g. AMBUSH x2.5. Plain crits get
        // particles only.
        if (ambush) {
            Compat.overlay(p, Component.literal("AMBUSH x"
                    + String.format("%.1f", f)).withStyle(
                    ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
            RogueFx.backstab(victim, p);
            Tasks.sound(p, level, TorvaliaSounds.of(
                    SoundEvents.PLAYER_ATTACK_CRIT), 0.7f);
        } else if (crit) {
            level.sendParticles(ParticleTypes.CRIT, victim.getX(),
                    victim.getY(0.6), victim.getZ(), 8, 0.3, 0.4, 0.3, 0.2);
        }
        return f;
    }

    /**
     * Does nothing once the Rogue's venom expiry has passed. Otherwise it gives Poison II for 100
     * ticks. A live mark owned by this Rogue adds Wither II for 80 ticks.
     */
    private static void applyVenom(ServerPlayer p, LivingEntity victim, long now) {
        if (VENOM.getOrDefault(p.getUUID(), 0L) <= now) return;
        victim.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
        if (victim.level() instanceof ServerLevel vl) RogueFx.venomHit(vl, victim);
        MarkInfo mark = MARKS.get(victim.getUUID());
        if (mark != null && mark.owner().equals(p.getUUID())
                && mark.until() > now) {
            victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1));
        }
    }

    /**
     * The multiplier is taken first, so the shadow is spent before the damage is dealt. The final
     * amount is damage × f, passed to rawHurt.
     */
    private static void hit(ServerPlayer p, ServerLevel level, LivingEntity target,
                            double damage, boolean forceBehind, boolean forceAmbush) {
        double f = multiplier(p, level, target, forceBehind, forceAmbush);
        applyVenom(p, target, Tasks.now(p));
        rawHurt(p, level, target, (float) (damage * f));
        RogueFx.cut(level, p, target);
    }

    /**
     * The applying flag makes onHurt pass on this hurt, so skill damage is not multiplied again or
     * counted as a melee hit. finally clears the flag even if hurtServer throws. Invulnerable time
     * is zeroed so several strikes on one target in a tick all land. The damage is indirect magic
     * attributed to the Rogue.
     */
    private static void rawHurt(ServerPlayer p, ServerLevel level,
                                LivingEntity target, float amount) {
        applying = true;
        try {
            Compat.setInvulnerableTime(target, 0);
            target.hurtServer(level, level.damageSources().indirectMagic(p, p),
                    Proficiency.damage(p, amount));
        } finally {
            applying = false;
        }
    }

    /**
     * Replaces any earlier mark on the target, including another Rogue's. Glowing runs for the
     * same length as the mark, without particles or an icon.
     */
    private static void mark(ServerPlayer p, LivingEntity target, int ticks) {
        MARKS.put(target.getUUID(),
                new MarkInfo(p.getUUID(), Tasks.now(p) + ticks));
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0,
                false, false));
    }

    // ================= the LivingHurt hook =================

    /**
     * Damage hook: protects hidden or possessing Rogues, and applies the
     * Rogue's multipliers, venom and possession effects to melee hits on mobs.
     */
    public static EventResult onHurt(LivingEntity victim, DamageSource source,
                                     float amount, ServerLevel level) {
        // Damage dealt by this code is skipped here through the applying flag, and zero or
        // negative amounts are ignored. now uses the server tick count, the same clock the tick
        // loop compares against.
        if (applying || amount <= 0f) return EventResult.pass();
        long now = level.getServer().getTickCount();

        // Checks for a player victim run in order: projectile deflection first, which costs mana,
        // then meld and hop immunity, then breaking the shadow. A hurt that gets past the first
        // two breaks the cloak unless a dance runs.
        if (victim instanceof ServerPlayer rogue) {
            // during possession, mana deflects incoming projectiles
            Poss ps = POSSESSION.get(rogue.getUUID());
            if (ps != null && source.is(DamageTypeTags.IS_PROJECTILE)
                    && source.getDirectEntity() instanceof Projectile proj
                    && ManaState.get(rogue) >= RogueConfig.deflectMana) {
                ManaState.add(rogue, -RogueConfig.deflectMana);
                level.sendParticles(ParticleTypes.SQUID_INK, proj.getX(),
                        proj.getY(), proj.getZ(), 10, 0.2, 0.2, 0.2, 0.05);
                Tasks.sound(rogue, level, TorvaliaSounds.of(
                        SoundEvents.SHIELD_BLOCK.value()), 1.4f);
                proj.discard();
                // interruptFalse cancels the hurt. The projectile is also discarded so it cannot
                // strike again.
                return EventResult.interruptFalse();
            }
            // while melded or hopping, only invulnerability-bypassing damage lands
            if ((MELD.containsKey(rogue.getUUID()) || WALK.containsKey(rogue.getUUID()))
                    && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                // Returning here also keeps the shadow unbroken, because the breakShadow step
                // below never runs.
                return EventResult.interruptFalse();
            }
            // taking damage breaks the shadow, except during Shadow Dance
            if (!inDance(rogue, now)
                    && (SHADOW.containsKey(rogue.getUUID())
                            || MELD.containsKey(rogue.getUUID()))) {
                breakShadow(rogue, level);
            }
            return EventResult.pass();
        }

        // Only a melee hit dealt by a server player on a Mob that is not an echo goes further.
        // Hits on other players and non-mob entities pass untouched.
        if (!(source.getEntity() instanceof ServerPlayer p)
                || !(victim instanceof Mob mob)
                || EchoManager.isEcho(mob)
                || !CombatHandler.isMelee(source)) return EventResult.pass();

        ItemStack held = p.getMainHandItem();
        // with knivesOnly, a Rogue's hits with other melee weapons are cancelled
        if (RogueConfig.knivesOnly && isRogue(p)
                && KnifeItems.isMeleeWeapon(held)) {
            // The warning fires only on ticks divisible by 20, so repeated blocked swings show it
            // about once a second.
            if (now % 20 == 0) Compat.overlay(p, Component.literal(
                    "A Rogue only fights with knives.")
                    .withStyle(ChatFormatting.GRAY));
            return EventResult.interruptFalse();
        }

        // Bound-mob effects run before the multiplier. A possessed mob may be released and thrown
        // by onBoundHit and still takes this hit's bonus.
        Poss ps = POSSESSION.get(p.getUUID());
        if (ps != null && ps.bound.contains(mob.getUUID())) {
            onBoundHit(p, level, ps, mob);
        }

        // Ambush + crit; knife hits from behind get an extra multiplier
        double f = multiplier(p, level, mob, false, false);
        // The knife bonus checks position only and needs no cloak. It multiplies on top of any
        // behind bonus that multiplier already gave an ambush.
        if (KnifeItems.isKnife(held) && isBehind(p, mob)) {
            f *= RogueConfig.knifeBehindMult;
            level.sendParticles(ParticleTypes.CRIT, mob.getX(), mob.getY(0.6),
                    mob.getZ(), 6, 0.25, 0.3, 0.25, 0.1);
        }
        applyVenom(p, mob, now);
        // the vanilla hit keeps its base damage; the multiplier's surplus
        // lands as a separate hit on the next tick
        float extra = (float) (amount * (f - 1.0));
        if (extra > 0.01f) {
            UUID victimId = mob.getUUID();
            UUID owner = p.getUUID();
            // The task resolves the Rogue and the victim again by UUID. It does nothing if the
            // Rogue is offline, or if the victim is gone or dead, or is not in the Rogue's current
            // level.
            schedule(now + 1, server -> {
                ServerPlayer sp = playerOf(server, owner);
                if (sp == null) return;
                ServerLevel l = sp.level();
                Entity ent = l.getEntity(victimId);
                if (ent instanceof LivingEntity le && le.isAlive())
                    rawHurt(sp, l, le, extra);
            });
        }
        return EventResult.pass();
    }

    // ================= the tick loop =================

    private static void tick(MinecraftServer server) {
        // Order each tick: due tasks, the mark sweep, Warden and silence upkeep, night vision,
        // then per-player cloak, meld, hop and possession upkeep.
        long now = server.getTickCount();

        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            for (Task t : TASKS) if (t.at <= now) due.add(t);
            // Due tasks are removed before any runs. A task scheduled by a running task therefore
            // lands in the list and waits for a later tick, and the list is never changed while it
            // is being iterated.
            TASKS.removeAll(due);
            for (Task t : due) t.run.accept(server);
        }
        if (now % 20 == 0 && !MARKS.isEmpty()) {
            // Expired marks are already ignored wherever they are checked, so sweeping once a
            // second only bounds the size of the map.
            MARKS.values().removeIf(m -> m.until() <= now);
        }

        // every other tick, Wardens near a level 10+ Rogue forget them
        if (now % 2 == 0) hideFromWardens(server);
        // living level 10+ Rogues make no sound
        if (now % 10 == 0) {
            // QUIET records which players this loop silenced. Only those are unsilenced when they
            // stop qualifying, so silence set elsewhere is left alone.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                boolean quiet = p.isAlive() && isRogue(p)
                        && PlayerDataStore.of(p).level >= 10;
                if (quiet) { p.setSilent(true); QUIET.add(p.getUUID()); }
                else if (QUIET.remove(p.getUUID())) p.setSilent(false);
            }
        }
        // living Rogues keep night vision
        if (now % 40 == 0) {
            // Each refresh grants 440 ticks of ambient night vision with no particles or icon, and
            // it is refreshed every 40 ticks.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.isAlive() && isRogue(p))
                    p.addEffect(new MobEffectInstance(
                            MobEffects.NIGHT_VISION, 440, 0, true, false, false));
            }
        }

        // With no cloak, meld, hop, dance, possession or hidden player anywhere, the per-player
        // pass is skipped.
        if (SHADOW.isEmpty() && MELD.isEmpty() && POSSESSION.isEmpty()
                && WALK.isEmpty() && DANCE.isEmpty() && HIDDEN.isEmpty()) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            // hidden from other players while any cloak is up
            setHidden(p, p.isAlive() && inShadow(p, now));
            // A hop can only start while inShadow holds, which needs one of these entries, so
            // players with none have nothing more to update.
            if (!SHADOW.containsKey(id) && !MELD.containsKey(id)
                    && !POSSESSION.containsKey(id)
                    && !DANCE.containsKey(id)) continue;
            // Death or spectator mode wipes all Rogue state, including ending any possession
            // without an announcement.
            if (!p.isAlive() || p.isSpectator()) {
                clearPlayer(server, id);
                continue;
            }
            ServerLevel level = p.level();
            // The second test also sends an expired shadow entry to tickShadow, whose expiry
            // branch removes it and the invisibility.
            if (inShadow(p, now) || SHADOW.containsKey(id)) tickShadow(p, level, now);
            if (MELD.containsKey(id)) tickMeld(p, level, now);
            // Called for every player who has state, because tickWalk itself checks whether a hop
            // is running or may start.
            tickWalk(p, level, now);
            if (POSSESSION.containsKey(id)) tickPossession(server, p, level, now);
        }
    }

    // ================= hidden =================

    private static final String HIDDEN_TAG = "torvalia_hidden";
    private static final Set<UUID> HIDDEN = new HashSet<>();

    /** Wardens within 64 blocks of a level 10+ Rogue drop their anger at them
     *  and forget their attack, roar, disturbance and projectile memories. */
    private static void hideFromWardens(MinecraftServer server) {
        // Runs every other tick. Each Warden within 64 blocks of a living, non-spectator Rogue of
        // level 10 or more forgets that Rogue, so its hunt resets before it can close in.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator() || !isRogue(p)) continue;
            if (PlayerDataStore.of(p).level < 10) continue;
            for (Warden warden : p.level()
                    .getEntitiesOfClass(Warden.class,
                            p.getBoundingBox().inflate(64.0))) {
                warden.clearAnger(p);
                var brain = warden.getBrain();
                brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
                brain.eraseMemory(MemoryModuleType.ROAR_TARGET);
                brain.eraseMemory(MemoryModuleType.DISTURBANCE_LOCATION);
                brain.eraseMemory(MemoryModuleType.RECENT_PROJECTILE);
            }
        }
    }

    /**
     * Three cases. Hiding starts only if the player is not already permanently invulnerable from
     * something else, so that grant is never taken over or later revoked. Unhiding only undoes a
     * hide this code started. A continuing hide resends the removal every 4 ticks of the player's
     * age, so a watcher that starts tracking the player again loses them within 4 ticks.
     */
    private static void setHidden(ServerPlayer p, boolean hidden) {
        UUID id = p.getUUID();
        if (hidden && !HIDDEN.contains(id)
                // never take over invulnerability granted elsewhere
                && !Compat.isPermanentlyInvulnerable(p)) {
            HIDDEN.add(id);
            p.addTag(HIDDEN_TAG);
            Compat.setPermanentlyInvulnerable(p, true);
            sendHidden(p, true);
        } else if (!hidden && HIDDEN.remove(id)) {
            p.removeTag(HIDDEN_TAG);
            Compat.setPermanentlyInvulnerable(p, false);
            sendHidden(p, false);
        } else if (hidden && HIDDEN.contains(id) && p.tickCount % 4 == 0) {
            sendHidden(p, true); // resend every 4 ticks while hidden
        }
    }

    /** Hiding removes the player entity from nearby clients; unhiding re-tracks it. */
    private static void sendHidden(ServerPlayer p, boolean hide) {
        // Removal packets go to other players in the same level within 160 blocks. Unhiding drops
        // the player from the level's chunk source and adds them back, which rebuilds tracking so
        // watchers get spawn packets again. A dead player is skipped.
        ServerLevel level = p.level();
        if (hide) {
            var removeAll = new ClientboundRemoveEntitiesPacket(
                    new int[]{ p.getId() });
            for (ServerPlayer other : level.getServer().getPlayerList().getPlayers()) {
                if (other != p && other.level() == level
                        && other.distanceToSqr(p) < 160.0 * 160.0)
                    other.connection.send(removeAll);
            }
        } else if (p.isAlive()) {
            // re-track so watchers spawn the player again
            level.getChunkSource().removeEntity(p);
            level.getChunkSource().addEntity(p);
        }
    }

    // ================= shadow upkeep =================

    private static void tickShadow(ServerPlayer p, ServerLevel level, long now) {
        // A finished dance is removed first, so the test below sees the current state. The cloak
        // ends only when there is no meld, no running dance and the shadow has expired. Any hop in
        // progress then ends with it.
        UUID id = p.getUUID();
        if (DANCE.containsKey(id) && DANCE.get(id) <= now) DANCE.remove(id);
        if (!MELD.containsKey(id) && !inDance(p, now)
                && SHADOW.getOrDefault(id, 0L) <= now) {
            SHADOW.remove(id);
            WALK.remove(id); // a cloak gone mid-hop drops the traveller
            p.removeEffect(MobEffects.INVISIBILITY);
            return;
        }
        // Aggro is dropped every third tick in a plain shadow, and every tick while melded or
        // hopping, when the Rogue is close to or riding on mobs.
        if (now % 3 == 0 || MELD.containsKey(id) || WALK.containsKey(id)) {
            dropAggro(p, level);
        }
        if (now % 40 == 0) { // 3 s of invisibility, refreshed every 2 s
            p.addEffect(new MobEffectInstance(
                    MobEffects.INVISIBILITY, 60, 0, false, false));
        }
    }

    // ===== Shadow Step — a forward dash =====

    public static boolean shadowStep(ServerPlayer player, ServerLevel level,
                                     PlayerData data) {
        // The dash is horizontal at 1.9 blocks per tick with a 0.2 lift. The motion packet sends
        // the new velocity to the player's client, which controls its own movement. Speed II for
        // 60 ticks and 4 i-frame ticks cover the landing.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        player.setDeltaMovement(flat.x * 1.9, 0.2, flat.z * 1.9);
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 1));
        PlayerCombat.grantIFrames(player, 4);
        RogueFx.shadowStep(player);
        Tasks.sound(player, level, TorvaliaSounds.of(
                SoundEvents.ENDERMAN_TELEPORT), 1.4f);
        return true; // mobility, not an attack: no ambush armed
    }

    // ===== Throwing Knives =====

    public static boolean throwingKnives(ServerPlayer p, ServerLevel level,
                                         PlayerData data) {
        // Up to 3 valid entities along a 24-block ray are struck. Only the first can take the
        // shadow's ambush, since takeShadow spends it on that hit. Example: Agility 20 gives 3 +
        // 0.25 × 20 = 8 base damage per knife.
        List<LivingEntity> hits = targets(p, level, 24.0, 3, ParticleTypes.CRIT);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.ARROW_SHOOT), 1.6f);
        if (hits.isEmpty()) return miss(p, KNIVES_COST, "No target for your knives.");
        RogueFx.knives(p, hits);
        double dmg = 3.0 + 0.25 * data.get(Stat.AGILITY);
        for (LivingEntity e : hits) {
            hit(p, level, e, dmg, false, false);
            // The mark is placed after the hit, so this cast's damage gets no mark bonus unless
            // the target was already marked.
            mark(p, e, 80);
        }
        return true;
    }

    // ===== Vanish =====

    public static boolean vanish(ServerPlayer p, ServerLevel level,
                                 PlayerData data) {
        // The division is integer division. Example: level 35 gives (6 + 3) × 20 = 180 ticks (9 s)
        // before Proficiency adjusts it. Speed II lasts for that same adjusted time.
        int t = Proficiency.duration(p, (6 + data.level / 10) * 20);
        enterShadow(p, level, t);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, t, 1));
        Compat.overlay(p, Component.literal("Shadow: your next strike is an Ambush.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    // ===== Mark for Death =====

    public static boolean markForDeath(ServerPlayer p, ServerLevel level,
                                       PlayerData data) {
        List<LivingEntity> hits = targets(p, level, 30.0, 1, ParticleTypes.SQUID_INK);
        if (hits.isEmpty()) return miss(p, MARK_COST, "Look at an enemy to mark it.");
        LivingEntity t = hits.get(0);
        // The same adjusted duration is computed twice, for the mark and for its visual, so both
        // end together.
        mark(p, t, Proficiency.duration(p, RogueConfig.markSeconds * 20));
        RogueFx.mark(t, Proficiency.duration(p, RogueConfig.markSeconds * 20));
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.WITHER_SPAWN), 1.8f);
        Compat.overlay(p, Component.literal("Marked " + t.getName().getString()
                + " for " + RogueConfig.markSeconds + " s: +"
                + Math.round(RogueConfig.markBonus * 100) + "% damage from you.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    // ===== Venom Blade =====

    public static boolean venomBlade(ServerPlayer p, ServerLevel level,
                                     PlayerData data) {
        // 400 ticks is the 20 s the overlay promises. Each hit through applyVenom during that
        // window poisons the target again.
        VENOM.put(p.getUUID(), Tasks.now(p) + 400);
        RogueFx.venomStart(p);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.BREWING_STAND_BREW), 1.2f);
        Compat.overlay(p, Component.literal(
                "Venom Blade: your hits poison for 20 s (wither on marked foes).")
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    // ===== Backstab — lock on, cross, and be upon them =====

    /** First free spot 1.3 blocks behind the target, else in front or to either side. */
    private static Vec3 behindSpot(ServerPlayer p, ServerLevel level, LivingEntity t) {
        // Candidate spots are tried in order: 1.3 blocks behind the target, then in front, then to
        // either side. The first spot where the player's whole bounding box fits without collision
        // is returned, and null means all four are blocked.
        Vec3 front = flatLook(t);
        Vec3 right = new Vec3(-front.z, 0, front.x);
        double[][] rings = {{-1.3, 0}, {1.3, 0}, {0, 1.3}, {0, -1.3}};
        for (double[] ring : rings) {
            Vec3 at = t.position().add(front.scale(ring[0])).add(right.scale(ring[1]));
            AABB box = p.getBoundingBox().move(at.subtract(p.position()));
            if (level.noCollision(p, box)) return at;
        }
        return null;
    }

    private static boolean jumpBehind(ServerPlayer p, ServerLevel level, LivingEntity t) {
        Vec3 at = behindSpot(p, level, t);
        if (at == null) return false;
        RogueFx.afterimage(p);
        // face the target
        Vec3 d = t.position().subtract(at);
        // atan2(-dx, dz) converts the direction to the target into the game's yaw convention, so
        // the Rogue lands facing it. Pitch is reset to level.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        p.teleportTo(level, at.x, at.y, at.z,
                Set.of(), yaw, 0f, false);
        RogueFx.arrival(level, at);
        return true;
    }

    public static boolean backstab(ServerPlayer p, ServerLevel level,
                                   PlayerData data) {
        // Example: Agility 20 at level 40 gives 6 + 12 + 2 = 20 base damage. forceBehind makes
        // behindMult apply whether or not a cloak was spent.
        List<LivingEntity> hits = targets(p, level, 24.0, 1, ParticleTypes.SQUID_INK);
        if (hits.isEmpty()) return miss(p, BACKSTAB_COST, "Look at an enemy to backstab it.");
        LivingEntity t = hits.get(0);
        // Both failure cases refund through miss. The target has not been hit, and the Rogue has
        // not moved.
        if (!jumpBehind(p, level, t)) return miss(p, BACKSTAB_COST, "No room to get behind it.");
        hit(p, level, t, 6.0 + 0.6 * data.get(Stat.AGILITY) + 0.05 * data.level,
                true, false);
        RogueFx.backstab(t, p);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.PLAYER_ATTACK_STRONG), 1.1f);
        return true;
    }

    // ===== Smoke Bomb — blind nearby foes and vanish =====

    public static boolean smokeBomb(ServerPlayer p, ServerLevel level,
                                    PlayerData data) {
        // Every valid enemy within 6 blocks gets 80 ticks of Blindness and Slowness II, and mobs
        // lose their target. The 60-tick shadow then drops aggro from any mob still targeting the
        // Rogue within 32 blocks.
        for (LivingEntity e : enemies(p, level, 6.0)) {
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0));
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
            if (e instanceof Mob m) m.setTarget(null);
        }
        RogueFx.smokeBomb(p);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.FIRECHARGE_USE), 0.6f);
        enterShadow(p, level, 60);
        return true;
    }

    // ===== Fan of Knives — a petal of steel at your feet =====

    public static boolean fanOfKnives(ServerPlayer p, ServerLevel level,
                                      PlayerData data) {
        List<LivingEntity> around = enemies(p, level, 6.0);
        if (around.isEmpty()) return miss(p, FAN_COST, "No enemies within reach.");
        // Example: Agility 10 gives 4 + 4 = 8 per foe. Only the first foe processed can spend the
        // shadow, and marks are added after each hit, as with the knives.
        double dmg = 4.0 + 0.4 * data.get(Stat.AGILITY);
        for (LivingEntity e : around) {
            hit(p, level, e, dmg, false, false);
            mark(p, e, 100);
            ShadowThread.line(level, p.position().add(0, 1, 0), e.getEyePosition());
        }
        RogueFx.fan(p);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.PLAYER_ATTACK_SWEEP), 1.4f);
        return true;
    }

    // ===== Blade Dance — five grazes and a reappearance =====

    /** Sort strike targets: marked, then nearest. */
    private static void sortForStrikes(List<LivingEntity> list,
                                       ServerPlayer p, long now) {
        // Foes carrying this Rogue's live mark sort first (key 0), then by squared distance from
        // the Rogue, nearest first.
        list.sort(Comparator.<LivingEntity, Integer>comparing(e -> {
                    MarkInfo m = MARKS.get(e.getUUID());
                    return m != null && m.owner().equals(p.getUUID())
                            && m.until() > now ? 0 : 1;
                })
                .thenComparingDouble(e -> e.distanceToSqr(p)));
    }

    public static boolean bladeDance(ServerPlayer p, ServerLevel level,
                                     PlayerData data) {
        List<LivingEntity> around = enemies(p, level, 12.0);
        if (around.isEmpty()) return miss(p, DANCE_BLADES_COST,
                "No enemies close enough to dance through.");
        long now = Tasks.now(p);
        sortForStrikes(around, p, now);
        Vec3 origin = p.position();
        UUID owner = p.getUUID();
        double dmg = 5.0 + 0.5 * data.get(Stat.AGILITY) + 0.05 * data.level;
        // Five strikes land at now+1, +4, +7, +10 and +13, cycling through the sorted foes. With
        // two foes A and B the order is A, B, A, B, A. Each strike looks up the Rogue and the foe
        // again and is skipped if either is gone. A failed jump skips the hit.
        for (int i = 0; i < 5; i++) {
            final UUID victim = around.get(i % around.size()).getUUID();
            schedule(now + 1 + i * 3L, server -> {
                ServerPlayer sp = playerOf(server, owner);
                if (sp == null || !sp.isAlive()) return;
                ServerLevel l = sp.level();
                Entity ent = l.getEntity(victim);
                if (!(ent instanceof LivingEntity t) || !t.isAlive()) return;
                if (jumpBehind(sp, l, t)) {
                    hit(sp, l, t, dmg, true, false);
                    Tasks.sound(sp, l, TorvaliaSounds.of(
                            SoundEvents.PLAYER_ATTACK_SWEEP), 1.5f);
                }
            });
        }
        // return to the starting point after the strikes
        schedule(now + 1 + 15, server -> {
            ServerPlayer sp = playerOf(server, owner);
            if (sp == null || !sp.isAlive()) return;
            ServerLevel l = sp.level();
            RogueFx.afterimage(sp);
            moveTo(sp, l, origin);
            RogueFx.arrival(l, origin);
            Tasks.sound(sp, l, TorvaliaSounds.of(
                    SoundEvents.ENDERMAN_TELEPORT), 1.2f);
        });
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.ENDERMAN_TELEPORT), 1.5f);
        return true;
    }

    // ===== Execute — finish a wounded foe =====

    public static boolean execute(ServerPlayer p, ServerLevel level,
                                  PlayerData data) {
        List<LivingEntity> hits = targets(p, level, 30.0, 1, ParticleTypes.SQUID_INK);
        if (hits.isEmpty()) return miss(p, EXECUTE_COST, "Look at an enemy to execute it.");
        LivingEntity t = hits.get(0);
        // Absorption counts as health here, so a foe whose health plus absorption exceeds its
        // maximum gives a negative value, which Math.max below treats as 0.
        double missing = 1.0F - (t.getHealth() + t.getAbsorptionAmount())
                / t.getMaxHealth();
        // The instant kill needs real health under 25% of maximum, ignoring absorption, and the
        // target must be on neither block list.
        boolean kill = !isBoss(t)
                && t.getHealth() < t.getMaxHealth() * 0.25F;
        // Example without a kill: Agility 20 and a target at 40 of 100 health give (8 + 16) × (1 +
        // 2 × 0.6) = 52.8 before the multiplier. The kill value still goes through multiplier and
        // Proficiency, like any other skill damage.
        double dmg = kill ? 100000.0
                : (8.0 + 0.8 * data.get(Stat.AGILITY)) * (1.0 + 2.0 * Math.max(0.0, missing));
        hit(p, level, t, dmg, false, false);
        RogueFx.execute(p, t);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.PLAYER_ATTACK_STRONG), 0.7f);
        if (t.isDeadOrDying()) {
            ManaState.add(p, 20.0);
            MARKS.remove(t.getUUID());
            // the nearest survivor inherits the mark
            LivingEntity next = null;
            // This is a squared distance: 100 means the heir must be within 10 blocks of the
            // executed target, so the search reaches 10 blocks past it.
            double best = 100.0;
            // Enemies are gathered around the Rogue within their distance to the target plus 10, a
            // sphere that contains every point within 10 blocks of the target.
            for (LivingEntity e : enemies(p, level, p.distanceTo(t) + 10.0)) {
                double d = e.distanceToSqr(t);
                if (e != t && !e.isDeadOrDying() && d < best) {
                    best = d;
                    next = e;
                }
            }
            if (next != null) mark(p, next,
                    Proficiency.duration(p, RogueConfig.markSeconds * 20));
            Compat.overlay(p, Component.literal(
                    "EXECUTED! +20 mana")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        return true;
    }

    // ===== Shadow Dance — every hit an Ambush =====

    public static boolean shadowDance(ServerPlayer p, ServerLevel level,
                                      PlayerData data) {
        long now = Tasks.now(p);
        // The dance and the shadow both last 200 ticks (10 s), and invisibility 210. Speed III
        // runs alongside. Every hit in this window is an ambush that leaves the cloak intact.
        DANCE.put(p.getUUID(), now + 200L);
        enterShadow(p, level, 200);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 2));
        RogueFx.dance(p, 200);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.ENDERMAN_TELEPORT), 0.5f);
        Compat.overlay(p, Component.literal(
                "Shadow Dance: every hit is an Ambush for 10 s.")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        return true;
    }

    // ===== Thousand Cuts — strike every nearby foe in turn =====

    public static boolean thousandCuts(ServerPlayer p, ServerLevel level,
                                       PlayerData data) {
        List<LivingEntity> around = enemies(p, level, 16.0);
        if (around.isEmpty()) return miss(p, CUTS_COST, "No enemies within 16 blocks.");
        long now = Tasks.now(p);
        // Past 24 foes, only the first 24 after sorting (marked, then nearest) are kept. With 24
        // or fewer, the order from enemies is used unsorted.
        if (around.size() > 24) {
            sortForStrikes(around, p, now);
            around = new ArrayList<>(around.subList(0, 24));
        }
        // every target is marked up front
        for (LivingEntity e : around) mark(p, e, 120);
        int n = around.size();
        RogueFx.cutsStart(p);
        // Strikes are spread over about 40 ticks. Example: 5 foes gives a gap of 8, landing at
        // now+2, 10, 18, 26, 34. Past 40 foes the gap would floor to 1, but the cap of 24 already
        // keeps 40 / n at 1 or more.
        int gap = Math.max(1, 40 / n);
        UUID owner = p.getUUID();
        double dmg = 5.0 + 0.5 * data.get(Stat.AGILITY) + 0.05 * data.level;
        for (int i = 0; i < n; i++) {
            final UUID victim = around.get(i).getUUID();
            schedule(now + 2 + (long) i * gap, server -> {
                ServerPlayer sp = playerOf(server, owner);
                if (sp == null || !sp.isAlive()) return;
                ServerLevel l = sp.level();
                Entity ent = l.getEntity(victim);
                if (!(ent instanceof LivingEntity t) || !t.isAlive()) return;
                hit(sp, l, t, dmg, false, false);
                ShadowThread.line(l, sp.position().add(0, 1, 0), t.getEyePosition());
                RogueFx.flurry(l, t);
                Tasks.sound(sp, l, TorvaliaSounds.of(
                        SoundEvents.PLAYER_ATTACK_SWEEP),
                        1.2F + (float) (0.6 * sp.getRandom().nextDouble()));
            });
        }
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.WITHER_SHOOT), 1.6f);
        Compat.overlay(p, Component.literal("Thousand Cuts: " + n
                + " enemies marked.").withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    // ================= Shadow Possession =================

    private static void bind(ServerPlayer p, ServerLevel level, Poss ps,
                             Mob mob, long now) {
        // A mob held by any possession is skipped. Bosses are slowed (Slowness IV) and weakened
        // for 60 ticks but keep their AI. Other mobs are frozen, lose their target and velocity,
        // and get Slowness at amplifier 254. tickPossession refreshes both sets of effects every
        // 20 ticks.
        if (BOUND_ALL.contains(mob.getUUID())) return;
        boolean boss = RogueConfig.possessionBlocked(typeId(mob));
        if (boss) {
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 3));
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1));
            ps.bosses.add(mob.getUUID());
        } else {
            if (!mob.isNoAi()) {
                mob.setNoAi(true);
                mob.addTag(FROZEN_TAG);
            }
            mob.getNavigation().stop();
            mob.setTarget(null);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 254));
        }
        ps.bound.add(mob.getUUID());
        ps.boundAt.put(mob.getUUID(), now);
        BOUND_ALL.add(mob.getUUID());
        // The visual lasts for the rest of the possession, and never less than 20 ticks.
        RogueFx.bindMark(mob, (int) Math.max(20, ps.until - now));
    }

    private static void release(MinecraftServer server, UUID id) {
        // BOUND_ALL loses the id even if the mob cannot be found. Every level is searched because
        // the mob may have changed dimension. Only the first Mob found is handled.
        BOUND_ALL.remove(id);
        for (ServerLevel l : server.getAllLevels()) {
            Entity ent = l.getEntity(id);
            if (ent instanceof Mob mob) {
                if (mob.entityTags().contains(FROZEN_TAG)) {
                    mob.setNoAi(false);
                    mob.removeTag(FROZEN_TAG);
                }
                MobEffectInstance slow = mob.getEffect(MobEffects.SLOWNESS);
                // Only the two amplifiers that bind applies, 254 and 3, are removed, so Slowness
                // from other sources at other strengths is kept.
                if (slow != null && (slow.getAmplifier() == 254
                        || slow.getAmplifier() == 3)) {
                    mob.removeEffect(MobEffects.SLOWNESS);
                }
                return;
            }
        }
    }

    private static void endPossession(MinecraftServer server, UUID owner,
                                      boolean announce) {
        // Removing the entry first makes a repeated call a no-op. Every bound mob is released
        // whether or not it is loaded. The message and sound only play when announce is set and
        // the player is online.
        Poss ps = POSSESSION.remove(owner);
        if (ps == null) return;
        for (UUID id : new ArrayList<>(ps.bound)) release(server, id);
        ps.bound.clear();
        ServerPlayer p = server == null ? null : playerOf(server, owner);
        if (announce && p != null) {
            Compat.overlay(p, Component.literal("The shadows let go.")
                    .withStyle(ChatFormatting.GRAY));
            Tasks.sound(p, p.level(), TorvaliaSounds.of(
                    SoundEvents.ENDERMAN_TELEPORT), 0.5f);
        }
    }

    /** Damage of a possession strike: attack damage or an Agility floor, scaled by level. */
    private static double attackPower(ServerPlayer p, PlayerData data) {
        // Example: attack damage 7 and Agility 20 give max(7, 9) = 9, and at level 30 that becomes
        // 9 × 1.3 = 11.7.
        double base = Math.max(p.getAttributeValue(Attributes.ATTACK_DAMAGE),
                4.0 + 0.25 * data.get(Stat.AGILITY));
        return base * (1.0 + 0.01 * data.level);
    }

    public static boolean shadowPossession(ServerPlayer p, ServerLevel level,
                                           PlayerData data) {
        UUID id = p.getUUID();
        long now = Tasks.now(p);

        Poss active = POSSESSION.get(id);
        if (active != null) {
            // casting again refunds the cost and commands the bound mobs
            ManaState.add(p, StaffItems.discount(p, POSSESSION_COST));
            active.sneakTicks = 0;
            if (p.isShiftKeyDown()) return hopToBound(p, level, active, data);
            return pullBound(p, level, active, now);
        }

        // bind nearby enemies
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        double range = RogueConfig.possessionRange;
        // cos 60° = 0.5 marks the edge of a cone 60 degrees either side of the look. A mob
        // qualifies if it carries this Rogue's live mark, is within 8 blocks of the eye, or lies
        // inside that cone. The box query is a cube, so the dist check trims its corners to a true
        // range.
        double cos = Math.cos(Math.toRadians(60));   // 120-degree cone
        List<Mob> candidates = new ArrayList<>();
        for (Mob m : level.getEntitiesOfClass(Mob.class,
                p.getBoundingBox().inflate(range),
                x -> x instanceof Enemy && validTarget(x, p))) {
            Vec3 to = m.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            MarkInfo mark = MARKS.get(m.getUUID());
            boolean marked = mark != null && mark.owner().equals(id)
                    && mark.until() > now;
            if (dist > range) continue;
            if (BOUND_ALL.contains(m.getUUID())) continue;
            if (marked || dist < 8.0
                    || to.scale(1.0 / dist).dot(look) >= cos) {
                candidates.add(m);
            }
        }
        if (candidates.isEmpty()) {
            return miss(p, POSSESSION_COST, "No enemies for your shadow to reach.");
        }
        // marked first, then closest to the look direction
        candidates.sort(Comparator
                .<Mob, Integer>comparing(m -> {
                    MarkInfo mk = MARKS.get(m.getUUID());
                    return mk != null && mk.owner().equals(id)
                            && mk.until() > now ? 0 : 1;
                })
                .thenComparingDouble(m -> {
                    Vec3 to = m.getBoundingBox().getCenter().subtract(eye);
                    return -to.normalize().dot(look);
                }));
        // Integer division. Example: level 45 gives 10 + 2 = 12 s, so until is now + 240 and
        // hardEnd now + 440.
        int seconds = 10 + data.level / 20;
        Poss ps = new Poss(now, now + seconds * 20L);
        POSSESSION.put(id, ps);
        RogueFx.possession(p, seconds * 20);
        int n = 0;
        for (Mob m : candidates) {
            // At most possessionMaxBound mobs are bound. Candidates already exclude mobs bound
            // elsewhere, so each bind call here adds its mob.
            if (n >= RogueConfig.possessionMaxBound) break;
            bind(p, level, ps, m, now);
            n++;
        }
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.WARDEN_SONIC_CHARGE), 1.4f);
        Compat.overlay(p, Component.literal("Shadow Possession: " + n
                + " bound for " + seconds + " s. Cast again to pull, "
                + "sneak-cast to leap, hold sneak to end.")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        return true;
    }

    /**
     * Only mobs in the given level are returned. Dead or missing ones are skipped here, and
     * tickPossession is what forgets and releases them.
     */
    private static List<Mob> boundMobs(ServerLevel level, Poss ps) {
        List<Mob> out = new ArrayList<>();
        for (UUID id : ps.bound) {
            Entity e = level.getEntity(id);
            if (e instanceof Mob m && m.isAlive()) out.add(m);
        }
        return out;
    }

    /** Pull every bound non-boss toward the Rogue for 1.5 s; each is struck on arrival. */
    private static boolean pullBound(ServerPlayer p, ServerLevel level,
                                     Poss ps, long now) {
        // Each pulled non-boss gets 30 ticks (1.5 s), starting from the current tick, which resets
        // any pull already running on it. tickPossession moves it and strikes it when it arrives.
        int n = 0;
        for (Mob m : boundMobs(level, ps)) {
            if (ps.bosses.contains(m.getUUID())) continue;
            ps.pulling.put(m.getUUID(), now + 30L);
            n++;
        }
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.CHAIN_PLACE), 0.6f);
        if (n == 0) Compat.overlay(p, Component.literal(
                "Nothing bound that can be pulled.")
                .withStyle(ChatFormatting.GRAY));
        // Returns true even when nothing was pulled, because the cast's cost has already been
        // refunded.
        return true;
    }

    /** Leap behind the nearest bound enemy and strike it. */
    private static boolean hopToBound(ServerPlayer p, ServerLevel level,
                                      Poss ps, PlayerData data) {
        // The nearest living bound mob, boss or not, is chosen by squared distance. The strike
        // forces both the behind and ambush bonuses, so it needs no cloak.
        Mob nearest = null;
        double best = Double.MAX_VALUE;
        for (Mob m : boundMobs(level, ps)) {
            double d = m.distanceToSqr(p);
            if (d < best) { best = d; nearest = m; }
        }
        if (nearest == null || !jumpBehind(p, level, nearest)) {
            Compat.overlay(p, Component.literal("No bound enemy to leap to.")
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        hit(p, level, nearest, attackPower(p, data), true, true);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.ENDERMAN_TELEPORT), 1.5f);
        return true;
    }

    // ===== the LivingHurt hook's possession branch =====

    private static void onBoundHit(ServerPlayer p, ServerLevel level,
                                   Poss ps, Mob mob) {
        // A possessed mob is thrown. Any other bound mob, including a boss or one still in its
        // first 40 ticks, triggers the arms instead.
        PlayerData data = PlayerDataStore.of(p);
        if (ps.possessed.contains(mob.getUUID())) {
            // hitting a possessed mob throws it toward the nearest enemy
            LivingEntity victim = null;
            // The throw aims at the nearest other valid enemy within 12 blocks, horizontally at
            // 1.5 with a 0.45 lift. With none nearby it follows the Rogue's full look vector
            // instead.
            double best = 12.0 * 12.0;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    mob.getBoundingBox().inflate(12.0),
                    x -> x != mob && x instanceof Enemy && validTarget(x, p))) {
                double d = e.distanceToSqr(mob);
                if (d < best) { best = d; victim = e; }
            }
            Vec3 dir = victim != null
                    ? victim.position().subtract(mob.position()).normalize()
                    : p.getLookAngle();
            UUID id = mob.getUUID();
            // Forgetting and releasing gives the mob back its AI and movement, so the velocity can
            // carry it. needsSync pushes that velocity to clients. The thrown entry survives
            // forget and lasts 25 ticks.
            forget(ps, id);
            release(level.getServer(), id);           // it leaves the line
            mob.setDeltaMovement(dir.x * 1.5, 0.45, dir.z * 1.5);
            mob.needsSync = true;
            ps.thrown.put(id, Tasks.now(p) + 25);     // it damages the first enemy it hits
            ShadowThread.line(level, p.position().add(0, 0.1, 0), mob.position());
            Tasks.sound(p, level, TorvaliaSounds.of(
                    SoundEvents.PLAYER_ATTACK_KNOCKBACK), 0.7f);
            return;
        }
        // hitting any other bound mob triggers the shadow arms
        armStrike(p, level, ps, data);
    }

    /**
     * Targets are bound mobs within possessionRange of the Rogue. Each of the possessionArms
     * strikes takes the next one round-robin. Example: 3 arms, 2 targets and a cursor of 5 hit
     * indices 1, 0, 1, leaving the cursor at 8. floorMod keeps the index in range even if the
     * cursor overflows to a negative value.
     */
    private static void armStrike(ServerPlayer p, ServerLevel level, Poss ps,
                                  PlayerData data) {
        List<Mob> targets = new ArrayList<>();
        for (Mob m : boundMobs(level, ps)) {
            if (m.distanceToSqr(p) <= RogueConfig.possessionRange
                    * RogueConfig.possessionRange) targets.add(m);
        }
        if (targets.isEmpty()) return;
        float dmg = (float) attackPower(p, data);
        for (int i = 0; i < RogueConfig.possessionArms; i++) {
            Mob t = targets.get(Math.floorMod(ps.armCursor++, targets.size()));
            rawHurt(p, level, t, dmg);
            // Zeroing velocity after the hurt cancels its knockback, so frozen mobs stay where
            // they were bound.
            t.setDeltaMovement(Vec3.ZERO); // puppets keep their place
            RogueFx.arm(level, p, t);
        }
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.PLAYER_ATTACK_SWEEP), 0.7f);
    }

    private static void tickPossession(MinecraftServer server, ServerPlayer p,
                                       ServerLevel level, long now) {
        UUID id = p.getUUID();
        Poss ps = POSSESSION.get(id);
        // The expiry check comes before the sneak check. Both end with the announcement. Example:
        // sneaking from tick t ends the possession at tick t + 19, on the 20th consecutive tick.
        if (ps.until <= now) {
            endPossession(server, id, true);
            return;
        }
        ps.sneakTicks = p.isShiftKeyDown() ? ps.sneakTicks + 1 : 0;
        if (ps.sneakTicks >= 20) {
            endPossession(server, id, true);
            return;
        }
        PlayerData data = PlayerDataStore.of(p);
        // keep every tether taut: slow re-apply, freeze/pin, and the thread
        for (UUID bid : new ArrayList<>(ps.bound)) {
            Entity e = level.getEntity(bid);
            if (!(e instanceof Mob m) || !m.isAlive()) {
                forget(ps, bid);
                release(server, bid);
                continue;
            }
            boolean boss = ps.bosses.contains(bid);
            if (!boss && !ps.pulling.containsKey(bid)) {
                // Zeroing velocity every tick keeps non-bosses in place. Mobs being pulled are
                // exempt so the pull can move them.
                m.setDeltaMovement(Vec3.ZERO); // puppets don't wander
            }
            // The 60-tick effects are reapplied every 20 ticks, so they never lapse while the
            // binding lasts and fade soon after it ends.
            if (now % 20 == 0) {
                m.addEffect(boss ? new MobEffectInstance(
                        MobEffects.SLOWNESS, 60, 3)
                        : new MobEffectInstance(
                        MobEffects.SLOWNESS, 60, 254));
                if (boss) m.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, 60, 1));
            }
            if (now % 10 == 0) {
                RogueFx.chain(level, p, m); // the binding thread, visible
            }
            // after 2 s a bound non-boss becomes possessed
            Long since = ps.boundAt.get(bid);
            // 40 ticks after binding a non-boss becomes possessed. add returns true only the first
            // time, so the glow, particles and sound play once per mob.
            if (!boss && since != null
                    && now - since >= 40L
                    && ps.possessed.add(bid)) {
                m.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                        (int) Math.max(20, ps.until - now), 0, false, false));
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, m.getX(),
                        m.getY(0.5), m.getZ(), 20, 0.3, 0.6, 0.3, 0.04);
                Tasks.sound(p, level, TorvaliaSounds.of(
                        SoundEvents.WITHER_AMBIENT), 1.8f);
            }
            // Possessed mobs attack on ticks where now % 20 == 10, once a second, half a second
            // away from the effect refresh.
            if (ps.possessed.contains(bid)
                    && now % 20 == 10) {
                possessedStrike(p, level, m, data);
            }
        }
        // pulled mobs are dragged toward the Rogue and struck on arrival
        for (Map.Entry<UUID, Long> pull : new ArrayList<>(ps.pulling.entrySet())) {
            Entity e = level.getEntity(pull.getKey());
            if (!(e instanceof Mob m) || !m.isAlive()
                    || pull.getValue() <= now) {
                // A pull ends when its 30 ticks run out or the mob is gone or dead. The mob then
                // stays where it stopped.
                ps.pulling.remove(pull.getKey());
                continue;
            }
            Vec3 to = p.position().subtract(m.position());
            double dist = to.length();
            // Within 2.3 blocks the pull ends with a strike that forces an ambush. Otherwise the
            // mob moves up to 1.6 blocks, aiming at a point 2 blocks short of the Rogue. Example:
            // 10 blocks away gives a 1.6 step; 2.8 away gives 0.8.
            if (dist <= 2.3) {
                ps.pulling.remove(pull.getKey());
                m.setDeltaMovement(Vec3.ZERO);
                hit(p, level, m, attackPower(p, data), false, true);
            } else {
                Vec3 next = m.position().add(to.scale(
                        Math.min(1.6, dist - 2.0) / dist));
                // The step is checked at half a block up. A block in the way ends the pull and the
                // mob stays put.
                if (!clear(level, m, m.position().add(0, 0.5, 0),
                        next.add(0, 0.5, 0))) {
                    ps.pulling.remove(pull.getKey()); // it balked
                    continue;
                }
                moveTo(m, level, next);
                m.setDeltaMovement(Vec3.ZERO);
                level.sendParticles(ParticleTypes.SQUID_INK, m.getX(),
                        m.getY(0.5), m.getZ(), 3, 0.2, 0.3, 0.2, 0.01);
            }
        }
        // thrown mobs damage the first enemy they touch before their flight ends
        for (Map.Entry<UUID, Long> fly : new ArrayList<>(ps.thrown.entrySet())) {
            // A flight ends when its window passes or the mob is gone or dead, and only the first
            // overlapping enemy is hit. Example: Agility 10 at level 20 gives 6 + 5 + 2 = 13 to
            // the enemy and 6.5 to the thrown mob.
            Entity e = level.getEntity(fly.getKey());
            if (!(e instanceof Mob m) || !m.isAlive()
                    || fly.getValue() <= now) {
                ps.thrown.remove(fly.getKey());
                continue;
            }
            for (LivingEntity hitMe : level.getEntitiesOfClass(LivingEntity.class,
                    m.getBoundingBox().inflate(0.5),
                    x -> x != m && x instanceof Enemy && validTarget(x, p))) {
                float dmg = (float) (6.0 + 0.5 * data.get(Stat.AGILITY)
                        + 0.1 * data.level);
                rawHurt(p, level, hitMe, dmg);
                rawHurt(p, level, m, dmg * 0.5f);
                level.sendParticles(ParticleTypes.EXPLOSION, hitMe.getX(),
                        hitMe.getY(0.5), hitMe.getZ(), 1, 0, 0, 0, 0);
                Tasks.sound(p, level, TorvaliaSounds.of(
                        SoundEvents.GENERIC_EXPLODE.value()), 1.4f);
                ps.thrown.remove(fly.getKey());
                break;
            }
        }
        // the shadow arms also strike on a fixed interval
        if (now % Math.max(1, RogueConfig.armIntervalTicks) == 0) {
            armStrike(p, level, ps, data);
        }
    }

    /** A possessed mob lashes out at the nearest unbound enemy. */
    private static void possessedStrike(ServerPlayer p, ServerLevel level,
                                        Mob puppet, PlayerData data) {
        // Only unbound enemies within 3.5 blocks of the puppet are hit, so puppets never attack
        // each other. The nearest one takes the strike, and with none in reach nothing happens.
        LivingEntity victim = null;
        double best = 3.5 * 3.5;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                puppet.getBoundingBox().inflate(3.5),
                x -> x != puppet && x instanceof Enemy
                        && !BOUND_ALL.contains(x.getUUID())
                        && validTarget(x, p))) {
            double d = e.distanceToSqr(puppet);
            if (d < best) { best = d; victim = e; }
        }
        if (victim == null) return;
        // the puppet's own attack damage, at least 2
        double base = puppet.getAttributes().hasAttribute(
                Attributes.ATTACK_DAMAGE)
                ? puppet.getAttributeValue(
                    Attributes.ATTACK_DAMAGE) : 2.0;
        // Damage is max(2, base) scaled by 1% per Rogue level and credited to the Rogue, so kills
        // extend the possession. Example: base 3 at level 50 gives 4.5.
        rawHurt(p, level, victim, (float) (Math.max(2.0, base)
                * (1.0 + 0.01 * data.level)));
        Compat.swing(puppet, InteractionHand.MAIN_HAND);
        ShadowThread.line(level, puppet.getEyePosition(),
                victim.getEyePosition());
    }

    /** Draws a shadow thread between two points. */
    private static final class ShadowThread {
        /**
         * Each call only draws the effect through RogueFx and deals no damage.
         */
        static void line(ServerLevel level, Vec3 from, Vec3 to) {
            RogueFx.thread(level, from, to);
        }
    }

    /** Rogues currently silenced by the tick loop. */
    private static final Set<UUID> QUIET = new HashSet<>();

    // ===== Shadow Meld =====

    public static boolean shadowMeld(ServerPlayer p, ServerLevel level,
                                     PlayerData data) {
        UUID id = p.getUUID();
        // A second cast while melded refunds the discounted cost and leaves the meld with the
        // usual 20-tick shadow grace.
        if (MELD.containsKey(id)) { // casting again while melded exits with a refund
            ManaState.add(p, StaffItems.discount(p, MELD_COST));
            endMeld(p, level, "You step out of the shadow.");
            return true;
        }
        // With no looked-at entity the Rogue melds into their own shadow, stored as a host equal
        // to their own UUID. A host on the meld block list refunds and fails.
        LivingEntity host = lookedAt(p, level, RogueConfig.meldRange);
        if (host != null && RogueConfig.meldBlocked(typeId(host))) {
            return miss(p, MELD_COST, "Its shadow is too strong to hide in.");
        }
        long now = Tasks.now(p);
        Meld m = new Meld(host == null ? id : host.getUUID(), now);
        m.lastHostPos = host == null ? p.position() : host.position();
        MELD.put(id, m);
        // The 40-tick shadow is topped up every tick by tickMeld, so it only runs down once the
        // meld ends.
        SHADOW.put(id, now + 40);
        p.addEffect(new MobEffectInstance(
                MobEffects.INVISIBILITY, 60, 0, false, false));
        dropAggro(p, level);
        RogueFx.meld(p);
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.ENDERMAN_TELEPORT), 0.6f);
        Compat.overlay(p, Component.literal(host == null
                ? "You melt into your own shadow."
                : "You melt into the shadow of " + host.getName().getString() + ".")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    /**
     * Leave the meld with 1 s of shadow grace. {@code message} is shown
     * unless it is null.
     */
    private static void endMeld(ServerPlayer p, ServerLevel level,
                                String message) {
        // After the meld ends, 20 ticks of shadow remain. Invisibility is not removed here;
        // tickShadow removes it when that grace expires. Any hop in progress is dropped.
        Meld m = MELD.remove(p.getUUID());
        if (m == null) return;
        WALK.remove(p.getUUID()); // melding out mid-hop drops the traveller
        SHADOW.put(p.getUUID(), Tasks.now(p) + 20);
        if (message != null) Compat.overlay(p, Component.literal(message)
                .withStyle(ChatFormatting.GRAY));
    }

    private static void tickMeld(ServerPlayer p, ServerLevel level, long now) {
        UUID id = p.getUUID();
        Meld m = MELD.get(id);
        PlayerData data = PlayerDataStore.of(p);
        boolean free = isFree(p, now);
        // sneaking exits, after a short grace period
        if (now - m.start > 5 && p.isShiftKeyDown()) {
            endMeld(p, level, "You step out of the shadow.");
            return;
        }
        // Integer division: the cap is meldBaseSeconds plus one second per 10 levels. During a
        // dance or possession neither the cap nor the drain applies.
        long cap = (RogueConfig.meldBaseSeconds + data.level / 10) * 20L;
        if (!free && now - m.start > cap) {
            endMeld(p, level, "The shadow fades.");
            return;
        }
        // Mana is drained once every 20 ticks. If the Rogue has less than one drain's worth, the
        // meld ends instead of taking a partial amount.
        if (!free && now - m.lastDrain >= 20) {
            m.lastDrain = now;
            double have = ManaState.get(p);
            if (have < RogueConfig.drainPerSecond) {
                endMeld(p, level, "Out of mana: the shadow lets go.");
                return;
            }
            ManaState.set(p, have - RogueConfig.drainPerSecond);
        }
        SHADOW.put(id, now + 40); // keep the shadow alive while melded

        // During a hop or a self-meld the Rogue is not pinned anywhere. A self-meld lets the Rogue
        // move freely while staying in shadow.
        if (m.walking || m.host.equals(id)) return; // the hop engine rides along
        // ride on top of the host; with a self-meld the Rogue moves freely

        Entity host = level.getEntity(m.host);
        if (!(host instanceof LivingEntity h) || !h.isAlive()
                || h.isRemoved()) {
            // If the host is gone, the Rogue is first put at the host's last known position, then
            // the meld ends.
            if (m.lastHostPos != null) moveTo(p, level, m.lastHostPos);
            endMeld(p, level, "Your host is gone.");
            return;
        }
        m.lastHostPos = h.position();
        Vec3 above = topOf(h);
        // The Rogue is teleported only when more than 0.05 blocks off the host's top, which avoids
        // needless moves. Zeroed velocity and fall distance mean riding never builds up fall
        // damage.
        if (p.position().distanceToSqr(above) > 0.05 * 0.05) {
            moveTo(p, level, above);
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
    }

    // ===== the hop engine — driven by every shadowed Rogue holding forward =====

    /** Earliest tick at which each Rogue may start the next hop. */
    private static final Map<UUID, Long> HOP_READY = new HashMap<>();

    private static void tickWalk(ServerPlayer p, ServerLevel level, long now) {
        UUID id = p.getUUID();
        Walk w = WALK.get(id);
        // A running hop is advanced every tick and blocks starting another. A new hop needs an
        // active cloak, an expired cooldown and the forward key held.
        if (w != null) { advanceWalk(p, level, w, now); return; }

        if (!inShadow(p, now) || HOP_READY.getOrDefault(id, 0L) > now) return;
        if (!Compat.input(p).forward()) return;

        Meld m = MELD.get(id);
        UUID currentHost = m == null ? null : m.host;
        Walk next = findNode(p, level, currentHost, now);
        if (next == null) {
            // With no node found, the search is retried after 10 ticks rather than every tick.
            HOP_READY.put(id, now + 10); // look again shortly
            return;
        }
        // hops cost mana unless Dance or possession is active
        if (!isFree(p, now)) {
            double have = ManaState.get(p);
            // Short on mana, the Rogue waits 20 ticks before trying again. The full hopCost is
            // charged when the hop starts, never part of it.
            if (have < RogueConfig.hopCost) {
                HOP_READY.put(id, now + 20);
                Compat.overlay(p, Component.translatable("skill.torvalia.not_enough_mana"));
                return;
            }
            ManaState.set(p, have - RogueConfig.hopCost);
        }
        WALK.put(id, next);
        // walking stops tickMeld from pinning the Rogue to the old host while the hop engine moves
        // them.
        if (m != null) m.walking = true;
        Tasks.sound(p, level, TorvaliaSounds.of(
                SoundEvents.ENDERMAN_TELEPORT), 1.6f);
    }

    private static void advanceWalk(ServerPlayer p, ServerLevel level, Walk w, long now) {
        UUID id = p.getUUID();
        // entity targets are live: the node must still be a valid host
        Vec3 target = w.dest;
        Entity targetEntity = null;
        // An entity target is followed to its current top each tick. If it has died or left, the
        // hop continues to its last position and lands with no host.
        if (w.entity != null) {
            targetEntity = level.getEntity(w.entity);
            if (targetEntity instanceof LivingEntity le && le.isAlive()) {
                target = topOf(le); // ride the moving head
            } else {
                targetEntity = null; // grounded on arrival
            }
        }
        Vec3 pos = p.position();
        Vec3 delta = target.subtract(pos);
        double len = delta.length();
        boolean timedOut = now > w.deadline;
        // Arriving within 0.8 blocks or passing the deadline finishes the hop, and only an entity
        // that is still valid becomes the host.
        if (len <= 0.8 || timedOut) {
            finishWalk(p, level, w, targetEntity, now);
            return;
        }
        // Each tick moves at most hopSpeed blocks toward the target, or exactly onto it when
        // closer than that.
        Vec3 next = pos.add(delta.scale(Math.min(RogueConfig.hopSpeed, len) / len));
        // never clip a wall: an occluded step ends the traversal where you are
        if (!clear(level, p, pos.add(0, 0.9, 0), next.add(0, 0.9, 0))) {
            // The step is tested at about waist height. A block in the way ends the hop where the
            // Rogue stands, as a floor landing with no host.
            finishWalk(p, level, w, null, now);
            return;
        }
        moveTo(p, level, next);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        level.sendParticles(ParticleTypes.SQUID_INK, pos.x, pos.y + 0.6, pos.z,
                4, 0.15, 0.3, 0.15, 0.01);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y + 0.3, pos.z,
                2, 0.15, 0.1, 0.15, 0.01);
    }

    /**
     * A point 0.2 above the top of the entity's box, straight over its feet, where a rider sits.
     */
    private static Vec3 topOf(LivingEntity h) {
        return new Vec3(h.getX(), h.getBoundingBox().maxY + 0.2, h.getZ());
    }

    private static void finishWalk(ServerPlayer p, ServerLevel level, Walk w,
                                   Entity into, long now) {
        UUID id = p.getUUID();
        WALK.remove(id);
        // hopDelayTicks is the cooldown before tickWalk may start the next hop.
        HOP_READY.put(id, now + RogueConfig.hopDelayTicks);
        Meld m = MELD.get(id);
        if (into != null) {
            // Landing on an entity turns a plain shadow into a meld starting now, or moves an
            // existing meld onto the new host. Landing on the floor turns an existing meld into a
            // self-meld.
            if (m == null) {
                m = new Meld(into.getUUID(), now);
                MELD.put(id, m);
            }
            m.host = into.getUUID();
            m.lastHostPos = into.position();
        } else if (m != null) {
            m.host = id;
            m.lastHostPos = p.position();
        }
        if (m != null) m.walking = false;
        // never shorten an existing shadow
        SHADOW.put(id, Math.max(SHADOW.getOrDefault(id, 0L), now + 40));
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 0.8,
                p.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
    }

    /** Scan the look cone for the next hop target. */
    private static Walk findNode(ServerPlayer p, ServerLevel level,
                                 UUID currentHost, long now) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // Tier 1 takes the valid entity that is more than 1 block and at most walkRange from the
        // eye, within coneDegrees of the look and in line of sight to its box centre. The smallest
        // angle wins; angles within 1.5 degrees of each other are decided by the shorter distance.
        // The current host and meld-blocked types are excluded.
        double cos = Math.cos(Math.toRadians(RogueConfig.coneDegrees));
        double range = RogueConfig.walkRange;
        long deadline = now + 40;

        // tier 1: a visible living entity in the cone (not the current host, not meld-blocked)
        LivingEntity best = null;
        double bestAngle = 0, bestDist = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(range),
                x -> x != p && x.isAlive() && !x.isSpectator()
                        && !x.getUUID().equals(currentHost)
                        && !RogueConfig.meldBlocked(typeId(x)))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            if (dist > range || dist < 1.0) continue;
            double dot = to.scale(1.0 / dist).dot(look);
            if (dot < cos) continue;
            if (!clear(level, p, eye, e.getBoundingBox().getCenter())) continue;
            double angle = Math.toDegrees(Math.acos(Math.min(1.0, dot)));
            if (best == null || angle < bestAngle - 1.5
                    || (Math.abs(angle - bestAngle) <= 1.5 && dist < bestDist)) {
                best = e;
                bestAngle = angle;
                bestDist = dist;
            }
        }
        if (best != null) {
            return new Walk(best.position(), best.getUUID(), deadline);
        }

        // tier 2: a dark floor along rays fanned across the cone
        Vec3 bestDark = null;
        double bestDarkAngle = 0, bestDarkDist = 0;
        float baseYaw = p.getYRot(), basePitch = p.getXRot();
        // Tier 2 casts 15 rays: 5 yaw offsets of step = coneDegrees / 2 spanning minus to plus
        // coneDegrees, each at 0, 20 and 40 degrees further down, capped at 85. For instance a
        // coneDegrees of 30 would give yaw offsets of -30, -15, 0, 15 and 30.
        double step = RogueConfig.coneDegrees / 2.0;
        for (int yi = -2; yi <= 2; yi++) {
            for (int pi = 0; pi <= 2; pi++) {
                float yaw = (float) (baseYaw + yi * step);
                float pitch = Math.min(85f, basePitch + pi * 20f);
                Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
                // bound the ray at the first block — never sample through walls
                Vec3 end = eye.add(dir.scale(range));
                BlockHitResult hit = level.clip(new ClipContext(
                        eye, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p));
                // Each ray stops 0.3 short of the first block it hits. Samples are taken every 2
                // blocks from 3 out to that point, so no sample lies beyond a wall.
                double maxT = hit.getType() == HitResult.Type.MISS ? range
                        : Math.max(0, eye.distanceTo(hit.getLocation()) - 0.3);
                for (double t = 3.0; t <= maxT + 0.01; t += 2.0) {
                    Vec3 sample = eye.add(dir.scale(Math.min(t, maxT)));
                    Vec3 dark = darkFloor(p, level, sample);
                    if (dark == null) continue;
                    // The angle and distance use a point 1 block above the floor spot. Candidates
                    // must sit 3 to walkRange away and inside the cone, and are picked by the same
                    // 1.5-degree tie rule as tier 1.
                    Vec3 to = dark.add(0, 1, 0).subtract(eye);
                    double dist = to.length();
                    if (dist < 3.0 || dist > range) continue;
                    double dot = to.scale(1.0 / dist).dot(look);
                    if (dot < cos) continue;
                    double angle = Math.toDegrees(Math.acos(Math.min(1.0, dot)));
                    if (bestDark == null || angle < bestDarkAngle - 1.5
                            || (Math.abs(angle - bestDarkAngle) <= 1.5
                                    && dist < bestDarkDist)) {
                        bestDark = dark;
                        bestDarkAngle = angle;
                        bestDarkDist = dist;
                    }
                }
            }
        }
        return bestDark == null ? null
                : new Walk(bestDark, null, deadline);
    }

    /** The first solid floor within 5 blocks below the sample, if it is dark and the player fits there. */
    private static Vec3 darkFloor(ServerPlayer p, ServerLevel level, Vec3 sample) {
        // Looks down at most 5 blocks from the sample. The first block with a sturdy top decides
        // the result: the spot above it must be no brighter than darkLightLevel, and the player's
        // box centred there must fit. Otherwise null is returned and no deeper floor is tried.
        BlockPos feet = BlockPos.containing(sample);
        for (int dy = 0; dy < 5; dy++) {
            BlockPos below = feet.below(dy + 1);
            BlockPos at = feet.below(dy);
            if (!level.getBlockState(below).isFaceSturdy(
                    level, below, Direction.UP)) continue;
            if (level.getMaxLocalRawBrightness(at)
                    > RogueConfig.darkLightLevel) return null;
            // the player's hitbox must fit at the spot
            Vec3 dest = new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            AABB box = p.getBoundingBox().move(dest.subtract(p.position()));
            return level.noCollision(p, box) ? dest : null;
        }
        return null;
    }

}
