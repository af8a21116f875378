/*
 * Server-side control menu for one owned drone, plus a client-side view of its telemetry. On the
 * server, each DataSlot reads live values from the drone, its power and damage systems and its
 * resolved loadout. On the client, the slots only hold the integers received from the server, and
 * typed getters rescale them back into degrees, volts, percent and block coordinates. Button ids
 * from the player pass an ownership check and then go to handlers that change the drone's state,
 * flight physics, autopilot and relay. Several of these handlers first require a non-zero signal
 * strength from calculateSignalStrength. Closing the menu stops the player's view session and
 * drops any direct control.
 */
package net.vallavia.mhwarfare.modules.drones.menu;

import java.util.UUID;

import net.vallavia.mhwarfare.modules.drones.autopilot.DroneRouteData;
import net.vallavia.mhwarfare.modules.drones.autopilot.Sych1RouteAutopilot;
import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1FlightMode;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.vallavia.mhwarfare.modules.drones.physics.Sych1FlightPhysics;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerStatus;
import net.vallavia.mhwarfare.modules.drones.power.DronePowerSystem;
import net.vallavia.mhwarfare.modules.drones.registry.ModMenus;
import net.vallavia.mhwarfare.modules.drones.server.DroneViewSessionManager;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalLink;
import net.vallavia.mhwarfare.modules.electronicwarfare.signal.SignalNetworkService;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no item slots, so the menu's only shared state is the drone reference and the ordered list
 * of integer data slots. Which side it runs on depends only on whether serverDrone is null.
 */
public class DroneControlMenu extends AbstractContainerMenu {
    /**
     * Ids 0 to 7 are single actions. Any id from 8 to 99 falls through to the default branch of
     * the dispatcher and is refused.
     */
    public static final int BUTTON_ENGINE = 0;
    public static final int BUTTON_TAKEOFF_LAND = 1;
    public static final int BUTTON_DIRECT_CONTROL = 2;
    public static final int BUTTON_FLIGHT_MODE = 3;
    public static final int BUTTON_GEAR = 4;

    public static final int BUTTON_ENABLE_DIRECT_CONTROL = 5;
    public static final int BUTTON_TOGGLE_RELAY = 6;
    public static final int BUTTON_PARKING_BRAKE = 7;
    /**
     * A control id is this base plus an 8-bit mask of the INPUT_* flags below, so valid control
     * ids run from 100 to 355.
     */
    public static final int CONTROL_INPUT_BASE = 100;
    /**
     * Each flag is a distinct power of two, so the eight flags OR together into one byte. For
     * example, PITCH_UP with YAW_LEFT gives 1 + 16 = 17, which is sent as id 117.
     */
    public static final int INPUT_PITCH_UP = 1;
    public static final int INPUT_PITCH_DOWN = 2;
    public static final int INPUT_ROLL_LEFT = 4;
    public static final int INPUT_ROLL_RIGHT = 8;
    public static final int INPUT_YAW_LEFT = 16;
    public static final int INPUT_YAW_RIGHT = 32;
    public static final int INPUT_THROTTLE_UP = 64;
    public static final int INPUT_THROTTLE_DOWN = 128;

    /**
     * Present on both sides: on the server it comes from the drone, on the client from the opening
     * buffer.
     */
    private final UUID droneUUID;
    private final String dimensionName;
    @Nullable
    private final Sych1Entity serverDrone;
    @Nullable
    private final DroneLoadoutSpecification loadout;

    private final DataSlot stateData;
    private final DataSlot positionXData;
    private final DataSlot positionYData;
    private final DataSlot positionZData;
    private final DataSlot positionXHighData;
    private final DataSlot positionYHighData;
    private final DataSlot positionZHighData;
    private final DataSlot signalData;
    private final DataSlot directControlData;
    private final DataSlot flightModeData;
    private final DataSlot gearRetractedData;
    private final DataSlot relayInstalledData;
    private final DataSlot relayEnabledData;
    private final DataSlot parkingBrakeData;
    private final DataSlot throttleData;
    private final DataSlot airspeedData;
    private final DataSlot verticalSpeedData;
    private final DataSlot headingData;
    private final DataSlot pitchAngleData;
    private final DataSlot rollAngleData;
    private final DataSlot batteryPercentData;
    private final DataSlot batteryPowerData;
    private final DataSlot batteryRemainingData;
    private final DataSlot batteryVoltageData;
    private final DataSlot batteryCurrentData;
    private final DataSlot batteryTemperatureData;
    private final DataSlot airframeConditionData;
    private final DataSlot windSpeedData;
    private final DataSlot turbulenceData;
    private final DataSlot powerStatusData;
    private final DataSlot powerStartAvailableData;
    private final DataSlot cameraFovData;
    private final DataSlot cameraMaximumZoomData;

    public DroneControlMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // The buffer is read in the same order as the parameters: the UUID first, then the
        // dimension name.
        this(containerId, inventory, null, buffer.m_130259_(), buffer.m_130277_());
    }

    public DroneControlMenu(int containerId, Inventory inventory, Sych1Entity drone) {
        // The dimension name is the string form of the drone level's key, taken from the chain of
        // calls on m_9236_.
        this(containerId, inventory, drone, drone.m_20148_(),
                drone.m_9236_().m_46472_().m_135782_().toString());
    }

    private DroneControlMenu(int containerId, Inventory inventory, @Nullable Sych1Entity serverDrone, UUID droneUUID,
            String dimensionName) {
        super(ModMenus.DRONE_CONTROL.get(), containerId);
        this.serverDrone = serverDrone;
        this.loadout = serverDrone == null ? null
                : DroneLoadoutSpecification.resolveSych1(serverDrone.getFrameStack());
        this.droneUUID = droneUUID;
        this.dimensionName = dimensionName;

        // The state is sent as an enum ordinal, and getDroneState turns it back through
        // Sych1State.fromId.
        this.stateData = createServerDataSlot(() -> serverDrone == null
                ? Sych1State.READY.ordinal()
                : serverDrone.getDroneState().ordinal());
        this.positionXData = createPositionDataSlot(CoordinateAxis.X);
        this.positionYData = createPositionDataSlot(CoordinateAxis.Y);
        this.positionZData = createPositionDataSlot(CoordinateAxis.Z);
        // Slots sync as 16-bit values, so the upper 16 bits of each coordinate go in their own slot.
        this.positionXHighData = createPositionHighDataSlot(CoordinateAxis.X);
        this.positionYHighData = createPositionHighDataSlot(CoordinateAxis.Y);
        this.positionZHighData = createPositionHighDataSlot(CoordinateAxis.Z);
        // Signal strength is computed for the inventory's player, using the same routine the
        // button handlers use.
        this.signalData = createServerDataSlot(() -> calculateSignalStrength(inventory.f_35978_));
        this.directControlData = createServerDataSlot(() -> serverDrone != null
                && Sych1FlightPhysics.isDirectControlEnabled(serverDrone) ? 1 : 0);
        this.flightModeData = createServerDataSlot(() -> serverDrone == null
                ? Sych1FlightMode.STABILIZED.ordinal()
                : Sych1FlightPhysics.getFlightMode(serverDrone).ordinal());
        this.gearRetractedData = createServerDataSlot(() -> serverDrone != null && serverDrone.isGearRetracted() ? 1 : 0);
        this.relayInstalledData = createServerDataSlot(() -> serverDrone != null && serverDrone.hasRelayModule() ? 1 : 0);
        this.relayEnabledData = createServerDataSlot(() -> serverDrone != null && serverDrone.isRelayEnabled() ? 1 : 0);
        this.parkingBrakeData = createServerDataSlot(() -> serverDrone != null
                && Sych1FlightPhysics.isParkingBrakeEnabled(serverDrone) ? 1 : 0);
        this.throttleData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : Sych1FlightPhysics.getThrottlePercent(serverDrone));
        // Airspeed is stored in hundredths. For example, 12.345 blocks per second becomes 1235,
        // and getAirspeed turns that into 12.35.
        this.airspeedData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : Math.round((float) (Sych1FlightPhysics.getAirspeedBlocksPerSecond(serverDrone) * 100.0D)));
        // The vertical component is multiplied by 20 and then stored in hundredths.
        // getVerticalSpeed divides only by 100, so the client sees the value already multiplied by
        // 20.
        this.verticalSpeedData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : Math.round((float) (serverDrone.m_20184_().f_82480_ * 20.0D * 100.0D)));
        this.headingData = createServerDataSlot(() -> {
            if (serverDrone == null) {
                return 0;
            }
            // The value from Mth.m_14177_ can be negative, so 360 is added to make it non-negative
            // before it is kept in tenths. For example, -90.25 becomes 269.75 and is stored as
            // 2698.
            float heading = Mth.m_14177_(serverDrone.m_146908_());
            if (heading < 0.0F) {
                heading += 360.0F;
            }
            return Math.round(heading * 10.0F);
        });
        this.pitchAngleData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : Math.round(Sych1FlightPhysics.getPitchDegrees(serverDrone) * 10.0F));
        this.rollAngleData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : Math.round(Sych1FlightPhysics.getRollDegrees(serverDrone) * 10.0F));
        this.batteryPercentData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : DronePowerSystem.getSnapshot(serverDrone).chargePercent());
        // Watts are capped at Short.MAX_VALUE so that the value fits the 16-bit sync.
        this.batteryPowerData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : Math.min(Short.MAX_VALUE, (int) Math.round(DronePowerSystem.getSnapshot(serverDrone).powerDrawWatts())));
        // Remaining seconds are capped the same way, so anything past 32767 seconds shows as
        // 32767.
        this.batteryRemainingData = createServerDataSlot(() -> serverDrone == null
                ? -1
                : Math.min(Short.MAX_VALUE, DronePowerSystem.getSnapshot(serverDrone).remainingSeconds()));
        // Voltage, current and temperature are all kept in tenths. For example, 22.2 V is stored
        // as 222.
        this.batteryVoltageData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : (int) Math.round(DronePowerSystem.getSnapshot(serverDrone).voltageVolts() * 10.0D));
        this.batteryCurrentData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : (int) Math.round(DronePowerSystem.getSnapshot(serverDrone).currentAmps() * 10.0D));
        this.batteryTemperatureData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : (int) Math.round(DronePowerSystem.getSnapshot(serverDrone).temperatureCelsius() * 10.0D));
        // Condition is stored in thousandths. getAirframeConditionPercent divides by 10 and clamps
        // to 0..100, so 0.873 becomes 873 and then 87.
        this.airframeConditionData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : (int) Math.round(DroneDamageSystem.getOverallCondition(serverDrone) * 1000.0D));
        this.windSpeedData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : (int) Math.round(Sych1FlightPhysics.getWindSpeedMetersPerSecond(serverDrone) * 10.0D));
        this.turbulenceData = createServerDataSlot(() -> serverDrone == null
                ? 0
                : (int) Math.round(Sych1FlightPhysics.getTurbulence(serverDrone) * 1000.0D));
        this.powerStatusData = createServerDataSlot(() -> serverDrone == null
                ? DronePowerStatus.MISSING_BATTERY.ordinal()
                : DronePowerSystem.getSnapshot(serverDrone).status().ordinal());
        this.powerStartAvailableData = createServerDataSlot(() -> serverDrone != null
                && DronePowerSystem.canStartEngine(serverDrone) ? 1 : 0);
        // The field of view is kept in hundredths of a degree, so 72.5 degrees becomes 7250.
        this.cameraFovData = createServerDataSlot(() -> loadout == null
                ? 7200
                : (int) Math.round(loadout.cameraFieldOfViewDegrees() * 100.0D));
        this.cameraMaximumZoomData = createServerDataSlot(() -> loadout == null
                ? 100
                : (int) Math.round(loadout.maximumOpticalZoom() * 100.0D));

        // Both sides build the menu through the same constructor and run this sequence in the same
        // order, so each slot sits at the same position on client and server. The high-half slots
        // come last.
        m_38895_(stateData);
        m_38895_(positionXData);
        m_38895_(positionYData);
        m_38895_(positionZData);
        m_38895_(signalData);
        m_38895_(directControlData);
        m_38895_(flightModeData);
        m_38895_(gearRetractedData);
        m_38895_(relayInstalledData);
        m_38895_(relayEnabledData);
        m_38895_(parkingBrakeData);
        m_38895_(throttleData);
        m_38895_(airspeedData);
        m_38895_(verticalSpeedData);
        m_38895_(headingData);
        m_38895_(pitchAngleData);
        m_38895_(rollAngleData);
        m_38895_(batteryPercentData);
        m_38895_(batteryPowerData);
        m_38895_(batteryRemainingData);
        m_38895_(batteryVoltageData);
        m_38895_(batteryCurrentData);
        m_38895_(batteryTemperatureData);
        m_38895_(airframeConditionData);
        m_38895_(windSpeedData);
        m_38895_(turbulenceData);
        m_38895_(powerStatusData);
        m_38895_(powerStartAvailableData);
        m_38895_(cameraFovData);
        m_38895_(cameraMaximumZoomData);
        m_38895_(positionXHighData);
        m_38895_(positionYHighData);
        m_38895_(positionZHighData);
    }

    // On the server the value comes from the drone; on the client it is whatever was synced.
    private DataSlot createServerDataSlot(IntValueSupplier supplier) {
        return new DataSlot() {
            // Holds the last integer passed to m_6422_. It is read back only when there is no
            // server drone.
            private int clientValue;

            @Override
            public int m_6501_() {
                // On the server the supplier is queried on every read, so each read shows the
                // drone's current value.
                if (serverDrone != null) {
                    return supplier.get();
                }
                return clientValue;
            }

            @Override
            public void m_6422_(int value) {
                clientValue = value;
            }
        };
    }

    /**
     * The whole block coordinate goes into this slot. Only its low 16 bits survive the sync, and
     * the matching high slot carries the rest.
     */
    private DataSlot createPositionDataSlot(CoordinateAxis axis) {
        return createServerDataSlot(() -> {
            if (serverDrone == null) {
                return 0;
            }
            return switch (axis) {
                case X -> serverDrone.m_20183_().m_123341_();
                case Y -> serverDrone.m_20183_().m_123342_();
                case Z -> serverDrone.m_20183_().m_123343_();
            };
        });
    }

    /**
     * The full-width slot built here is only read from inside this supplier. It is never passed to
     * m_38895_.
     */
    private DataSlot createPositionHighDataSlot(CoordinateAxis axis) {
        DataSlot full = createPositionDataSlot(axis);
        // An arithmetic shift keeps the sign. For example, x = -70000 (0xFFFEEE90) gives a high
        // half of -2.
        return createServerDataSlot(() -> full.m_6501_() >> 16);
    }

    /**
     * Every action runs only on the server, for a drone that exists, passes the m_213877_ check
     * and is owned by the player. The client copy always returns false here.
     */
    @Override
    public boolean m_6366_(Player player, int id) {
        if (serverDrone == null || serverDrone.m_213877_()) {
            return false;
        }

        if (!serverDrone.isOwnedBy(player)) {
            return false;
        }

        // Ids above CONTROL_INPUT_BASE carry a bitmask of INPUT_* flags.
        if (id >= CONTROL_INPUT_BASE && id <= CONTROL_INPUT_BASE + 255) {
            // Subtracting the base leaves the raw flag mask, from 0 to 255.
            return handleControlInput(player, id - CONTROL_INPUT_BASE);
        }

        // DIRECT_CONTROL flips the current setting, while ENABLE_DIRECT_CONTROL can only switch it
        // on.
        return switch (id) {
            case BUTTON_ENGINE -> handleEngineButton(player);
            case BUTTON_TAKEOFF_LAND -> handleTakeoffLandingButton(player);
            case BUTTON_DIRECT_CONTROL -> toggleDirectControl(player);
            case BUTTON_ENABLE_DIRECT_CONTROL -> setDirectControl(player, true);
            case BUTTON_FLIGHT_MODE -> toggleFlightMode();
            case BUTTON_GEAR -> toggleLandingGear(player);
            case BUTTON_TOGGLE_RELAY -> toggleRelay();
            case BUTTON_PARKING_BRAKE -> toggleParkingBrake(player);
            default -> false;
        };
    }

    /**
     * Reads the current setting and asks setDirectControl for the opposite one, so every rule of
     * that method applies here as well.
     */
    private boolean toggleDirectControl(Player player) {
        if (serverDrone == null) {
            return false;
        }

        return setDirectControl(player, !Sych1FlightPhysics.isDirectControlEnabled(serverDrone));
    }

    /**
     * Refused unless the drone's state reports supportsDirectControl.
     */
    private boolean setDirectControl(Player player, boolean enabled) {
        if (serverDrone == null || !isDirectControlState(serverDrone.getDroneState())) {
            return false;
        }

        // With no signal, direct control is forced off even when the request was to enable it, and
        // the call reports failure.
        if (calculateSignalStrength(player) <= 0) {
            Sych1FlightPhysics.setDirectControlEnabled(serverDrone, false);
            return false;
        }

        // The route is disabled whether direct control is being switched on or off.
        DroneRouteData.setEnabled(serverDrone, false);
        Sych1FlightPhysics.setDirectControlEnabled(serverDrone, enabled);
        return true;
    }

    /**
     * Disables the route first and then flips the flight mode. No signal check is made.
     */
    private boolean toggleFlightMode() {
        if (serverDrone == null) {
            return false;
        }

        DroneRouteData.setEnabled(serverDrone, false);
        Sych1FlightPhysics.toggleFlightMode(serverDrone);
        return true;
    }

    /**
     * Switching the relay off is always allowed. Switching it on also needs avionics power.
     */
    private boolean toggleRelay() {
        if (serverDrone == null || !serverDrone.hasRelayModule()) {
            return false;
        }
        if (!serverDrone.isRelayEnabled()
                && !DronePowerSystem.hasAvionicsPower(serverDrone)) {
            return false;
        }
        return serverDrone.toggleRelay();
    }

    /**
     * Only works while FLYING and with signal. The return value reports that the request was
     * handled, not which way the gear moved.
     */
    private boolean toggleLandingGear(Player player) {
        if (serverDrone == null || serverDrone.getDroneState() != Sych1State.FLYING
                || calculateSignalStrength(player) <= 0) {
            return false;
        }

        // Retracting the gear also releases the parking brake. Together with the check in
        // toggleParkingBrake, this means the brake is only ever set while the gear is down.
        boolean retracted = serverDrone.toggleGear();
        if (retracted) {
            Sych1FlightPhysics.setParkingBrakeEnabled(serverDrone, false);
        }
        return true;
    }

    /**
     * Refused while the gear is retracted, so the brake cannot be set with the gear up.
     */
    private boolean toggleParkingBrake(Player player) {
        if (serverDrone == null || calculateSignalStrength(player) <= 0 || serverDrone.isGearRetracted()) {
            return false;
        }

        Sych1FlightPhysics.setParkingBrakeEnabled(serverDrone,
                !Sych1FlightPhysics.isParkingBrakeEnabled(serverDrone));
        return true;
    }

    /**
     * Runs on every control packet. Input is refused unless the state allows direct control and
     * direct control is already on.
     */
    private boolean handleControlInput(Player player, int mask) {
        if (serverDrone == null || !isDirectControlState(serverDrone.getDroneState())) {
            return false;
        }

        if (!Sych1FlightPhysics.isDirectControlEnabled(serverDrone)) {
            return false;
        }

        // A lost signal switches direct control off, so later inputs are refused until it is
        // enabled again.
        if (calculateSignalStrength(player) <= 0) {
            Sych1FlightPhysics.setDirectControlEnabled(serverDrone, false);
            return false;
        }

        // Each axis becomes -1, 0 or +1. Roll and yaw treat RIGHT as the positive side. For
        // example, mask 17 gives pitch 1, yaw -1 and roll 0.
        float pitch = getAxisValue(mask, INPUT_PITCH_UP, INPUT_PITCH_DOWN);
        float roll = getAxisValue(mask, INPUT_ROLL_RIGHT, INPUT_ROLL_LEFT);
        float yaw = getAxisValue(mask, INPUT_YAW_RIGHT, INPUT_YAW_LEFT);
        float throttle = getAxisValue(mask, INPUT_THROTTLE_UP, INPUT_THROTTLE_DOWN);
        // An empty mask only zeroes the inputs. Any pressed key also disengages the route
        // autopilot.
        if (mask != 0) {
            Sych1RouteAutopilot.disengage(serverDrone);
            Sych1FlightPhysics.setDirectControlEnabled(serverDrone, true);
        }

        // Runs for every accepted packet, so a mask of 0 sets all four axes to zero.
        Sych1FlightPhysics.setControlInputs(serverDrone, pitch, roll, yaw, throttle);
        return true;
    }

    /**
     * If both bits or neither bit is set, the axis is 0. For example, mask 3 cancels pitch up
     * against pitch down.
     */
    private float getAxisValue(int mask, int positiveBit, int negativeBit) {
        boolean positive = (mask & positiveBit) != 0;
        boolean negative = (mask & negativeBit) != 0;
        if (positive == negative) {
            return 0.0F;
        }
        return positive ? 1.0F : -1.0F;
    }

    /**
     * READY starts the engine when the battery allows it. IDLE_ON_GROUND stops the engine and
     * disengages the autopilot. Any other state is refused.
     */
    private boolean handleEngineButton(Player player) {
        if (serverDrone == null) {
            return false;
        }

        Sych1State state = serverDrone.getDroneState();
        if (state == Sych1State.READY) {
            if (!DronePowerSystem.canStartEngine(serverDrone)) {
                // The translated key is sent to the player in red through m_5661_ with the flag
                // set to true, and the button reports failure.
                player.m_5661_(Component.m_237115_("message.mhwarfare.battery_cannot_start")
                        .m_130940_(ChatFormatting.RED), true);
                return false;
            }
            serverDrone.setDroneState(Sych1State.ENGINE_STARTING);
            return true;
        }

        // Stopping the engine does not check battery power.
        if (state == Sych1State.IDLE_ON_GROUND) {
            Sych1RouteAutopilot.disengage(serverDrone);
            serverDrone.setDroneState(Sych1State.ENGINE_STOPPING);
            return true;
        }

        return false;
    }

    /**
     * IDLE_ON_GROUND with start power goes to GROUND_TAKEOFF. FLYING with the gear down goes to
     * LANDING. Any other state is refused.
     */
    private boolean handleTakeoffLandingButton(Player player) {
        if (serverDrone == null) {
            return false;
        }

        Sych1State state = serverDrone.getDroneState();
        if (state == Sych1State.IDLE_ON_GROUND) {
            if (!DronePowerSystem.canStartEngine(serverDrone)) {
                player.m_5661_(Component.m_237115_("message.mhwarfare.battery_cannot_start")
                        .m_130940_(ChatFormatting.RED), true);
                return false;
            }
            // The state is set before prepareGroundTakeoff is called for the drone.
            serverDrone.setDroneState(Sych1State.GROUND_TAKEOFF);
            Sych1FlightPhysics.prepareGroundTakeoff(serverDrone);
            return true;
        }

        // Landing is refused while the gear is retracted.
        if (state == Sych1State.FLYING && !serverDrone.isGearRetracted()) {
            Sych1RouteAutopilot.disengage(serverDrone);
            serverDrone.setDroneState(Sych1State.LANDING);
            return true;
        }

        return false;
    }

    /**
     * Returns a value from 0 to 100. It is 0 without avionics power, or when the m_9236_ results
     * of the player and the drone differ (compared by reference).
     */
    private int calculateSignalStrength(Player player) {
        if (serverDrone == null) {
            return 0;
        }

        if (!DronePowerSystem.hasAvionicsPower(serverDrone)) {
            return 0;
        }

        if (player.m_9236_() != serverDrone.m_9236_()) {
            return 0;
        }

        // A routed link whose source node is this player takes precedence over distance. Its
        // rounded strength is clamped to 0..100, or 0 when the link is disconnected.
        if (player.m_20194_() != null) {
            SignalLink routedLink = SignalNetworkService.get(player.m_20194_())
                    .getDroneControlLink(serverDrone.m_20148_())
                    .orElse(null);
            if (routedLink != null && player.m_20148_().equals(routedLink.sourceNodeId())) {
                return routedLink.isConnected()
                        ? Mth.m_14045_((int) Math.round(routedLink.strengthPercent()), 0, 100)
                        : 0;
            }
        }

        // Without a matching link, the signal falls off linearly with distance up to the loadout
        // range, scaled by the damage signal factor.
        double distance = player.m_20270_(serverDrone);
        double maximumDistance = loadout == null
                ? 0.0D
                : loadout.signalRangeBlocks() * DroneDamageSystem.signalFactor(serverDrone);
        if (maximumDistance <= 0.0D) {
            return 0;
        }
        // For example, a range of 200 with a factor of 0.5 gives 100 blocks, so at a distance of
        // 25 the signal is 75. Beyond 100 blocks the result clamps to 0.
        double signal = 100.0D - (distance / maximumDistance) * 100.0D;
        return Mth.m_14045_((int) signal, 0, 100);
    }

    /**
     * There are no item slots, so a shift-move always yields the empty stack.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client copy has no drone to check, so it always reports valid.
        if (serverDrone == null) {
            return true;
        }
        return !serverDrone.m_213877_()
                && serverDrone.m_6084_()
                && serverDrone.isOwnedBy(player);
    }

    /**
     * Ending the session always clears direct control and the stored inputs, so the drone keeps no
     * held keys after the menu closes.
     */
    @Override
    public void m_6877_(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            DroneViewSessionManager.stop(serverPlayer);
        }
        if (serverDrone != null) {
            Sych1FlightPhysics.setDirectControlEnabled(serverDrone, false);
            Sych1FlightPhysics.clearControlInputs(serverDrone);
        }
        super.m_6877_(player);
    }

    public UUID getDroneUUID() {
        return droneUUID;
    }

    @Nullable
    public Sych1Entity getServerDrone() {
        return serverDrone;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    /**
     * The getters below read the synced integers and undo the server's scaling.
     */
    public Sych1State getDroneState() {
        return Sych1State.fromId(stateData.m_6501_());
    }

    /**
     * Rebuilds the full coordinate from its high and low halves. The mask keeps only the low 16
     * bits, so a negative low half cannot overwrite the high half. For example, (-2 << 16) |
     * 0xEE90 gives -70000.
     */
    public int getPositionX() {
        return (positionXHighData.m_6501_() << 16) | (positionXData.m_6501_() & 0xFFFF);
    }

    public int getPositionY() {
        return (positionYHighData.m_6501_() << 16) | (positionYData.m_6501_() & 0xFFFF);
    }

    public int getPositionZ() {
        return (positionZHighData.m_6501_() << 16) | (positionZData.m_6501_() & 0xFFFF);
    }

    public int getSignalStrength() {
        return signalData.m_6501_();
    }

    public boolean isDirectControlEnabled() {
        return directControlData.m_6501_() != 0;
    }

    public Sych1FlightMode getFlightMode() {
        return Sych1FlightMode.fromId(flightModeData.m_6501_());
    }

    public boolean isGearRetracted() {
        return gearRetractedData.m_6501_() != 0;
    }

    public boolean hasRelayModule() {
        return relayInstalledData.m_6501_() != 0;
    }

    public boolean isRelayEnabled() {
        return relayEnabledData.m_6501_() != 0;
    }

    public boolean isParkingBrakeEnabled() {
        return parkingBrakeData.m_6501_() != 0;
    }

    public int getThrottlePercent() {
        return throttleData.m_6501_();
    }

    /**
     * Divides the stored hundredths by 100.
     */
    public float getAirspeed() {
        return airspeedData.m_6501_() / 100.0F;
    }

    /**
     * Divides only by 100, so the factor of 20 applied on the server is kept.
     */
    public float getVerticalSpeed() {
        return verticalSpeedData.m_6501_() / 100.0F;
    }

    /**
     * Tenths of a degree, from 0 up to just under 360.
     */
    public float getHeadingDegrees() {
        return headingData.m_6501_() / 10.0F;
    }

    public float getPitchDegrees() {
        return pitchAngleData.m_6501_() / 10.0F;
    }

    public float getRollDegrees() {
        return rollAngleData.m_6501_() / 10.0F;
    }

    public int getBatteryPercent() {
        return batteryPercentData.m_6501_();
    }

    /**
     * Can never show more than Short.MAX_VALUE watts.
     */
    public int getBatteryPowerWatts() {
        return batteryPowerData.m_6501_();
    }

    /**
     * Can never show more than 32767 seconds.
     */
    public int getBatteryRemainingSeconds() {
        return batteryRemainingData.m_6501_();
    }

    public double getBatteryVoltage() {
        return batteryVoltageData.m_6501_() / 10.0D;
    }

    public double getBatteryCurrent() {
        return batteryCurrentData.m_6501_() / 10.0D;
    }

    public double getBatteryTemperature() {
        return batteryTemperatureData.m_6501_() / 10.0D;
    }

    /**
     * For example, 873 thousandths becomes 87.3 and rounds to 87 percent.
     */
    public int getAirframeConditionPercent() {
        return Mth.m_14045_((int) Math.round(airframeConditionData.m_6501_() / 10.0D), 0, 100);
    }

    public double getWindSpeed() {
        return windSpeedData.m_6501_() / 10.0D;
    }

    /**
     * Uses the same thousandths-to-percent conversion and clamping as the airframe condition.
     */
    public int getTurbulencePercent() {
        return Mth.m_14045_((int) Math.round(turbulenceData.m_6501_() / 10.0D), 0, 100);
    }

    public DronePowerStatus getPowerStatus() {
        return DronePowerStatus.fromId(powerStatusData.m_6501_());
    }

    public boolean hasStartPower() {
        return powerStartAvailableData.m_6501_() != 0;
    }

    public double getCameraFieldOfViewDegrees() {
        return cameraFovData.m_6501_() / 100.0D;
    }

    /**
     * Never below 1x, even when the synced value is 0.
     */
    public double getCameraMaximumZoom() {
        return Math.max(1.0D, cameraMaximumZoomData.m_6501_() / 100.0D);
    }

    /**
     * The client-side check for the engine button uses the synced state and start power, matching
     * the two branches of handleEngineButton.
     */
    public boolean canUseEngineButton() {
        Sych1State state = getDroneState();
        return (state == Sych1State.READY && hasStartPower()) || state == Sych1State.IDLE_ON_GROUND;
    }

    /**
     * Mirrors handleTakeoffLandingButton: takeoff from idle with start power, or landing while
     * flying with the gear down.
     */
    public boolean canUseTakeoffLandingButton() {
        Sych1State state = getDroneState();
        return (state == Sych1State.IDLE_ON_GROUND && hasStartPower())
                || (state == Sych1State.FLYING && !isGearRetracted());
    }

    /**
     * Uses the synced signal value, which was computed on the server by calculateSignalStrength.
     */
    public boolean canToggleDirectControl() {
        return isDirectControlState(getDroneState()) && getSignalStrength() > 0;
    }

    /**
     * Turning the relay off only needs the module. Turning it on also requires a power status
     * other than DEPLETED and MISSING_BATTERY.
     */
    public boolean canToggleRelay() {
        DronePowerStatus status = getPowerStatus();
        return hasRelayModule()
                && (isRelayEnabled()
                || status != DronePowerStatus.DEPLETED && status != DronePowerStatus.MISSING_BATTERY);
    }

    public boolean canToggleGear() {
        return getDroneState() == Sych1State.FLYING && getSignalStrength() > 0;
    }

    /**
     * Also blocks the FOLDED, DEPLOYING and DISABLED states, besides requiring the gear down and a
     * signal.
     */
    public boolean canToggleParkingBrake() {
        Sych1State state = getDroneState();
        return !isGearRetracted()
                && getSignalStrength() > 0
                && state != Sych1State.FOLDED
                && state != Sych1State.DEPLOYING
                && state != Sych1State.DISABLED;
    }

    /**
     * Shared by both sides, so the server handlers and the client button checks use the same state
     * rule.
     */
    private static boolean isDirectControlState(Sych1State state) {
        return state.supportsDirectControl();
    }

    /**
     * A lambda that returns a primitive int, called on each server-side read of a slot.
     */
    @FunctionalInterface
    private interface IntValueSupplier {
        int get();
    }

    /**
     * Picks which block coordinate a position slot reads.
     */
    private enum CoordinateAxis {
        X,
        Y,
        Z
    }
}
