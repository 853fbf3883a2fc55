// Stand-in for Minecraft's attribute map (not the real game): the attributes one entity has.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public final class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> map = new LinkedHashMap<>();

    /** Adds an attribute at its default value (or replaces its base). */
    public AttributeMap with(Holder<Attribute> attribute, double base) {
        map.put(attribute, new AttributeInstance(base));
        return this;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return map.containsKey(attribute); }

    public AttributeInstance getInstance(Holder<Attribute> attribute) { return map.get(attribute); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = map.get(attribute);
        // A missing attribute gives its default here; Minecraft throws.
        return i == null ? attribute.value().defaultValue() : i.getValue();
    }
}
