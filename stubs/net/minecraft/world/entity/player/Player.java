// Stand-in for Minecraft's Player (not the real game): a named living entity whose attack damage includes
// its main-hand item.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override
    protected AttributeMap createAttributes() {
        return super.createAttributes().with(Attributes.ATTACK_DAMAGE, 1).with(Attributes.ATTACK_SPEED, 4);
    }

    @Override
    public Component getName() { return Component.literal(name); }

    @Override
    public float getEyeHeight() { return 1.62f; }
}
