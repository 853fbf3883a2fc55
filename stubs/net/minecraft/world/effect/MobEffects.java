// Stand-in for Minecraft's vanilla effects (not the real game): the ones this mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Each effect here is a direct holder that is never registered, unlike Minecraft, where these
 * constants are registry entries.
 */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = of("speed", 0, false);
    public static final Holder<MobEffect> SLOWNESS = of("slowness", 0, false);
    public static final Holder<MobEffect> STRENGTH = of("strength", 0, false);
    public static final Holder<MobEffect> WEAKNESS = of("weakness", 0, false);
    public static final Holder<MobEffect> INVISIBILITY = of("invisibility", 0, false);
    public static final Holder<MobEffect> NIGHT_VISION = of("night_vision", 0, false);
    public static final Holder<MobEffect> BLINDNESS = of("blindness", 0, false);
    public static final Holder<MobEffect> GLOWING = of("glowing", 0, false);
    public static final Holder<MobEffect> POISON = of("poison", 25, false);
    public static final Holder<MobEffect> WITHER = of("wither", 40, true);

    private MobEffects() {}

    private static Holder<MobEffect> of(String id, int damageInterval, boolean lethal) {
        return Holder.direct(new MobEffect(Identifier.withDefaultNamespace(id), damageInterval, lethal));
    }
}
