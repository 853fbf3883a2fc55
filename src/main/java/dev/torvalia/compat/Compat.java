/*
 * Gathers game calls whose names or signatures vary between game versions behind static methods,
 * so other code calls these instead of the game directly; each method forwards to one call or
 * field and keeps no state of its own.
 */
package dev.torvalia.compat;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

/**
 * The game calls whose names or shapes differ between game versions, in one place.
 */
public final class Compat {
    private Compat() {}

    /** An action-bar line. */
    public static void overlay(ServerPlayer p, Component c) {
        // true sends the line to the action bar rather than to chat.
        p.displayClientMessage(c, true);
    }

    public static GoalSelector goals(Mob mob) {
        return mob.goalSelector;
    }

    public static boolean isPermanentlyInvulnerable(Entity e) {
        // The permanent form maps onto the entity's plain invulnerable flag, both to read and to
        // set.
        return e.isInvulnerable();
    }

    public static void setPermanentlyInvulnerable(Entity e, boolean invulnerable) {
        e.setInvulnerable(invulnerable);
    }

    public static void moveKeepingRotation(Entity e, ServerLevel level, Vec3 pos) {
        // Uses absolute coordinates, with no relative flags, and passes the entity's current yaw
        // and pitch back, so only the position changes.
        e.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), e.getYRot(), e.getXRot(), false);
    }

    public static void swing(LivingEntity mob, InteractionHand hand) {
        mob.swing(hand);
    }

    public static void swing(LivingEntity mob, InteractionHand hand, boolean updateSelf) {
        mob.swing(hand, updateSelf);
    }

    public static void setInvulnerableTime(Entity e, int ticks) {
        // Writes the vanilla hurt-cooldown counter directly; this is separate from PlayerCombat's
        // tick windows.
        e.invulnerableTime = ticks;
    }

    /** The player's last movement input. */
    public static Input input(ServerPlayer p) {
        return p.getLastClientInput();
    }
}
