/*
 * Spawns client-side particles for drones each time tick is called. tick walks the entities from
 * level.m_104735_(), skips any whose m_20280_ value to the observer exceeds 160 squared, and sends
 * each drone to a handler for its concrete type. Multicopters get ground wash scaled by spool and
 * height, the Sych1 gets landing dust and wingtip trails, and the FP1 family gets booster plumes,
 * launch dust and engine or jet exhaust. The handlers share findGround, a downward ray that yields
 * a GroundContact, and bodyToWorld, which rotates body-frame offsets by roll, pitch and yaw. Many
 * emitters gate on the entity's f_19797_ counter, so weaker effects fire on fewer ticks.
 */
package net.vallavia.mhwarfare.modules.drones.client.effects;

import net.vallavia.mhwarfare.config.MHWarfareConfig;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1BoosterEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2BoosterEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran2Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Geran3Entity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.UJ25Entity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.physics.JetUavPresentationState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper: the private constructor blocks instantiation, and no field holds mutable
 * state, so each handler depends only on its arguments and the level's f_46441_ source.
 */
public final class DroneFlightVisualEffects {

    /**
     * Limit of 160 blocks, stored squared (25,600) to match the m_20280_ value it is compared
     * against.
     */
    private static final double MAX_EFFECT_DISTANCE_SQUARED = 160.0 * 160.0;

    private DroneFlightVisualEffects() {
    }

    /**
     * Spawns client-side flight particles for drones near the observer.
     * Only particles are spawned; no entity state is changed.
     */
    public static void tick(ClientLevel level, @Nullable Entity observer) {
        // A null level or a disabled flightParticles client option skips the whole pass.
        if (level == null || !MHWarfareConfig.CLIENT.flightParticles.get()) {
            return;
        }

        for (Entity entity : level.m_104735_()) {
            // With a null observer there is no distance filter, so every entity is considered.
            if (observer != null
                    && entity.m_20280_(observer) > MAX_EFFECT_DISTANCE_SQUARED) {
                continue;
            }

            // The first matching branch wins, so order matters. Geran3Entity and UJ25Entity are
            // passed where FP1Entity is expected, so they must be tested before the FP1Entity
            // branch or they would get FP1 exhaust instead of jet exhaust. Geran2Entity falls to
            // tickFp1, which picks its profile, and unlisted types get no effects.
            if (entity instanceof BabaYagaEntity baba) {
                // Arguments are the wash radius, the maximum ray depth to ground and the body
                // height offset for the extra particle.
                tickMulticopter(level, baba, baba.getMotorSpool(), 2.35, 6.5, 1.35);
            } else if (entity instanceof MavicEntity mavic) {
                tickMulticopter(level, mavic, mavic.getMotorSpool(), 0.72, 3.2, 0.55);
            } else if (entity instanceof WildHornetsEntity hornets) {
                tickMulticopter(level, hornets, hornets.getAverageMotorSpool(), 0.62, 2.7, 0.42);
            } else if (entity instanceof P1SunEntity p1Sun) {
                tickP1Sun(level, p1Sun);
            } else if (entity instanceof Geran3Entity geran3) {
                tickGeran3(level, geran3);
            } else if (entity instanceof UJ25Entity uj25) {
                tickUj25(level, uj25);
            } else if (entity instanceof FP1Entity fp1) {
                tickFp1(level, fp1);
            } else if (entity instanceof FP1BoosterEntity booster) {
                tickSpentFp1Booster(level, booster);
            } else if (entity instanceof Sych1Entity sych1) {
                tickFixedWing(level, sych1);
            }
        }
    }

    /**
     * Underwash is vertically gated: no effect far in the air, growing
     * stronger the closer the drone gets to the ground below it.
     */
    private static void tickMulticopter(
            ClientLevel level,
            Entity entity,
            float spool,
            double washRadius,
            double maximumGroundDistance,
            double bodyHeightOffset
    ) {
        // Spools below 0.26 and entities failing m_6084_ emit nothing.
        if (spool < 0.26F || !entity.m_6084_()) {
            return;
        }

        GroundContact ground = findGround(level, entity, maximumGroundDistance);
        if (ground == null) {
            return;
        }

        // proximity falls from 1 at the ray start to 0 at maximumGroundDistance. E.g. BabaYaga
        // with ground 1.625 down and max 6.5 gives a ratio of 0.25 and proximity 0.75, and spool
        // 0.8 then yields intensity 0.6.
        double proximity = 1.0 - Mth.m_14008_(ground.distance() / maximumGroundDistance, 0.0, 1.0);
        double intensity = spool * proximity;
        if (intensity < 0.08) {
            return;
        }

        // BabaYaga doubles the base count: intensity 0.6 gives ceil(4 × 0.6) = 3 particles, and
        // other multicopters get ceil(1.2) = 2. At least one spawns once past the 0.08 gate.
        int baseCount = entity instanceof BabaYagaEntity ? 4 : 2;
        int count = Math.max(1, (int) Math.ceil(baseCount * intensity));
        for (int index = 0; index < count; index++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Radius lies between 25% and 100% of washRadius, so particles form a ring instead of
            // piling at the centre. Each particle's horizontal velocity points outward along its
            // angle.
            double radius = washRadius * (0.25 + level.f_46441_.m_188500_() * 0.75);
            double x = entity.m_20185_() + Math.cos(angle) * radius;
            double z = entity.m_20189_() + Math.sin(angle) * radius;
            double y = ground.position().f_82480_ + 0.06;
            double outward = 0.025 + intensity * 0.065;
            double vx = Math.cos(angle) * outward;
            double vz = Math.sin(angle) * outward;

            // When the ground state's m_60819_() result is not m_76178_(), a plain particle rises
            // from just above the hit point. Otherwise, unless m_60795_() holds, block particles
            // built from the ground state are used, and a state matching neither spawns nothing.
            if (!ground.state().m_60819_().m_76178_()) {
                level.m_7106_(ParticleTypes.f_123769_, x, y + 0.03,
                        z, vx, 0.045 + intensity * 0.045, vz
                );
            } else if (!ground.state().m_60795_()) {
                level.m_7106_(
                        new BlockParticleOption(ParticleTypes.f_123794_, ground.state()),
                        x, y, z, vx, 0.025 + level.f_46441_.m_188500_() * 0.035, vz
                );
            }
        }

        // The extra particle appears only above intensity 0.48, with chance intensity × 0.22
        // (0.132 at 0.6). Its height is the body offset minus 0.45 but never below 0.1 over the
        // hit point, and it drifts slightly downward.
        if (intensity > 0.48
                && level.f_46441_.m_188501_() < intensity * 0.22F) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = washRadius * (0.15 + level.f_46441_.m_188500_() * 0.65);
            level.m_7106_(ParticleTypes.f_123759_,
                    entity.m_20185_() + Math.cos(angle) * radius,
                    Math.max(ground.position().f_82480_ + 0.1, entity.m_20186_() + bodyHeightOffset - 0.45),
                    entity.m_20189_() + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.025,
                    -0.015,
                    Math.sin(angle) * 0.025
            );
        }
    }

    /**
     * Landing dust and wingtip trails for the Sych1. The dust check runs before the flight gates,
     * so a grounded or descending airframe moving faster than 0.1 still raises dust.
     */
    private static void tickFixedWing(ClientLevel level, Sych1Entity sych1) {
        Vec3 velocity = sych1.m_20184_();
        double speed = velocity.m_82553_();

        if ((sych1.m_20096_() || velocity.f_82480_ < -0.035) && speed > 0.1) {
            spawnLandingDust(level, sych1, 1.8, 2);
        }

        if (!sych1.isFlying() || speed < 0.88) {
            return;
        }

        // Trails need either the m_46758_ check at the block position or hard manoeuvring, meaning
        // summed absolute roll and pitch input of at least 0.72.
        boolean humid = level.m_46758_(sych1.m_20183_());
        double manoeuvre = Math.abs(sych1.getRollInput()) + Math.abs(sych1.getPitchInput());

        if (!humid && manoeuvre < 0.72) {
            return;
        }

        // Wingtip trails are only spawned every other tick.
        if ((sych1.f_19797_ & 1) != 0) {
            return;
        }

        // Roll is approximated as 42° per unit of roll input, so full input tilts the tips by 42°.
        // The tips sit 1.52 blocks to either side of the centreline.
        float approximateRoll = sych1.getRollInput() * 42.0F;
        Vec3 leftTip = bodyToWorld(
                new Vec3(1.52, 0.02, -0.05),
                sych1.m_146908_(), sych1.m_146909_(), approximateRoll
        );
        Vec3 rightTip = bodyToWorld(
                new Vec3(-1.52, 0.02, -0.05),
                sych1.m_146908_(), sych1.m_146909_(), approximateRoll
        );
        // Trail velocity is a small backward fraction of flight velocity: a velocity of (0, 0, 1)
        // gives (0, 0, −0.035). spawnWingTrail further quarters the vertical part.
        Vec3 trailVelocity = velocity.m_82490_(-0.035);

        spawnWingTrail(level, sych1.m_20182_().m_82549_(leftTip), trailVelocity);
        spawnWingTrail(level, sych1.m_20182_().m_82549_(rightTip), trailVelocity);
    }

    private static void tickP1Sun(ClientLevel level, P1SunEntity p1Sun) {
        // P1Sun raises dust only while m_20096_ holds and its average spool exceeds 0.24.
        if (p1Sun.m_20096_() && p1Sun.getAverageMotorSpool() > 0.24F) {
            spawnLandingDust(level, p1Sun, 1.25, 2);
        }
    }

    private static void tickFp1(ClientLevel level, FP1Entity fp1) {
        if (!fp1.m_6084_()) {
            return;
        }

        // Geran2Entity gets the geran2 profile; every other FP1Entity reaching here uses fp1.
        HeavyStrikeVisualProfile visualProfile = fp1 instanceof Geran2Entity
                ? HeavyStrikeVisualProfile.geran2()
                : HeavyStrikeVisualProfile.fp1();

        // Booster plume and launch dust are added on top of engine exhaust while boosterIntensity,
        // derived from the remaining booster burn ticks, is positive.
        float boosterIntensity = FP1PresentationMath.boosterIntensity(fp1.getLaunchBoosterBurnTicks());
        if (boosterIntensity > 0.0F) {
            spawnFp1BoosterPlume(level, fp1, boosterIntensity, visualProfile);
            spawnFp1LaunchDust(level, fp1, boosterIntensity, visualProfile);
        }

        spawnFp1EngineExhaust(level, fp1, visualProfile);
    }

    private static void tickGeran3(ClientLevel level, Geran3Entity geran3) {
        if (!geran3.m_6084_()) {
            return;
        }

        // Geran3 uses the geran2 profile for its booster effects.
        float boosterIntensity = FP1PresentationMath.boosterIntensity(geran3.getLaunchBoosterBurnTicks());
        if (boosterIntensity > 0.0F) {
            spawnFp1BoosterPlume(level, geran3, boosterIntensity, HeavyStrikeVisualProfile.geran2());
            spawnFp1LaunchDust(level, geran3, boosterIntensity, HeavyStrikeVisualProfile.geran2());
        }

        // Jet exhaust starts only once shouldRenderLaunchBoosterAttachment turns false.
        if (!geran3.shouldRenderLaunchBoosterAttachment()) {
            spawnJetExhaust(
                    level,
                    geran3,
                    geran3.getJetPresentationState(),
                    geran3.getJetExhaustWorldPosition(),
                    geran3.getEngineSpool(),
                    geran3.getPropulsionAuthority()
            );
        }
    }

    private static void tickUj25(ClientLevel level, UJ25Entity uj25) {
        if (!uj25.m_6084_()) {
            return;
        }

        // Unlike Geran3, UJ25 emits jet exhaust even while its booster is burning.
        float boosterIntensity = FP1PresentationMath.boosterIntensity(uj25.getLaunchBoosterBurnTicks());
        if (boosterIntensity > 0.0F) {
            spawnFp1BoosterPlume(level, uj25, boosterIntensity, HeavyStrikeVisualProfile.fp1());
            spawnFp1LaunchDust(level, uj25, boosterIntensity, HeavyStrikeVisualProfile.fp1());
        }

        spawnJetExhaust(
                level,
                uj25,
                uj25.getJetPresentationState(),
                uj25.getJetExhaustWorldPosition(),
                uj25.getEngineSpool(),
                uj25.getPropulsionAuthority()
        );
    }

    /**
     * Plume scale, clamped to [0, 1.25], sets the spawn rate, count and speed. Thermal intensity,
     * clamped to [0, 1], gates an occasional stationary particle at the nozzle.
     */
    private static void spawnJetExhaust(
            ClientLevel level,
            FP1Entity fp1,
            JetUavPresentationState presentation,
            Vec3 nozzle,
            float engineSpool,
            double propulsionAuthority
    ) {
        double plume = Mth.m_14008_(presentation.plumeScale(), 0.0, 1.25);
        double heat = Mth.m_14008_(presentation.thermalIntensity(), 0.0, 1.0);
        // Nothing spawns for a plume under 0.025, spool under 0.045 or propulsion authority at or
        // below 0.055.
        if (plume < 0.025
                || engineSpool < 0.045F
                || propulsionAuthority <= 0.055) {
            return;
        }

        // Weaker plumes spawn particles on fewer ticks.
        int interval = plume > 0.70 ? 1 : plume > 0.30 ? 2 : 4;
        // floorMod keeps the remainder non-negative. Plume 0.5 gives interval 2, so only even
        // counter values pass.
        if (Math.floorMod(fp1.f_19797_, interval) != 0) {
            return;
        }

        Vec3 forward = bodyToWorld(
                new Vec3(0.0, 0.0, 1.0),
                fp1.m_146908_(),
                fp1.m_146909_(),
                fp1.getRollDegrees()
        );
        // Guards against a degenerate direction before normalising.
        if (forward.m_82556_() < 1.0E-8) {
            return;
        }
        forward = forward.m_82541_();

        // 6% of the drone's velocity is inherited so the exhaust trails the airframe instead of
        // stopping dead.
        Vec3 inherited = fp1.m_20184_().m_82490_(0.06);
        int flameCount = plume > 0.78 ? 2 : 1;
        for (int index = 0; index < flameCount; index++) {
            // Spread shrinks as the plume grows: 0.011 at plume 0.5 and 0.006 at 1.0. Backward
            // speed is 0.040 + 0.090 × plume, e.g. 0.085 at 0.5.
            double spread = 0.006 + (1.0 - Math.min(1.0, plume)) * 0.010;
            Vec3 velocity = forward.m_82490_(-0.040 - plume * 0.090)
                    .m_82549_(inherited)
                    .m_82520_(
                            level.f_46441_.m_188583_() * spread,
                            level.f_46441_.m_188583_() * spread,
                            level.f_46441_.m_188583_() * spread
                    );

            level.m_7106_(
                    ParticleTypes.f_123744_,
                    nozzle.f_82479_ + level.f_46441_.m_188583_() * 0.018,
                    nozzle.f_82480_ + level.f_46441_.m_188583_() * 0.018,
                    nozzle.f_82481_ + level.f_46441_.m_188583_() * 0.018,
                    velocity.f_82479_,
                    velocity.f_82480_,
                    velocity.f_82481_
            );
        }

        // An occasional trailing particle appears with chance 0.06 + 0.10 × plume. It is slower
        // than the flame and nudged up by 0.004.
        if (level.f_46441_.m_188501_() < 0.06F + plume * 0.10F) {
            Vec3 trail = forward.m_82490_(-0.020 - plume * 0.035)
                    .m_82549_(inherited)
                    .m_82520_(0.0, 0.004, 0.0);
            level.m_7106_(
                    ParticleTypes.f_123762_,
                    nozzle.f_82479_,
                    nozzle.f_82480_,
                    nozzle.f_82481_,
                    trail.f_82479_,
                    trail.f_82480_,
                    trail.f_82481_
            );
        }

        // Heat above 0.82 adds a stationary particle, but only on every fourth counter value and
        // then with 16% chance.
        if (heat > 0.82 && (fp1.f_19797_ & 3) == 0
                && level.f_46441_.m_188501_() < 0.16F) {
            level.m_7106_(
                    ParticleTypes.f_123747_,
                    nozzle.f_82479_,
                    nozzle.f_82480_,
                    nozzle.f_82481_,
                    0.0,
                    0.0,
                    0.0
            );
        }
    }

    /**
     * Flame count is ceil(5 × intensity × flame scale) and smoke count is ceil(3 × intensity ×
     * smoke scale), each at least one. Intensity 0.6 with scale 1 gives 3 flames and 2 smoke.
     */
    private static void spawnFp1BoosterPlume(
            ClientLevel level,
            FP1Entity fp1,
            float intensity,
            HeavyStrikeVisualProfile visualProfile
    ) {
        // Direction comes from Vec3.m_82498_ of pitch and yaw, so unlike the jet path it ignores
        // roll.
        Vec3 forward = Vec3.m_82498_(fp1.m_146909_(), fp1.m_146908_());
        if (forward.m_82556_() < 1.0E-8) {
            return;
        }
        forward = forward.m_82541_();

        Vec3 nozzle = fp1.getLaunchBoosterNozzleWorldPosition();
        Vec3 inherited = fp1.m_20184_().m_82490_(0.10);
        int flameCount = Math.max(
                1,
                (int) Math.ceil(5.0 * intensity * visualProfile.boosterFlameCountScale())
        );

        for (int index = 0; index < flameCount; index++) {
            // Weaker boosters scatter more: spread runs from 0.018 at intensity 1 to 0.036 at
            // intensity 0.
            double spread = 0.018 + (1.0 - intensity) * 0.018;
            Vec3 velocity = forward.m_82490_(
                            (-0.100 - level.f_46441_.m_188500_() * 0.130)
                                    * visualProfile.boosterVelocityScale()
                    )
                    .m_82549_(inherited)
                    .m_82520_(
                            level.f_46441_.m_188583_() * spread,
                            level.f_46441_.m_188583_() * spread,
                            level.f_46441_.m_188583_() * spread
                    );

            level.m_7106_(
                    ParticleTypes.f_123744_,
                    nozzle.f_82479_ + level.f_46441_.m_188583_() * 0.035,
                    nozzle.f_82480_ + level.f_46441_.m_188583_() * 0.035,
                    nozzle.f_82481_ + level.f_46441_.m_188583_() * 0.035,
                    velocity.f_82479_,
                    velocity.f_82480_,
                    velocity.f_82481_
            );
        }

        int smokeCount = Math.max(
                1,
                (int) Math.ceil(3.0 * intensity * visualProfile.boosterSmokeCountScale())
        );
        for (int index = 0; index < smokeCount; index++) {
            // Smoke starts 0.10 to 0.32 behind the nozzle, along the negative forward axis.
            Vec3 smokePosition = nozzle.m_82546_(forward.m_82490_(0.10 + level.f_46441_.m_188500_() * 0.22));
            Vec3 smokeVelocity = forward.m_82490_(
                            (-0.035 - level.f_46441_.m_188500_() * 0.055)
                                    * visualProfile.boosterVelocityScale()
                    )
                    .m_82549_(inherited);
            // Only the first smoke particle switches type, and only above intensity 0.55.
            level.m_7106_(
                    index == 0 && intensity > 0.55F
                            ? ParticleTypes.f_123755_
                            : ParticleTypes.f_123762_,
                    smokePosition.f_82479_,
                    smokePosition.f_82480_,
                    smokePosition.f_82481_,
                    smokeVelocity.f_82479_,
                    smokeVelocity.f_82480_ + 0.008,
                    smokeVelocity.f_82481_
            );
        }

        // Above intensity 0.72, even counter values get a 30% chance of a stationary particle at
        // the nozzle.
        if (intensity > 0.72F && (fp1.f_19797_ & 1) == 0
                && level.f_46441_.m_188501_() < 0.30F) {
            level.m_7106_(
                    ParticleTypes.f_123747_,
                    nozzle.f_82479_,
                    nozzle.f_82480_,
                    nozzle.f_82481_,
                    0.0,
                    0.0,
                    0.0
            );
        }
    }

    private static void spawnFp1LaunchDust(
            ClientLevel level,
            FP1Entity fp1,
            float boosterIntensity,
            HeavyStrikeVisualProfile visualProfile
    ) {
        // Ray depth and dust radius come from the profile. The ground filter below matches
        // spawnLandingDust's, rejecting m_60795_ states and states whose m_60819_ result is not
        // m_76178_.
        double maximumDistance = visualProfile.launchDustMaximumDistanceBlocks();
        GroundContact ground = findGround(level, fp1, maximumDistance);
        if (ground == null) {
            return;
        }
        if (ground.state().m_60795_() || !ground.state().m_60819_().m_76178_()) {
            return;
        }

        // FP1PresentationMath combines booster strength with ground distance; below 0.035 nothing
        // spawns.
        float intensity = FP1PresentationMath.groundDustIntensity(
                boosterIntensity,
                ground.distance(),
                maximumDistance
        );
        if (intensity < 0.035F) {
            return;
        }

        // E.g. intensity 0.5 gives ceil(3.5) = 4 dust particles at radius 0.55 to 2.475 before the
        // profile scale is applied.
        int count = Math.max(1, (int) Math.ceil(7.0F * intensity));
        for (int index = 0; index < count; index++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = (0.55 + level.f_46441_.m_188500_() * (1.10 + intensity * 1.65))
                    * visualProfile.launchDustRadiusScale();
            double outward = 0.035 + intensity * 0.095;
            level.m_7106_(
                    new BlockParticleOption(ParticleTypes.f_123794_, ground.state()),
                    ground.position().f_82479_ + Math.cos(angle) * radius,
                    ground.position().f_82480_ + 0.065,
                    ground.position().f_82481_ + Math.sin(angle) * radius,
                    Math.cos(angle) * outward,
                    0.025 + level.f_46441_.m_188500_() * 0.050,
                    Math.sin(angle) * outward
            );
        }

        // One extra particle rises from above the hit point with chance intensity × 0.38.
        if (level.f_46441_.m_188501_() < intensity * 0.38F) {
            level.m_7106_(
                    ParticleTypes.f_123759_,
                    ground.position().f_82479_,
                    ground.position().f_82480_ + 0.12,
                    ground.position().f_82481_,
                    0.0,
                    0.035,
                    0.0
            );
        }
    }

    private static void spawnFp1EngineExhaust(
            ClientLevel level,
            FP1Entity fp1,
            HeavyStrikeVisualProfile visualProfile
    ) {
        // Condition is the weaker of the health fraction and propulsion authority. The max(1, …)
        // denominator avoids dividing by zero or by a fraction when maximum health is small.
        float spool = Mth.m_14036_(fp1.getEngineSpool(), 0.0F, 1.0F);
        double rawCondition = Math.min(
                fp1.getHealthValue() / Math.max(1.0F, fp1.getMaximumHealthValue()),
                fp1.getPropulsionAuthority()
        );
        float condition = (float) Mth.m_14008_(rawCondition, 0.0, 1.0);
        // Spool under 0.18 or authority at or below 0.055 means no smoke at all.
        if (spool < 0.18F || fp1.getPropulsionAuthority() <= 0.055) {
            return;
        }

        float intensity = FP1PresentationMath.engineSmokeIntensity(spool, condition);
        // Stronger smoke fires more often, on every 2nd, 3rd or 5th counter value.
        int interval = intensity > 0.68F ? 2 : intensity > 0.38F ? 3 : 5;
        if (Math.floorMod(fp1.f_19797_, interval) != 0) {
            return;
        }

        // Alternate between the left and right exhaust ports.
        double lateral = visualProfile.engineExhaustLateralBlocks();
        // Sides flip per emitting tick, not per raw tick: with interval 3, the values 0, 3 and 6
        // give quotients 0, 1 and 2, so the ports go left, right, left.
        double side = ((fp1.f_19797_ / interval) & 1) == 0 ? lateral : -lateral;
        // The port is lifted to the model origin height, then the profile's lateral, vertical and
        // longitudinal offsets are rotated into the world frame.
        Vec3 port = fp1.m_20182_()
                .m_82520_(0.0, visualProfile.modelOriginHeightBlocks(), 0.0)
                .m_82549_(bodyToWorld(
                        new Vec3(
                                side,
                                visualProfile.engineExhaustVerticalBlocks(),
                                visualProfile.engineExhaustLongitudinalBlocks()
                        ),
                        fp1.m_146908_(),
                        fp1.m_146909_(),
                        fp1.getRollDegrees()
                ));

        Vec3 forward = bodyToWorld(
                new Vec3(0.0, 0.0, 1.0),
                fp1.m_146908_(),
                fp1.m_146909_(),
                fp1.getRollDegrees()
        ).m_82541_();
        Vec3 trail = forward.m_82490_(-0.018 - intensity * 0.030)
                .m_82549_(fp1.m_20184_().m_82490_(0.08));

        // Above intensity 0.62 a different particle type is used.
        level.m_7106_(
                intensity > 0.62F ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                port.f_82479_,
                port.f_82480_,
                port.f_82481_,
                trail.f_82479_,
                trail.f_82480_ + 0.006,
                trail.f_82481_
        );

        // Low condition (under 0.32) adds a second particle with chance intensity × 0.45, 25%
        // faster horizontally.
        if (condition < 0.32F && level.f_46441_.m_188501_() < intensity * 0.45F) {
            level.m_7106_(
                    ParticleTypes.f_123762_,
                    port.f_82479_,
                    port.f_82480_,
                    port.f_82481_,
                    trail.f_82479_ * 1.25,
                    trail.f_82480_ + 0.012,
                    trail.f_82481_ * 1.25
            );
        }
    }

    /**
     * Attached boosters emit nothing. Detached ones fade linearly over 36 ticks for Geran2
     * boosters and 28 otherwise; e.g. a Geran2 booster at counter 9 has intensity 0.75 and
     * admission 0.63.
     */
    private static void tickSpentFp1Booster(ClientLevel level, FP1BoosterEntity booster) {
        boolean geran2Booster = booster instanceof Geran2BoosterEntity;
        int residualSmokeTicks = geran2Booster ? 36 : 28;
        if (booster.isAttached() || booster.f_19797_ >= residualSmokeTicks) {
            return;
        }

        float intensity = 1.0F - (float) booster.f_19797_ / residualSmokeTicks;
        float admission = intensity * (geran2Booster ? 0.84F : 0.72F);
        if (level.f_46441_.m_188501_() > admission) {
            return;
        }

        Vec3 velocity = booster.m_20184_().m_82490_(0.08).m_82520_(0.0, 0.012, 0.0);
        // Geran2 boosters use the alternate particle type on every fourth counter value.
        level.m_7106_(
                geran2Booster && (booster.f_19797_ & 3) == 0
                        ? ParticleTypes.f_123755_
                        : ParticleTypes.f_123762_,
                booster.m_20185_(),
                booster.m_20186_(),
                booster.m_20189_(),
                velocity.f_82479_,
                velocity.f_82480_,
                velocity.f_82481_
        );
    }

    /**
     * Shared by Sych1 and P1Sun: scatters count particles 0.18 to 0.83 blocks from the entity, at
     * ground height, with a fixed outward speed of 0.045.
     */
    private static void spawnLandingDust(
            ClientLevel level,
            Entity entity,
            double maximumGroundDistance,
            int count
    ) {
        GroundContact ground = findGround(level, entity, maximumGroundDistance);
        if (ground == null || ground.state().m_60795_()
                || !ground.state().m_60819_().m_76178_()) {
            return;
        }

        for (int index = 0; index < count; index++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = 0.18 + level.f_46441_.m_188500_() * 0.65;
            level.m_7106_(
                    new BlockParticleOption(ParticleTypes.f_123794_, ground.state()),
                    entity.m_20185_() + Math.cos(angle) * radius,
                    ground.position().f_82480_ + 0.06,
                    entity.m_20189_() + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.045,
                    0.025 + level.f_46441_.m_188500_() * 0.035,
                    Math.sin(angle) * 0.045
            );
        }
    }

    /**
     * Vertical velocity is quartered so the trails stay mostly level.
     */
    private static void spawnWingTrail(ClientLevel level, Vec3 position, Vec3 velocity) {
        level.m_7106_(
                ParticleTypes.f_123796_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                velocity.f_82479_,
                velocity.f_82480_ * 0.25,
                velocity.f_82481_
        );
    }

    @Nullable
    private static GroundContact findGround(
            ClientLevel level,
            Entity entity,
            double maximumDistance
    ) {
        // The ray starts 0.35 above the entity and reaches maximumDistance below that raised
        // point. With ClipContext.Fluid.ANY, a fluid can also stop it.
        Vec3 start = entity.m_20182_().m_82520_(0.0, 0.35, 0.0);
        Vec3 end = start.m_82520_(0.0, -maximumDistance, 0.0);
        BlockHitResult hit = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                entity
        ));
        // A miss means no ground within range, and every caller treats null as no effect.
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }

        BlockPos blockPos = hit.m_82425_();
        BlockState state = level.m_8055_(blockPos);
        // Distance is measured from the raised start, so an entity resting on ground reports about
        // 0.35. The value is clamped at zero.
        return new GroundContact(hit.m_82450_(), state, Math.max(0.0, start.f_82480_ - hit.m_82450_().f_82480_));
    }

    /**
     * Rotates a body-frame vector by roll about Z, then pitch about X, then yaw about Y, with yaw
     * and pitch negated. E.g. (0, 0, 1) at yaw 90 with no pitch or roll: yaw becomes −π/2 (cos 0,
     * sin −1), so x = −1 and z = 0, giving (−1, 0, 0).
     */
    private static Vec3 bodyToWorld(
            Vec3 vector,
            float yawDegrees,
            float pitchDegrees,
            float rollDegrees
    ) {
        double yaw = Math.toRadians(-yawDegrees);
        double pitch = Math.toRadians(-pitchDegrees);
        double roll = Math.toRadians(rollDegrees);

        double x = vector.f_82479_;
        double y = vector.f_82480_;
        double z = vector.f_82481_;

        double cosRoll = Math.cos(roll);
        double sinRoll = Math.sin(roll);
        double nextX = x * cosRoll - y * sinRoll;
        double nextY = x * sinRoll + y * cosRoll;
        x = nextX;
        y = nextY;

        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        nextY = y * cosPitch - z * sinPitch;
        double nextZ = y * sinPitch + z * cosPitch;
        y = nextY;
        z = nextZ;

        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        nextX = x * cosYaw + z * sinYaw;
        nextZ = -x * sinYaw + z * cosYaw;
        return new Vec3(nextX, y, nextZ);
    }

    /**
     * Holds the hit point, the block state at the hit block, and the non-negative vertical
     * distance from the ray start.
     */
    private record GroundContact(Vec3 position, BlockState state, double distance) {
    }
}
