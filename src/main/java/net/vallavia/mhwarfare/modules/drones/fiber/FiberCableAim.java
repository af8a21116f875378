/*
 * Finds where a player's gaze, limited to 3 blocks, meets a cable segment from a to b. It computes
 * the closest points between the look segment and the cable segment. It returns the cable point
 * when the two closest points lie within 0.18 blocks of each other and the cable point is within
 * reach of the eye; otherwise it returns null.
 */
package net.vallavia.mhwarfare.modules.drones.fiber;

import net.minecraft.world.phys.Vec3;

public final class FiberCableAim {
    public static final double REACH = 3.0D;
    public static final double RADIUS = 0.18D;

    private FiberCableAim() {}

    public static Vec3 pick(Vec3 eye, Vec3 look, Vec3 a, Vec3 b) {
        // Rejecting a near-zero look vector also keeps aa nonzero for the divisions by aa below.
        if (!FiberCablePath.finite(eye) || !FiberCablePath.finite(look)
                || !FiberCablePath.finite(a) || !FiberCablePath.finite(b)
                || look.m_82556_() < 1.0E-9D) return null;
        // Closest points between the reach-limited look ray and the cable segment.
        Vec3 u = look.m_82541_().m_82490_(REACH);
        Vec3 v = b.m_82546_(a);
        Vec3 w = eye.m_82546_(a);
        double aa = u.m_82526_(u);
        double bb = u.m_82526_(v);
        double cc = v.m_82526_(v);
        double dd = u.m_82526_(w);
        double ee = v.m_82526_(w);
        double denominator = aa * cc - bb * bb;

        double t;
        double s;
        // The cable has zero length, so t stays at its start and s is the projection of that point
        // onto the look segment.
        if (cc < 1.0E-12D) {
            t = 0.0D;
            s = clamp(-dd / aa);
        } else {
            // A near-zero denominator means the two segments are parallel, so s starts at 0 and t
            // is derived from it.
            s = denominator > 1.0E-12D ? clamp((bb * ee - cc * dd) / denominator) : 0.0D;
            t = (bb * s + ee) / cc;
            // When t falls outside 0..1 it is pinned to that cable end, and s is recomputed as the
            // look point nearest to that end.
            if (t < 0.0D) {
                t = 0.0D;
                s = clamp(-dd / aa);
            } else if (t > 1.0D) {
                t = 1.0D;
                s = clamp((bb - dd) / aa);
            }
        }

        Vec3 point = a.m_82549_(v.m_82490_(t));
        // 0.0324 is RADIUS squared. For example, a gap of 0.15 blocks gives 0.0225, which counts
        // as a hit.
        return eye.m_82549_(u.m_82490_(s)).m_82557_(point) <= 0.0324D
                && point.m_82557_(eye) <= REACH * REACH ? point : null;
    }

    private static double clamp(double v) {
        return Math.max(0.0D, Math.min(1.0D, v));
    }
}
