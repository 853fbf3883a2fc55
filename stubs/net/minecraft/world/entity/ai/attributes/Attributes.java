// Stand-in for Minecraft's vanilla attributes (not the real game): the ones this mod reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("max_health", 20));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attack_damage", 2));
    public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new Attribute("attack_speed", 4));
    public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute("follow_range", 32));

    private Attributes() {}
}
