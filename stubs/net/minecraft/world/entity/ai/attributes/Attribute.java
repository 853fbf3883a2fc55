// Stand-in for Minecraft's entity attribute (not the real game): an id and a default value.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id, double defaultValue) {
}
