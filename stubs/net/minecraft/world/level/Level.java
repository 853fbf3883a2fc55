// Stand-in for Minecraft's Level (not the real game): blocks in a map (air by default), entities in a list,
// one light level the host sets, block ray casts and box collision.
package net.minecraft.world.level;

import dev.architectury.event.events.common.EntityEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    private static final double EPS = 1.0E-7;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private final boolean clientSide;
    /**
     * One light value for the whole level, in place of the game's sky and block light per
     * position.
     */
    private int light = 15;

    protected Level(boolean clientSide) { this.clientSide = clientSide; }

    public boolean isClientSide() { return clientSide; }

    public abstract MinecraftServer getServer();

    public DamageSources damageSources() { return damageSources; }

    // ---- blocks and light ----

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** True when the block changed. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        // Only stores the state: no neighbour updates, placement callbacks or client sync as in
        // the game.
        BlockState old = state.isAir() ? blocks.remove(pos) : blocks.put(pos, state);
        return (old == null ? Blocks.AIR.defaultBlockState() : old) != state;
    }

    /** Host: the light level of every open space (0..15). */
    public void setLightLevel(int light) { this.light = Math.max(0, Math.min(15, light)); }

    /** The host's light level; the inside of a solid block is dark. */
    public int getMaxLocalRawBrightness(BlockPos pos) { return getBlockState(pos).isSolid() ? 0 : light; }

    /** Walks the blocks along the segment and stops at the first the context blocks on. */
    public BlockHitResult clip(ClipContext c) {
        Vec3 a = c.getFrom(), b = c.getTo();
        double[] o = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z};
        int[] cell = {floor(a.x), floor(a.y), floor(a.z)}, end = {floor(b.x), floor(b.y), floor(b.z)};
        int[] step = new int[3];
        double[] tDelta = new double[3], tNext = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = (int) Math.signum(d[i]);
            tDelta[i] = step[i] == 0 ? Double.MAX_VALUE : Math.abs(1 / d[i]);
            tNext[i] = step[i] == 0 ? Double.MAX_VALUE
                    : (step[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * tDelta[i];
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (c.stopsAt(getBlockState(pos))) {
                // Clips against the whole block cube, where the game uses the block's own shape;
                // the fluid mode and entity in the context are ignored.
                Optional<Vec3> at = new AABB(pos).clip(a, b);
                if (at.isPresent()) return new BlockHitResult(at.get(), false);
            }
            if (Arrays.equals(cell, end)) break;
            int axis = tNext[0] < tNext[1] ? (tNext[0] < tNext[2] ? 0 : 2) : (tNext[1] < tNext[2] ? 1 : 2);
            if (tNext[axis] > 1) break;
            cell[axis] += step[axis];
            tNext[axis] += tDelta[axis];
        }
        return new BlockHitResult(b, true);
    }

    /** No solid block overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Counts only solid blocks as full cubes; the game also counts collidable entities and the
        // world border.
        for (BlockPos pos : solidBlocksAround(box)) {
            if (new AABB(pos).intersects(box)) return false;
        }
        return true;
    }

    /** How far the box can move along an axis (0 = x, 1 = y, 2 = z), up to d, before a solid block stops it. */
    public double collide(AABB box, int axis, double d) {
        // Full cubes of solid blocks only, unlike the game's collision against each block's shape.
        if (d == 0) return 0;
        AABB sweep = box.expandTowards(new Vec3(axis == 0 ? d : 0, axis == 1 ? d : 0, axis == 2 ? d : 0));
        double[] bmin = {box.minX, box.minY, box.minZ}, bmax = {box.maxX, box.maxY, box.maxZ};
        for (BlockPos pos : solidBlocksAround(sweep)) {
            int[] lo = {pos.getX(), pos.getY(), pos.getZ()};
            boolean overlaps = true;
            for (int j = 0; j < 3; j++) {
                if (j != axis) overlaps &= bmax[j] > lo[j] + EPS && bmin[j] < lo[j] + 1 - EPS;
            }
            if (!overlaps) continue;
            if (d > 0 && lo[axis] >= bmax[axis] - EPS) d = Math.min(d, lo[axis] - bmax[axis]);
            else if (d < 0 && lo[axis] + 1 <= bmin[axis] + EPS) d = Math.max(d, lo[axis] + 1 - bmin[axis]);
        }
        return d;
    }

    private List<BlockPos> solidBlocksAround(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (getBlockState(pos).isSolid()) out.add(pos);
                }
        return out;
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    // ---- entities ----

    /** Fires EntityEvent.ADD; a listener that interrupts with false keeps the entity out. */
    public boolean addFreshEntity(Entity e) {
        // No duplicate check here, unlike the game, which refuses an entity whose UUID is already
        // in the level.
        if (EntityEvent.ADD.invoker().add(e, this).isFalse()) return false;
        e.setLevel(this);
        entities.add(e);
        return true;
    }

    /** Called by Entity.remove. */
    public void removeFromLevel(Entity e) { entities.remove(e); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities(null, box, type::isInstance)) {
            if (filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    /** Every entity in the level, in the order they were added. */
    public List<Entity> getAllEntities() { return List.copyOf(entities); }

    // ---- sounds ----

    public abstract void playSound(Entity except, double x, double y, double z, SoundEvent sound,
                                   SoundSource source, float volume, float pitch);

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
}
