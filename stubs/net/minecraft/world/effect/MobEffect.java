// Stand-in for Minecraft's MobEffect (not the real game): a status effect, optionally hurting on an interval.
package net.minecraft.world.effect;

import net.minecraft.resources.Identifier;

/** damageInterval: ticks between 1-damage hits at amplifier 0 (halved per level), 0 = harmless; lethal: may kill. */
public record MobEffect(Identifier id, int damageInterval, boolean lethal) {}
