// Stand-in for net.minecraft.world.item.Items (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.item;

public class Items {
    public static final Item f_41852_ = new Item(new Item.Properties());
    public static final Item f_42416_ = new Item(new Item.Properties());
    public static final Item f_42451_ = new Item(new Item.Properties());
    public static final Item f_151052_ = new Item(new Item.Properties());
    public static final Item f_42153_ = new Item(new Item.Properties());
}
