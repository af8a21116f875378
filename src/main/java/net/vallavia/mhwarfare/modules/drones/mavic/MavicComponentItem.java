/*
 * An item for a single Mavic component whose type and specification are fixed when it is
 * constructed. It accepts a slot only when that slot's accepted type matches its own, and its
 * tooltip adds tier and mass lines ahead of the default lines.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class MavicComponentItem extends Item {
    private final MavicComponentType componentType;
    private final MavicComponentSpecification specification;

    public MavicComponentItem(MavicComponentType componentType, MavicComponentSpecification specification, Properties properties) {
        super(properties);
        this.componentType = componentType;
        this.specification = specification;
    }

    public MavicComponentType getComponentType() {
        return componentType;
    }

    public MavicComponentSpecification getSpecification() {
        return specification;
    }

    public boolean isValidForSlot(MavicComponentSlot slot) {
        // A null slot is always rejected.
        return slot != null && slot.acceptedType() == componentType;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.mavic.component.tier", specification.tier()).m_130940_(ChatFormatting.AQUA));
        // Mass is rounded to whole grams for display, so 249.6 is shown as 250.
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.mavic.component.mass", Math.round(specification.massGrams())).m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
