// Stand-in for Minecraft's MobEffectInstance (not the real game): an effect with time left and level.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient,
                             boolean visible, boolean showIcon) {
        // Ambient, visible and showIcon are dropped here; Minecraft's instance keeps them.
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    /** Counts one tick down; true while time is left. */
    public boolean tickDown() { return --duration > 0; }

    /** Whether this tick deals the effect's damage: every interval ticks, halved per amplifier level. */
    public boolean damagesThisTick() {
        int interval = effect.value().damageInterval() >> amplifier;
        return effect.value().damageInterval() > 0 && (interval <= 0 || duration % interval == 0);
    }

    @Override
    public String toString() {
        return effect.value().id().getPath() + (amplifier > 0 ? " x" + (amplifier + 1) : "") + " (" + duration + "t)";
    }
}
