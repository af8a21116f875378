/*
 * Connects pose calculators to GeckoLib bones. DroneControlSurfacePose and DroneAuxiliaryPose call
 * back with a bone name, a numeric axis or channel, and a value. These static methods turn each
 * callback into a setter on the named bone of the given model and keep no state of their own.
 */
package net.vallavia.mhwarfare.modules.drones.client.model;

import net.vallavia.mhwarfare.modules.drones.hitbox.DroneAuxiliaryPose;
import net.vallavia.mhwarfare.modules.drones.hitbox.DroneControlSurfacePose;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class DroneModelPoseAdapter {
    private DroneModelPoseAdapter() {
    }

    /**
     * Axes 0, 1 and 2 set rotation about X, Y and Z in radians; a bone the model lacks is skipped
     * silently.
     */
    public static void apply(
            GeoModel<?> model,
            Entity entity,
            float partialTick
    ) {
        DroneControlSurfacePose.apply(
                entity,
                partialTick,
                (boneName, axis, radians) -> {
                    CoreGeoBone bone = model.getAnimationProcessor().getBone(boneName);
                    if (bone == null) {
                        return;
                    }

                    switch (axis) {
                        case 0 -> bone.setRotX(radians);
                        case 1 -> bone.setRotY(radians);
                        case 2 -> bone.setRotZ(radians);
                        // Any axis number outside 0-2 throws an IllegalArgumentException with no
                        // message.
                        default -> throw new IllegalArgumentException();
                    }
                }
        );
    }

    /**
     * Uses the same bone lookup as apply, but with six channels, so one callback can either rotate
     * or move a bone. BabaYagaModel calls this only when its geometry has a root bone.
     */
    public static void applyAuxiliary(
            GeoModel<?> model,
            Entity entity,
            float partialTick
    ) {
        DroneAuxiliaryPose.apply(
                entity,
                partialTick,
                (boneName, channel, value) -> {
                    CoreGeoBone bone = model.getAnimationProcessor().getBone(boneName);
                    if (bone == null) {
                        return;
                    }

                    // Channels 0-2 rotate, 3-5 translate along X/Y/Z.
                    switch (channel) {
                        case 0 -> bone.setRotX(value);
                        case 1 -> bone.setRotY(value);
                        case 2 -> bone.setRotZ(value);
                        // Channels 3-5 carry bone positions, not radians; for example, channel 4
                        // with value 2.0 sets posY to 2.0.
                        case 3 -> bone.setPosX(value);
                        case 4 -> bone.setPosY(value);
                        case 5 -> bone.setPosZ(value);
                        default -> throw new IllegalArgumentException();
                    }
                }
        );
    }
}
