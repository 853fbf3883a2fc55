// Stand-in for Minecraft's vanilla sounds (not the real game): the cues this mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * None of these events is registered anywhere; the game registers every vanilla sound in its sound
 * event registry.
 */
public final class SoundEvents {
    public static final SoundEvent ARROW_SHOOT = of("entity.arrow.shoot");
    public static final SoundEvent BLAZE_AMBIENT = of("entity.blaze.ambient");
    public static final SoundEvent BLAZE_SHOOT = of("entity.blaze.shoot");
    public static final SoundEvent BREWING_STAND_BREW = of("block.brewing_stand.brew");
    public static final SoundEvent CHAIN_BREAK = of("block.chain.break");
    public static final SoundEvent CHAIN_PLACE = of("block.chain.place");
    public static final SoundEvent ENDERMAN_STARE = of("entity.enderman.stare");
    public static final SoundEvent ENDERMAN_TELEPORT = of("entity.enderman.teleport");
    public static final SoundEvent EVOKER_CAST_SPELL = of("entity.evoker.cast_spell");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = of("entity.evoker.prepare_attack");
    public static final SoundEvent FIRECHARGE_USE = of("item.firecharge.use");
    public static final SoundEvent GRINDSTONE_USE = of("block.grindstone.use");
    public static final SoundEvent PLAYER_ATTACK_CRIT = of("entity.player.attack.crit");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = of("entity.player.attack.knockback");
    public static final SoundEvent PLAYER_ATTACK_STRONG = of("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = of("entity.player.attack.sweep");
    public static final SoundEvent RAVAGER_ROAR = of("entity.ravager.roar");
    public static final SoundEvent RAVAGER_STEP = of("entity.ravager.step");
    public static final SoundEvent SKELETON_AMBIENT = of("entity.skeleton.ambient");
    public static final SoundEvent SPIDER_AMBIENT = of("entity.spider.ambient");
    public static final SoundEvent WARDEN_SONIC_BOOM = of("entity.warden.sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = of("entity.warden.sonic_charge");
    public static final SoundEvent WITHER_AMBIENT = of("entity.wither.ambient");
    public static final SoundEvent WITHER_SHOOT = of("entity.wither.shoot");
    public static final SoundEvent WITHER_SPAWN = of("entity.wither.spawn");
    /**
     * Holder.direct makes holders outside any registry, whereas the game's are registered
     * references.
     */
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(of("entity.generic.explode"));
    public static final Holder<SoundEvent> SHIELD_BLOCK = Holder.direct(of("item.shield.block"));

    private SoundEvents() {}

    private static SoundEvent of(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }
}
