package dev.torvalia.skill.fx;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Server-tick clock, delayed jobs and repeating jobs, run after each server tick.
 */
public final class Tasks {
    /** A repeating job: runs once per tick until it returns true. */
    @FunctionalInterface
    public interface Step {
        boolean run(MinecraftServer server, long now);
    }

    /**
     * due is the server tick from which the step runs.
     */
    private record Job(long due, Step step) {}

    private static final List<Job> JOBS = new ArrayList<>();
    /** The running server, known from its first tick on; new jobs count from its tick. */
    private static MinecraftServer server;

    private Tasks() {}

    public static void init() {
        TickEvent.SERVER_POST.register(Tasks::tick);
        LifecycleEvent.SERVER_STOPPED.register(stopped -> {
            // Pending jobs and the server are dropped, so a later server in the same process
            // starts empty and counts from its own ticks.
            JOBS.clear();
            server = null;
        });
    }

    /** The player's server tick. */
    public static long now(ServerPlayer p) {
        return p.level().getServer().getTickCount();
    }

    /** Plays a cue at the player for everyone nearby. */
    public static void sound(ServerPlayer p, ServerLevel level, SoundEvent event, float pitch) {
        level.playSound(null, p.getX(), p.getY(), p.getZ(), event, SoundSource.PLAYERS, 1f, pitch);
    }

    /** Runs {@code fn} once, {@code ticks} ticks from the current one. */
    public static void after(int ticks, Consumer<MinecraftServer> fn) {
        // A job never runs inside the call that adds it.
        JOBS.add(new Job(current() + ticks, (s, now) -> {
            fn.accept(s);
            return true;
        }));
    }

    /** Runs {@code step} after every tick, from the current one on, until it returns true. */
    public static void run(Step step) {
        JOBS.add(new Job(current(), step));
    }

    private static long current() {
        // Before the first tick this is 0, so a job added then is due by its delay alone.
        return server == null ? 0 : server.getTickCount();
    }

    private static void tick(MinecraftServer ticking) {
        server = ticking;
        long now = ticking.getTickCount();
        // Jobs added while these run wait for a later tick.
        Set<Job> done = Collections.newSetFromMap(new IdentityHashMap<>());
        // Iterating a copy lets steps add jobs without a ConcurrentModificationException.
        for (Job job : new ArrayList<>(JOBS)) {
            // A step that throws ends this pass, and nothing is removed this tick.
            if (job.due() <= now && job.step().run(ticking, now)) done.add(job);
        }
        JOBS.removeIf(done::contains);
    }
}
