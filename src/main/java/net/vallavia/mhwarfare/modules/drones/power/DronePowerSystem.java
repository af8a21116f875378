/*
 * Runs the per-tick electrical and thermal model for a drone battery and keeps its state in the
 * drone's persistent data. Every public entry point first builds a RuntimeState through loadState
 * or the saved tag; tick and charge then change it and write it back with save, while the
 * read-only queries only turn it into a PowerSnapshot. Until the first save, energy and
 * temperature come from the battery data on the frame item; storeChargeInFrame and charge copy
 * them back to the frame.
 */
package net.vallavia.mhwarfare.modules.drones.power;

import net.vallavia.mhwarfare.modules.drones.damage.DroneDamageSystem;
import net.vallavia.mhwarfare.modules.drones.damage.DroneSubsystem;
import net.vallavia.mhwarfare.modules.drones.data.DroneBatteryData;
import net.vallavia.mhwarfare.modules.drones.energy.DroneEnergySourceType;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1State;
import net.vallavia.mhwarfare.modules.drones.physics.DroneBalance;
import net.vallavia.mhwarfare.modules.drones.physics.DroneLoadoutSpecification;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class DronePowerSystem {
    private static final String POWER_TAG = "MHDronesPowerSystem";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_INITIALIZED = "Initialized";
    private static final String TAG_ENERGY_WH = "EnergyWh";
    private static final String TAG_CAPACITY_WH = "CapacityWh";
    private static final String TAG_POWER_DRAW_W = "PowerDrawWatts";
    private static final String TAG_REMAINING_SECONDS = "RemainingSeconds";
    private static final String TAG_VOLTAGE_V = "VoltageVolts";
    private static final String TAG_CURRENT_A = "CurrentAmps";
    private static final String TAG_TEMPERATURE_C = "TemperatureC";
    private static final int DATA_VERSION = 2;
    /**
     * One tick is taken as 0.05 s; all drain and heating per call assume this step.
     */
    private static final double TICK_SECONDS = 0.05D;
    private static final double MINIMUM_START_CHARGE_FRACTION = 0.01D;
    private static final double MINIMUM_START_ENERGY_WH = 0.5D;
    /**
     * Starting is blocked at or above 82 °C, and tick applies battery damage from the same
     * threshold.
     */
    private static final double MAXIMUM_START_TEMPERATURE_C = 82.0D;
    private static final double ABSOLUTE_FAILURE_TEMPERATURE_C = 96.0D;

    private DronePowerSystem() {
    }

    /**
     * The power actually delivered is the smallest of the requested power, the voltage and current
     * limit scaled by the better of the two charge factors, and the energy left in the battery. It
     * is then drained, heats the pack, is saved, and may damage or disable the drone.
     */
    public static PowerSnapshot tick(Sych1Entity drone, DroneLoadoutSpecification loadout, double throttleFraction) {
        RuntimeState state = loadState(drone, loadout);
        double charge = state.stateOfCharge();
        double chargePropulsionFactor = DronePowerMath.propulsionPowerFactor(charge);
        double chargeControlFactor = DronePowerMath.controlPowerFactor(charge);
        double batteryCondition = DroneDamageSystem.batteryFactor(drone);
        double thermalFactor = DronePowerMath.thermalPowerFactor(state.temperatureCelsius);

        double requestedPower = calculateRequestedPower(drone, throttleFraction, loadout.availableElectricalPowerWatts());
        double openCircuitVoltage = DronePowerMath.openCircuitVoltage(loadout.nominalVoltage(), charge);
        // Battery damage and heat both lower the current ceiling; at 92 °C the thermal factor, and
        // so the limit, is zero.
        double currentLimit = loadout.maximumCurrentAmps() * batteryCondition * thermalFactor;
        // A worn pack has higher resistance, divided by at least 0.22, and above 45 °C resistance
        // grows 0.6% per degree. Example: condition 0.5 at 65 °C gives twice the base resistance
        // times 1.12.
        double resistance = (loadout.internalResistanceOhms() / Math.max(0.22D, batteryCondition))
                * (1.0D + Math.max(0.0D, state.temperatureCelsius - 45.0D) * 0.006D);
        double requestedCurrent = openCircuitVoltage <= 0.0D
                ? 0.0D
                : Math.min(currentLimit, requestedPower / openCircuitVoltage);
        // Voltage sag under load, never below zero.
        double terminalVoltage = Math.max(0.0D, openCircuitVoltage - requestedCurrent * resistance);

        double electricalLimit = terminalVoltage * currentLimit;
        double deliveryLimit = Math.min(loadout.availableElectricalPowerWatts(), electricalLimit)
                * Math.max(chargePropulsionFactor, chargeControlFactor);
        // Power that would empty the stored energy in one tick; 0.01 Wh allows 0.01 * 3600 / 0.05
        // = 720 W.
        double energyLimitedPower = (state.energyWattHours * 3600.0D) / TICK_SECONDS;
        double deliveredPower = Math.min(requestedPower, Math.min(Math.max(0.0D, deliveryLimit), Math.max(0.0D, energyLimitedPower)));
        // Below 0.25 V no current is reported, so a collapsed voltage does not give a huge
        // division result.
        double deliveredCurrent = terminalVoltage <= 0.25D ? 0.0D : deliveredPower / terminalVoltage;

        // The balance multiplier scales only what the battery loses, not the reported draw;
        // consumeWattHours floors the result at zero if the scaled drain is larger than what is
        // left.
        state.energyWattHours = DronePowerMath.consumeWattHours(
                state.energyWattHours,
                deliveredPower * DroneBalance.batteryDrainMultiplier(),
                TICK_SECONDS
        );
        state.powerDrawWatts = deliveredPower;
        state.voltageVolts = terminalVoltage;
        state.currentAmps = deliveredCurrent;
        updateTemperature(drone, loadout, state, resistance, deliveredPower, deliveredCurrent);
        state.remainingSeconds = DronePowerMath.estimateRemainingSeconds(state.energyWattHours, deliveredPower);
        state.save(drone);

        // Damage per tick grows with each degree over 81 °C: 82 °C applies 0.000025 and 90 °C
        // applies 0.000225.
        if (state.temperatureCelsius >= MAXIMUM_START_TEMPERATURE_C) {
            DroneDamageSystem.damage(
                    drone,
                    DroneSubsystem.BATTERY,
                    (state.temperatureCelsius - (MAXIMUM_START_TEMPERATURE_C - 1.0D)) * 0.000025D
            );
        }
        if (state.temperatureCelsius >= ABSOLUTE_FAILURE_TEMPERATURE_C) {
            DroneDamageSystem.disable(drone, "battery_overheat");
        }

        // Battery condition is read again here, since the overheat damage above may have lowered
        // it.
        return state.snapshot(loadout, DroneDamageSystem.batteryFactor(drone));
    }

    /**
     * With an initialized tag, the snapshot uses the saved values and the saved capacity as they
     * are, without rescaling and without writing anything. Otherwise it falls back to loadState,
     * which seeds from the frame item, again without saving.
     */
    public static PowerSnapshot getSnapshot(Sych1Entity drone) {
        CompoundTag powerTag = drone.getPersistentData().m_128469_(POWER_TAG);
        if (powerTag.m_128471_(TAG_INITIALIZED)) {
            double capacity = sanitize(powerTag.m_128459_(TAG_CAPACITY_WH));
            DroneLoadoutSpecification loadout = DroneLoadoutSpecification.resolveSych1(drone.getFrameStack());
            return new RuntimeState(
                    clamp(sanitize(powerTag.m_128459_(TAG_ENERGY_WH)), 0.0D, capacity),
                    capacity,
                    sanitize(powerTag.m_128459_(TAG_POWER_DRAW_W)),
                    powerTag.m_128441_(TAG_REMAINING_SECONDS)
                            ? powerTag.m_128451_(TAG_REMAINING_SECONDS)
                            : -1,
                    sanitize(powerTag.m_128459_(TAG_VOLTAGE_V)),
                    sanitize(powerTag.m_128459_(TAG_CURRENT_A)),
                    powerTag.m_128441_(TAG_TEMPERATURE_C)
                            ? clampTemperature(powerTag.m_128459_(TAG_TEMPERATURE_C))
                            : 20.0D
            ).snapshot(loadout, DroneDamageSystem.batteryFactor(drone));
        }

        return loadState(drone, DroneLoadoutSpecification.resolveSych1(drone.getFrameStack()))
                .snapshot(DroneLoadoutSpecification.resolveSych1(drone.getFrameStack()), DroneDamageSystem.batteryFactor(drone));
    }

    /**
     * The energy minimum is the larger of 0.5 Wh and 1% of capacity: a 100 Wh pack needs 1 Wh, a
     * 20 Wh pack 0.5 Wh. Only an electric battery source can start.
     */
    public static boolean canStartEngine(Sych1Entity drone) {
        PowerSnapshot snapshot = getSnapshot(drone);
        return DroneDamageSystem.canStart(drone)
                && snapshot.energySourceType() == DroneEnergySourceType.ELECTRIC_BATTERY
                && snapshot.temperatureCelsius() < MAXIMUM_START_TEMPERATURE_C
                && snapshot.capacityWattHours() > 0.0D
                && snapshot.storedEnergyWattHours() >= Math.max(MINIMUM_START_ENERGY_WH, snapshot.capacityWattHours() * MINIMUM_START_CHARGE_FRACTION);
    }

    /**
     * Applies the same heat, capacity and energy rules as canStartEngine, but reads the battery on
     * a frame item instead of the entity's saved state.
     */
    public static boolean canHandLaunch(ItemStack frameStack) {
        ItemStack battery = DroneBatteryData.getBattery(frameStack);
        double capacity = DroneBatteryData.getCapacityWattHours(battery);
        double energy = DroneBatteryData.getStoredEnergyWattHours(battery);
        return DroneDamageSystem.isFrameFlightworthy(frameStack)
                && DroneBatteryData.getTemperatureCelsius(battery) < MAXIMUM_START_TEMPERATURE_C
                && capacity > 0.0D
                && energy >= Math.max(MINIMUM_START_ENERGY_WH, capacity * MINIMUM_START_CHARGE_FRACTION);
    }

    /**
     * Both the damage-based control factor and the charge-, heat- and condition-scaled control
     * power factor must be above 0.05.
     */
    public static boolean hasAvionicsPower(Sych1Entity drone) {
        return DroneDamageSystem.controlFactor(drone) > 0.05D && getSnapshot(drone).controlPowerFactor() > 0.05D;
    }

    /**
     * Returns the watt-hours actually taken, limited by the free room in the pack. It returns 0
     * and changes nothing for a null drone, when either entity check holds, for non-positive
     * input, or when the room is 0.0001 Wh or less.
     */
    public static double charge(Sych1Entity drone, double offeredWattHours) {
        if (drone == null || drone.m_213877_() || drone.m_9236_().f_46443_) {
            return 0.0D;
        }
        double offered = sanitize(offeredWattHours);
        if (offered <= 0.0D) {
            return 0.0D;
        }

        DroneLoadoutSpecification loadout = DroneLoadoutSpecification.resolveSych1(drone.getFrameStack());
        RuntimeState state = loadState(drone, loadout);
        double accepted = Math.min(offered, Math.max(0.0D, state.capacityWattHours - state.energyWattHours));
        if (accepted <= 0.0001D) {
            return 0.0D;
        }

        state.energyWattHours += accepted;
        state.powerDrawWatts = 0.0D;
        state.currentAmps = 0.0D;
        // Charging warms the pack by 5 °C per full capacity added; 10 Wh into a 100 Wh pack adds
        // 0.5 °C. The capacity floor of 1 keeps the division bounded.
        state.temperatureCelsius = clampTemperature(state.temperatureCelsius + (accepted / Math.max(1.0D, state.capacityWattHours)) * 5.0D);
        state.remainingSeconds = -1;
        state.save(drone);

        // The changes are made on updatedFrame, which is set back on the drone only when
        // setFrameStoredEnergyWattHours returns true.
        ItemStack updatedFrame = drone.getFrameStack().m_41777_();
        if (DroneBatteryData.setFrameStoredEnergyWattHours(updatedFrame, state.energyWattHours)) {
            DroneBatteryData.setFrameTemperatureCelsius(updatedFrame, state.temperatureCelsius);
            drone.setFrameStack(updatedFrame);
        }
        return accepted;
    }

    /**
     * Writes the current snapshot's energy and temperature onto the given stack; a null or
     * empty-checked stack is left alone.
     */
    public static void storeChargeInFrame(Sych1Entity drone, ItemStack frameStack) {
        if (drone == null || frameStack == null || frameStack.m_41619_()) {
            return;
        }

        PowerSnapshot snapshot = getSnapshot(drone);
        DroneBatteryData.setFrameStoredEnergyWattHours(frameStack, snapshot.storedEnergyWattHours());
        DroneBatteryData.setFrameTemperatureCelsius(frameStack, snapshot.temperatureCelsius());
    }

    /**
     * Before the first save, energy and temperature come from the frame item's battery data. After
     * that, saved energy is rescaled when the loadout capacity changed by more than 0.001 Wh: 40
     * of 80 Wh becomes 50 Wh for a 100 Wh pack. Energy is then clamped to the current capacity.
     */
    private static RuntimeState loadState(Sych1Entity drone, DroneLoadoutSpecification loadout) {
        CompoundTag root = drone.getPersistentData();
        CompoundTag powerTag = root.m_128469_(POWER_TAG);
        double capacity = sanitize(loadout.batteryCapacityWattHours());
        boolean initialized = powerTag.m_128471_(TAG_INITIALIZED);
        double energy;
        if (!initialized) {
            energy = DroneBatteryData.getFrameStoredEnergyWattHours(drone.getFrameStack());
        } else {
            energy = sanitize(powerTag.m_128459_(TAG_ENERGY_WH));
            double savedCapacity = sanitize(powerTag.m_128459_(TAG_CAPACITY_WH));
            if (savedCapacity > 0.0D && capacity > 0.0D && Math.abs(savedCapacity - capacity) > 0.001D) {
                energy = energy / savedCapacity * capacity;
            }
        }

        // A saved tag without a temperature entry starts at 20 °C.
        double temperature = initialized
                ? powerTag.m_128441_(TAG_TEMPERATURE_C) ? clampTemperature(powerTag.m_128459_(TAG_TEMPERATURE_C)) : 20.0D
                : DroneBatteryData.getFrameTemperatureCelsius(drone.getFrameStack());
        RuntimeState state = new RuntimeState(
                clamp(energy, 0.0D, capacity),
                capacity,
                sanitize(powerTag.m_128459_(TAG_POWER_DRAW_W)),
                powerTag.m_128441_(TAG_REMAINING_SECONDS)
                        ? powerTag.m_128451_(TAG_REMAINING_SECONDS)
                        : -1,
                sanitize(powerTag.m_128459_(TAG_VOLTAGE_V)),
                sanitize(powerTag.m_128459_(TAG_CURRENT_A)),
                temperature
        );
        return state;
    }

    private static void updateTemperature(Sych1Entity drone,
                                          DroneLoadoutSpecification loadout,
                                          RuntimeState state,
                                          double resistanceOhms,
                                          double deliveredPowerWatts,
                                          double currentAmps) {
        // Ambient starts at 20 °C, drops 0.0065 °C per unit of m_20186_ above 63, and drops
        // another 3 °C when level.m_46471_() is true.
        double ambient = 20.0D;
        if (drone.m_9236_() instanceof ServerLevel level) {
            ambient = 20.0D - Math.max(0.0D, drone.m_20186_() - 63.0D) * 0.0065D;
            if (level.m_46471_()) {
                ambient -= 3.0D;
            }
        }

        // Cooling grows with this airspeed value only up to 35.
        double airspeed = drone.m_20184_().m_82553_() * 20.0D;
        double resistiveHeat = currentAmps * currentAmps * resistanceOhms;
        double controllerHeat = deliveredPowerWatts * 0.012D;
        // Cooling is proportional to the excess over ambient: 0.75 W per degree at rest, up to 4.6
        // W per degree at airspeed 35. Below ambient the term is zero, so the pack does not warm
        // toward ambient here.
        double coolingWatts = Math.max(0.0D, state.temperatureCelsius - ambient)
                * (0.75D + Math.min(35.0D, airspeed) * 0.11D);
        // Heat capacity is at least 1800 J per degree. Example: 10 °C over ambient at rest is 7.5
        // W of cooling, giving about -0.0002 °C per tick.
        double thermalCapacity = Math.max(1800.0D, loadout.batteryCapacityWattHours() * 7.0D);
        double temperatureChange = ((resistiveHeat + controllerHeat - coolingWatts) / thermalCapacity) * TICK_SECONDS;
        state.temperatureCelsius = clampTemperature(state.temperatureCelsius + temperatureChange);
    }

    /**
     * Returns a demand in watts from the flight state plus any relay draw. For the three flight
     * states it is 34 W plus maximum power times throttle to the power 1.55: half throttle with
     * 1000 W available gives about 375.5 W.
     */
    private static double calculateRequestedPower(Sych1Entity drone,
                                                  double throttleFraction,
                                                  double maximumElectricalPowerWatts) {
        Sych1State state = drone.getDroneState();
        double throttle = clamp(throttleFraction, 0.0D, 1.0D);
        double maximumPower = sanitize(maximumElectricalPowerWatts);
        // Relay power is added only while the relay is fitted and enabled and the drone is not
        // DISABLED.
        double relayPower = drone.hasRelayModule() && drone.isRelayEnabled() && drone.getDroneState() != Sych1State.DISABLED
                ? SychRelayModulePowerProfile.activePowerDrawWatts()
                : 0.0D;

        // The switch has no default, so a new Sych1State constant will not compile until it is
        // given a power value here.
        double basePower = switch (state) {
            case FOLDED -> 0.0D;
            case DEPLOYING -> 4.0D;
            case READY -> 1.5D;
            case ENGINE_STARTING -> 140.0D;
            case IDLE_ON_GROUND -> 85.0D;
            case HAND_LAUNCHING, GROUND_TAKEOFF, FLYING -> 34.0D + maximumPower * Math.pow(throttle, 1.55D);
            case LANDING -> 180.0D;
            case ENGINE_STOPPING -> 18.0D;
            case DISABLED -> 0.0D;
        };

        return relayPower + basePower;
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record PowerSnapshot(
            double storedEnergyWattHours,
            double capacityWattHours,
            double powerDrawWatts,
            int remainingSeconds,
            double propulsionPowerFactor,
            double controlPowerFactor,
            DronePowerStatus status,
            double voltageVolts,
            double currentAmps,
            double temperatureCelsius,
            double thermalPowerFactor,
            DroneEnergySourceType energySourceType
    ) {
        /**
         * Rounded percentage; 0 when there is no capacity.
         */
        public int chargePercent() {
            if (this.capacityWattHours <= 0.0D) {
                return 0;
            }
            return (int) Math.round((this.storedEnergyWattHours / this.capacityWattHours) * 100.0D);
        }
    }

    /**
     * Mutable working copy of the saved power tag, built fresh on every call and written back only
     * by save.
     */
    private static final class RuntimeState {
        private double energyWattHours;
        private final double capacityWattHours;
        private double powerDrawWatts;
        private int remainingSeconds;
        private double voltageVolts;
        private double currentAmps;
        private double temperatureCelsius;

        private RuntimeState(double energyWattHours,
                             double capacityWattHours,
                             double powerDrawWatts,
                             int remainingSeconds,
                             double voltageVolts,
                             double currentAmps,
                             double temperatureCelsius) {
            this.energyWattHours = energyWattHours;
            this.capacityWattHours = capacityWattHours;
            this.powerDrawWatts = powerDrawWatts;
            this.remainingSeconds = remainingSeconds;
            this.voltageVolts = voltageVolts;
            this.currentAmps = currentAmps;
            this.temperatureCelsius = clampTemperature(temperatureCelsius);
        }

        private double stateOfCharge() {
            return this.capacityWattHours <= 0.0D ? 0.0D : clamp(this.energyWattHours / this.capacityWattHours, 0.0D, 1.0D);
        }

        /**
         * The propulsion and control factors combine charge, temperature and battery condition,
         * while status depends on charge alone.
         */
        private PowerSnapshot snapshot(DroneLoadoutSpecification loadout, double batteryCondition) {
            double charge = stateOfCharge();
            double thermalFactor = DronePowerMath.thermalPowerFactor(this.temperatureCelsius);
            double condition = clamp(batteryCondition, 0.0D, 1.0D);
            return new PowerSnapshot(
                    this.energyWattHours,
                    this.capacityWattHours,
                    this.powerDrawWatts,
                    this.remainingSeconds,
                    DronePowerMath.propulsionPowerFactor(charge) * thermalFactor * condition,
                    DronePowerMath.controlPowerFactor(charge) * thermalFactor * condition,
                    DronePowerMath.status(this.energyWattHours, this.capacityWattHours),
                    this.voltageVolts,
                    this.currentAmps,
                    this.temperatureCelsius,
                    thermalFactor,
                    loadout.energySourceType()
            );
        }

        /**
         * Builds a new tag each time and replaces the old one, so only the entries written here
         * survive.
         */
        private void save(Sych1Entity drone) {
            CompoundTag powerTag = new CompoundTag();
            powerTag.m_128405_(TAG_VERSION, DATA_VERSION);
            powerTag.m_128379_(TAG_INITIALIZED, true);
            powerTag.m_128347_(TAG_ENERGY_WH, this.energyWattHours);
            powerTag.m_128347_(TAG_CAPACITY_WH, this.capacityWattHours);
            powerTag.m_128347_(TAG_POWER_DRAW_W, this.powerDrawWatts);
            powerTag.m_128405_(TAG_REMAINING_SECONDS, this.remainingSeconds);
            powerTag.m_128347_(TAG_VOLTAGE_V, this.voltageVolts);
            powerTag.m_128347_(TAG_CURRENT_A, this.currentAmps);
            powerTag.m_128347_(TAG_TEMPERATURE_C, this.temperatureCelsius);
            drone.getPersistentData().m_128365_(POWER_TAG, powerTag);
        }
    }

    /**
     * Temperatures are held to -40..140 °C; a non-finite value resets to 20 °C.
     */
    private static double clampTemperature(double value) {
        return Double.isFinite(value) ? clamp(value, -40.0D, 140.0D) : 20.0D;
    }
}
