// Stand-in for Minecraft's ServerPlayer (not the real game): a player on the server with a connection
// that keeps sent packets, the last action-bar line and the last movement input.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private Component lastOverlay;
    private Input lastInput = Input.EMPTY;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    /** overlay: the action bar, of which only the last line is kept (the mod sends no chat). */
    public void displayClientMessage(Component message, boolean overlay) {
        // Non-overlay messages are dropped; the real method sends them as chat.
        if (overlay) lastOverlay = message;
    }

    /** Host: the last action-bar line, or null. */
    public Component lastOverlay() { return lastOverlay; }

    public Input getLastClientInput() { return lastInput; }

    public void setLastClientInput(Input input) { lastInput = input; }
}
