// Stand-in for Minecraft's ServerLevel (not the real game): the level the server ticks; particles are
// counted and sound ids recorded, nothing is drawn or played.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<String> sounds = new ArrayList<>();
    private int particleCount;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    @Override
    public boolean addFreshEntity(Entity e) {
        if (!super.addFreshEntity(e)) return false;
        chunkSource.addEntity(e);
        return true;
    }

    @Override
    public void removeFromLevel(Entity e) {
        chunkSource.removeEntity(e);
        super.removeFromLevel(e);
    }

    /** Ticks every entity still in the level; motion flagged needsSync is sent to the players here. */
    public void tick() {
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved()) continue;
            e.tick();
            if (e.needsSync) {
                e.needsSync = false;
                for (ServerPlayer p : players()) p.connection.send(new ClientboundSetEntityMotionPacket(e));
            }
        }
    }

    /**
     * Returns the particle count here; the real method returns how many players were sent the
     * packet.
     */
    public int sendParticles(ParticleOptions type, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        int sent = Math.max(1, count); // count 0 sends one moving particle
        particleCount += sent;
        return sent;
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        sounds.add(sound.location().toString());
    }

    /** Host: total particles sent. */
    public int particleCount() { return particleCount; }

    /** Host: ids of the sounds played, oldest first. */
    public List<String> sounds() { return sounds; }
}
