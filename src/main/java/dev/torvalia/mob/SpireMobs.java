package dev.torvalia.mob;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Spire's custom species, one entity type each, grouped in bands from the
 * crypt (0) to the void (5). Bosses are the species whose kits have phases.
 */
public final class SpireMobs {
    /**
     * The namespace is written out here. It matches Torvalia.MOD_ID and the torvalia: ids in
     * RogueConfig's boss list.
     */
    public static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create("torvalia", Registries.ENTITY_TYPE);
    public static final String TAG = "torvalia_mob";

    /** Each band's signature condition, crypt to void; magma has none. */
    private static final List<Holder<MobEffect>> BAND_EFFECT = Arrays.asList(
            MobEffects.WEAKNESS, MobEffects.POISON, MobEffects.SLOWNESS,
            null, MobEffects.WITHER, MobEffects.BLINDNESS);

    /**
     * Declaration order sets the registration order and the order regulars() returns.
     */
    private enum Species {
        CRYPT_SHAMBLER(0, false), BONE_WARDEN(0, false), CRYPT_LORD(0, true),
        CAVERN_LURKER(1, false), MOSSBACK(1, false), HOLLOW_KNIGHT(1, true),
        DROWNED_HUSK(2, false), TIDE_STALKER(2, false), DEEP_WARDEN(2, true),
        MAGMA_BRUTE(3, false), EMBER_WITCH(3, false), CINDER_MAGUS(3, true),
        ASH_REVENANT(4, false), CINDER_ARCHER(4, false), ASHEN_COLOSSUS(4, true),
        VOID_WALKER(5, false), RIFT_CASTER(5, false), VOID_SOVEREIGN(5, true),
        SPIRE_SOVEREIGN(5, true);

        final int band;
        final boolean boss;
        final String id = name().toLowerCase(Locale.ROOT);
        /**
         * Filled by the static block below. get() works only after TYPES.register().
         */
        RegistrySupplier<EntityType<SpireMob>> type;

        Species(int band, boolean boss) {
            this.band = band;
            this.boss = boss;
        }
    }

    /**
     * Filled only in init(). Before that, isCustom is false for every type.
     */
    private static final Map<EntityType<?>, Species> BY_TYPE = new HashMap<>();

    static {
        for (Species s : Species.values()) {
            ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("torvalia", s.id));
            // The factory captures s, so one mob class serves every species with its own stats.
            s.type = TYPES.register(s.id, () -> EntityType.Builder.<SpireMob>of(
                            (type, level) -> new SpireMob(type, level, s), MobCategory.MONSTER)
                    .sized(s.boss ? 1.0F : 0.6F, s.boss ? 2.6F : 1.95F)
                    .build(key));
        }
    }

    private SpireMobs() {}

    /** Registers the types and tags every custom mob that joins a level with its kit. */
    public static void init() {
        TYPES.register();
        for (Species s : Species.values()) {
            // Needs TYPES.register() above to have run.
            BY_TYPE.put(s.type.get(), s);
        }
        EntityEvent.ADD.register((entity, level) -> {
            // Every custom mob gets the tag and its kit when it joins a level, whatever spawned
            // it.
            if (isCustom(entity.getType())) {
                entity.addTag(TAG);
                MobAbilities.install(entity);
            }
            return EventResult.pass();
        });
    }

    public static boolean isCustom(EntityType<?> type) {
        return BY_TYPE.containsKey(type);
    }

    /** The registry path of the type, e.g. "crypt_lord". */
    public static String idOf(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
    }

    public static boolean isBoss(EntityType<?> type) {
        Species s = BY_TYPE.get(type);
        return s != null && s.boss;
    }

    /** The species' band; other types count as band 0. */
    public static int bandOf(EntityType<?> type) {
        Species s = BY_TYPE.get(type);
        // Non-custom types count as band 0 here, yet effectOf gives them no effect.
        return s == null ? 0 : s.band;
    }

    /** The signature condition the species' abilities inflict, or null. */
    public static Holder<MobEffect> effectOf(EntityType<?> type) {
        Species s = BY_TYPE.get(type);
        return s == null ? null : BAND_EFFECT.get(s.band);
    }

    /** The band's non-boss types, the summoning pool. */
    public static List<EntityType<? extends Mob>> regulars(int band) {
        List<EntityType<? extends Mob>> out = new ArrayList<>();
        for (Species s : Species.values()) {
            // Bosses never enter the pool. A band outside 0..5 gives an empty list.
            if (s.band == band && !s.boss) out.add(s.type.get());
        }
        return out;
    }

    /** The one mob class for every species: a monster scaled by band that hunts players. */
    public static class SpireMob extends Monster {
        SpireMob(EntityType<? extends Monster> type, Level level, Species s) {
            super(type, level);
            // A band 0 regular has 20 hp and 3 damage. A band 3 regular has 50 hp and 7.5. A band
            // 5 boss has 350 hp and 15.75.
            double health = 20.0 * (1.0 + 0.5 * s.band) * (s.boss ? 5.0 : 1.0);
            double damage = (3.0 + 1.5 * s.band) * (s.boss ? 1.5 : 1.0);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage);
            // Sees as far as its kit's widest bracket reaches.
            getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(32.0);
            // Runs after max health is raised, so the mob starts at full health under the new
            // maximum.
            setHealth(getMaxHealth());
        }

        @Override
        protected void registerGoals() {
            // Only a player-targeting goal at priority 2 is registered here. The true flag makes
            // it need line of sight.
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        }
    }
}
