/*
 * Builds a thin four-sided tube between two points as four quads and hands each vertex to a
 * caller-supplied VertexSink, so the caller picks the buffer and format. span forms a square
 * cross-section around the segment axis from two perpendicular offsets, then emits each face's
 * corners with a fixed shade and an outward normal.
 */
package net.vallavia.mhwarfare.modules.drones.client.fiber;

import net.minecraft.world.phys.Vec3;

public final class FiberCableMesh {
    /**
     * Distance from the axis to each corner of the square cross-section.
     */
    public static final double RADIUS = 0.009;

    private FiberCableMesh() {}

    public static void span(Vec3 a, Vec3 b, VertexSink sink) {
        Vec3 delta = b.m_82546_(a);
        // Near-zero spans are skipped because normalizing a zero vector has no direction.
        if (delta.m_82556_() < 1.0e-12) return;
        Vec3 axis = delta.m_82541_();
        // The reference must not lie along the axis, or the cross product collapses; near-vertical
        // axes (|y| at least 0.95) use the X axis instead.
        Vec3 reference = Math.abs(axis.f_82480_) < 0.95 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = cross(axis, reference).m_82541_().m_82490_(RADIUS);
        // v is perpendicular to both axis and u, so u, v, -u and -v are the four corners of a
        // square ring.
        Vec3 v = cross(axis, u).m_82541_().m_82490_(RADIUS);
        Vec3[] ring = {u, v, u.m_82490_(-1.0), v.m_82490_(-1.0)};
        // Fixed per-face brightness gives the tube shading without lighting.
        float[] shades = {0.82F, 1.0F, 0.68F, 0.9F};
        for (int face = 0; face < 4; face++) {
            Vec3 a0 = a.m_82549_(ring[face]);
            Vec3 b0 = b.m_82549_(ring[face]);
            Vec3 a1 = a.m_82549_(ring[(face + 1) % 4]);
            Vec3 b1 = b.m_82549_(ring[(face + 1) % 4]);
            float shade = shades[face];
            // The sum of two adjacent corner offsets points out through the middle of the face
            // between them.
            Vec3 normal = ring[face].m_82549_(ring[(face + 1) % 4]).m_82541_();
            // Corners go a0, a1, b1, b0, with the texture u running around the tube and v running
            // along it.
            sink.vertex(a0, shade, normal, 0.0F, 0.0F);
            sink.vertex(a1, shade, normal, 1.0F, 0.0F);
            sink.vertex(b1, shade, normal, 1.0F, 1.0F);
            sink.vertex(b0, shade, normal, 0.0F, 1.0F);
        }
    }

    private static Vec3 cross(Vec3 a, Vec3 b) {
        return new Vec3(a.f_82480_ * b.f_82481_ - a.f_82481_ * b.f_82480_,
                a.f_82481_ * b.f_82479_ - a.f_82479_ * b.f_82481_,
                a.f_82479_ * b.f_82480_ - a.f_82480_ * b.f_82479_);
    }

    /**
     * Receives one vertex at a time; each face arrives as four consecutive calls.
     */
    @FunctionalInterface
    public interface VertexSink {
        void vertex(Vec3 pos, float shade, Vec3 normal, float u, float v);
    }
}
