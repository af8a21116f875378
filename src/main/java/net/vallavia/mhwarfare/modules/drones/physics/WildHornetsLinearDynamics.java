package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Linear flight step for a quadcopter, with velocity in blocks per tick.
 *
 * <p>Rotor thrust accelerates along the body up axis in proportion to the
 * thrust-to-weight ratio, against a constant gravity of 0.08 blocks/tick^2.
 * Horizontal drag grows with the square of the speed relative to the maximum
 * speed, and the result is capped at that maximum. Fiber-guided drones use
 * lower drag and a cap between the level and dive speeds.</p>
 */
public final class WildHornetsLinearDynamics {
    public static final double FIBER_LEVEL_KMH = 85.0D;
    public static final double FIBER_DIVE_KMH = 120.0D;

    private WildHornetsLinearDynamics() {
    }

    public static Vec3 step(
            Vec3 previous,
            Vec3 localUp,
            double thrustToWeight,
            double maximumSpeedMps,
            boolean fiber
    ) {
        // Thrust acts along body up, scaled so that a thrust-to-weight of 1.0 exactly cancels the
        // 0.08 gravity.
        Vec3 acceleration = localUp.m_82490_(0.08D * thrustToWeight).m_82520_(0.0D, -0.08D, 0.0D);
        Vec3 velocity = previous.m_82549_(acceleration);
        // Meters per second to blocks per tick, floored at 0.25 (5 m/s).
        double maximum = Math.max(0.25D, maximumSpeedMps / 20.0D);
        double horizontalSpeed = Math.sqrt(velocity.f_82479_ * velocity.f_82479_
                + velocity.f_82481_ * velocity.f_82481_);
        double speedRatio = horizontalSpeed / maximum;
        // The squared ratio is capped at 2.25, reached at 1.5 times maximum. At maximum speed
        // without fiber, 0.018 + 0.052 removes 7% of horizontal velocity per tick.
        double horizontalDrag = (fiber ? 0.0120D : 0.0180D)
                + (fiber ? 0.0240D : 0.0520D) * Math.max(0.0D, Math.min(2.25D, speedRatio * speedRatio));
        velocity = new Vec3(
                velocity.f_82479_ * (1.0D - horizontalDrag),
                velocity.f_82480_ * (1.0D - (fiber ? 0.0200D : 0.0350D)),
                velocity.f_82481_ * (1.0D - horizontalDrag)
        );
        // Fiber drones are capped at 85 km/h level, rising to 120 km/h straight down; the drag
        // above still used the loadout maximum.
        if (fiber) {
            double downwardShare = velocity.m_82553_() > 1.0E-9D
                    ? Math.max(0.0D, -velocity.f_82480_ / velocity.m_82553_())
                    : 0.0D;
            // km/h to blocks per tick: divide by 3.6 and by 20
            maximum = (FIBER_LEVEL_KMH + 35.0D * downwardShare) / 72.0D;
        }
        double length = velocity.m_82553_();
        // Scales the whole vector, so direction is kept.
        return length > maximum && length > 1.0E-9D ? velocity.m_82490_(maximum / length) : velocity;
    }
}
