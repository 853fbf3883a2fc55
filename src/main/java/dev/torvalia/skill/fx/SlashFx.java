package dev.torvalia.skill.fx;

import dev.architectury.registry.registries.RegistrySupplier;
import dev.torvalia.item.KnifeItems;
import dev.torvalia.sound.TorvaliaSounds;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The knife slash: an arc at the victim on the player's side, in the
 * colour of the knife's tier, and a sweep sound.
 */
public final class SlashFx {
    /** Tier colours in KnifeItems' order, wooden to netherite; other knives are steel. */
    private static final int[] TIER_RGB = {
            0x8B5A2B, 0x8A8A8A, 0xC8733F, 0xD8D8D8, 0xF2C531, 0x5DE6E0, 0x4A3F4F
    };

    private SlashFx() {}

    public static void slash(ServerPlayer p, LivingEntity victim, ItemStack stack) {
        ServerLevel level = p.level();
        // forward (toward the victim) and right of the player, flat
        Vec3 f = victim.position().subtract(p.position()).multiply(1, 0, 1);
        // A victim straight above or below falls back to +z.
        f = f.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : f.normalize();
        Vec3 r = new Vec3(-f.z, 0, f.x);
        // The centre is 0.8 back from the chest, so with radius 0.9 the arc's middle lands 0.1
        // past the chest.
        Vec3 o = RogueFx.chest(victim).subtract(f.scale(0.8));
        ParticleOptions dust = Fx.dust(colour(stack), 0.9F);
        // a 120-degree arc, tilted so it runs high-right to low-left
        for (int i = 0; i <= 8; i++) {
            // Nine points, -60 to +60 degrees in 15-degree steps.
            double a = Math.toRadians(-60 + 15 * i);
            Vec3 at = o.add(f.scale(Math.cos(a) * 0.9)).add(r.scale(Math.sin(a) * 0.9))
                    .add(0, Math.sin(a) * 0.3, 0);
            Fx.put(level, dust, at);
        }
        Fx.put(level, ParticleTypes.SWEEP_ATTACK, o.add(f.scale(0.9)));
        // The pitch varies randomly between 1.3 and 1.5.
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP),
                1.3f + (float) (0.2 * p.getRandom().nextDouble()));
    }

    private static int colour(ItemStack stack) {
        int i = 0;
        // TIER_RGB needs an entry for each knife in KNIVES, in its iteration order. An eighth
        // knife would index past the array.
        for (RegistrySupplier<Item> knife : KnifeItems.KNIVES.values()) {
            if (stack.is(knife.get())) return TIER_RGB[i];
            i++;
        }
        return RogueFx.STEEL;
    }
}
