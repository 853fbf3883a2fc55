// Stand-in for Minecraft's DamageType (not the real game): a kind of damage, known by id.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;

public record DamageType(Identifier id) {
    public static DamageType of(String path) { return new DamageType(Identifier.withDefaultNamespace(path)); }
}
