// Stand-in for Architectury's InteractionEvent (not the real library): right-clicking a block.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * Block right-clicks only; Architectury also has item and entity events.
 */
public interface InteractionEvent {
    Event<RightClickBlock> RIGHT_CLICK_BLOCK =
            Event.result(run -> (p, h, pos, face) -> run.each(l -> l.click(p, h, pos, face)));

    interface RightClickBlock {
        EventResult click(Player player, InteractionHand hand, BlockPos pos, Direction face);
    }
}
