/*
 * Drives the assembly screen for the Sych-1 recon drone by filling the hooks of
 * UniversalDroneAssemblyScreen from the menu's state (f_97732_) and the menu's loadout
 * specification. The preview entity is created in the ready state and is refreshed with the menu's
 * frame snapshot. Beyond the shared layout, the screen adds a battery charge button. Clicking the
 * button sends menu button 0, and its active state follows canChargeBattery() each time m_181908_
 * runs. Two exhaustive switch tables map each DroneComponentType to its anchor values and model
 * bone names.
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
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.WorkshopButton;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.menu.DroneAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class DroneAssemblyScreen extends UniversalDroneAssemblyScreen<DroneAssemblyMenu> {
    private static final ResourceLocation PREVIEW_MODEL =
            new ResourceLocation("mhwarfare", "geo/sych_1.geo.json");

    /**
     * Stays null until addPlatformWidgets runs, which is why the tick hook checks it before use.
     */
    private Button batteryServiceButton;

    public DroneAssemblyScreen(DroneAssemblyMenu menu, Inventory inventory, Component title) {
        super(
                menu,
                inventory,
                title,
                new DroneAssemblyDefinition(
                        Component.m_237115_("entity.mhwarfare.sych_1"),
                        Component.m_237115_("screen.mhwarfare.assembly.class.recon"),
                        0xFF5EC8FF,
                        215,
                        18,
                        28,
                        16,
                        44,
                        18
                )
        );
    }

    /**
     * Returns null until f_96541_ and its f_91073_ exist. A created drone is put into
     * Sych1State.READY before the base screen receives it.
     */
    @Override
    protected Entity createPreviewEntity() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return null;
        }

        Sych1Entity drone = ModEntities.SYCH_1.get().m_20615_(f_96541_.f_91073_);
        if (drone != null) {
            drone.setDroneState(Sych1State.READY);
        }
        return drone;
    }

    @Override
    protected ResourceLocation getPreviewModelResource() {
        return PREVIEW_MODEL;
    }

    /**
     * Only a Sych1Entity preview receives the frame snapshot; any other entity is left unchanged.
     */
    @Override
    protected void updatePreviewEntity(Entity preview) {
        if (preview instanceof Sych1Entity sych1) {
            sych1.setFrameStack(f_97732_.createFrameSnapshot());
        }
    }

    /**
     * The loop bound is 1, so only COMPONENT_TYPES[0] becomes a view. Its installed flag comes
     * from isComponentInstalled(0), and it is always enabled.
     */
    @Override
    protected List<DroneAssemblySlotView> getComponentSlotViews() {
        List<DroneAssemblySlotView> views = new ArrayList<>();
        for (int index = 0; index < 1; index++) {
            DroneComponentType type = DroneAssemblyMenu.COMPONENT_TYPES[index];
            float[] anchor = anchor(type);
            views.add(new DroneAssemblySlotView(
                    index,
                    Component.m_237115_("screen.mhwarfare.assembly.short." + type.getNbtKey()),
                    Component.m_237115_("screen.mhwarfare.assembly.slot." + type.getNbtKey()),
                    type.isRequiredForSychFlight(),
                    f_97732_.isComponentInstalled(index),
                    true,
                    boneName(type),
                    anchor[0],
                    anchor[1]
            ));
        }

        return views;
    }

    /**
     * Reads every figure from one loadout specification fetched at the start. The signal range is
     * rounded to a whole number of blocks, e.g. 149.6 shows as 150. Mass, thrust and energy get
     * one decimal, and the charge percent is passed through unchanged.
     */
    @Override
    protected List<DroneAssemblyStat> getEngineeringStats() {
        DroneLoadoutSpecification specification = f_97732_.getLoadoutSpecification();
        return List.of(
                stat("mass", Component.m_237110_("screen.mhwarfare.assembly.value.mass_kg", new Object[]{fmt(specification.totalMassKilograms())})),
                stat("thrust", Component.m_237110_("screen.mhwarfare.assembly.value.thrust_n", new Object[]{fmt(specification.maximumThrustNewtons())})),
                stat("battery", Component.m_237110_("screen.mhwarfare.assembly.value.energy_wh", new Object[]{fmt(specification.batteryCapacityWattHours())})),
                stat("signal", Component.m_237110_("screen.mhwarfare.assembly.value.signal_blocks", new Object[]{Math.round(specification.signalRangeBlocks())})),
                stat("charge", Component.m_237110_("screen.mhwarfare.assembly.value.percent", new Object[]{f_97732_.getBatteryChargePercent()}))
        );
    }

    /**
     * Has only two outcomes with no thrust check: a complete assembly shows green flight ready,
     * and anything else shows the red incomplete label.
     */
    @Override
    protected DroneAssemblyStatus getAssemblyStatus() {
        return f_97732_.isAssemblyComplete()
                ? new DroneAssemblyStatus(
                Component.m_237115_("screen.mhwarfare.assembly.flight_ready"),
                0xFF58E68A
        )
                : new DroneAssemblyStatus(
                Component.m_237115_("screen.mhwarfare.assembly.incomplete"),
                0xFFFF6E74
        );
    }

    /**
     * Places a 158-by-18 button at offset 380, 316 from f_97735_ and f_97736_. Clicking it sends
     * menu button id 0 to the menu, and its f_93623_ starts from canChargeBattery().
     */
    @Override
    protected void addPlatformWidgets() {
        batteryServiceButton = (Button) m_142416_(new WorkshopButton(
                f_97735_ + 380,
                f_97736_ + 316,
                158,
                18,
                Component.m_237115_("screen.mhwarfare.assembly.charge_short"),
                button -> sendMenuButton(0),
                definition.accentColor()
        ));
        batteryServiceButton.f_93623_ = f_97732_.canChargeBattery();
    }

    /**
     * After the superclass hook, re-reads canChargeBattery() each time so the button's f_93623_
     * follows the menu state without reopening the screen.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (batteryServiceButton != null) {
            batteryServiceButton.f_93623_ = f_97732_.canChargeBattery();
        }
    }

    /**
     * The switch is exhaustive, so every component type needs an anchor here; the first value
     * becomes the view's first anchor coordinate and the second the other.
     */
    private static float[] anchor(DroneComponentType type) {
        return switch (type) {
            case CAMERA -> new float[]{0.55F, 0.72F};
            case MOTOR -> new float[]{0.48F, 0.38F};
            case PROPELLER -> new float[]{0.50F, 0.24F};
            case ANTENNA -> new float[]{0.66F, 0.25F};
            case BATTERY -> new float[]{0.42F, 0.48F};
            case FLIGHT_CONTROLLER -> new float[]{0.52F, 0.48F};
            case RELAY_MODULE -> new float[]{0.57F, 0.22F};
        };
    }

    /**
     * The battery entry offers two alternative bone names joined by |, and the motor maps to the
     * rear_motor bone.
     */
    private static String boneName(DroneComponentType type) {
        return switch (type) {
            case CAMERA -> "camera";
            case MOTOR -> "rear_motor";
            case PROPELLER -> "propeller";
            case ANTENNA -> "antenna";
            case BATTERY -> "batery|battery";
            case FLIGHT_CONTROLLER -> "flight_controller";
            case RELAY_MODULE -> "relay_module";
        };
    }

    /**
     * Builds the label from the stat translation prefix plus the key, with the already-formatted
     * value beside it.
     */
    private static DroneAssemblyStat stat(String key, Component value) {
        return new DroneAssemblyStat(
                Component.m_237115_("screen.mhwarfare.assembly.stat." + key),
                value
        );
    }

    /**
     * Formats to one decimal with Locale.ROOT, e.g. 3.0 becomes "3.0" in any locale.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
