/*
 * Builds a drone's physical parameters from the frame item stack by combining each installed
 * component's specification, the payload and the fixed SYCH_1 airframe into mass, center of mass,
 * inertia, thrust and electrical limits. resolveSych1 is the entry point; it reads each component
 * slot through specification and hands mass and inertia to resolveMassProperties.
 * maximumLevelSpeedMetersPerSecond then works on the finished record alone, deriving a speed cap
 * from tiers, power, propeller efficiency and payload share.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.data.DronePayloadData;
import net.vallavia.mhwarfare.modules.drones.energy.DroneEnergySourceType;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentSpecification;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Concrete drone configuration produced from airframe, installed components and payload.
 *
 * <p>All quantities are SI units unless explicitly named otherwise.
 */
public record DroneLoadoutSpecification(
        double totalMassKilograms,
        double maximumThrustNewtons,
        double motorResponsePerSecond,
        double availableElectricalPowerWatts,
        double batteryCapacityWattHours,
        double controlAuthorityMultiplier,
        double signalRangeBlocks,
        double cameraFieldOfViewDegrees,
        double maximumOpticalZoom,
        DroneEnergySourceType energySourceType,
        double nominalVoltage,
        double maximumCurrentAmps,
        double internalResistanceOhms,
        Vec3 centerOfMassBodyMeters,
        Vec3 momentOfInertiaKilogramMetersSquared,
        double payloadMassKilograms,
        int motorTier,
        int propellerTier,
        double propellerEfficiency
) {
    public static DroneLoadoutSpecification resolveSych1(ItemStack frameStack) {
        DroneAirframeSpecification airframe = DroneAirframeSpecification.SYCH_1;
        DroneComponentSpecification battery = specification(frameStack, DroneComponentType.BATTERY);
        DroneComponentSpecification motor = specification(frameStack, DroneComponentType.MOTOR);
        DroneComponentSpecification propeller = specification(frameStack, DroneComponentType.PROPELLER);
        DroneComponentSpecification flightController = specification(frameStack, DroneComponentType.FLIGHT_CONTROLLER);
        DroneComponentSpecification antenna = specification(frameStack, DroneComponentType.ANTENNA);
        DroneComponentSpecification camera = specification(frameStack, DroneComponentType.CAMERA);
        DronePayloadData.PayloadMass payload = DronePayloadData.get(frameStack);

        DroneMassProperties massProperties = resolveMassProperties(frameStack, airframe, payload);

        // Battery power is voltage times maximum current, but only up to the motor's rating is
        // used. For example, 22.2 V × 100 A = 2220 W against a 3000 W motor gives 2220 W usable
        // and a power fraction of 0.74. Thrust is then 74% of the motor's rated thrust times
        // propeller efficiency.
        double availablePowerWatts = battery.nominalVoltage() * battery.maximumCurrentAmps();
        double maximumMotorPowerWatts = motor.maximumPowerWatts();
        double usableElectricalPowerWatts = Math.min(availablePowerWatts, maximumMotorPowerWatts);
        // A motor rated at zero or negative power gives a zero fraction, and so zero thrust,
        // instead of a division by zero.
        double powerFraction = maximumMotorPowerWatts <= 0.0 ? 0.0
                : clamp(usableElectricalPowerWatts / maximumMotorPowerWatts, 0.0, 1.0);
        double propulsionEfficiency = clamp(propeller.propellerEfficiency(), 0.0, 1.25);

        double maximumThrustNewtons = motor.maximumThrustNewtons()
                * propulsionEfficiency
                * powerFraction;
        // Internal resistance is taken as 18% of V/I, so 22.2 V and 100 A give about 0.04 Ω; zero
        // current gives zero resistance instead of dividing by zero.
        double stackResistanceOhms = battery.maximumCurrentAmps() <= 0.0 ? 0.0
                : battery.nominalVoltage() / battery.maximumCurrentAmps() * 0.18;

        // Motor response and control authority are floored at 0.1 and zoom at 1.0; the energy
        // source is always ELECTRIC_BATTERY here.
        return new DroneLoadoutSpecification(
                massProperties.totalMassKilograms(),
                maximumThrustNewtons,
                Math.max(0.1, motor.responsePerSecond()),
                usableElectricalPowerWatts,
                battery.batteryCapacityWattHours(),
                Math.max(0.1, flightController.controlAuthorityMultiplier()),
                antenna.signalRangeBlocks(),
                camera.cameraFieldOfViewDegrees(),
                Math.max(1.0, camera.maximumOpticalZoom()),
                DroneEnergySourceType.ELECTRIC_BATTERY,
                battery.nominalVoltage(),
                battery.maximumCurrentAmps(),
                stackResistanceOhms,
                massProperties.centerOfMassBodyMeters(),
                massProperties.momentOfInertiaKilogramMetersSquared(),
                payload.massKilograms(),
                motor.tier(),
                propeller.tier(),
                propulsionEfficiency
        );
    }

    /**
     * Calibrated maximum speed in level flight, derived from the propulsion-tier
     * baseline, available power, propeller efficiency, and the share of drone
     * mass occupied by payload.
     */
    public double maximumLevelSpeedMetersPerSecond() {
        // The motor tier carries 80% of the weight. Motor 3 and propeller 5 give 3.4, which lies
        // 40% of the way from 116 to 128, a design speed of 120.8 km/h.
        double weightedPropulsionTier = clamp(motorTier * 0.8 + propellerTier * 0.2, 1.0, 5.0);
        double designSpeedKilometersPerHour = interpolateTier(
                weightedPropulsionTier,
                92.0, 104.0, 116.0, 128.0, 138.0
        );

        double referenceMotorPowerWatts = interpolateTier(
                Math.max(1.0, Math.min(5.0, motorTier)),
                2_600.0, 3_400.0, 4_400.0, 5_600.0, 7_200.0
        );
        double referencePropellerEfficiency = interpolateTier(
                Math.max(1.0, Math.min(5.0, propellerTier)),
                0.86, 0.89, 0.92, 0.94, 0.96
        );

        // Clamping to [0.45, 1.08] keeps the cube-root factor between about 0.77 and 1.03.
        double powerRatio = referenceMotorPowerWatts <= 0.0 ? 0.0
                : clamp(availableElectricalPowerWatts / referenceMotorPowerWatts, 0.45, 1.08);
        // Aerodynamic power scales roughly with the cube of airspeed.
        double powerSpeedFactor = Math.cbrt(powerRatio);
        // The square root of the clamped efficiency ratio keeps this factor between about 0.91 and
        // 1.03.
        double propellerSpeedFactor = Math.sqrt(clamp(
                propellerEfficiency / Math.max(0.01, referencePropellerEfficiency),
                0.82, 1.06
        ));
        // Empty mass is floored at 1 kg to avoid dividing by zero. For example, 2 kg of payload on
        // 4 kg empty gives a ratio of 0.5 and a factor of 1/√1.35 ≈ 0.86.
        double emptyMassKilograms = Math.max(1.0, totalMassKilograms - payloadMassKilograms);
        double payloadRatio = payloadMassKilograms / emptyMassKilograms;
        double payloadSpeedFactor = 1.0 / Math.sqrt(1.0 + payloadRatio * 0.7);

        double calibratedKilometersPerHour = designSpeedKilometersPerHour
                * powerSpeedFactor * propellerSpeedFactor * payloadSpeedFactor;
        // The design speed is the ceiling; the result never drops below 72% of it.
        double hardMaximumKilometersPerHour = designSpeedKilometersPerHour;
        calibratedKilometersPerHour = clamp(
                calibratedKilometersPerHour,
                designSpeedKilometersPerHour * 0.72,
                hardMaximumKilometersPerHour
        );
        // Dividing by 3.6 converts km/h to m/s; 120.8 km/h becomes about 33.6 m/s.
        return calibratedKilometersPerHour / 3.6;
    }

    /**
     * Linear interpolation over a table indexed from tier 1, with the tier clamped to [1, table
     * length]. Tier 3.4 reads indices 2 and 3 with fraction 0.4. Tier 5 on a five-entry table
     * reads index 4 twice with fraction 0, returning the last entry without going out of bounds.
     */
    private static double interpolateTier(double tier, double... values) {
        double clampedTier = clamp(tier, 1.0, values.length);
        int lowerIndex = (int) Math.floor(clampedTier) - 1;
        int upperIndex = Math.min(values.length - 1, lowerIndex + 1);
        double fraction = clampedTier - Math.floor(clampedTier);
        return values[lowerIndex] + (values[upperIndex] - values[lowerIndex]) * fraction;
    }

    /**
     * Total mass is the airframe dry mass plus every component slot and the payload, floored at 1
     * kg. The center of mass is the mass-weighted average of the mounts and the payload position,
     * with the airframe mass placed at the body origin. Inertia starts from the airframe's own
     * values and adds each mass as a point at its offset from that center, so the center must be
     * known before the second loop.
     */
    private static DroneMassProperties resolveMassProperties(
            ItemStack frameStack,
            DroneAirframeSpecification airframe,
            DronePayloadData.PayloadMass payload
    ) {
        double totalMass = airframe.dryMassKilograms();
        Vec3 weightedPosition = Vec3.f_82478_;

        for (DroneComponentType type : DroneComponentType.values()) {
            DroneComponentSpecification component = specification(frameStack, type);
            totalMass += component.massKilograms();
            weightedPosition = weightedPosition.m_82549_(
                    componentMount(type).m_82490_(component.massKilograms())
            );
        }

        totalMass += payload.massKilograms();
        weightedPosition = weightedPosition.m_82549_(payload.bodyPositionMeters().m_82490_(payload.massKilograms()));
        totalMass = Math.max(1.0, totalMass);
        Vec3 centerOfMassBodyMeters = weightedPosition.m_82490_(1.0 / totalMass);

        Vec3 inertia = airframe.momentOfInertiaKilogramMetersSquared();
        inertia = addPointMassInertia(
                inertia,
                airframe.dryMassKilograms(),
                Vec3.f_82478_.m_82546_(centerOfMassBodyMeters)
        );
        for (DroneComponentType type : DroneComponentType.values()) {
            DroneComponentSpecification component = specification(frameStack, type);
            inertia = addPointMassInertia(
                    inertia,
                    component.massKilograms(),
                    componentMount(type).m_82546_(centerOfMassBodyMeters)
            );
        }
        inertia = addPointMassInertia(
                inertia,
                payload.massKilograms(),
                payload.bodyPositionMeters().m_82546_(centerOfMassBodyMeters)
        );
        return new DroneMassProperties(totalMass, centerOfMassBodyMeters, inertia);
    }

    /**
     * Fixed body-frame mount points in meters for each slot. The switch has no default, so a new
     * DroneComponentType needs a case here or the code will not compile.
     */
    private static Vec3 componentMount(DroneComponentType type) {
        return switch (type) {
            case BATTERY -> new Vec3(0.0, -0.06, 0.12);
            case FLIGHT_CONTROLLER -> new Vec3(0.0, 0.02, 0.08);
            case MOTOR -> new Vec3(0.0, 0.01, -0.68);
            case PROPELLER -> new Vec3(0.0, 0.01, -0.94);
            case ANTENNA -> new Vec3(0.0, 0.13, -0.08);
            case CAMERA -> new Vec3(0.0, -0.09, 0.72);
            case RELAY_MODULE -> new Vec3(0.0, 0.18, -0.18);
        };
    }

    /**
     * Adds point-mass terms to the three diagonal inertia components only; e.g. 0.5 kg at offset
     * (0, 0, −0.7) adds 0.245 to x and y and nothing to z. Zero or negative mass leaves the
     * inertia unchanged.
     */
    private static Vec3 addPointMassInertia(Vec3 inertia, double mass, Vec3 offset) {
        if (mass <= 0.0) {
            return inertia;
        }
        return new Vec3(
                inertia.f_82479_ + mass * (offset.f_82480_ * offset.f_82480_ + offset.f_82481_ * offset.f_82481_),
                inertia.f_82480_ + mass * (offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_),
                inertia.f_82481_ + mass * (offset.f_82479_ * offset.f_82479_ + offset.f_82480_ * offset.f_82480_)
        );
    }

    private static DroneComponentSpecification specification(ItemStack frameStack, DroneComponentType type) {
        ItemStack componentStack = DroneData.getComponent(frameStack, type);
        // An item that is not a DroneComponentItem falls back to the empty specification, so every
        // slot yields a specification.
        if (componentStack.m_41720_() instanceof DroneComponentItem componentItem) {
            return componentItem.getSpecification();
        }
        return DroneComponentSpecification.empty();
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
