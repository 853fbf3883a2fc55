// Stand-in for Minecraft's attribute instance (not the real game): a base value and its modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class AttributeInstance {
    private double base;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(double base) {
        this.base = base;
    }

    public double getBaseValue() { return base; }

    public void setBaseValue(double value) { base = value; }

    public void addOrReplaceModifier(AttributeModifier m) { modifiers.put(m.id(), m); }

    public void removeModifier(Identifier id) { modifiers.remove(id); }

    /** Base plus the added values. */
    public double getValue() {
        // No multiplying or clamping here, unlike Minecraft.
        double v = base;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        return v;
    }
}
