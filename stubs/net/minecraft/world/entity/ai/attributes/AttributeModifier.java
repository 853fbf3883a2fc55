// Stand-in for Minecraft's attribute modifier (not the real game).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /**
     * Only ADD_VALUE here; Minecraft also has two multiply operations.
     */
    public enum Operation {
        ADD_VALUE
    }
}
