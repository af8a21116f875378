/*
 * Builds an inventory item for one drone component kind and fills its tooltip from a fixed
 * DroneComponentSpecification, plus per-stack readings for batteries. The constructor settles the
 * specification once: tier 1 is the default when none is given, and the all-zero empty spec
 * replaces a null one. The tooltip method reads that specification each time it runs. Every
 * tooltip starts with tier and mass lines, then adds lines picked by the component type, and
 * finally hands the list to the parent Item method.
 */
package net.vallavia.mhwarfare.modules.drones.item;

import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.data.DroneBatteryData;
import net.vallavia.mhwarfare.modules.drones.power.SychRelayModulePowerProfile;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.Sych1RelaySignalNode;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class DroneComponentItem extends Item {
    /**
     * Set once at construction; picks which switch branch the tooltip method takes.
     */
    private final DroneComponentType componentType;
    /**
     * Never null after construction, so the tooltip code reads it without checks.
     */
    private final DroneComponentSpecification specification;

    public DroneComponentItem(DroneComponentType componentType, Properties properties) {
        // Uses the tier 1 preset for the type when no specification is supplied.
        this(componentType, DroneComponentSpecification.basic(componentType), properties);
    }

    public DroneComponentItem(DroneComponentType componentType, DroneComponentSpecification specification, Properties properties) {
        super(properties);
        this.componentType = componentType;
        // A null argument becomes the empty spec (tier 1, every figure zero), so the tooltip shows
        // zeros instead of failing.
        this.specification = specification == null ? DroneComponentSpecification.empty() : specification;
    }

    public DroneComponentType getComponentType() { return this.componentType; }
    public DroneComponentSpecification getSpecification() { return this.specification; }

    /**
     * Tier and mass lines come first for every type, then the switch adds the lines for that type.
     * The switch covers all seven constants. The parent method runs last, after these lines are in
     * the list.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.component_tier", this.specification.tier())
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip.mhwarfare.component_mass", format(this.specification.massKilograms()))
                .m_130940_(ChatFormatting.GRAY));

        switch (this.componentType) {
            case BATTERY -> {
                tooltip.add(Component.m_237110_("tooltip.mhwarfare.battery_capacity", format(this.specification.batteryCapacityWattHours()))
                        .m_130940_(ChatFormatting.GRAY));
                tooltip.add(Component.m_237110_(
                        "tooltip.mhwarfare.battery_electrical",
                        format(this.specification.nominalVoltage()),
                        format(this.specification.maximumCurrentAmps())
                ).m_130940_(ChatFormatting.GRAY));
                // Charge and temperature are read from the stack through DroneBatteryData, so two
                // batteries of the same tier can show different values.
                int charge = DroneBatteryData.getChargePercent(stack);
                // Colour bands: above 15 percent is green, 6 to 15 is yellow, 5 or below is red.
                // For example, 15 shows yellow and 16 shows green.
                tooltip.add(Component.m_237110_("tooltip.mhwarfare.battery_charge", charge)
                        .m_130940_(charge > 15 ? ChatFormatting.GREEN : charge > 5 ? ChatFormatting.YELLOW : ChatFormatting.RED));
                // Temperature is read three times, once for the text and twice for the colour.
                // Below 55.0 it is gray, from 55.0 up to 82.0 yellow, and 82.0 or above red, so
                // 60.0 shows yellow.
                tooltip.add(Component.m_237110_("tooltip.mhwarfare.battery_temperature", format(DroneBatteryData.getTemperatureCelsius(stack)))
                        .m_130940_(DroneBatteryData.getTemperatureCelsius(stack) < 55.0 ? ChatFormatting.GRAY : DroneBatteryData.getTemperatureCelsius(stack) < 82.0 ? ChatFormatting.YELLOW : ChatFormatting.RED));
            }
            case CAMERA -> tooltip.add(Component.m_237110_(
                    "tooltip.mhwarfare.camera_optics",
                    format(this.specification.cameraFieldOfViewDegrees()),
                    format(this.specification.maximumOpticalZoom())
            ).m_130940_(ChatFormatting.GRAY));
            case MOTOR -> {
                tooltip.add(Component.m_237110_("tooltip.mhwarfare.motor_output", format(this.specification.maximumThrustNewtons()), format(this.specification.maximumPowerWatts()))
                        .m_130940_(ChatFormatting.GRAY));
                tooltip.add(Component.m_237110_("tooltip.mhwarfare.motor_response", format(this.specification.responsePerSecond()))
                        .m_130940_(ChatFormatting.GRAY));
            }
            // Efficiency is stored as a fraction and shown as a rounded percent: 0.86 becomes 86.
            case PROPELLER -> tooltip.add(Component.m_237110_("tooltip.mhwarfare.propeller_efficiency", Math.round(this.specification.propellerEfficiency() * 100.0))
                    .m_130940_(ChatFormatting.GRAY));
            case ANTENNA -> tooltip.add(Component.m_237110_("tooltip.mhwarfare.antenna_range", Math.round(this.specification.signalRangeBlocks()))
                    .m_130940_(ChatFormatting.GRAY));
            // Authority is shown as a rounded percent of the multiplier: 1.08 becomes 108.
            case FLIGHT_CONTROLLER -> tooltip.add(Component.m_237110_("tooltip.mhwarfare.controller_authority", Math.round(this.specification.controlAuthorityMultiplier() * 100.0))
                    .m_130940_(ChatFormatting.GRAY));
            case RELAY_MODULE -> {
                // The shown range is the spec range capped by Sych1RelaySignalNode's configured
                // maximum. A tier 5 module (33,000) shows the configured value whenever that value
                // is lower.
                tooltip.add(Component.m_237110_("tooltip.mhwarfare.relay_range", Math.round(Math.min(this.specification.signalRangeBlocks(), Sych1RelaySignalNode.configuredMaximumRangeBlocks())))
                        .m_130940_(ChatFormatting.GRAY));
                // The draw comes from SychRelayModulePowerProfile, not from the specification, so
                // every relay tier shows the same figure.
                tooltip.add(Component.m_237110_("tooltip.mhwarfare.relay_power_draw", Math.round(SychRelayModulePowerProfile.activePowerDrawWatts()))
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        super.m_7373_(stack, level, tooltip, flag);
    }

    /**
     * Uses one decimal place and Locale.ROOT, so the separator is a dot whatever the default
     * locale is: 2.4 gives "2.4" and 266 gives "266.0".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
