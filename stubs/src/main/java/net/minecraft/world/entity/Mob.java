// Stand-in for net.minecraft.world.entity.Mob (Minecraft/Forge/GeckoLib API surface used by mhwarfare).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** The stand-in has no wearable items, so every stack belongs in the main hand. */
    public static EquipmentSlot m_147233_(ItemStack stack) {
        return EquipmentSlot.MAINHAND;
    }
}
