package dev.torvalia.skill;

import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.item.StaffItems;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * The skill key and the mana sync to the client.
 */
public final class SkillHandler {
    /** The mana bar's content. */
    public record ManaPayload(int mana, int max) implements CustomPacketPayload {}

    /** Last payload sent, per player entity (a new entity after a rejoin gets a fresh send). */
    private static final Map<ServerPlayer, ManaPayload> SENT = new WeakHashMap<>();

    private SkillHandler() {}

    /** Casts the skill in the given slot of the player's available skills. */
    public static void use(ServerPlayer p, int slot) {
        PlayerData d = PlayerDataStore.of(p);
        List<Skill> known = Skills.available(d.classId, d.elements, d.picks, d.level);
        // An out-of-range slot does nothing. No mana is spent, no message is shown and nothing is
        // synced.
        if (slot < 0 || slot >= known.size()) return;
        Skill skill = known.get(slot);
        // The discounted cost is what gets spent, so the refund below returns exactly what was
        // taken.
        int cost = StaffItems.discount(p, skill.cost());
        if (!ManaState.spend(p, cost)) {
            Compat.overlay(p, Component.translatable("skill.torvalia.not_enough_mana"));
            return;
        }
        if (skill.cast().cast(p, p.level(), d)) StaffItems.bindIfEmpty(p, skill);
        else ManaState.add(p, cost);
        // Runs after either outcome. It sends nothing when the int mana and max match the last
        // send.
        sendMana(p, false);
    }

    /** Sends mana and max when they changed since the last send to this player, or when forced. */
    public static void sendMana(ServerPlayer p, boolean force) {
        ManaPayload payload = new ManaPayload((int) ManaState.get(p),
                (int) ManaState.max(PlayerDataStore.of(p)));
        // The comparison is on the int values, so a change that leaves both ints equal sends
        // nothing.
        if (!force && payload.equals(SENT.get(p))) return;
        SENT.put(p, payload);
        p.connection.send(new ClientboundCustomPayloadPacket(payload));
    }
}
