// Stand-in for Minecraft's Monster (not the real game): a hostile pathfinder mob with attack damage.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected AttributeMap createAttributes() {
        return super.createAttributes().with(Attributes.ATTACK_DAMAGE, 2);
    }
}
