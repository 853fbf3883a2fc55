// Stand-in for Minecraft's DamageSource (not the real game): a damage type with its direct and causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity direct, causing;

    public DamageSource(DamageType type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    /** The entity responsible (the shooter of an arrow). */
    public Entity getEntity() { return causing; }

    /** The entity that touched the victim (the arrow itself). */
    public Entity getDirectEntity() { return direct; }

    public boolean is(TagKey<DamageType> tag) { return DamageTypeTags.contains(tag, type.id()); }
}
