/*
 * Shifts and rotates a pose stack toward a weapon's aim view in proportion to aim progress.
 */
package net.vallavia.mhwarfare.modules.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponAimProfile;

/**
 * Applies the aim profile's first-person view offset and rotation, scaled by aim progress and
 * mirrored by side.
 */
public final class WeaponAimTransform {

    private WeaponAimTransform() {
    }

    public static void apply(PoseStack pose, WeaponAimProfile profile, float progress, float side) {
        // A null pose or profile, progress at or below zero, or a disabled profile leaves the pose
        // untouched.
        if (pose != null && profile != null && !(progress <= 0.0F) && profile.enabled()) {
            // The x offset and the second and third angles carry side, while y, z and the first
            // angle do not, so side -1 mirrors the whole transform.
            pose.m_252880_(profile.viewX() * side * progress, profile.viewY() * progress,
                    profile.viewZ() * progress);
            pose.m_252781_(Axis.f_252529_.m_252977_(profile.viewRotX() * progress));
            pose.m_252781_(Axis.f_252436_.m_252977_(profile.viewRotY() * side * progress));
            pose.m_252781_(Axis.f_252403_.m_252977_(profile.viewRotZ() * side * progress));
        }
    }
}
