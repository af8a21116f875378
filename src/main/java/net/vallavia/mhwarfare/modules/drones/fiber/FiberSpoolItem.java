/*
 * Spool item with a fixed length in kilometers. Capacity, full-spool mass and remaining fiber all
 * derive from that length and from a RemainingFiber value stored on the stack. The tooltip shows
 * the rounded remaining value.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class FiberSpoolItem extends Item {
    private final int kilometers;

    public FiberSpoolItem(int kilometers, Properties properties) {
        super(properties);
        this.kilometers = kilometers;
    }

    public int kilometers() {
        return this.kilometers;
    }

    /**
     * Capacity is kilometers times 1000, so a 10 km spool holds 10000.0; remaining() clamps to
     * this.
     */
    public double capacity() {
        return this.kilometers * 1000.0;
    }

    /** Mass of a fully wound spool in grams. */
    public double fullMassGrams() {
        // Only lengths 5, 10, 15 and 20 have entries; any other length falls back to the 5 km
        // mass.
        return switch (this.kilometers) {
            case 5 -> 740.0;
            case 10 -> 1155.0;
            case 15 -> 1486.0;
            case 20 -> 1883.0;
            default -> 740.0;
        };
    }

    public double remaining(ItemStack stack) {
        // A stack with no RemainingFiber entry counts as a full spool. A NaN or infinite stored
        // value reads as empty, and anything else is clamped to 0..capacity.
        double value = stack.m_41782_() && stack.m_41783_().m_128441_("RemainingFiber")
                ? stack.m_41783_().m_128459_("RemainingFiber")
                : this.capacity();
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(this.capacity(), value));
    }

    public double massGrams(ItemStack stack) {
        // Mass is linear between 380 g empty and the full mass: a 10 km spool with 5000 left
        // weighs 380 + 775 × 0.5 = 767.5 g.
        double empty = 380.0;
        return empty + (this.fullMassGrams() - empty) * this.remaining(stack) / this.capacity();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.fiber.remaining",
                new Object[]{Math.round(this.remaining(stack))}).m_130940_(ChatFormatting.AQUA));
        // Only the 5 km spool gets the extra gray line.
        if (this.kilometers == 5) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.fiber.game_profile")
                    .m_130940_(ChatFormatting.GRAY));
        }
        super.m_7373_(stack, level, tooltip, flag);
    }
}
