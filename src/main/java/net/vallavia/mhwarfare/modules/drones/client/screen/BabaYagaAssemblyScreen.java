/*
 * Drives the assembly screen for the Baba Yaga heavy bomber by filling the hooks of
 * UniversalDroneAssemblyScreen from the menu's state (f_97732_). The constructor passes a fixed
 * definition with the name and class labels, a color and layout numbers. A preview entity is
 * created once the level exists and is refreshed with the menu's frame snapshot. Slot views, stats
 * and status are rebuilt from the menu when the base screen asks for them. Two exhaustive switch
 * tables give each BabaYagaComponentSlot its model bone names and its pair of anchor values.
 */
package net.vallavia.mhwarfare.modules.drones.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyDefinition;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblySlotView;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStat;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.DroneAssemblyStatus;
import net.vallavia.mhwarfare.modules.drones.client.screen.assembly.UniversalDroneAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class BabaYagaAssemblyScreen extends UniversalDroneAssemblyScreen<BabaYagaAssemblyMenu> {
    private static final ResourceLocation PREVIEW_MODEL =
            new ResourceLocation("mhwarfare", "geo/baba_yaga.geo.json");

    public BabaYagaAssemblyScreen(
            BabaYagaAssemblyMenu menu,
            Inventory inventory,
            Component title
    ) {
        // The 0xFF-prefixed value is a color; the six integers after it are layout values whose
        // meaning is set by DroneAssemblyDefinition.
        super(
                menu,
                inventory,
                title,
                new DroneAssemblyDefinition(
                        Component.m_237115_("entity.mhwarfare.baba_yaga"),
                        Component.m_237115_("screen.mhwarfare.assembly.class.heavy_bomber"),
                        0xFFC7B56A,
                        218,
                        20,
                        21,
                        17,
                        34,
                        12
                )
        );
    }

    /**
     * Returns null while f_96541_ or its f_91073_ is missing; otherwise the BABA_YAGA entity type
     * creates the preview in that level.
     */
    @Override
    protected Entity createPreviewEntity() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return null;
        }

        return ModEntities.BABA_YAGA.get().m_20615_(f_96541_.f_91073_);
    }

    @Override
    protected ResourceLocation getPreviewModelResource() {
        return PREVIEW_MODEL;
    }

    @Override
    protected float getPreviewModelRenderScale() {
        return 1.08F;
    }

    /**
     * Copies the menu's current frame snapshot into the preview so it shows exactly the installed
     * parts, and forces it unarmed; a preview of any other entity type is left unchanged.
     */
    @Override
    protected void updatePreviewEntity(Entity preview) {
        if (preview instanceof BabaYagaEntity baba) {
            baba.setFrameStack(f_97732_.createFrameSnapshot());
            baba.setArmed(false);
        }
    }

    /**
     * Builds one view per slot in COMPONENT_SLOTS order, using the loop index as the view's slot
     * index, so the index here must match the menu's slot numbering.
     */
    @Override
    protected List<DroneAssemblySlotView> getComponentSlotViews() {
        List<DroneAssemblySlotView> views = new ArrayList<>();
        boolean rackInstalled = f_97732_.isInstalled(BabaYagaComponentSlot.PAYLOAD_RACK);

        for (int index = 0; index < BabaYagaAssemblyMenu.COMPONENT_SLOT_COUNT; index++) {
            BabaYagaComponentSlot slot = BabaYagaAssemblyMenu.COMPONENT_SLOTS[index];
            // Payload slots are usable only once the payload rack is installed
            boolean enabled = !slot.isPayload() || rackInstalled && f_97732_.isPayloadSlotEnabled(slot);
            float[] anchor = anchor(slot);
            views.add(new DroneAssemblySlotView(
                    index,
                    Component.m_237115_("screen.mhwarfare.assembly.short." + slot.nbtKey()),
                    Component.m_237115_("screen.mhwarfare.assembly.slot." + slot.nbtKey()),
                    slot.requiredForFlight(),
                    f_97732_.isInstalled(slot),
                    enabled,
                    boneName(slot),
                    anchor[0],
                    anchor[1]
            ));
        }

        return views;
    }

    /**
     * Counts installed payloads over payload slots 0 to 3, so the count runs from 0 to 4.
     */
    @Override
    protected List<DroneAssemblyStat> getEngineeringStats() {
        int installedPayloads = 0;
        for (int index = 0; index < 4; index++) {
            if (f_97732_.isInstalled(BabaYagaComponentSlot.payloadSlot(index))) {
                installedPayloads++;
            }
        }

        // The shown capacity drops from 4 to 1 when hasTm62bPayload() is true, e.g. one installed
        // payload then reads as 1 of 1 rather than 1 of 4.
        int payloadCapacity = f_97732_.hasTm62bPayload() ? 1 : 4;

        return List.of(
                stat("mass", Component.m_237110_("screen.mhwarfare.assembly.value.mass_kg", new Object[]{fmt(f_97732_.getTotalMassKilograms())})),
                stat("thrust", Component.m_237110_("screen.mhwarfare.assembly.value.thrust_n", new Object[]{fmt(f_97732_.getTotalStaticThrustNewtons())})),
                stat("twr", Component.m_237113_(fmt(f_97732_.getThrustToWeightRatio()))),
                stat("battery", Component.m_237110_("screen.mhwarfare.assembly.value.energy_wh", new Object[]{fmt(f_97732_.getBatteryCapacityWh())})),
                stat("payload", Component.m_237110_(
                        "screen.mhwarfare.assembly.value.payload_summary",
                        new Object[]{
                                installedPayloads,
                                payloadCapacity,
                                fmt(f_97732_.getPayloadMassKilograms())
                        }
                ))
        );
    }

    /**
     * Checks run from best to worst: canHover gives mission ready, then isFlightReady alone gives
     * insufficient thrust, and anything else is incomplete, so a complete frame that cannot hover
     * shows the yellow warning.
     */
    @Override
    protected DroneAssemblyStatus getAssemblyStatus() {
        if (f_97732_.canHover()) {
            return new DroneAssemblyStatus(
                    Component.m_237115_("screen.mhwarfare.assembly.mission_ready"),
                    0xFF58E68A
            );
        }
        if (f_97732_.isFlightReady()) {
            return new DroneAssemblyStatus(
                    Component.m_237115_("screen.mhwarfare.assembly.insufficient_thrust"),
                    0xFFFFCE62
            );
        }
        return new DroneAssemblyStatus(
                Component.m_237115_("screen.mhwarfare.assembly.incomplete"),
                0xFFFF6E74
        );
    }

    /**
     * Several names joined by | are alternative bones for one slot. The middle motors and
     * propellers map to the plain front and back bones, and all four payload slots share the
     * warhead_tm62b and warhead2 alternatives. The switch has no default, so adding a slot
     * constant breaks compilation until it is mapped here.
     */
    private static String boneName(BabaYagaComponentSlot slot) {
        return switch (slot) {
            case MOTOR_FRONT_LEFT -> "motor_front_left";
            case MOTOR_MIDDLE_LEFT -> "motor_front";
            case MOTOR_REAR_LEFT -> "motor_back_left";
            case MOTOR_FRONT_RIGHT -> "motor_front_right";
            case MOTOR_MIDDLE_RIGHT -> "motor_back";
            case MOTOR_REAR_RIGHT -> "motor_back_right";
            case PROPELLER_FRONT_LEFT -> "propeller_front_left";
            case PROPELLER_MIDDLE_LEFT -> "propeller_front";
            case PROPELLER_REAR_LEFT -> "propeller_back_left";
            case PROPELLER_FRONT_RIGHT -> "propeller_front_right";
            case PROPELLER_MIDDLE_RIGHT -> "propeller_back";
            case PROPELLER_REAR_RIGHT -> "propeller_back_right";
            case BATTERY_LEFT -> "battery_left";
            case BATTERY_RIGHT -> "battery_right";
            case CAMERA -> "camera|sensor_pitch|sensor_gimbal";
            case FLIGHT_CONTROLLER -> "flight_controller";
            case CONTROL_LINK -> "control_link";
            case ANTENNA -> "antenna";
            case LANDING_GEAR -> "landing_gear";
            case PAYLOAD_RACK -> "payload_rack";
            case PAYLOAD_1 -> "payload_mount_1|warhead_tm62b|warhead2";
            case PAYLOAD_2 -> "payload_mount_2|warhead_tm62b|warhead2";
            case PAYLOAD_3 -> "payload_mount_3|warhead_tm62b|warhead2";
            case PAYLOAD_4 -> "payload_mount_4|warhead_tm62b|warhead2";
        };
    }

    /**
     * Motor and propeller slots on the same corner share an anchor. Left and right values mirror
     * around 0.5, e.g. front-left 0.76 against front-right 0.24, and a new array is returned on
     * each call, so callers may keep it.
     */
    private static float[] anchor(BabaYagaComponentSlot slot) {
        return switch (slot) {
            case MOTOR_FRONT_LEFT, PROPELLER_FRONT_LEFT -> new float[]{0.76F, 0.34F};
            case MOTOR_MIDDLE_LEFT, PROPELLER_MIDDLE_LEFT -> new float[]{0.81F, 0.49F};
            case MOTOR_REAR_LEFT, PROPELLER_REAR_LEFT -> new float[]{0.70F, 0.65F};
            case MOTOR_FRONT_RIGHT, PROPELLER_FRONT_RIGHT -> new float[]{0.24F, 0.34F};
            case MOTOR_MIDDLE_RIGHT, PROPELLER_MIDDLE_RIGHT -> new float[]{0.19F, 0.49F};
            case MOTOR_REAR_RIGHT, PROPELLER_REAR_RIGHT -> new float[]{0.30F, 0.65F};
            case BATTERY_LEFT -> new float[]{0.52F, 0.40F};
            case BATTERY_RIGHT -> new float[]{0.48F, 0.40F};
            case CAMERA -> new float[]{0.50F, 0.68F};
            case FLIGHT_CONTROLLER, CONTROL_LINK -> new float[]{0.50F, 0.43F};
            case ANTENNA -> new float[]{0.50F, 0.25F};
            case LANDING_GEAR -> new float[]{0.50F, 0.78F};
            case PAYLOAD_RACK -> new float[]{0.50F, 0.61F};
            case PAYLOAD_1 -> new float[]{0.42F, 0.68F};
            case PAYLOAD_2 -> new float[]{0.58F, 0.68F};
            case PAYLOAD_3 -> new float[]{0.54F, 0.72F};
            case PAYLOAD_4 -> new float[]{0.46F, 0.72F};
        };
    }

    /**
     * Prefixes the stat key to form the label's translation key; the value is used as given.
     */
    private static DroneAssemblyStat stat(String key, Component value) {
        return new DroneAssemblyStat(
                Component.m_237115_("screen.mhwarfare.assembly.stat." + key),
                value
        );
    }

    /**
     * Locale.ROOT keeps the decimal point a period regardless of the user's locale; e.g. 12.345
     * becomes "12.3".
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
