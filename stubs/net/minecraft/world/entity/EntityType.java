// Stand-in for Minecraft's EntityType (not the real game): a factory and a box size;
// the vanilla types this project needs register under minecraft:<id> at class init.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Warden> WARDEN = vanilla("warden", Builder.of(Warden::new, MobCategory.MONSTER).sized(0.9f, 2.9f));
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Builder.of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f));
    /** Players are made by the player list, not by the type. */
    public static final EntityType<Player> PLAYER = vanilla("player", Builder.<Player>of(null, MobCategory.MISC).sized(0.6f, 1.8f));

    private final EntityFactory<T> factory;
    private final float width, height;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(EntityFactory<T> factory, float width, float height, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.key = key;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, Builder<T> builder) {
        Identifier name = Identifier.withDefaultNamespace(id);
        return BuiltInRegistries.ENTITY_TYPE.register(name, builder.build(ResourceKey.create(Registries.ENTITY_TYPE, name)));
    }

    /** A new entity in the level (not added to it), or null if this type cannot be made. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    /** Creates the entity centred on the block and adds it; null if it can't be made or the add was refused. */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T e = create(level);
        if (e == null) return null;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Unlike Minecraft, no finalizeSpawn runs on mobs before they are added.
        return level.addFreshEntity(e) ? e : null;
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public Component getDescription() {
        return Component.translatable("entity." + key.identifier().getNamespace() + "." + key.identifier().getPath());
    }

    @Override
    public String toString() { return key.identifier().toString(); }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6f, height = 1.8f;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** The category decides natural spawning, which the stand-in does not do. */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, width, height, key);
        }
    }
}
