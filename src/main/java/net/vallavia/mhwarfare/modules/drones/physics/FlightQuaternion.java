/*
 * Immutable quaternion holding aircraft attitude, built from Euler angles, stepped forward from
 * body-frame angular rates, and used to rotate vectors between body and world frames. Each public
 * way of getting an instance returns a normalized result or the caller's fallback. This is what
 * lets the conjugate serve as the inverse in rotateWorldToBody. Degenerate or non-finite values
 * collapse to identity in normalized, or to the fallback in load. Heading, pitch and roll are not
 * stored; they are read back from rotated body axes.
 */
package net.vallavia.mhwarfare.modules.drones.physics;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Minimal normalized quaternion for aircraft rigid-body orientation, persisted as four doubles in
 * one NBT compound. Body +Y is up and body +Z is the nose/forward; heading 0 faces +Z and heading
 * increases toward -X; pitch is nose-up positive.
 */
public final class FlightQuaternion {
    /**
     * Serves two purposes: the squared-length threshold below which a quaternion is treated as
     * degenerate, and the angular-speed threshold below which integration is skipped.
     */
    private static final double NORMAL_EPSILON = 1.0E-12D;

    private final double x;
    private final double y;
    private final double z;
    private final double w;

    private FlightQuaternion(final double x, final double y, final double z, final double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public static FlightQuaternion identity() {
        return new FlightQuaternion(0.0D, 0.0D, 0.0D, 1.0D);
    }

    public static FlightQuaternion fromAircraftEulerDegrees(final double headingDegrees,
                                                            final double pitchDegrees,
                                                            final double rollDegrees) {
        // The product is yaw·pitch·roll, so roll about the nose is applied first, then pitch, then
        // heading. Heading and pitch are negated to match the sign conventions stated for the
        // class.
        final FlightQuaternion yaw = axisAngle(new Vec3(0.0D, 1.0D, 0.0D), Math.toRadians(-headingDegrees));
        final FlightQuaternion pitch = axisAngle(new Vec3(1.0D, 0.0D, 0.0D), Math.toRadians(-pitchDegrees));
        final FlightQuaternion roll = axisAngle(new Vec3(0.0D, 0.0D, 1.0D), Math.toRadians(rollDegrees));
        return yaw.multiply(pitch).multiply(roll).normalized();
    }

    public static FlightQuaternion load(final CompoundTag tag, final FlightQuaternion fallback) {
        // If any of the four keys is missing, the whole fallback is used rather than a mix of
        // stored and default components.
        if (tag == null
                || !tag.m_128441_("Qx") || !tag.m_128441_("Qy")
                || !tag.m_128441_("Qz") || !tag.m_128441_("Qw")) {
            return fallback;
        }
        final FlightQuaternion value = new FlightQuaternion(
                tag.m_128459_("Qx"), tag.m_128459_("Qy"),
                tag.m_128459_("Qz"), tag.m_128459_("Qw"));
        // Non-finite stored values use the fallback; finite ones are renormalized to absorb
        // rounding drift.
        return value.isFinite() ? value.normalized() : fallback;
    }

    /**
     * Components are written as they are; they are unit length because every public path
     * normalizes.
     */
    public void save(final CompoundTag tag) {
        tag.m_128347_("Qx", this.x);
        tag.m_128347_("Qy", this.y);
        tag.m_128347_("Qz", this.z);
        tag.m_128347_("Qw", this.w);
    }

    public FlightQuaternion integrateBodyRates(final Vec3 bodyAxisAngularVelocityRadiansPerSecond,
                                               final double deltaSeconds) {
        final double speed = bodyAxisAngularVelocityRadiansPerSecond.m_82553_();
        // Zero rates or a non-positive time step leave the attitude unchanged. The epsilon also
        // keeps the following division by speed finite.
        if (speed < NORMAL_EPSILON || deltaSeconds <= 0.0D) {
            return this;
        }
        // The axis is the rate direction and the angle is speed·dt; for example, 2 rad/s over 0.05
        // s turns 0.1 rad.
        final FlightQuaternion delta = axisAngle(
                bodyAxisAngularVelocityRadiansPerSecond.m_82490_(1.0D / speed),
                speed * deltaSeconds);
        // Multiplying on the right applies the step about the aircraft's current body axes rather
        // than the world axes.
        return multiply(delta).normalized();
    }

    public Vec3 rotateBodyToWorld(final Vec3 bodyVector) {
        final Vec3 quaternionVector = new Vec3(this.x, this.y, this.z);
        final Vec3 twiceCross = quaternionVector.m_82537_(bodyVector).m_82490_(2.0D);
        return bodyVector.m_82549_(twiceCross.m_82490_(this.w))
                .m_82549_(quaternionVector.m_82537_(twiceCross));
    }

    public Vec3 rotateWorldToBody(final Vec3 worldVector) {
        return conjugate().rotateBodyToWorld(worldVector);
    }

    public double headingDegrees() {
        final Vec3 forward = rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        return wrapDegrees(Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_)));
    }

    public double pitchDegrees() {
        final Vec3 forward = rotateBodyToWorld(new Vec3(0.0D, 0.0D, 1.0D));
        // The clamp keeps asin from receiving values just beyond ±1 through rounding, which would
        // return NaN.
        return Math.toDegrees(Math.asin(clamp(forward.f_82480_, -1.0D, 1.0D)));
    }

    public double rollDegrees() {
        final Vec3 left = rotateBodyToWorld(new Vec3(1.0D, 0.0D, 0.0D));
        final Vec3 up = rotateBodyToWorld(new Vec3(0.0D, 1.0D, 0.0D));
        // Roll is measured from how far body +X and body +Y have tipped vertically in world space.
        return wrapDegrees(Math.toDegrees(Math.atan2(left.f_82480_, up.f_82480_)));
    }

    private FlightQuaternion conjugate() {
        return new FlightQuaternion(-this.x, -this.y, -this.z, this.w);
    }

    /**
     * Hamilton product. It is not commutative, so operand order in the callers decides whether a
     * rotation acts about body or world axes.
     */
    private FlightQuaternion multiply(final FlightQuaternion other) {
        return new FlightQuaternion(
                this.w * other.x + this.x * other.w + this.y * other.z - this.z * other.y,
                this.w * other.y - this.x * other.z + this.y * other.w + this.z * other.x,
                this.w * other.z + this.x * other.y - this.y * other.x + this.z * other.w,
                this.w * other.w - this.x * other.x - this.y * other.y - this.z * other.z);
    }

    private FlightQuaternion normalized() {
        final double lengthSquared = this.x * this.x + this.y * this.y
                + this.z * this.z + this.w * this.w;
        // A zero or overflowed length cannot be normalized, so identity is returned instead of NaN
        // components.
        if (!Double.isFinite(lengthSquared) || lengthSquared < NORMAL_EPSILON) {
            return identity();
        }
        final double inverseLength = 1.0D / Math.sqrt(lengthSquared);
        return new FlightQuaternion(
                this.x * inverseLength, this.y * inverseLength,
                this.z * inverseLength, this.w * inverseLength);
    }

    private boolean isFinite() {
        return Double.isFinite(this.x) && Double.isFinite(this.y)
                && Double.isFinite(this.z) && Double.isFinite(this.w);
    }

    private static FlightQuaternion axisAngle(final Vec3 axis, final double radians) {
        // Uses the half angle, as quaternions require. The axis must already be unit length;
        // integrateBodyRates divides by speed and the Euler constructor passes unit axes.
        final double halfAngle = radians * 0.5D;
        final double sine = Math.sin(halfAngle);
        return new FlightQuaternion(
                axis.f_82479_ * sine, axis.f_82480_ * sine,
                axis.f_82481_ * sine, Math.cos(halfAngle));
    }

    private static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Maps angles into [-180, 180). Examples: 190 becomes -170, -190 becomes 170 because Java's %
     * keeps the sign, and 540 becomes 180 and then -180.
     */
    private static double wrapDegrees(double degrees) {
        degrees %= 360.0D;
        if (degrees >= 180.0D) {
            degrees -= 360.0D;
        }
        if (degrees < -180.0D) {
            degrees += 360.0D;
        }
        return degrees;
    }
}
