/*
 * Inventory item for one drone component, pairing a component type with its specification.
 * isValidForSlot decides whether the item fits an assembly slot. The tooltip hook lists tier and
 * mass for every component, then one type-specific line, then the base item's lines. A null
 * specification is replaced with an empty one at construction, so the getters and tooltip never
 * see null.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class WildHornetsComponentItem extends Item {
    private final WildHornetsComponentType componentType;
    private final WildHornetsComponentSpecification specification;

    public WildHornetsComponentItem(
            WildHornetsComponentType componentType,
            WildHornetsComponentSpecification specification,
            Item.Properties properties
    ) {
        super(properties);
        this.componentType = componentType;
        this.specification = specification == null
                ? WildHornetsComponentSpecification.empty()
                : specification;
    }

    public WildHornetsComponentType getComponentType() {
        return componentType;
    }

    public WildHornetsComponentSpecification getSpecification() {
        return specification;
    }

    /**
     * A null slot or a type mismatch rejects the item. Non-propeller types then pass, while a
     * propeller must also match the slot's spin direction, so a CW propeller fails a CCW slot.
     */
    public boolean isValidForSlot(WildHornetsComponentSlot slot) {
        if (slot == null || slot.acceptedType() != componentType) return false;
        if (componentType != WildHornetsComponentType.PROPELLER) return true;
        return specification.propellerDirection() == slot.requiredDirection();
    }

    /**
     * Lines are built from translation keys with formatted arguments; the first two appear for
     * every component type.
     */
    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.wild_hornets.tier", specification.tier())
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.wild_hornets.mass",
                        format(specification.massGrams()))
                .m_130940_(ChatFormatting.GRAY));

        switch (componentType) {
            case MOTOR -> tooltip.add(Component.m_237110_(
                            "tooltip.mhwarfare.wild_hornets.motor",
                            format(specification.maximumThrustGrams()),
                            format(specification.maximumPowerWatts()))
                    .m_130940_(ChatFormatting.GRAY));
            // Efficiency is shown as a rounded percentage, so 0.875 becomes 88.
            case PROPELLER -> tooltip.add(Component.m_237110_(
                            "tooltip.mhwarfare.wild_hornets.propeller",
                            specification.propellerDirection().name(),
                            Math.round(specification.efficiency() * 100.0))
                    .m_130940_(ChatFormatting.GRAY));
            case BATTERY -> tooltip.add(Component.m_237110_(
                            "tooltip.mhwarfare.wild_hornets.battery",
                            format(specification.nominalVoltage()),
                            format(specification.batteryCapacityWattHours()))
                    .m_130940_(ChatFormatting.GRAY));
            case CAMERA -> tooltip.add(Component.m_237110_(
                            "tooltip.mhwarfare.wild_hornets.camera",
                            specification.cameraModule().name(),
                            format(specification.videoLatencyMilliseconds()))
                    .m_130940_(ChatFormatting.GRAY));
            // These three types share one range line, rounded to whole blocks.
            case VIDEO_TRANSMITTER, CONTROL_RECEIVER, ANTENNA ->
                    tooltip.add(Component.m_237110_(
                                    "tooltip.mhwarfare.wild_hornets.range",
                                    Math.round(specification.signalRangeBlocks()))
                            .m_130940_(ChatFormatting.GRAY));
            case WARHEAD -> {
                tooltip.add(Component.m_237115_("tooltip.mhwarfare.wild_hornets.warhead_type")
                        .m_130940_(ChatFormatting.RED));
                tooltip.add(Component.m_237115_("tooltip.mhwarfare.wild_hornets.warhead_gameplay")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            // Flight controller, ESC and any other type add no extra line.
            default -> {
            }
        }
        // Base item lines come after the component lines.
        super.m_7373_(stack, level, tooltip, flag);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the host locale; 12.345 becomes
     * 12.3.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
