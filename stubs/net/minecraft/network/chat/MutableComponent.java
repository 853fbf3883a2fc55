// Stand-in for Minecraft's MutableComponent (not the real game): text, style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    /**
     * Formats just accumulate here; the game instead replaces an earlier colour and clears the
     * style on RESET.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        Collections.addAll(style, formats);
        return this;
    }

    public Set<ChatFormatting> getStyle() { return style; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(translatable ? Language.get(text) : text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, translatable);
        c.style.addAll(style);
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String toString() { return getString(); }
}
