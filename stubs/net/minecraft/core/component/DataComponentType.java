// Stand-in for Minecraft's item data component type (not the real game): a named component slot.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
    @Override
    public String toString() { return name; }
}
