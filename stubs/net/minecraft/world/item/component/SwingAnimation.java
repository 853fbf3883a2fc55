// Stand-in for Minecraft's swing-animation item component (not the real game).
package net.minecraft.world.item.component;

import net.minecraft.world.item.SwingAnimationType;

public record SwingAnimation(SwingAnimationType type, int duration) {
}
