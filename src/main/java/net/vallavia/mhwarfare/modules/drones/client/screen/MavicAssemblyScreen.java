/*
 * Builds the assembly screen for the Mavic menu with a fixed definition, model and render scale.
 * It makes one slot view for each component slot listed by MavicAssemblyMenu. A slot's label keys
 * come from the component's nbtKey, its required, installed and enabled flags from the component
 * and the menu, and its anchor point from a fixed table. The stats show mass, thrust-to-weight,
 * battery, signal range and zoom, and readiness follows isFlightReady.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyDefinition;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblySlotView;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStat;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStatus;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.UniversalDroneAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.menu.MavicAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class MavicAssemblyScreen extends UniversalDroneAssemblyScreen<MavicAssemblyMenu> {
    private static final ResourceLocation PREVIEW_MODEL = new ResourceLocation("mhwarfare", "geo/mavic.geo.json");

    public MavicAssemblyScreen(MavicAssemblyMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, new DroneAssemblyDefinition(
                Component.m_237115_("entity.mhwarfare.mavic"),
                Component.m_237115_("screen.mhwarfare.assembly.class.compact"),
                0xFF67D2B3,
                220.0F,
                20.0F,
                35.0F,
                22.0F,
                52.0F,
                15
        ));
    }

    @Override
    protected Entity createPreviewEntity() {
        // Returns null when f_96541_ or its f_91073_ is missing, because creating the MAVIC entity
        // takes that f_91073_ value.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return null;
        }
        return ModEntities.MAVIC.get().m_20615_(this.f_96541_.f_91073_);
    }

    @Override
    protected ResourceLocation getPreviewModelResource() {
        return PREVIEW_MODEL;
    }

    @Override
    protected float getPreviewModelRenderScale() {
        return 0.78F;
    }

    @Override
    protected void updatePreviewEntity(Entity preview) {
        // Only a MavicEntity preview receives the frame snapshot; any other value, null included,
        // is left as is.
        if (preview instanceof MavicEntity mavic) {
            mavic.setFrameStack(this.f_97732_.createFrameSnapshot());
        }
    }

    @Override
    protected List<DroneAssemblySlotView> getComponentSlotViews() {
        // Walks indices 0 to COMPONENT_SLOT_COUNT - 1 and reads COMPONENT_SLOTS at each one, so
        // that array must hold at least that many entries. Each view's index is the loop index,
        // not a value taken from the component.
        List<DroneAssemblySlotView> slots = new ArrayList<>();
        for (int index = 0; index < MavicAssemblyMenu.COMPONENT_SLOT_COUNT; index++) {
            MavicComponentSlot component = MavicAssemblyMenu.COMPONENT_SLOTS[index];
            float[] anchor = anchor(component);
            // Label keys are built by appending nbtKey, so a component whose nbtKey returned x
            // would use screen.mhwarfare.assembly.short.x and screen.mhwarfare.assembly.slot.x.
            slots.add(new DroneAssemblySlotView(
                    index,
                    Component.m_237115_("screen.mhwarfare.assembly.short." + component.nbtKey()),
                    Component.m_237115_("screen.mhwarfare.assembly.slot." + component.nbtKey()),
                    component.requiredForFlight(),
                    this.f_97732_.isInstalled(component),
                    this.f_97732_.isPayloadSlotEnabled(component),
                    component.boneName(),
                    anchor[0],
                    anchor[1]
            ));
        }
        return slots;
    }

    @Override
    protected List<DroneAssemblyStat> getEngineeringStats() {
        // Mass, thrust-to-weight, battery and zoom pass through format and show one decimal, so
        // 1234.56 grams displays as 1234.6. Signal range is rounded to a whole number instead, so
        // 150.5 shows as 151.
        return List.of(
                stat("mass", Component.m_237110_("screen.mhwarfare.assembly.value.mass_g", format(this.f_97732_.getTotalMassGrams()))),
                stat("twr", Component.m_237113_(format(this.f_97732_.getThrustToWeight()))),
                stat("battery", Component.m_237110_("screen.mhwarfare.assembly.value.energy_wh", format(this.f_97732_.getBatteryCapacityWh()))),
                stat("signal", Component.m_237110_("screen.mhwarfare.assembly.value.signal_blocks", Math.round(this.f_97732_.getSignalRangeBlocks()))),
                stat("zoom", Component.m_237110_("screen.mhwarfare.assembly.value.zoom", format(this.f_97732_.getMaximumZoom())))
        );
    }

    @Override
    protected DroneAssemblyStatus getAssemblyStatus() {
        return this.f_97732_.isFlightReady()
                ? new DroneAssemblyStatus(Component.m_237115_("screen.mhwarfare.assembly.flight_ready"), 0xFF58E68A)
                : new DroneAssemblyStatus(Component.m_237115_("screen.mhwarfare.assembly.incomplete"), 0xFFFF6E74);
    }

    private static float[] anchor(MavicComponentSlot slot) {
        // A switch expression over an enum must cover every constant, so any new
        // MavicComponentSlot value needs a case here. Each motor shares its anchor with the
        // propeller on the same corner, and all three payload entries share one point.
        return switch (slot) {
            case MOTOR_FRONT_LEFT, PROPELLER_FRONT_LEFT -> new float[]{0.28F, 0.35F};
            case MOTOR_FRONT_RIGHT, PROPELLER_FRONT_RIGHT -> new float[]{0.72F, 0.35F};
            case MOTOR_REAR_LEFT, PROPELLER_REAR_LEFT -> new float[]{0.30F, 0.58F};
            case MOTOR_REAR_RIGHT, PROPELLER_REAR_RIGHT -> new float[]{0.70F, 0.58F};
            case BATTERY -> new float[]{0.50F, 0.45F};
            case CAMERA -> new float[]{0.50F, 0.70F};
            case FLIGHT_CONTROLLER, CONTROL_MODULE -> new float[]{0.50F, 0.42F};
            case OBSTACLE_SENSOR -> new float[]{0.50F, 0.60F};
            case PAYLOAD_RELEASE, PAYLOAD_1, PAYLOAD_2 -> new float[]{0.50F, 0.78F};
        };
    }

    private static DroneAssemblyStat stat(String key, Component value) {
        return new DroneAssemblyStat(Component.m_237115_("screen.mhwarfare.assembly.stat." + key), value);
    }

    private static String format(double value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale, so 3.14
        // becomes "3.1" and 2 becomes "2.0".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
