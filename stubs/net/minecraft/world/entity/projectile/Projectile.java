// Stand-in for Minecraft's Projectile (not the real game): a flying entity with an owner.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private UUID owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) { this.owner = owner == null ? null : owner.getUUID(); }

    /** The owner if it is in the projectile's level. */
    public Entity getOwner() { return owner == null ? null : level().getEntity(owner); }
}
