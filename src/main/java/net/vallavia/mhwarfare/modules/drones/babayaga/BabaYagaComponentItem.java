/*
 * Wraps a component kind and its stats in an item. It tells whether the item fits a given slot,
 * and lists the stats that apply on the item's tooltip.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class BabaYagaComponentItem extends Item {

    private final BabaYagaComponentType componentType;
    private final BabaYagaComponentSpecification specification;

    public BabaYagaComponentItem(
            BabaYagaComponentType componentType,
            BabaYagaComponentSpecification specification,
            Item.Properties properties
    ) {
        super(properties);
        this.componentType = componentType;
        this.specification = specification;
    }

    public BabaYagaComponentType componentType() {
        return this.componentType;
    }

    public BabaYagaComponentSpecification specification() {
        return this.specification;
    }

    /**
     * A null slot is rejected. Matching is exact on the type, so a clockwise propeller does not
     * fit a counter-clockwise slot.
     */
    public boolean isValidFor(BabaYagaComponentSlot slot) {
        return slot != null && slot.acceptedType() == this.componentType;
    }

    /**
     * Mass is always shown. Thrust, capacity and range are shown only when above zero, so a
     * battery shows mass and capacity but no thrust. Locale.ROOT keeps a dot as the decimal
     * separator in every client language. A mass of 1.45 prints as "1.45", and 225.0 newtons
     * prints as "225".
     */
    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.baba_yaga.component_mass",
                        String.format(Locale.ROOT, "%.2f", this.specification.massKilograms())
                )
                .m_130940_(ChatFormatting.GRAY));

        if (this.specification.maximumThrustNewtons() > 0.0) {
            tooltip.add(Component.m_237110_(
                            "tooltip.mhwarfare.baba_yaga.component_thrust",
                            String.format(Locale.ROOT, "%.0f", this.specification.maximumThrustNewtons())
                    )
                    .m_130940_(ChatFormatting.AQUA));
        }

        if (this.specification.batteryCapacityWattHours() > 0.0) {
            tooltip.add(Component.m_237110_(
                            "tooltip.mhwarfare.baba_yaga.component_capacity",
                            String.format(Locale.ROOT, "%.0f", this.specification.batteryCapacityWattHours())
                    )
                    .m_130940_(ChatFormatting.GREEN));
        }

        if (this.specification.signalRangeBlocks() > 0.0) {
            tooltip.add(Component.m_237110_(
                            "tooltip.mhwarfare.baba_yaga.component_range",
                            String.format(Locale.ROOT, "%.0f", this.specification.signalRangeBlocks())
                    )
                    .m_130940_(ChatFormatting.GOLD));
        }

        // Only the camera type adds the modes line, regardless of its day, night and thermal
        // flags.
        if (this.componentType == BabaYagaComponentType.MULTISENSOR_CAMERA) {
            tooltip.add(Component.m_237115_("tooltip.mhwarfare.baba_yaga.camera_modes")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }

        // Calling the superclass last puts the base item's tooltip lines after the component
        // lines.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
