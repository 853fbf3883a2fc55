/*
 * Runs telegraphed ability casts for custom mobs on the server: install attaches one AbilityGoal
 * per mob, and that goal picks an ability from the species' kit, keeps the caster still through a
 * windup while the ability's telegraph draws each tick, then fires its effect once. Each ability
 * is an Ab record built by a palette factory such as slam, volley or summon, pairing a Tele (drawn
 * during the windup) with an Exec (run at the end). Both read and write one shared Cast that is
 * built when the cast is chosen; telegraphs run at tick 0 fill in per-cast data like spots, dest
 * or ally that the effect later uses. After each cast the goal records a per-ability cooldown and
 * a global gap, both as server tick stamps, and boss phases shorten that gap.
 */
package dev.torvalia.mob;

import dev.torvalia.Torvalia;
import dev.torvalia.compat.Compat;
import dev.torvalia.skill.fx.Fx;
import dev.torvalia.skill.fx.Tasks;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Telegraphed ability kits for custom mobs.
 *
 * <p>Each species with a kit gets a priority-0 {@link Goal} that picks an
 * ability, plays its windup telegraph, then executes it. Bosses gain phases at
 * two-thirds and one-third health, with an enrage and faster casting.
 */
public final class MobAbilities {
    /** Tag marking summoned minions. */
    public static final String MINION = "torvalia_minion";
    /** Power tag: {@code gb_pow:<percent>}, scales a caster's ability damage. */
    private static final String POW = "gb_pow:";

    /** Ability colours, one per band. */
    private static final int[] COLORS = {
            0x9FD08A, 0x6BC84A, 0x4AB0F0, 0xFF7A1F, 0xFF3A3A, 0xB05CFF
    };

    private MobAbilities() {
    }

    /** Everything an ability needs to sense and act, gathered once per cast. */
    private static final class Cast {
        /**
         * Level, caster, band, boss flag, power, colour and effect are fixed when the cast is
         * built; the non-final fields below change while it runs.
         */
        final ServerLevel level;
        final Mob mob;
        final int band;
        final boolean boss;
        /**
         * Damage base for hit(): each hit deals power times the ability's multiplier.
         */
        final double power;
        final int rgb;
        /**
         * Signature condition applied by hit(); null means hits add no effect.
         */
        final Holder<MobEffect> effect;
        /**
         * Refreshed by AbilityGoal.tick() whenever the caster still has a valid player target, so
         * telegraphs and effects that read it track the player's current position.
         */
        ServerPlayer target;
        Vec3 aim;            // target's feet when the cast was created
        Vec3 dir;            // horizontal direction to the target when the cast was created
        Vec3 dest;           // destination for blink-style moves / ground marks
        /**
         * Ground points filled by eruption's telegraph at tick 0 and struck by its effect.
         */
        List<Vec3> spots = new ArrayList<>();
        Mob ally;            // heal target, resolved during the windup
        /**
         * Boss phase at cast creation, 0 to 2; always 0 for non-bosses.
         */
        int phase;

        /**
         * Starts aim at the origin and dir pointing along +Z; newCast replaces both with values
         * taken from the target.
         */
        Cast(ServerLevel level, Mob mob, int band, boolean boss, double power, Holder<MobEffect> effect) {
            this.level = level;
            this.mob = mob;
            this.band = band;
            this.boss = boss;
            this.power = power;
            // Clamps the band into the table, so band -1 uses the first colour and band 9 uses the
            // last one.
            this.rgb = COLORS[Math.max(0, Math.min(COLORS.length - 1, band))];
            this.effect = effect;
            this.aim = Vec3.ZERO;
            this.dir = new Vec3(0, 0, 1);
        }
    }

    /** Drawn every tick of the windup with progress {@code t/total}; may be null. */
    private interface Tele {
        /**
         * Called with ticksIn 0 from start(), then 1 up to total minus 1 from tick(); fill-style
         * telegraphs therefore reach full just before the effect fires.
         */
        void run(Cast c, int ticksIn, int total);
    }

    /** Fired once at the end of the windup. */
    private interface Exec {
        /**
         * Runs exactly once when the windup timer reaches the ability's windup; exceptions it
         * throws are logged by the goal and do not block the cooldown.
         */
        void run(Cast c);
    }

    /**
     * min and max are the distance bracket in blocks, as measured by distanceTo, that the target
     * must be inside; cooldown and windup count server ticks; weight is the relative chance among
     * usable abilities; minPhase gates boss phases; a null usable predicate means always usable.
     */
    private record Ab(String name, int cooldown, double min, double max, int windup, int weight,
                      int minPhase, Predicate<Cast> usable, SoundEvent cue, Tele tele, Exec exec) {
        /**
         * Copy with a minimum boss phase; phase(1) entries are only chosen once a boss drops below
         * 66% health.
         */
        Ab phase(int p) {
            return new Ab(name, cooldown, min, max, windup, weight, p, usable, cue, tele, exec);
        }

        /**
         * Copy with a usability test that choose() runs against a probe Cast.
         */
        Ab when(Predicate<Cast> u) {
            return new Ab(name, cooldown, min, max, windup, weight, minPhase, u, cue, tele, exec);
        }

        /**
         * Copy with a different pick weight; weight 0 or below removes the entry from the draw.
         */
        Ab weight(int w) {
            return new Ab(name, cooldown, min, max, windup, w, minPhase, usable, cue, tele, exec);
        }
    }

    /**
     * Attaches the species' ability goal to a custom mob on the server, once.
     * Species without a kit are left alone.
     */
    public static void install(Entity e) {
        // Only Mob has a goal selector, so other entities are ignored.
        if (!(e instanceof Mob m)) {
            return;
        }
        // Goals run only on the server, and only species that SpireMobs reports as custom have
        // kits.
        if (e.level().isClientSide() || !SpireMobs.isCustom(m.getType())) {
            return;
        }
        // Skips mobs that already carry an AbilityGoal, so calling install again on the same mob
        // never stacks a second goal.
        boolean has = Compat.goals(m).getAvailableGoals().stream()
                .anyMatch(w -> w.getGoal() instanceof AbilityGoal);
        if (has) {
            return;
        }
        // An unknown id gets the empty list from kit's default branch, so no goal is added.
        List<Ab> kit = kit(SpireMobs.idOf(m.getType()));
        if (!kit.isEmpty()) {
            // Priority 0, the most urgent slot in the selector, so a cast can claim movement and
            // look ahead of the mob's other goals.
            Compat.goals(m).addGoal(0, new AbilityGoal(m, kit));
        }
    }

    // ------------------------------------------------------------------
    // The goal
    // ------------------------------------------------------------------

    private static final class AbilityGoal extends Goal {
        /**
         * Per-mob casting state machine: canUse picks an ability and builds the Cast, start opens
         * the windup, tick runs the telegraph and then the effect, and current/cast are cleared
         * when it finishes or stops.
         */
        private final Mob mob;
        private final List<Ab> kit;
        /**
         * Server tick before which each kit entry stays on cooldown; indexes match kit.
         */
        private final long[] ready;
        private final boolean boss;
        private final int band;
        /**
         * Server tick before which no new cast may start; set after every cast and after a failed
         * pick.
         */
        private long nextAt;
        /**
         * The ability being cast; non-null exactly while a windup is in progress.
         */
        private Ab current;
        private Cast cast;
        /**
         * Ticks since start(); the effect fires when it reaches current.windup().
         */
        private int timer;
        /**
         * Highest phase already announced by enrage(), so each phase transition triggers it only
         * once.
         */
        private int lastPhase;

        AbilityGoal(Mob mob, List<Ab> kit) {
            this.mob = mob;
            this.kit = kit;
            this.ready = new long[kit.size()];
            this.boss = SpireMobs.isBoss(mob.getType());
            this.band = SpireMobs.bandOf(mob.getType());
            // Claiming MOVE and LOOK keeps the mob's other movement and look goals off those
            // controls while a cast is active.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Server tick counter, the clock used for every cooldown and nextAt stamp.
         */
        private long now() {
            return mob.level().getServer().getTickCount();
        }

        /**
         * Only a living, non-spectator server player counts as a target; any other mob target
         * gives null.
         */
        private ServerPlayer target() {
            return mob.getTarget() instanceof ServerPlayer p && p.isAlive() && !p.isSpectator() ? p : null;
        }

        private int phase() {
            if (!boss) {
                return 0;
            }
            // Health fraction, for example 0.5 gives phase 1 and 0.3 gives phase 2; full health
            // stays at phase 0.
            float f = mob.getHealth() / mob.getMaxHealth();
            return f < 0.33F ? 2 : f < 0.66F ? 1 : 0;
        }

        /**
         * Snapshots the target's feet as aim and the flat direction toward them as dir; abilities
         * that must not track the player read these instead of c.target.
         */
        private Cast newCast(ServerLevel level, ServerPlayer t) {
            // Base power by band, scaled by any gb_pow percent tag.
            double pow = 3.0 + 1.6 * band;
            // Every gb_pow tag multiplies in: band 2 gives 3 + 3.2 = 6.2, a gb_pow:150 tag makes
            // it 9.3, and a boss then gets 9.3 × 1.35 = 12.555.
            for (String tag : mob.entityTags()) {
                if (tag.startsWith(POW)) {
                    try {
                        // A tag whose suffix is not an integer is skipped and leaves power
                        // unchanged.
                        pow *= Integer.parseInt(tag.substring(POW.length())) / 100.0;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // Boss casters get a further 35% power on top of the band and tag scaling.
            Cast c = new Cast(level, mob, band, boss, pow * (boss ? 1.35 : 1.0), SpireMobs.effectOf(mob.getType()));
            c.target = t;
            c.phase = phase();
            c.aim = t.position();
            Vec3 d = t.position().subtract(mob.position()).multiply(1, 0, 1);
            // With the player standing on the caster the flat vector is near zero, so dir falls
            // back to +Z instead of normalizing a zero vector.
            c.dir = d.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : d.normalize();
            return c;
        }

        /** Weighted pick over the off-cooldown abilities whose range bracket the target sits in. */
        private Ab choose(ServerLevel level, ServerPlayer t) {
            // Distance and phase are read once so every entry is judged against the same snapshot.
            double dist = mob.distanceTo(t);
            int ph = phase();
            // Throwaway cast used only so usable predicates, such as summon's minion cap or mend's
            // ally search, can sense the world before anything is committed.
            Cast probe = newCast(level, t);
            int total = 0;
            int[] w = new int[kit.size()];
            for (int i = 0; i < kit.size(); i++) {
                Ab a = kit.get(i);
                // Filters out entries that are on cooldown, locked behind a higher phase, or whose
                // range bracket does not hold the current distance.
                if (ready[i] > now() || ph < a.minPhase() || dist < a.min() || dist > a.max()) {
                    continue;
                }
                // Abilities that reach beyond 6 blocks also need line of sight to the target;
                // short ones do not.
                if (a.max() > 6 && !mob.getSensing().hasLineOfSight(t)) {
                    continue;
                }
                if (a.usable() != null && !a.usable().test(probe)) {
                    continue;
                }
                // Excluded entries keep weight 0 in w, so the second loop cannot land on them.
                w[i] = a.weight();
                total += w[i];
            }
            // Nothing passed the filters, or every weight was zero or less.
            if (total <= 0) {
                return null;
            }
            // Roll is uniform in [0, total); for weights 3, 0, 4 and roll 5, the walk leaves 2
            // after the first entry, skips the zero weight, and reaches -2 on the third, picking
            // it.
            int roll = mob.getRandom().nextInt(total);
            for (int i = 0; i < kit.size(); i++) {
                roll -= w[i];
                // The w[i] > 0 check keeps a negative leftover from selecting an entry that was
                // filtered out.
                if (w[i] > 0 && roll < 0) {
                    return kit.get(i);
                }
            }
            // Not reached when total is positive, since the running sum of weights always passes
            // the roll.
            return null;
        }

        @Override
        public boolean canUse() {
            ServerPlayer t = target();
            // Checked cheapest first: no valid target, a non-server level, or the global gap still
            // running all refuse without rolling.
            if (t == null || !(mob.level() instanceof ServerLevel level) || now() < nextAt) {
                return false;
            }
            Ab a = choose(level, t);
            if (a == null) {
                // Sets nextAt 20 server ticks ahead, so a failed pick does not rerun the whole
                // selection every tick.
                nextAt = now() + 20; // nothing ready — ask again in a second
                return false;
            }
            current = a;
            // A fresh cast rather than the probe, so no state a predicate may have touched carries
            // over into the real cast.
            cast = newCast(level, t);
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // The cast keeps the goal active until tick() clears current, or the caster dies.
            return current != null && cast != null && mob.isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Timer counts single ticks, so the goal must be updated every tick for windups to
            // last their stated length.
            return true;
        }

        @Override
        public void start() {
            if (current == null || cast == null) {
                return;
            }
            // Resets the windup clock for the new cast.
            timer = 0;
            // Halts pathing so the caster stands on its telegraph instead of walking away from it.
            mob.getNavigation().stop();
            int ph = phase();
            // Phase transitions are only noticed when a new cast starts, so enrage fires at the
            // first cast after the health threshold is crossed.
            if (ph > lastPhase) {
                lastPhase = ph;
                enrage(ph);
            }
            // Pitch is randomised between 0.8 and 1.1 so repeated cues do not sound identical.
            cast.level.playSound(null, mob.blockPosition(), current.cue(), SoundSource.HOSTILE, 1.1F,
                    0.8F + mob.getRandom().nextFloat() * 0.3F);
            // Anyone close enough to read the warning deserves to know the name.
            for (ServerPlayer p : cast.level.getEntitiesOfClass(ServerPlayer.class,
                    mob.getBoundingBox().inflate(24.0), x -> x.isAlive() && !x.isSpectator())) {
                // Sends the red ability name through Compat.overlay to each living, non-spectator
                // player within 24 blocks of the caster's box.
                Compat.overlay(p, Component.literal(current.name()).withStyle(ChatFormatting.RED));
            }
            if (current.tele() != null) {
                // Tick-0 telegraph; several palette telegraphs fix their spot, destination or ally
                // at this call.
                current.tele().run(cast, 0, current.windup());
            }
        }

        @Override
        public void tick() {
            if (current == null || cast == null) {
                return;
            }
            // When the target is lost mid-windup the cast keeps its last target and still
            // completes.
            ServerPlayer t = target();
            if (t != null) {
                mob.getLookControl().setLookAt(t, 60, 60);
                cast.target = t;
            }
            // Stopped again every tick because other code can restart navigation during the
            // windup.
            mob.getNavigation().stop();
            timer++;
            // Timer runs 1 up to windup minus 1 here, after start's tick-0 call; the tick where it
            // equals windup runs the effect instead.
            if (timer < current.windup()) {
                if (current.tele() != null) {
                    current.tele().run(cast, timer, current.windup());
                }
                return;
            }
            // A failing effect is logged rather than thrown out of the goal, and the finally block
            // still applies the cooldown and clears the cast.
            try {
                current.exec().run(cast);
            } catch (RuntimeException ex) {
                Torvalia.LOGGER.error("Ability {} of {} failed", current.name(), mob.getType(), ex);
            } finally {
                // Finds the entry's slot by equality against the kit list to stamp its cooldown.
                int idx = kit.indexOf(current);
                ready[idx] = now() + current.cooldown();
                // Base gap between casts: 40 to 79 ticks for bosses, 70 to 139 for others.
                int gap = boss ? 40 + mob.getRandom().nextInt(40) : 70 + mob.getRandom().nextInt(70);
                // Each phase cuts the gap by 30%; a boss in phase 2 with gap 60 waits 60 × 0.4 =
                // 24 ticks.
                nextAt = now() + (long) (gap * (1.0 - 0.3 * phase())); // enraged bosses cast faster
                // Clearing both makes canContinueToUse false, so the selector stops the goal and
                // canUse must pick again.
                current = null;
                cast = null;
            }
        }

        @Override
        public void stop() {
            // Clears any cast in progress without stamping a cooldown or moving nextAt.
            current = null;
            cast = null;
        }

        /** Phase-change beat: sustained speed (and strength on the final phase) plus theatrics. */
        private void enrage(int ph) {
            // Speed amplifier is phase minus one: phase 1 gives level I, phase 2 gives level II,
            // each lasting 800 ticks with no ambient particles or icon.
            mob.addEffect(new MobEffectInstance(MobEffects.SPEED, 800, ph - 1, false, false));
            if (ph >= 2) {
                mob.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 800, 0, false, false));
            }
            cast.level.playSound(null, mob.blockPosition(), snd(SoundEvents.RAVAGER_ROAR),
                    SoundSource.HOSTILE, 1.6F, 0.6F);
            Fx.ringOut(cast.level, Fx.dust(cast.rgb, 1.6F), mob.position().add(0, 0.3, 0), 1.0, 40, 0.5);
            cast.level.sendParticles(ParticleTypes.ANGRY_VILLAGER, mob.getX(), mob.getY() + mob.getBbHeight() + 0.4,
                    mob.getZ(), 8, 0.5, 0.3, 0.5, 0.0);
            // Announces the phase to every living, non-spectator player within 30 blocks, with
            // "furious" for phase 2 and "enraged" for phase 1.
            for (ServerPlayer p : cast.level.getEntitiesOfClass(ServerPlayer.class,
                    mob.getBoundingBox().inflate(30.0), x -> x.isAlive() && !x.isSpectator())) {
                Compat.overlay(p, mob.getDisplayName().copy().append(
                        Component.literal(ph >= 2 ? " is furious!" : " is enraged!"))
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            }
        }
    }

    // ------------------------------------------------------------------
    // Shared toolkit
    // ------------------------------------------------------------------

    /** Routes a vanilla cue through {@link TorvaliaSounds}. */
    private static SoundEvent snd(Holder<SoundEvent> e) {
        // Every sound in this class goes through TorvaliaSounds.of rather than the vanilla event
        // directly.
        return TorvaliaSounds.of(e);
    }

    /** Same, for plain sound events. */
    private static SoundEvent snd(SoundEvent e) {
        return TorvaliaSounds.of(e);
    }

    /**
     * Positional hostile-category sound; the null player argument means the sound is not excluded
     * for any player.
     */
    private static void sound(Cast c, Vec3 at, SoundEvent e, float vol, float pitch) {
        c.level.playSound(null, at.x, at.y, at.z, e, SoundSource.HOSTILE, vol, pitch);
    }

    /**
     * Collects players inside a flat circle of the given radius and a vertical band of plus or
     * minus dy around the centre; players outside the circle but inside the box are dropped.
     */
    private static List<ServerPlayer> playersNear(Cast c, Vec3 centre, double radius, double dy) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : c.level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(centre, centre).inflate(radius, dy, radius), x -> x.isAlive() && !x.isSpectator())) {
            // Only horizontal distance is tested; height has already been limited by the box's dy.
            double dx = p.getX() - centre.x, dz = p.getZ() - centre.z;
            if (dx * dx + dz * dz <= radius * radius) {
                out.add(p);
            }
        }
        return out;
    }

    /** Impact damage, scaled by the cast's power, plus the species' signature condition. */
    private static void hit(Cast c, ServerPlayer p, double mult) {
        // Damage is indirect magic attributed to the caster with no direct entity; for power 9.3
        // and multiplier 1.2 it comes to 11.16.
        p.hurtServer(c.level, c.level.damageSources().indirectMagic(null, c.mob), (float) (c.power * mult));
        if (c.effect != null) {
            // Effect lasts 60 + 20 × band ticks, so band 3 gives 120, and is amplifier 1 for boss
            // casters.
            p.addEffect(new MobEffectInstance(c.effect, 60 + 20 * c.band, c.boss ? 1 : 0));
        }
    }

    /** Shove with the velocity sent straight to the client. */
    private static void knock(ServerPlayer p, Vec3 dir, double h, double v) {
        // Vertical component is dropped so h only ever pushes horizontally; v alone sets the
        // upward kick.
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // A direction too short to normalize becomes zero, so the player only gets the vertical
        // part.
        d = d.lengthSqr() < 1.0E-4 ? Vec3.ZERO : d.normalize();
        // Adds to the existing motion rather than replacing it.
        p.setDeltaMovement(p.getDeltaMovement().add(d.x * h, v, d.z * h));
        // The packet is sent directly to the player, so their client applies the shove at once.
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
    }

    /**
     * The lethal-circle mark every ground attack draws: red boundary rim,
     * band-colour core that fills as the strike approaches.
     */
    private static void mark(Cast c, Vec3 centre, double radius, int t, int windup) {
        // Fill fraction grows with the telegraph tick: windup 20 gives 0.05 at t 0 and 1.0 at t
        // 19.
        double fill = Math.min(1.0, (t + 1.0) / windup);
        ParticleOptions edge = Fx.dust(0xFF2A2A, 1.2F);
        ParticleOptions core = Fx.dust(c.rgb, 1.0F);
        // Lifted slightly above the ground point so the dust is not buried in the floor.
        Vec3 g = centre.add(0, 0.12, 0);
        // Drawn on even ticks only, which halves the particles sent while keeping the ring
        // visible.
        if (t % 2 == 0) {
            // Point count scales with size: radius 3 gives 8 + 21 = 29 rim points.
            Fx.ring(c.level, edge, g, radius, (int) (8 + radius * 7));
            Fx.ring(c.level, core, g, radius * fill, (int) (5 + radius * fill * 6));
        }
    }

    /** A ring that expands to {@code maxRadius} over {@code ticks}. */
    private static void wave(Cast c, Vec3 centre, double maxRadius, int ticks) {
        // Single-element array so the task lambda can advance a counter it captures.
        int[] t = {0};
        ParticleOptions p = Fx.fade(c.rgb, 0x303030, 1.5F);
        Tasks.run((server, now) -> {
            t[0]++;
            // Radius grows linearly with each run; maxRadius 5 over 8 runs steps by 0.625.
            double r = maxRadius * t[0] / ticks;
            Fx.ring(c.level, p, centre.add(0, 0.2, 0), r, (int) (10 + r * 8));
            Fx.ringOut(c.level, ParticleTypes.POOF, centre.add(0, 0.2, 0), r, 6, 0.04);
            // Returns true, meaning the task is done, once the counter reaches ticks.
            return t[0] >= ticks;
        });
    }

    /** Floor under a point, searching a few blocks down; the point itself if none is found. */
    private static Vec3 groundAt(ServerLevel level, Vec3 v) {
        // Starts one block above the point so a point already inside the floor block is still
        // found.
        BlockPos p = BlockPos.containing(v.x, v.y + 1, v.z);
        for (int i = 0; i < 6; i++) {
            // Tests the block under each candidate; for v at y 64.0 standing on block 63, p starts
            // at 65 where 64 below is air, then p becomes 64 and 63 below is solid, returning y
            // 64.
            if (!level.getBlockState(p.below()).isAir()) {
                // The returned y is the top face of the found block, keeping the original x and z.
                return new Vec3(v.x, p.getY(), v.z);
            }
            // Six probes reach from the point's own block down to five blocks below it.
            p = p.below();
        }
        // Over a drop deeper than the search the point is returned unchanged.
        return v;
    }

    /**
     * Caster's eye height with its feet x and z; the origin for beams and shots.
     */
    private static Vec3 eye(Mob m) {
        return new Vec3(m.getX(), m.getEyeY(), m.getZ());
    }

    /** Distance from a point to a segment. */
    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        // Projects p onto ab and clamps the factor to 0..1, so points beyond either end measure to
        // that end; a near-zero segment measures to a.
        double len2 = ab.lengthSqr();
        double u = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len2));
        return p.distanceTo(a.add(ab.scale(u)));
    }

    // ------------------------------------------------------------------
    // The palette
    // ------------------------------------------------------------------

    /** Ground slam / shockwave around the caster: marked ring, detonate, outward wave. */
    private static Ab slam(String name, double radius, int cd, int windup, double dmg, SoundEvent cue) {
        // Range bracket 0 to radius + 3.5, weight 3, usable in any phase; the mark is drawn on the
        // caster's current position each tick.
        return new Ab(name, cd, 0, radius + 3.5, windup, 3, 0, null, cue,
                (c, t, w) -> mark(c, c.mob.position(), radius, t, w),
                c -> {
                    // Swing animation fires with the blast so the visual matches the hit.
                    Compat.swing(c.mob, InteractionHand.MAIN_HAND, true);
                    // Each player inside the radius and 2.5 vertically is hit and shoved straight
                    // out from the caster.
                    for (ServerPlayer p : playersNear(c, c.mob.position(), radius, 2.5)) {
                        hit(c, p, dmg);
                        knock(p, p.position().subtract(c.mob.position()), 0.5, 0.7);
                    }
                    c.level.sendParticles(ParticleTypes.EXPLOSION, c.mob.getX(), c.mob.getY() + 0.3,
                            c.mob.getZ(), 3, radius * 0.4, 0.1, radius * 0.4, 0.0);
                    sound(c, c.mob.position(), snd(SoundEvents.GENERIC_EXPLODE), 1.1F, 0.7F);
                    // An 8-run wave reaching the full radius follows the blast, as visual only.
                    wave(c, c.mob.position(), radius, 8);
                });
    }

    /**
     * Committed leap toward the aim point, marked during the windup, then a
     * landing blast once the caster touches down.
     */
    private static Ab leap(String name, int cd, double min, double max, double dmg, SoundEvent cue) {
        // Fixed 16-tick windup; the landing mark uses the aim point taken when the cast was
        // created, so it does not follow the player.
        return new Ab(name, cd, min, max, 16, 3, 0, null, cue,
                (c, t, w) -> {
                    // A pulsing ring under the caster, every other tick, whose radius swings
                    // between 0.6 and 1.4 with sin(t).
                    if (t % 2 == 0) {
                        Fx.ring(c.level, Fx.dust(c.rgb, 1.0F), c.mob.position().add(0, 0.1, 0),
                                1.0 + 0.4 * Math.sin(t), 8);
                    }
                    mark(c, c.aim, 2.8, t, w);
                },
                c -> {
                    // Flat vector to the stored aim; if the aim is directly underneath, the cast's
                    // dir is used instead.
                    Vec3 to = c.aim.subtract(c.mob.position()).multiply(1, 0, 1);
                    double dist = to.length();
                    Vec3 d = dist < 0.001 ? c.dir : to.normalize();
                    // Horizontal speed grows with distance and caps at 1.4: 9 blocks gives 0.35 +
                    // 0.75 = 1.1, 14 blocks would give about 1.52 and is capped.
                    double speed = Math.min(1.4, 0.35 + dist / 12.0);
                    // Fixed upward speed of 0.62 launches the arc.
                    c.mob.setDeltaMovement(d.x * speed, 0.62, d.z * speed);
                    // Flags the caster so its new motion is sent to clients.
                    c.mob.needsSync = true;
                    int[] ticks = {0};
                    Tasks.run((server, now) -> {
                        ticks[0]++;
                        if (ticks[0] < 6) {
                            return false; // let the jump leave the ground before judging it
                        }
                        // Keeps waiting while airborne, up to 50 runs; landing, the 50-run limit
                        // or the caster's death ends the wait.
                        if (!c.mob.onGround() && ticks[0] < 50 && c.mob.isAlive()) {
                            return false;
                        }
                        // A caster that died mid-air finishes the task with no landing blast.
                        if (c.mob.isAlive()) {
                            // The landing blast always uses a 3-block radius, whatever the leap's
                            // range.
                            for (ServerPlayer p : playersNear(c, c.mob.position(), 3.0, 2.5)) {
                                hit(c, p, dmg);
                                knock(p, p.position().subtract(c.mob.position()), 0.7, 0.45);
                            }
                            c.level.sendParticles(ParticleTypes.EXPLOSION, c.mob.getX(), c.mob.getY() + 0.2,
                                    c.mob.getZ(), 2, 1.0, 0.1, 1.0, 0.0);
                            sound(c, c.mob.position(), snd(SoundEvents.GENERIC_EXPLODE), 0.9F, 1.0F);
                            wave(c, c.mob.position(), 3.0, 6);
                        }
                        // True on every path that reaches here, so the landing check runs only
                        // once.
                        return true;
                    });
                });
    }

    /** Wide frontal arc (telegraphed as a low fan that sweeps open) — melee, but a cleave. */
    private static Ab cleave(String name, double range, double halfAngleDeg, int cd, int windup,
                             double dmg, SoundEvent cue) {
        // Cone test threshold: a 60-degree half angle gives cos 0.5, and players whose direction
        // dots with dir at 0.5 or more are inside.
        double cos = Math.cos(Math.toRadians(halfAngleDeg));
        // Range bracket up to range + 0.5 blocks; weight 4 makes cleave the most likely pick among
        // the palette defaults.
        return new Ab(name, cd, 0, range + 0.5, windup, 4, 0, null, cue,
                (c, t, w) -> {
                    // Share of the windup done, used to open the fan point by point and push the
                    // centre marker outward.
                    double frac = (t + 1.0) / w;
                    Vec3 o = c.mob.position().add(0, 0.12, 0);
                    // Angle of the stored dir in the XZ plane, so the fan keeps the heading taken
                    // at cast creation.
                    double base = Math.atan2(c.dir.z, c.dir.x);
                    double half = Math.toRadians(halfAngleDeg);
                    int pts = 14;
                    // Draws pts × frac + 1 of the 15 rim points, so the fan sweeps open from one
                    // edge.
                    for (int i = 0; i <= pts * frac; i++) {
                        double a = base - half + (2 * half) * i / pts;
                        Fx.put(c.level, Fx.dust(0xFF2A2A, 1.1F),
                                o.add(Math.cos(a) * range, 0, Math.sin(a) * range));
                    }
                    Fx.put(c.level, Fx.dust(c.rgb, 1.0F), o.add(c.dir.scale(range * frac)));
                },
                c -> {
                    Compat.swing(c.mob, InteractionHand.MAIN_HAND, true);
                    for (ServerPlayer p : playersNear(c, c.mob.position(), range, 2.5)) {
                        Vec3 to = p.position().subtract(c.mob.position()).multiply(1, 0, 1);
                        // Players within 0.5 blocks horizontally are always hit, since their
                        // direction is too short to judge against the cone.
                        if (to.lengthSqr() < 0.25 || to.normalize().dot(c.dir) >= cos) {
                            hit(c, p, dmg);
                            // Shoves along the cleave's heading rather than away from the caster.
                            knock(p, c.dir, 0.8, 0.3);
                        }
                    }
                    Vec3 o = c.mob.position().add(0, 1.0, 0);
                    double base = Math.atan2(c.dir.z, c.dir.x);
                    // Seven sweep particles across the arc at 0.7 of the range and 1 block up.
                    for (int i = -3; i <= 3; i++) {
                        double a = base + Math.toRadians(halfAngleDeg) * i / 3.0;
                        Fx.put(c.level, ParticleTypes.SWEEP_ATTACK,
                                o.add(Math.cos(a) * range * 0.7, 0, Math.sin(a) * range * 0.7));
                    }
                    sound(c, c.mob.position(), snd(SoundEvents.PLAYER_ATTACK_SWEEP), 1.2F, 0.7F);
                });
    }

    /** Rising spikes under the target's spot at windup start plus scattered spots around it —
     *  anchored where they were, so moving out of the blast is the answer. */
    private static Ab eruption(String name, int spots, double radius, double spread, int cd,
                               double dmg, SoundEvent cue) {
        // Range bracket 0 to 22, fixed 30-tick windup and weight 3.
        return new Ab(name, cd, 0, 22, 30, 3, 0, null, cue,
                (c, t, w) -> {
                    // All spots are fixed on the tick-0 call from start(), so they stay put for
                    // the rest of the windup.
                    if (t == 0) {
                        c.spots.clear();
                        // First spot is under the target's position at windup start, falling back
                        // to aim if there is no target.
                        c.spots.add(groundAt(c.level, c.target != null ? c.target.position() : c.aim));
                        for (int i = 1; i < spots; i++) {
                            double a = c.mob.getRandom().nextDouble() * Math.PI * 2;
                            // Remaining spots land 1.5 to 1.5 + spread blocks from the aim point,
                            // each dropped to the floor by groundAt.
                            double r = 1.5 + c.mob.getRandom().nextDouble() * spread;
                            c.spots.add(groundAt(c.level, c.aim.add(Math.cos(a) * r, 0, Math.sin(a) * r)));
                        }
                    }
                    for (Vec3 s : c.spots) {
                        mark(c, s, radius, t, w);
                    }
                },
                c -> {
                    // Each spot is checked separately, so a player standing in two overlapping
                    // spots is hit twice.
                    for (Vec3 s : c.spots) {
                        for (ServerPlayer p : playersNear(c, s, radius, 3.0)) {
                            hit(c, p, dmg);
                            // Weak sideways push with a strong 0.9 upward launch.
                            knock(p, p.position().subtract(s), 0.3, 0.9);
                        }
                        Fx.ringOut(c.level, Fx.dust(c.rgb, 1.5F), s.add(0, 0.2, 0), radius * 0.6, 16, 0.25);
                        // Eight particle bursts stacked every half block form the rising spike.
                        for (int y = 0; y < 8; y++) {
                            c.level.sendParticles(Fx.dust(c.rgb, 1.8F), s.x, s.y + y * 0.5, s.z,
                                    3, radius * 0.3, 0.1, radius * 0.3, 0.0);
                        }
                        c.level.sendParticles(ParticleTypes.EXPLOSION, s.x, s.y + 0.4, s.z,
                                1, 0.2, 0.1, 0.2, 0.0);
                        sound(c, s, snd(SoundEvents.GENERIC_EXPLODE), 0.7F, 1.2F);
                    }
                });
    }

    /** Volley of aimed shots: each one is traced as a warning line at the target, then fires
     *  along that line shortly after, hitting anyone standing on it. Shots stop if the caster
     *  dies. */
    private static Ab volley(String name, int shots, double dmg, int cd, SoundEvent cue) {
        // Range bracket 4 to 26 and fixed 18-tick windup; while charging, the telegraph beam aims
        // at the target's live position.
        return new Ab(name, cd, 4, 26, 18, 4, 0, null, cue,
                (c, t, w) -> {
                    Vec3 e = eye(c.mob);
                    c.level.sendParticles(Fx.dust(c.rgb, 1.3F), e.x + c.dir.x * 0.6, e.y, e.z + c.dir.z * 0.6,
                            3, 0.15, 0.15, 0.15, 0.0); // charging
                    // The warning beam is redrawn every third tick, only while there is a target.
                    if (t % 3 == 0 && c.target != null) {
                        Fx.beam(c.level, Fx.dust(0xFF5050, 0.6F), e,
                                c.target.position().add(0, 1.0, 0), 1.2); // thin telegraph toward the target
                    }
                },
                c -> {
                    for (int i = 0; i < shots; i++) {
                        // Shot i is scheduled i × 8 later, so shots are staggered with one per 8.
                        Tasks.after(i * 8, server -> {
                            // A shot is skipped if the caster or its target has died, or if there
                            // is no target.
                            if (!c.mob.isAlive() || c.target == null || !c.target.isAlive()) {
                                return;
                            }
                            Vec3 from = eye(c.mob);
                            // Each shot re-aims at the target's chest height at that moment, so
                            // later shots follow a moving player.
                            Vec3 aimAt = c.target.position().add(0, 1.0, 0);
                            Vec3 d = aimAt.subtract(from).normalize();
                            // The line always extends 26 blocks from the eye, past the target, so
                            // players behind them on the line are hit as well.
                            Vec3 to = from.add(d.scale(26.0)); // hit test covers the full segment
                            Fx.beam(c.level, Fx.dust(0xFF5050, 0.7F), from, to, 1.0);
                            Compat.swing(c.mob, InteractionHand.MAIN_HAND, true);
                            Tasks.after(8, s2 -> { // the shot fires along the warning line
                                if (!c.mob.isAlive()) {
                                    return;
                                }
                                Fx.beam(c.level, Fx.dust(c.rgb, 1.6F), from, to, 0.5);
                                sound(c, from, snd(SoundEvents.BLAZE_SHOOT), 1.0F, 1.3F);
                                // A 16-block search around the segment midpoint covers the whole
                                // 26-block line, 13 to each end, plus the hit margin.
                                for (ServerPlayer p : playersNear(c, from.add(to).scale(0.5), 16, 16)) {
                                    // Hit when the player's body point, 1 block above the feet,
                                    // lies within 1.1 of the line.
                                    if (distToSegment(p.position().add(0, 1.0, 0), from, to) < 1.1) {
                                        hit(c, p, dmg);
                                    }
                                }
                            });
                        });
                    }
                });
    }

    /** Summoning: a rising circle under the caster, then minions from the band's regular pool
     *  appear around it, while fewer than {@code cap} live minions are nearby. */
    private static Ab summon(String name, int count, int cap, int cd, SoundEvent cue) {
        // Range bracket 0 to 30, 34-tick windup and weight 2; the predicate refuses the cast while
        // cap or more living minion-tagged mobs are within 30 blocks of the caster's box, counting
        // minions from any caster.
        return new Ab(name, cd, 0, 30, 34, 2, 0,
                c -> c.level.getEntitiesOfClass(Mob.class,
                                c.mob.getBoundingBox().inflate(30.0),
                                m -> m.isAlive() && m.entityTags().contains(MINION)).size() < cap,
                cue,
                (c, t, w) -> {
                    // The particle band rises 0.05 per telegraph tick, 1.65 blocks over the
                    // 34-tick windup.
                    c.level.sendParticles(Fx.dust(c.rgb, 1.4F), c.mob.getX(), c.mob.getY() + 0.5 + t * 0.05,
                            c.mob.getZ(), 4, 0.9, 0.3, 0.9, 0.0); // rising circle
                    if (t % 6 == 0) {
                        Fx.ring(c.level, ParticleTypes.SOUL_FIRE_FLAME, c.mob.position().add(0, 0.1, 0), 2.5, 14);
                    }
                },
                c -> {
                    // Minion types come from the caster band's regular pool; an empty pool makes
                    // the cast do nothing but still cost its cooldown.
                    List<EntityType<? extends Mob>> pool = SpireMobs.regulars(c.band);
                    if (pool.isEmpty()) {
                        return;
                    }
                    for (int i = 0; i < count; i++) {
                        double a = c.mob.getRandom().nextDouble() * Math.PI * 2;
                        // Each minion aims for a point 2.5 to 5 blocks away in a random direction.
                        double r = 2.5 + c.mob.getRandom().nextDouble() * 2.5;
                        BlockPos pos = BlockPos.containing(c.mob.getX() + Math.cos(a) * r, c.mob.getY(),
                                c.mob.getZ() + Math.sin(a) * r);
                        // If that block is not empty or has no solid floor, the minion spawns on
                        // the caster's own block instead.
                        if (!c.level.getBlockState(pos).isAir() || !c.level.getBlockState(pos.below()).isSolid()) {
                            pos = c.mob.blockPosition();
                        }
                        // A null spawn is skipped and that slot is lost, so fewer than count
                        // minions can appear.
                        Mob m = pool.get(c.mob.getRandom().nextInt(pool.size())).spawn(c.level, pos, EntitySpawnReason.EVENT);
                        if (m == null) {
                            continue;
                        }
                        AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
                        if (hp != null) {
                            // Minions keep 80% of their type's base health and are refilled to the
                            // new maximum so they do not spawn wounded.
                            hp.setBaseValue(hp.getBaseValue() * 0.8);
                            m.setHealth(m.getMaxHealth());
                        }
                        // The tag is what the cap predicate counts and what lets findAlly heal
                        // minions.
                        m.addTag(MINION);
                        // Keeps minions from despawning.
                        m.setPersistenceRequired();
                        if (c.target != null) {
                            m.setTarget(c.target);
                        }
                        c.level.sendParticles(ParticleTypes.REVERSE_PORTAL, m.getX(), m.getY() + 1.0, m.getZ(),
                                16, 0.3, 0.6, 0.3, 0.15); // arrival
                    }
                    sound(c, c.mob.position(), snd(SoundEvents.EVOKER_CAST_SPELL), 1.2F, 0.8F);
                });
    }

    /** Blink to a point behind the target, then a short slash from the new spot. */
    private static Ab blink(String name, int cd, double dmg, SoundEvent cue) {
        // Range bracket 4 to 20, 14-tick windup and weight 3.
        return new Ab(name, cd, 4, 20, 14, 3, 0, null, cue,
                (c, t, w) -> {
                    if (t == 0 && c.target != null) {
                        // Facing vector from the target's yaw with zero pitch, so the destination
                        // is level with the target.
                        Vec3 look = Vec3.directionFromRotation(0, c.target.getYRot());
                        // 2.2 blocks behind the direction the target faced at windup start,
                        // dropped to the floor; it is not updated if the player turns later.
                        Vec3 d = c.target.position().subtract(look.scale(2.2));
                        c.dest = groundAt(c.level, d);
                    }
                    c.level.sendParticles(ParticleTypes.PORTAL, c.mob.getX(), c.mob.getY() + 1.0, c.mob.getZ(),
                            6, 0.3, 0.8, 0.3, 0.4);
                    if (c.dest != null && t % 2 == 0) {
                        Fx.ring(c.level, Fx.dust(0xFF2A2A, 1.0F), c.dest.add(0, 0.1, 0), 1.0, 8);
                    }
                },
                c -> {
                    // No destination means no target existed at the tick-0 telegraph, and the
                    // blink is skipped.
                    if (c.dest == null) {
                        return;
                    }
                    c.level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.mob.getX(), c.mob.getY() + 1.0, c.mob.getZ(),
                            20, 0.3, 0.8, 0.3, 0.2); // vanish
                    sound(c, c.mob.position(), snd(SoundEvents.ENDERMAN_TELEPORT), 1.0F, 1.0F);
                    // The caster moves instantly; the slash waits 6 so the player can see where it
                    // reappeared.
                    c.mob.teleportTo(c.dest.x, c.dest.y, c.dest.z);
                    c.level.sendParticles(ParticleTypes.PORTAL, c.dest.x, c.dest.y + 1.0, c.dest.z,
                            20, 0.3, 0.8, 0.3, 0.4); // appear
                    Tasks.after(6, server -> {
                        if (!c.mob.isAlive()) {
                            return;
                        }
                        Compat.swing(c.mob, InteractionHand.MAIN_HAND, true);
                        // Slash hits everyone within 3.2 blocks of the caster's position at that
                        // moment and pushes them away from it.
                        for (ServerPlayer p : playersNear(c, c.mob.position(), 3.2, 2.5)) {
                            hit(c, p, dmg);
                            knock(p, p.position().subtract(c.mob.position()), 0.6, 0.3);
                        }
                        sound(c, c.mob.position(), snd(SoundEvents.PLAYER_ATTACK_CRIT), 1.0F, 0.8F);
                    });
                });
    }

    /** Chain that yanks the target toward the caster: the link forms, then snaps as it lands. */
    private static Ab pull(String name, int cd, double dmg, SoundEvent cue) {
        // Range bracket 5 to 16 and 16-tick windup; the chain beam's last argument thins from 0.7
        // to 0.3 across the windup.
        return new Ab(name, cd, 5, 16, 16, 2, 0, null, cue,
                (c, t, w) -> {
                    if (c.target != null) {
                        Fx.beam(c.level, Fx.dust(c.rgb, 0.8F), eye(c.mob),
                                c.target.position().add(0, 1.0, 0), 0.7 - 0.4 * t / w);
                    }
                },
                c -> {
                    // The pull is dropped if the target has gone past 18 blocks by the end of the
                    // windup, a little beyond the 16-block bracket.
                    if (c.target == null || !c.target.isAlive() || c.mob.distanceTo(c.target) > 18) {
                        return;
                    }
                    Vec3 to = c.mob.position().subtract(c.target.position());
                    // Length is floored at 1, so a target on top of the caster gets a short,
                    // finite vector and no division by near zero.
                    double len = Math.max(1, to.length());
                    Vec3 d = to.scale(1 / len);
                    // Pull speed grows with distance and caps at 1.8: 7 blocks gives 1.4, 10
                    // blocks would give about 1.83 and is capped.
                    c.target.setDeltaMovement(d.x * Math.min(1.8, 0.4 + len / 7.0), 0.35,
                            d.z * Math.min(1.8, 0.4 + len / 7.0));
                    // Sends the new motion to the target's client straight away, as knock does.
                    c.target.connection.send(new ClientboundSetEntityMotionPacket(c.target));
                    hit(c, c.target, dmg);
                    Fx.beam(c.level, Fx.dust(c.rgb, 1.5F), eye(c.mob),
                            c.target.position().add(0, 1.0, 0), 0.4); // the snap
                    sound(c, c.target.position(), snd(SoundEvents.CHAIN_BREAK), 1.0F, 0.6F);
                });
    }

    /** Lingering toxic/occult pool: ground-marked, ticking damage and the signature condition. */
    private static Ab cloud(String name, double radius, int duration, int cd, double dmgPerSecond, SoundEvent cue) {
        // Range bracket 0 to 22, 22-tick windup and weight 3; the pool centre is fixed on the
        // floor under the target at windup start.
        return new Ab(name, cd, 0, 22, 22, 3, 0, null, cue,
                (c, t, w) -> {
                    if (t == 0) {
                        c.dest = groundAt(c.level, c.target != null ? c.target.position() : c.aim);
                    }
                    mark(c, c.dest, radius, t, w);
                },
                c -> {
                    // Falls back to aim if the telegraph never set dest.
                    Vec3 centre = c.dest == null ? c.aim : c.dest;
                    int[] t = {0};
                    sound(c, centre, snd(SoundEvents.BREWING_STAND_BREW), 1.0F, 0.6F);
                    Tasks.run((server, now) -> {
                        t[0]++;
                        c.level.sendParticles(Fx.dust(c.rgb, 1.6F), centre.x, centre.y + 0.4, centre.z,
                                6, radius * 0.45, 0.35, radius * 0.45, 0.0);
                        c.level.sendParticles(ParticleTypes.SMOKE, centre.x, centre.y + 0.2, centre.z,
                                2, radius * 0.4, 0.1, radius * 0.4, 0.01);
                        // Damage pulses on every tenth run; each pulse deals half of dmgPerSecond
                        // times the cast's power, so two pulses add up to one full dmgPerSecond
                        // multiple.
                        if (t[0] % 10 == 0) {
                            Fx.ring(c.level, Fx.dust(0xFF2A2A, 1.0F), centre.add(0, 0.1, 0), radius, (int) (8 + radius * 6));
                            for (ServerPlayer p : playersNear(c, centre, radius, 2.5)) {
                                hit(c, p, dmgPerSecond / 2.0);
                            }
                        }
                        // Ends after duration runs, or early if the caster is no longer in the
                        // cast's level; the caster's death alone does not end it.
                        return t[0] >= duration || !c.mob.level().equals(c.level);
                    });
                });
    }

    /** Point-blank burst: winds up as a pulsing ring, then an expanding shockwave. */
    private static Ab nova(String name, double maxRadius, int cd, double dmg, SoundEvent cue) {
        // Range bracket 0 to maxRadius, 24-tick windup and weight 2.
        return new Ab(name, cd, 0, maxRadius, 24, 2, 0, null, cue,
                (c, t, w) -> {
                    // Pulsing ring radius swings between -0.5 and 3.5 with sin(t × 0.5).
                    double r = 1.5 + 2.0 * Math.sin(t * 0.5);
                    Fx.ring(c.level, Fx.dust(c.rgb, 1.2F), c.mob.position().add(0, 0.12, 0), r, 14);
                    // The last telegraph tick bursts a red ring as the final warning.
                    if (t == w - 1) {
                        Fx.ringOut(c.level, Fx.dust(0xFF2A2A, 1.4F), c.mob.position().add(0, 0.3, 0), 1.0, 24, 0.3);
                    }
                },
                c -> {
                    Vec3 o = c.mob.position();
                    // Players already hit by this nova; each is hit at most once per cast.
                    Set<UUID> struck = new HashSet<>();
                    int ticks = 22;
                    int[] t = {0};
                    sound(c, o, snd(SoundEvents.WARDEN_SONIC_BOOM), 1.0F, 1.2F);
                    Tasks.run((server, now) -> {
                        t[0]++;
                        // The wavefront grows linearly over 22 runs: maxRadius 11 gives r 5.0 on
                        // run 10.
                        double r = maxRadius * t[0] / ticks;
                        Fx.ring(c.level, Fx.dust(c.rgb, 1.8F), o.add(0, 0.3, 0), r, (int) (14 + r * 7));
                        Fx.ringOut(c.level, ParticleTypes.CLOUD, o.add(0, 0.2, 0), r, 8, 0.03);
                        // Searches 1.2 past the wavefront so players just ahead of it are caught.
                        for (ServerPlayer p : playersNear(c, o, r + 1.2, 2.5)) {
                            double dx = p.getX() - o.x, dz = p.getZ() - o.z;
                            double d = Math.sqrt(dx * dx + dz * dz);
                            // Only players in the band from r minus 1.2 outward are hit, so at r 5
                            // someone standing 3 blocks in is already behind the wave; being 1.1
                            // or more above the origin clears it.
                            if (d >= r - 1.2 && p.getY() - o.y < 1.1 && struck.add(p.getUUID())) {
                                hit(c, p, dmg);
                                knock(p, p.position().subtract(o), 0.9, 0.35);
                            }
                        }
                        return t[0] >= ticks;
                    });
                });
    }

    /** A support spell: heal the most-wounded nearby custom mob or minion below 70% health. */
    private static Ab mend(String name, int cd, SoundEvent cue) {
        // The cast is only offered while some nearby ally is below 70% health.
        Predicate<Cast> hurtAlly = c -> findAlly(c) != null;
        // Range bracket 0 to 40 with a 20-tick windup; the distance measured is to the player
        // target, not to the ally.
        return new Ab(name, cd, 0, 40, 20, 2, 0, hurtAlly, cue,
                (c, t, w) -> {
                    if (t == 0) {
                        // Ally is chosen once at windup start; the heal goes to it even if another
                        // ally becomes more wounded during the windup.
                        c.ally = findAlly(c);
                    }
                    if (c.ally != null && c.ally.isAlive()) {
                        Fx.beam(c.level, Fx.dust(0x70FF90, 0.8F), eye(c.mob),
                                c.ally.position().add(0, c.ally.getBbHeight() * 0.5, 0), 0.8);
                    }
                },
                c -> {
                    // An ally that died during the windup receives nothing, though the cooldown
                    // still applies.
                    if (c.ally == null || !c.ally.isAlive()) {
                        return;
                    }
                    // Heals 30% of the ally's maximum health.
                    c.ally.heal(c.ally.getMaxHealth() * 0.3F);
                    c.level.sendParticles(ParticleTypes.HEART, c.ally.getX(), c.ally.getY() + c.ally.getBbHeight(),
                            c.ally.getZ(), 6, 0.4, 0.3, 0.4, 0.0);
                    sound(c, c.ally.position(), snd(SoundEvents.EVOKER_CAST_SPELL), 0.8F, 1.6F);
                });
    }

    /**
     * Returns the lowest-health-fraction mob within 14 blocks of the caster's box carrying
     * SpireMobs.TAG or MINION, excluding the caster itself, or null if none is below 70%.
     */
    private static Mob findAlly(Cast c) {
        Mob best = null;
        // Starting at 0.7 with a strict less-than means a mob at exactly 70% is ignored, and among
        // equal fractions the first one found is kept.
        float worst = 0.7F;
        for (Mob m : c.level.getEntitiesOfClass(Mob.class,
                c.mob.getBoundingBox().inflate(14.0),
                x -> x != c.mob && x.isAlive()
                        && (x.entityTags().contains(SpireMobs.TAG) || x.entityTags().contains(MINION)))) {
            float f = m.getHealth() / m.getMaxHealth();
            if (f < worst) {
                worst = f;
                best = m;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Per-species kits
    // ------------------------------------------------------------------

    private static List<Ab> kit(String id) {
        // Shared cue sounds, each built once per call and passed to the factories below.
        SoundEvent growl = snd(SoundEvents.RAVAGER_STEP);
        SoundEvent roar = snd(SoundEvents.RAVAGER_ROAR);
        SoundEvent cast = snd(SoundEvents.EVOKER_PREPARE_ATTACK);
        SoundEvent hiss = snd(SoundEvents.SPIDER_AMBIENT);
        SoundEvent bone = snd(SoundEvents.SKELETON_AMBIENT);
        SoundEvent fire = snd(SoundEvents.BLAZE_AMBIENT);
        SoundEvent whisper = snd(SoundEvents.ENDERMAN_STARE);
        // Each id maps to a fixed list whose order is the goal's cooldown slot order; entries
        // marked phase(1) are only ever picked once a boss caster's phase reaches 1, since
        // non-boss phase stays 0.
        return switch (id) {
            case "crypt_shambler" -> List.of(
                    leap("Grave Lunge", 200, 4.0, 12.0, 1.0, growl),
                    cleave("Rotting Claw", 3.2, 55.0, 100, 12, 1.0, growl));
            case "bone_warden" -> List.of(
                    volley("Bone Shot", 1, 1.0, 160, bone),
                    slam("Rattle", 3.0, 200, 18, 0.9, bone));
            case "crypt_lord" -> List.of(
                    slam("Crypt Quake", 5.5, 180, 26, 1.1, roar),
                    summon("Raise the Fallen", 3, 6, 400, cast),
                    eruption("Bone Spikes", 4, 2.0, 5.0, 260, 1.0, cast),
                    cleave("Grave Cleave", 4.2, 70, 120, 16, 1.2, roar),
                    leap("Tomb Crash", 260, 5.0, 16.0, 1.2, roar).phase(1));
            case "cavern_lurker" -> List.of(
                    leap("Pounce", 160, 4.0, 14.0, 1.0, hiss),
                    cloud("Venom Spit", 2.6, 80, 260, 2.0, hiss));
            case "mossback" -> List.of(
                    slam("Moss Slam", 3.5, 200, 22, 1.0, growl),
                    cloud("Spore Burst", 3.0, 100, 280, 2.2, growl));
            case "hollow_knight" -> List.of(
                    cleave("Hollow Cut", 4.5, 80, 100, 14, 1.2, whisper),
                    blink("Hollow Step", 220, 1.4, whisper),
                    nova("Hollow Shriek", 10.0, 300, 1.0, whisper).phase(1),
                    eruption("Soul Thorns", 5, 1.9, 6.0, 280, 1.0, whisper),
                    summon("Hollow Echoes", 2, 4, 450, whisper).phase(1));
            case "drowned_husk" -> List.of(
                    pull("Drowning Chain", 240, 0.8, growl),
                    leap("Tide Lunge", 180, 4.0, 12.0, 1.0, growl));
            case "tide_stalker" -> List.of(
                    volley("Water Bolt", 2, 0.9, 200, bone),
                    cloud("Brine Pool", 2.8, 100, 300, 2.2, bone));
            case "deep_warden" -> List.of(
                    nova("Tidal Wave", 12.0, 260, 1.2, roar),
                    pull("Abyssal Hook", 260, 1.0, roar),
                    eruption("Geysers", 5, 2.0, 6.0, 260, 1.1, roar),
                    slam("Deep Slam", 5.0, 200, 24, 1.2, roar),
                    summon("Call of the Deep", 3, 6, 450, cast).phase(1));
            case "magma_brute" -> List.of(
                    slam("Magma Stomp", 4.2, 190, 22, 1.2, growl),
                    leap("Molten Charge", 220, 5.0, 14.0, 1.2, growl),
                    cleave("Searing Swing", 3.8, 65, 110, 14, 1.2, growl));
            case "ember_witch" -> List.of(
                    volley("Firebolt", 2, 1.0, 180, fire),
                    cloud("Burning Brew", 3.0, 100, 280, 2.4, fire),
                    mend("Ember Mending", 340, cast));
            case "cinder_magus" -> List.of(
                    eruption("Pillars of Cinder", 6, 2.0, 7.0, 240, 1.1, cast),
                    nova("Cinder Nova", 11.0, 300, 1.2, cast),
                    volley("Magus Bolts", 3, 1.0, 240, fire),
                    summon("Summon Embers", 3, 6, 450, cast).phase(1),
                    blink("Flare Step", 260, 1.4, cast).phase(1));
            case "ash_revenant" -> List.of(
                    blink("Ashen Step", 200, 1.4, whisper),
                    cleave("Wither Cut", 4.0, 75, 100, 14, 1.3, bone),
                    cloud("Ash Cloud", 3.0, 100, 280, 2.6, bone));
            case "cinder_archer" -> List.of(
                    volley("Cinder Volley", 3, 1.1, 200, fire),
                    eruption("Arrow Rain", 5, 1.8, 6.0, 260, 1.0, fire),
                    leap("Backflip", 180, 0.0, 6.0, 0.6, fire));
            case "ashen_colossus" -> List.of(
                    slam("Colossus Slam", 6.5, 190, 26, 1.4, roar),
                    leap("Titan Leap", 240, 6.0, 18.0, 1.4, roar),
                    eruption("Ashfall", 7, 2.2, 8.0, 240, 1.2, roar),
                    nova("Ash Shockwave", 13.0, 300, 1.3, roar),
                    summon("Ashen Brood", 3, 6, 450, roar).phase(1));
            case "void_walker" -> List.of(
                    blink("Void Step", 190, 1.5, whisper),
                    pull("Void Chain", 240, 1.0, whisper),
                    cleave("Void Rend", 4.2, 75, 100, 13, 1.4, whisper));
            case "rift_caster" -> List.of(
                    volley("Rift Bolts", 3, 1.1, 200, cast),
                    eruption("Rift Tears", 6, 2.0, 7.0, 240, 1.2, cast),
                    mend("Void Mending", 320, cast));
            case "void_sovereign" -> List.of(
                    blink("Sovereign Step", 180, 1.6, whisper),
                    nova("Void Ring", 13.0, 260, 1.4, whisper),
                    eruption("Collapsing Stars", 7, 2.1, 8.0, 220, 1.3, whisper),
                    pull("Singularity", 240, 1.2, whisper),
                    volley("Void Lances", 4, 1.2, 240, whisper),
                    summon("Void Spawn", 3, 6, 420, whisper).phase(1));
            case "spire_sovereign" -> List.of(
                    slam("Sovereign's Wrath", 7.0, 170, 24, 1.5, roar),
                    blink("Final Step", 170, 1.7, whisper),
                    nova("Spire Nova", 14.0, 240, 1.5, whisper),
                    eruption("Judgement", 8, 2.2, 9.0, 200, 1.4, cast),
                    volley("Sovereign Lances", 5, 1.3, 220, cast),
                    pull("Dragging Chains", 220, 1.3, whisper),
                    summon("Legion of the Spire", 4, 8, 400, cast).phase(1),
                    leap("Falling Spire", 240, 6.0, 20.0, 1.6, roar).phase(1));
            // Unknown ids get an empty kit, which makes install add no goal.
            default -> List.of();
        };
    }
}
