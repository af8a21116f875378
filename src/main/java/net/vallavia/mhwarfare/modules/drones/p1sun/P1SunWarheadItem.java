/*
 * An item bound to a single warhead tier that shows the tier, the mass rounded to whole grams and
 * the blast radius at the top of its tooltip.
 */
package net.vallavia.mhwarfare.modules.drones.p1sun;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class P1SunWarheadItem extends Item {
    private final P1SunWarheadTier tier;

    public P1SunWarheadItem(P1SunWarheadTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public P1SunWarheadTier getTier() {
        return tier;
    }

    /**
     * The tier lines are added before calling super, so they appear ahead of any lines the base
     * class adds.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.p1_sun.warhead_tier", tier.tier())
                .m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.p1_sun.warhead_mass",
                        Math.round(tier.massGrams()))
                .m_130940_(ChatFormatting.GRAY));
        // Locale.ROOT keeps a dot as the decimal separator in every locale, so TIER_1 shows 2.7.
        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.p1_sun.warhead_radius",
                        String.format(Locale.ROOT, "%.1f", tier.blastRadiusBlocks()))
                .m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
