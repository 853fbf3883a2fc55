// Stand-in for Minecraft's tool materials (not the real game): durability and attack bonus per tier.
package net.minecraft.world.item;

public record ToolMaterial(int durability, float speed, float attackDamageBonus) {
    public static final ToolMaterial WOOD = new ToolMaterial(59, 2f, 0f);
    public static final ToolMaterial STONE = new ToolMaterial(131, 4f, 1f);
    public static final ToolMaterial COPPER = new ToolMaterial(190, 5f, 1f);
    public static final ToolMaterial IRON = new ToolMaterial(250, 6f, 2f);
    public static final ToolMaterial GOLD = new ToolMaterial(32, 12f, 0f);
    public static final ToolMaterial DIAMOND = new ToolMaterial(1561, 8f, 3f);
    public static final ToolMaterial NETHERITE = new ToolMaterial(2031, 9f, 4f);
}
