// Stand-in for Minecraft's tool materials (not the real game): the attack bonus per tier.
package net.minecraft.world.item;

public record ToolMaterial(float attackDamageBonus) {
    public static final ToolMaterial WOOD = new ToolMaterial(0f);
    public static final ToolMaterial STONE = new ToolMaterial(1f);
    public static final ToolMaterial COPPER = new ToolMaterial(1f);
    public static final ToolMaterial IRON = new ToolMaterial(2f);
    public static final ToolMaterial GOLD = new ToolMaterial(0f);
    public static final ToolMaterial DIAMOND = new ToolMaterial(3f);
    public static final ToolMaterial NETHERITE = new ToolMaterial(4f);
}
