// Stand-in for Minecraft's chat Component (not the real game): literal or translatable text with children.
package net.minecraft.network.chat;

public interface Component {
    /** The text, translation keys resolved through the loaded language. */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, false);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, true);
    }
}
