// Stand-in for net.minecraft.core.Position: something with double x/y/z (Vec3 implements it).
package net.minecraft.core;

public interface Position {
    double m_7096_();

    double m_7098_();

    double m_7094_();
}
