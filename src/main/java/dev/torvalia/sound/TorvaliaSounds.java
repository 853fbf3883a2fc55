package dev.torvalia.sound;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/**
 * The sound to play for a vanilla cue. Torvalia ships no sounds of its own, so each cue plays
 * its vanilla sound.
 */
public final class TorvaliaSounds {
    private TorvaliaSounds() {}

    /**
     * Unwraps the holder; both overloads return the vanilla event unchanged.
     */
    public static SoundEvent of(Holder<SoundEvent> cue) {
        return of(cue.value());
    }

    public static SoundEvent of(SoundEvent cue) {
        return cue;
    }
}
