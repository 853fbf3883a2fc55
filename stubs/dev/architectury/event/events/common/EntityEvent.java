// Stand-in for Architectury's EntityEvent (not the real library): living hurt/death and entity add.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Only three events; Architectury's EntityEvent also has others, such as LIVING_CHECK_SPAWN.
 */
public interface EntityEvent {
    Event<LivingHurt> LIVING_HURT = Event.result(run -> (e, s, a) -> run.each(l -> l.hurt(e, s, a)));
    Event<LivingDeath> LIVING_DEATH = Event.result(run -> (e, s) -> run.each(l -> l.die(e, s)));
    Event<Add> ADD = Event.result(run -> (e, w) -> run.each(l -> l.add(e, w)));

    interface LivingHurt {
        EventResult hurt(LivingEntity entity, DamageSource source, float amount);
    }

    interface LivingDeath {
        EventResult die(LivingEntity entity, DamageSource source);
    }

    interface Add {
        EventResult add(Entity entity, Level world);
    }
}
