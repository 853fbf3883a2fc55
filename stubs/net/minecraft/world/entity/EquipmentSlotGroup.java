// Stand-in for Minecraft's equipment slot groups (not the real game): where an item modifier applies.
package net.minecraft.world.entity;

/**
 * Only MAINHAND here; Minecraft also has ANY, HAND, ARMOR and per-slot groups.
 */
public enum EquipmentSlotGroup {
    MAINHAND;

    public boolean test(EquipmentSlot slot) {
        return name().equals(slot.name());
    }
}
