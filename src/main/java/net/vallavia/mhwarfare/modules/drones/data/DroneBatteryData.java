/*
 * Keeps a battery component's charge and temperature in a named sub-tag on its item stack, and
 * reads and writes them either on the battery itself or through the drone frame that holds it.
 * Every getter and setter first derives capacity from the component's specification; a stack that
 * is not a battery component yields zero capacity, so reads return defaults and writes do nothing.
 * Stored energy is saved together with the capacity it was measured against, so a later change in
 * specification rescales it to the same charge fraction. Frame helpers fetch the battery with
 * DroneData.getComponent, change it, then write it back with DroneData.setComponent.
 */
package net.vallavia.mhwarfare.modules.drones.data;

import net.vallavia.mhwarfare.modules.drones.item.DroneComponentItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class DroneBatteryData {

    private static final String BATTERY_TAG = "MHDronesBattery";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_ENERGY_WH = "EnergyWh";
    private static final String TAG_CAPACITY_WH = "CapacityWh";
    private static final String TAG_TEMPERATURE_C = "TemperatureC";

    /**
     * Written on every save; nothing in this class reads it back.
     */
    private static final int DATA_VERSION = 2;
    /**
     * Fallback for non-batteries, a missing saved temperature and non-finite input.
     */
    private static final double DEFAULT_TEMPERATURE_C = 20.0D;

    private DroneBatteryData() {}

    /**
     * Capacity comes only from the component specification, never from the tag, and passes through
     * sanitize so NaN, infinite or negative values become 0; zero is the signal every other method
     * uses to treat the stack as no battery.
     */
    public static double getCapacityWattHours(ItemStack batteryStack) {
        if (batteryStack == null
                || batteryStack.m_41619_()
                || !(batteryStack.m_41720_() instanceof DroneComponentItem component)
                || component.getComponentType() != DroneComponentType.BATTERY) {
            return 0.0D;
        }

        return sanitize(component.getSpecification().batteryCapacityWattHours());
    }

    public static double getStoredEnergyWattHours(ItemStack batteryStack) {
        double currentCapacity = getCapacityWattHours(batteryStack);

        if (currentCapacity <= 0.0D) {
            return 0.0D;
        }

        CompoundTag batteryTag = batteryStack.m_41737_(BATTERY_TAG);

        // A battery with no saved energy reads as fully charged, so a new battery starts full.
        if (batteryTag == null || !batteryTag.m_128441_(TAG_ENERGY_WH)) {
            return currentCapacity;
        }

        double savedEnergy = sanitize(batteryTag.m_128459_(TAG_ENERGY_WH));
        double savedCapacity = sanitize(batteryTag.m_128459_(TAG_CAPACITY_WH));

        // Keep the same charge fraction when the stored capacity differs from the current one
        if (savedCapacity > 0.0D && Math.abs(savedCapacity - currentCapacity) > 0.001D) {
            savedEnergy = savedEnergy / savedCapacity * currentCapacity;
        }

        // The clamp keeps the result within 0 and the current capacity even when the saved value
        // is larger.
        return clamp(savedEnergy, 0.0D, currentCapacity);
    }

    public static void setStoredEnergyWattHours(ItemStack batteryStack, double energyWattHours) {
        double capacity = getCapacityWattHours(batteryStack);

        if (capacity <= 0.0D) {
            return;
        }

        // Input is sanitized before clamping, so NaN or negative energy is stored as 0 and
        // anything above capacity as capacity; the current capacity is saved beside it for later
        // rescaling.
        CompoundTag batteryTag = batteryStack.m_41698_(BATTERY_TAG);
        batteryTag.m_128405_(TAG_VERSION, DATA_VERSION);
        batteryTag.m_128347_(TAG_ENERGY_WH, clamp(sanitize(energyWattHours), 0.0D, capacity));
        batteryTag.m_128347_(TAG_CAPACITY_WH, capacity);
    }

    public static int getChargePercent(ItemStack batteryStack) {
        double capacity = getCapacityWattHours(batteryStack);

        if (capacity <= 0.0D) {
            return 0;
        }

        // Rounds to nearest: 33.4 Wh of 100 Wh gives 33 and 33.5 gives 34; the result stays within
        // 0 to 100 because stored energy is clamped to capacity.
        return (int) Math.round(getStoredEnergyWattHours(batteryStack) / capacity * 100.0D);
    }

    public static double getTemperatureCelsius(ItemStack batteryStack) {
        if (getCapacityWattHours(batteryStack) <= 0.0D) {
            return DEFAULT_TEMPERATURE_C;
        }

        CompoundTag batteryTag = batteryStack.m_41737_(BATTERY_TAG);

        return batteryTag != null && batteryTag.m_128441_(TAG_TEMPERATURE_C)
                ? clampTemperature(batteryTag.m_128459_(TAG_TEMPERATURE_C))
                : DEFAULT_TEMPERATURE_C;
    }

    public static void setTemperatureCelsius(
            ItemStack batteryStack,
            double temperatureCelsius
    ) {
        double capacity = getCapacityWattHours(batteryStack);

        if (capacity <= 0.0D) {
            return;
        }

        CompoundTag batteryTag = batteryStack.m_41698_(BATTERY_TAG);
        batteryTag.m_128405_(TAG_VERSION, DATA_VERSION);
        // Clamped to -40 to 140, with non-finite input saved as the 20 degree default.
        batteryTag.m_128347_(
                TAG_TEMPERATURE_C,
                clampTemperature(temperatureCelsius)
        );
        // Saved energy is rescaled to the current capacity before that capacity is written.
        if (batteryTag.m_128441_(TAG_ENERGY_WH)) {
            batteryTag.m_128347_(TAG_ENERGY_WH, getStoredEnergyWattHours(batteryStack));
        }
        // Energy is only written when some was already saved, so a battery that only has a
        // temperature set still reads as full.
        batteryTag.m_128347_(TAG_CAPACITY_WH, capacity);
    }

    /**
     * Returns how much of the offer was taken: with capacity 100 Wh, 95 Wh stored and 10 Wh
     * offered, 5 Wh is accepted and stored becomes 100. An acceptance of 0.0001 Wh or less counts
     * as nothing, so a nearly full battery is not rewritten.
     */
    public static double charge(ItemStack batteryStack, double offeredWattHours) {
        double capacity = getCapacityWattHours(batteryStack);
        double offered = sanitize(offeredWattHours);

        if (capacity <= 0.0D || offered <= 0.0D) {
            return 0.0D;
        }

        double stored = getStoredEnergyWattHours(batteryStack);
        double accepted = Math.min(offered, capacity - stored);

        if (accepted <= 0.0001D) {
            return 0.0D;
        }

        setStoredEnergyWattHours(batteryStack, stored + accepted);

        return accepted;
    }

    /**
     * Uses the same 0.0001 Wh tolerance as charge, so a battery that charge would refuse counts as
     * full; a non-battery is never full.
     */
    public static boolean isFull(ItemStack batteryStack) {
        double capacity = getCapacityWattHours(batteryStack);

        return capacity > 0.0D
                && getStoredEnergyWattHours(batteryStack) >= capacity - 0.0001D;
    }

    /**
     * An empty stack comes back when the frame has no valid battery, which the frame getters below
     * turn into zero energy, zero percent and the default temperature.
     */
    public static ItemStack getBattery(ItemStack frameStack) {
        return DroneData.getComponent(frameStack, DroneComponentType.BATTERY);
    }

    public static double getFrameStoredEnergyWattHours(ItemStack frameStack) {
        return getStoredEnergyWattHours(getBattery(frameStack));
    }

    public static int getFrameChargePercent(ItemStack frameStack) {
        return getChargePercent(getBattery(frameStack));
    }

    /**
     * Returns false when no battery is installed; otherwise returns the result of writing the
     * updated battery back into the frame's battery slot.
     */
    public static boolean setFrameStoredEnergyWattHours(
            ItemStack frameStack,
            double energyWattHours
    ) {
        ItemStack batteryStack = getBattery(frameStack);

        if (batteryStack.m_41619_()) {
            return false;
        }

        setStoredEnergyWattHours(batteryStack, energyWattHours);

        return DroneData.setComponent(
                frameStack,
                DroneComponentType.BATTERY,
                batteryStack
        );
    }

    public static double getFrameTemperatureCelsius(ItemStack frameStack) {
        return getTemperatureCelsius(getBattery(frameStack));
    }

    public static boolean setFrameTemperatureCelsius(
            ItemStack frameStack,
            double temperatureCelsius
    ) {
        ItemStack batteryStack = getBattery(frameStack);

        if (batteryStack.m_41619_()) {
            return false;
        }

        setTemperatureCelsius(batteryStack, temperatureCelsius);

        return DroneData.setComponent(
                frameStack,
                DroneComponentType.BATTERY,
                batteryStack
        );
    }

    /**
     * Shared by capacity and energy values: NaN and infinities become 0 and negatives are raised
     * to 0.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double clamp(
            double value,
            double minimum,
            double maximum
    ) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * For example, 150 becomes 140, -60 becomes -40 and NaN becomes the 20 degree default.
     */
    private static double clampTemperature(double value) {
        return Double.isFinite(value)
                ? clamp(value, -40.0D, 140.0D)
                : DEFAULT_TEMPERATURE_C;
    }
}
