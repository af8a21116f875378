/*
 * Samples the wind, air density, temperature and turbulence that a drone meets, computed on the
 * server each time sample is called. sample reads the drone position and level state and probes
 * terrain upwind through terrainWake. It feeds the result to the pure windField function, then
 * passes the raw wind through smoothWind, which filters it against the last value stored in the
 * drone's persistent data. terrainWake and smoothWind share one cache compound under CACHE_TAG, so
 * wake results and filtered wind carry over between calls. Each call advances the filter by one
 * step.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side atmosphere model for drone flight.
 * <p>
 * Wind combines a slowly turning mean direction, altitude-dependent
 * boundary-layer exposure, gusts, lateral and vertical turbulence, and a
 * terrain wake caused by blocking relief immediately upwind. The wind vector
 * is smoothed per drone and its change per tick is capped.
 */
public final class DroneAtmosphereModel {
    /**
     * Air density in kg/m³ at the 293.15 K reference temperature used in sample; it is scaled down
     * there for altitude and temperature.
     */
    private static final double SEA_LEVEL_AIR_DENSITY = 1.225;
    private static final String CACHE_TAG = "MHDronesAtmosphere";
    private static final String TAG_WAKE = "TerrainWake";
    private static final String TAG_WAKE_TICK = "TerrainWakeTick";
    private static final String TAG_WIND_INITIALIZED = "WindInitialized";
    private static final String TAG_WIND_X = "WindX";
    private static final String TAG_WIND_Y = "WindY";
    private static final String TAG_WIND_Z = "WindZ";
    /**
     * Upper bound on the length of the wind change vector that smoothWind applies in one call, in
     * the same units as the wind.
     */
    private static final double MAXIMUM_WIND_CHANGE_PER_TICK = 0.18;

    private DroneAtmosphereModel() {
    }

    public static AtmosphereSample sample(ServerLevel level, Sych1Entity drone) {
        Vec3 position = drone.m_20182_();
        // Dividing by 20 puts the time in seconds, the unit the sine frequencies in windField are
        // written for.
        double seconds = level.m_46467_() / 20.0;
        double seedPhase = seedPhase(level.m_7328_());
        int terrainY = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.m_14107_(position.f_82479_),
                Mth.m_14107_(position.f_82481_)
        );
        // A drone below the sampled column height is floored to zero, so every altitude ramp
        // starts from its ground-level value.
        double altitudeAboveTerrain = Math.max(0.0, position.f_82480_ - terrainY);
        // Measured from y = 63 and floored at zero, so a drone at or below that height gets the
        // base temperature and density.
        double altitudeAboveSea = Math.max(0.0, position.f_82480_ - 63.0);
        // 1.0 when the first level flag is set, 0.55 when only the second is, otherwise 0; this
        // scalar raises mean wind, gusts and turbulence in windField.
        double weather = level.m_46470_() ? 1.0 : (level.m_46471_() ? 0.55 : 0.0);

        // Mean wind direction, used to look upwind for the terrain wake.
        double directionAngle = seedPhase
                + Math.sin(seconds * 0.0031 + seedPhase) * 0.38
                + Math.sin(position.f_82479_ * 0.0017 - position.f_82481_ * 0.0013) * 0.20;
        Vec3 meanDirection = new Vec3(Math.cos(directionAngle), 0.0, Math.sin(directionAngle));
        double wake = terrainWake(level, drone, meanDirection);
        Vec3 targetWind = windField(
                level.m_7328_(),
                seconds,
                position,
                altitudeAboveTerrain,
                weather,
                wake
        );

        // Repeats the turbulence formula inside windField, so the reported intensity matches the
        // one that shaped the wind; capped at 0.55.
        double turbulenceIntensity = clamp(
                0.04 + weather * 0.14 + (1.0 - smoothstep(4.0, 34.0, altitudeAboveTerrain)) * 0.08 + wake * 0.22,
                0.0,
                0.55
        );
        // Non-finite targets become zero before filtering, so a NaN never reaches the stored
        // cache.
        Vec3 wind = smoothWind(drone, finiteOrZero(targetWind));
        // Loses 0.0065 degrees per block above y = 63 from 20 °C, and 3 more when the second
        // weather flag is set; e.g. 1000 blocks up gives 13.5 °C.
        double temperature = 20.0 - altitudeAboveSea * 0.0065 - (level.m_46471_() ? 3.0 : 0.0);
        // Exponential fall-off with an 8500-block scale height, corrected by 293.15 K over the
        // actual temperature, which is floored at 230 K; at y = 63 and 20 °C this is exactly
        // 1.225.
        double density = SEA_LEVEL_AIR_DENSITY * Math.exp(-altitudeAboveSea / 8500.0)
                * 293.15 / Math.max(230.0, temperature + 273.15);
        return new AtmosphereSample(
                finiteOrZero(wind),
                clamp(density, 0.75, 1.35),
                temperature,
                turbulenceIntensity,
                altitudeAboveTerrain
        );
    }

    /**
     * Pure wind function of seed, time and position. Terrain wake is passed in
     * as an explicit input rather than sampled from the level.
     */
    public static Vec3 windField(long seed, double seconds, Vec3 position,
                                 double altitudeAboveTerrain, double weather, double wake) {
        double seedPhase = seedPhase(seed);
        double directionAngle = seedPhase
                + Math.sin(seconds * 0.0031 + seedPhase) * 0.38
                + Math.sin(position.f_82479_ * 0.0017 - position.f_82481_ * 0.0013) * 0.20;
        Vec3 meanDirection = new Vec3(Math.cos(directionAngle), 0.0, Math.sin(directionAngle));
        // Near the ground the mean wind is cut to 24%, ramping smoothly to full strength by 14
        // blocks above terrain.
        double boundaryLayerExposure = 0.24 + 0.76 * smoothstep(0.75, 14.0, altitudeAboveTerrain);
        // Adds 0.014 per block of altitude and reaches its 2.8 cap at 200 blocks.
        double altitudeWind = Math.min(2.8, altitudeAboveTerrain * 0.014);
        // Example: on the ground in calm weather the mean speed is 1.05 × 0.24 = 0.252; 50 blocks
        // up it is (1.05 + 0.7) × 1.0 = 1.75.
        double meanSpeed = (1.05 + altitudeWind + weather * 2.70) * boundaryLayerExposure;

        // Long and short gusts use different frequencies and phase offsets.
        double longGust = Math.sin(seconds * 0.21
                + position.f_82479_ * 0.027 + position.f_82481_ * 0.019 + seedPhase);
        double shortGust = Math.sin(seconds * 0.83
                - position.f_82479_ * 0.061 + position.f_82481_ * 0.047 + seedPhase * 1.9);
        double gustExposure = 0.18 + 0.82 * smoothstep(1.0, 12.0, altitudeAboveTerrain);
        double gustSpeed = (longGust * (0.52 + weather * 0.55)
                + shortGust * (0.14 + weather * 0.22)) * gustExposure;
        double nearGround = 1.0 - smoothstep(4.0, 34.0, altitudeAboveTerrain);
        double turbulenceIntensity = clamp(0.04 + weather * 0.14 + nearGround * 0.08 + wake * 0.22, 0.0, 0.55);

        double lateralNoise = Math.sin(seconds * 1.37
                + position.f_82479_ * 0.113 + position.f_82481_ * 0.091 + seedPhase * 2.7);
        double verticalNoise = Math.sin(seconds * 1.71
                - position.f_82479_ * 0.079 + position.f_82480_ * 0.051 + seedPhase * 3.1);
        Vec3 lateral = new Vec3(-meanDirection.f_82481_, 0.0, meanDirection.f_82479_);
        // Gusts can push the along-wind speed negative, so it is floored at zero and the wind
        // never reverses; lateral noise acts along the horizontal perpendicular, and vertical
        // noise is damped near the ground by gustExposure.
        Vec3 target = meanDirection.m_82490_(Math.max(0.0, meanSpeed + gustSpeed))
                .m_82549_(lateral.m_82490_(
                        lateralNoise * turbulenceIntensity * (0.85 + weather * 0.45)))
                .m_82520_(0.0, verticalNoise * turbulenceIntensity
                        * (0.55 + weather * 0.35) * gustExposure, 0.0);
        return finiteOrZero(target);
    }

    /**
     * Moves the stored wind 12% of the way toward the target each call, with the step length
     * capped at MAXIMUM_WIND_CHANGE_PER_TICK. From (0,0,0) toward (3,0,0) the raw step of 0.36 is
     * scaled down to 0.18; toward (1,0,0) the 0.12 step is used unchanged.
     */
    private static Vec3 smoothWind(Sych1Entity drone, Vec3 target) {
        CompoundTag root = drone.getPersistentData();
        CompoundTag cache = root.m_128469_(CACHE_TAG);
        // On the first call the target is stored and returned unfiltered, so a new drone starts in
        // the full wind instead of ramping up from zero.
        if (!cache.m_128471_(TAG_WIND_INITIALIZED)) {
            cache.m_128379_(TAG_WIND_INITIALIZED, true);
            storeWind(cache, target);
            root.m_128365_(CACHE_TAG, cache);
            return target;
        }
        Vec3 previous = finiteOrZero(new Vec3(
                cache.m_128459_(TAG_WIND_X), cache.m_128459_(TAG_WIND_Y), cache.m_128459_(TAG_WIND_Z)));
        Vec3 desiredChange = target.m_82546_(previous).m_82490_(0.12);
        double changeLength = desiredChange.m_82553_();
        if (changeLength > MAXIMUM_WIND_CHANGE_PER_TICK) {
            desiredChange = desiredChange.m_82490_(MAXIMUM_WIND_CHANGE_PER_TICK / changeLength);
        }
        Vec3 filtered = finiteOrZero(previous.m_82549_(desiredChange));
        storeWind(cache, filtered);
        root.m_128365_(CACHE_TAG, cache);
        return filtered;
    }

    private static void storeWind(CompoundTag cache, Vec3 wind) {
        cache.m_128347_(TAG_WIND_X, wind.f_82479_);
        cache.m_128347_(TAG_WIND_Y, wind.f_82480_);
        cache.m_128347_(TAG_WIND_Z, wind.f_82481_);
    }

    /**
     * Casts a ray 12 blocks upwind from 0.25 above the drone. A blocking hit at distance d gives a
     * wake of 1 − d/12, so a wall 3 blocks away yields 0.75 and no hit yields 0. The result is
     * reused while the same level time read in sample has advanced by less than 4 since it was
     * measured.
     */
    private static double terrainWake(ServerLevel level, Sych1Entity drone, Vec3 windDirection) {
        if (windDirection.m_82556_() < 1.0e-6) {
            return 0.0;
        }
        CompoundTag root = drone.getPersistentData();
        CompoundTag cache = root.m_128469_(CACHE_TAG);
        long gameTime = level.m_46467_();
        if (cache.m_128441_(TAG_WAKE_TICK)
                && gameTime - cache.m_128454_(TAG_WAKE_TICK) < 4L) {
            return clamp(cache.m_128459_(TAG_WAKE), 0.0, 1.0);
        }
        Vec3 position = drone.m_20182_().m_82520_(0.0, 0.25, 0.0);
        // Subtracting the direction points the ray against the wind, toward the terrain the air
        // has just crossed.
        Vec3 upwind = position.m_82546_(windDirection.m_82541_().m_82490_(12.0));
        BlockHitResult hit = level.m_45547_(new ClipContext(
                position, upwind,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                drone
        ));
        double wake = 0.0;
        if (hit.m_6662_() != HitResult.Type.MISS) {
            double distance = position.m_82554_(hit.m_82450_());
            wake = clamp(1.0 - distance / 12.0, 0.0, 1.0);
        }
        cache.m_128356_(TAG_WAKE_TICK, gameTime);
        cache.m_128347_(TAG_WAKE, wake);
        root.m_128365_(CACHE_TAG, cache);
        return wake;
    }

    /**
     * Scrambles the seed with shift-xor-multiply steps and maps its low 16 bits onto [0, 2π]. Each
     * seed gets its own fixed angle offset, and the same seed always gives the same phase.
     */
    private static double seedPhase(long seed) {
        long mixed = seed;
        mixed ^= mixed >>> 33;
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        return ((mixed & 0xffffL) / 65535.0) * Math.PI * 2.0;
    }

    /**
     * Cubic ease from 0 at edge0 to 1 at edge1 with flat ends; e.g. smoothstep(4, 34, 19) has t =
     * 0.5 and returns 0.5. edge0 must differ from edge1.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        double t = clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static Vec3 finiteOrZero(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_) ? value : Vec3.f_82478_;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Result of sample; the wind in it is already smoothed and the density is clamped to [0.75,
     * 1.35].
     */
    public record AtmosphereSample(
            Vec3 windVelocityMetersPerSecond,
            double airDensityKilogramsPerCubicMeter,
            double ambientTemperatureCelsius,
            double turbulenceIntensity,
            double altitudeAboveTerrainBlocks
    ) {
    }
}
