/*
 * A component item of one kind (transmitter, antenna or power unit) with a health value from 0 to
 * 1000 stored in its stack tag. The static helpers read, set, damage and repair that value,
 * clamping it to the range and treating an untagged stack as fully healthy. The durability bar,
 * its colour and the tooltip are all derived from that same health.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EwComponentItem extends Item {
    public static final int MAX_HEALTH = 1000;
    public static final String HEALTH_TAG = "EwComponentHealth";

    private final Kind kind;

    public EwComponentItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * A null or empty stack reads as 0. A stack without the tag reads as MAX_HEALTH, and a stored
     * value outside the range is clamped.
     */
    public static int getHealth(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(HEALTH_TAG)) {
            return MAX_HEALTH;
        }
        return Mth.m_14045_(stack.m_41783_().m_128451_(HEALTH_TAG), 0, MAX_HEALTH);
    }

    public static void setHealth(ItemStack stack, int health) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        stack.m_41784_().m_128405_(HEALTH_TAG, Mth.m_14045_(health, 0, MAX_HEALTH));
    }

    /**
     * Zero or negative amounts change nothing and return the current health, so damage cannot
     * heal. For example, 250 damage at health 100 leaves 0.
     */
    public static int damage(ItemStack stack, int amount) {
        if (stack == null || stack.m_41619_() || amount <= 0) {
            return getHealth(stack);
        }
        int after = Math.max(0, getHealth(stack) - amount);
        setHealth(stack, after);
        return after;
    }

    /**
     * Zero or negative amounts are ignored, so repair cannot damage. The result stops at
     * MAX_HEALTH; for example, 900 + 300 gives 1000.
     */
    public static int repair(ItemStack stack, int amount) {
        if (stack == null || stack.m_41619_() || amount <= 0) {
            return getHealth(stack);
        }
        int after = Math.min(MAX_HEALTH, getHealth(stack) + amount);
        setHealth(stack, after);
        return after;
    }

    public static double healthFraction(ItemStack stack) {
        return getHealth(stack) / (double) MAX_HEALTH;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return getHealth(stack) < MAX_HEALTH;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // For example, health 500 gives 13 × 0.5 = 6.5, which rounds to a bar width of 7.
        return Math.round(13.0F * getHealth(stack) / (float) MAX_HEALTH);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // The hue runs from 0 (red) at zero health to 1/3 (green) at full health. For example, 500
        // gives 1/6, a yellow.
        float hue = getHealth(stack) / (float) MAX_HEALTH / 3.0F;
        return Mth.m_14169_(hue, 1.0F, 1.0F);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        int health = getHealth(stack);
        // Colour bands: 0 or less is dark red, 1 to 299 red, 300 to 649 gold, and 650 or more
        // green.
        ChatFormatting colour = health <= 0
                ? ChatFormatting.DARK_RED
                : health < 300
                ? ChatFormatting.RED
                : health < 650
                ? ChatFormatting.GOLD
                : ChatFormatting.GREEN;
        // Integer division shows health as a whole percentage. For example, 999 shows as 99.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.ew_component.condition", health / 10).m_130940_(colour));
        if (health <= 0) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.ew_component.broken").m_130940_(ChatFormatting.RED));
        }
        tooltip.add(Component.m_237115_(kind.tooltipKey()).m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Each kind carries the translation key for its tooltip line.
     */
    public enum Kind {
        TRANSMITTER("tooltip.mhwarfare.ew_component.transmitter"),
        ANTENNA("tooltip.mhwarfare.ew_component.antenna"),
        POWER_UNIT("tooltip.mhwarfare.ew_component.power_unit");

        private final String tooltipKey;

        Kind(String tooltipKey) {
            this.tooltipKey = tooltipKey;
        }

        public String tooltipKey() {
            return tooltipKey;
        }
    }
}
