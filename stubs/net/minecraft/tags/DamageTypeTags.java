// Stand-in for Minecraft's damage type tags (not the real game): the two this mod asks about, with their members.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    public static final TagKey<DamageType> IS_PROJECTILE =
            TagKey.create(DAMAGE_TYPE, Identifier.withDefaultNamespace("is_projectile"));
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY =
            TagKey.create(DAMAGE_TYPE, Identifier.withDefaultNamespace("bypasses_invulnerability"));
    /**
     * One member per tag; the game's is_projectile also covers tridents and fireballs, and
     * bypasses_invulnerability covers falling out of the world.
     */
    private static final Map<TagKey<DamageType>, Set<String>> MEMBERS = Map.of(
            IS_PROJECTILE, Set.of("arrow"),
            BYPASSES_INVULNERABILITY, Set.of("generic_kill"));

    private DamageTypeTags() {}

    public static boolean contains(TagKey<DamageType> tag, Identifier damageType) {
        return damageType.getNamespace().equals("minecraft")
                && MEMBERS.getOrDefault(tag, Set.of()).contains(damageType.getPath());
    }
}
