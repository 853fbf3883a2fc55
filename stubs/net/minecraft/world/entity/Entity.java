// Stand-in for Minecraft's Entity (not the real game): position, rotation, a box sized by its type, tags,
// motion moved each tick with gravity and stopped by solid blocks, removal and the i-frame counter.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ids come from one static counter, and both the UUID and the random seed are built from the id,
 * so they follow creation order, unlike Minecraft, where each entity gets a random UUID.
 */
public abstract class Entity {
    private static int nextId = 1;

    private final EntityType<?> type;
    private Level level;
    private final int id = nextId++;
    private final UUID uuid = new UUID(0x70A11AL, id);
    protected final Random random = new Random(id);
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, invulnerable, silent, shiftKeyDown;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    public double fallDistance;
    /** Set when the motion must be sent to clients. */
    public boolean needsSync;
    /** Ticks of damage cooldown left (see LivingEntity.hurtServer). */
    public int invulnerableTime;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public Component getName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    // ---- position and rotation ----

    public Vec3 position() { return new Vec3(x, y, z); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    /** The height at a fraction of the box (0 = feet, 1 = top). */
    public double getY(double fraction) { return y + getBbHeight() * fraction; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public void setXRot(float xRot) { this.xRot = Math.max(-90, Math.min(90, xRot)); }

    public float getBbWidth() { return type.getWidth(); }

    public float getBbHeight() { return type.getHeight(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        fallDistance = 0;
    }

    /** Moves and turns within the one level; the mod passes no relative coordinates. */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relative,
                              float yRot, float xRot, boolean resetCamera) {
        // The target level, the relative set and the camera flag are all ignored here, while
        // Minecraft's version can move the entity into another level.
        teleportTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    public boolean onGround() { return onGround; }

    /** One tick: counts down i-frames and moves. */
    public void tick() {
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        travel();
    }

    /** Moves by the motion, stopped per axis by solid blocks, then applies gravity and drag. */
    protected void travel() {
        Vec3 d = deltaMovement;
        AABB box = getBoundingBox();
        double dy = level.collide(box, 1, d.y);
        box = box.move(0, dy, 0);
        double dx = level.collide(box, 0, d.x);
        box = box.move(dx, 0, 0);
        double dz = level.collide(box, 2, d.z);
        setPos(x + dx, y + dy, z + dz);
        onGround = d.y < 0 && dy != d.y;
        if (dy < 0) fallDistance -= dy;
        if (onGround) fallDistance = 0;
        double friction = onGround ? 0.546 : 0.91;
        deltaMovement = new Vec3(dx != d.x ? 0 : d.x * friction, ((dy != d.y ? 0 : d.y) - 0.08) * 0.98,
                dz != d.z ? 0 : d.z * friction);
    }

    // ---- tags and flags ----

    public Set<String> entityTags() { return tags; }

    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public boolean isSpectator() { return false; }

    // ---- removal ----

    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        level.removeFromLevel(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void unsetRemoved() { removalReason = null; }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_WITH_PLAYER
    }
}
