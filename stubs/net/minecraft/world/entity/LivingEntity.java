// Stand-in for Minecraft's LivingEntity (not the real game): health, attributes, timed effects, hands,
// and hurtServer with Architectury's LIVING_HURT / LIVING_DEATH, i-frames and the invulnerable flag.
package net.minecraft.world.entity;

import dev.architectury.event.events.common.EntityEvent;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** i-frames a hit sets; the next hit lands in full once they are down to half. */
    private static final int HURT_COOLDOWN = 20;

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private float health, absorption, lastHurt;
    private LivingEntity lastHurtByMob;
    /** Host: how many times this entity swung an arm. */
    public int swingCount;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = createAttributes();
        health = getMaxHealth();
    }

    /** The attributes this kind of entity has, with their base values. */
    protected AttributeMap createAttributes() {
        return new AttributeMap().with(Attributes.MAX_HEALTH, 20);
    }

    // ---- attributes and health ----

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }

    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }

    public float getHealth() { return health; }

    public void setHealth(float h) { health = Math.max(0, Math.min(getMaxHealth(), h)); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (isAlive()) setHealth(health + amount);
    }

    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float amount) { absorption = Math.max(0, amount); }

    public boolean isDeadOrDying() { return health <= 0; }

    public boolean isAlive() { return !isRemoved() && health > 0; }

    public Random getRandom() { return random; }

    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; }

    // ---- damage ----

    /**
     * LIVING_HURT first (interrupted with false: no damage). Then the invulnerable flag stops all but
     * BYPASSES_INVULNERABILITY sources; within the i-frame window only the excess over the last hit lands.
     * Absorption soaks damage before health. At 0 health LIVING_DEATH fires and the entity dies.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive()) return false;
        if (EntityEvent.LIVING_HURT.invoker().hurt(this, source, amount).isFalse()) return false;
        if (isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (!isAlive()) return false;
        // No armor, resistance or enchantment reduction here, unlike Minecraft.
        float dealt = amount;
        if (invulnerableTime > HURT_COOLDOWN / 2) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = HURT_COOLDOWN;
        }
        lastHurt = amount;
        float soaked = Math.min(absorption, dealt);
        absorption -= soaked;
        setHealth(health - (dealt - soaked));
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** LIVING_DEATH; unless a listener interrupts with false, the entity is removed (players stay until respawn). */
    protected void die(DamageSource source) {
        if (EntityEvent.LIVING_DEATH.invoker().die(this, source).isFalse()) {
            health = Math.max(health, 1);
            return;
        }
        // Removed at once here; Minecraft plays a death animation and removes after 20 ticks.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    // ---- effects ----

    /** Adds or upgrades: a weaker or shorter effect of the same kind is replaced; false if nothing changed. */
    public boolean addEffect(MobEffectInstance e) {
        MobEffectInstance old = effects.get(e.getEffect());
        // A weaker but longer effect is dropped here; Minecraft keeps it hidden to resume later.
        if (old != null && (old.getAmplifier() > e.getAmplifier()
                || old.getAmplifier() == e.getAmplifier() && old.getDuration() >= e.getDuration())) return false;
        effects.put(e.getEffect(), e);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }

    public void removeAllEffects() { effects.clear(); }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    /** Poison and wither hurt on their interval (poison never below 1 health); every effect counts down. */
    private void tickEffects() {
        for (MobEffectInstance e : List.copyOf(effects.values())) {
            if (isAlive() && e.damagesThisTick() && level() instanceof ServerLevel sl
                    && (e.getEffect().value().lethal() || health > 1)) {
                hurtServer(sl, e.getEffect().value().lethal() ? sl.damageSources().wither()
                        : sl.damageSources().magic(), 1);
            }
            if (!e.tickDown()) effects.remove(e.getEffect(), e);
        }
    }

    @Override
    public void tick() {
        tickEffects();
        if (isAlive()) super.tick();
    }

    // ---- hands ----

    public ItemStack getItemInHand(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.EMPTY); }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /** Puts the stack in the hand; the attribute modifiers of the held stack apply while it is held. */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        for (ItemAttributeModifiers.Entry m : modifiers(getItemInHand(hand))) {
            AttributeInstance i = getAttribute(m.attribute());
            if (i != null && m.slot().test(slot)) i.removeModifier(m.modifier().id());
        }
        hands.put(hand, stack);
        for (ItemAttributeModifiers.Entry m : modifiers(stack)) {
            AttributeInstance i = getAttribute(m.attribute());
            if (i != null && m.slot().test(slot)) i.addOrReplaceModifier(m.modifier());
        }
    }

    private static List<ItemAttributeModifiers.Entry> modifiers(ItemStack stack) {
        return stack.isEmpty() ? List.of()
                : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers();
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    /** Starts an arm swing; updateSelf also shows it to the swinging player (no separate view here). */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swingCount++;
    }
}
