/*
 * Saves one payload mass and its position in the drone body on a sub-tag of a frame stack, and
 * reads them back as a PayloadMass record. Reads and writes both scrub the values: mass must be
 * finite and non-negative, and coordinates must be finite, with 0 used otherwise. A mass of zero
 * or less is not stored at all; set removes the sub-tag instead, so get then returns EMPTY.
 */
package net.vallavia.mhwarfare.modules.drones.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class DronePayloadData {

    private static final String TAG_PAYLOAD = "MHDronesPayload";
    private static final String TAG_MASS_KG = "MassKg";
    private static final String TAG_X = "BodyX";
    private static final String TAG_Y = "BodyY";
    private static final String TAG_Z = "BodyZ";

    private DronePayloadData() {}

    public static PayloadMass get(ItemStack frameStack) {
        if (frameStack == null || frameStack.m_41619_()) {
            return PayloadMass.EMPTY;
        }

        CompoundTag tag = frameStack.m_41737_(TAG_PAYLOAD);

        if (tag == null) {
            return PayloadMass.EMPTY;
        }

        // Values are scrubbed again on read, so a tag holding NaN or a negative mass still yields
        // a usable record.
        return new PayloadMass(
                sanitize(tag.m_128459_(TAG_MASS_KG)),
                new Vec3(
                        finite(tag.m_128459_(TAG_X)),
                        finite(tag.m_128459_(TAG_Y)),
                        finite(tag.m_128459_(TAG_Z))
                )
        );
    }

    public static void set(
            ItemStack frameStack,
            double massKilograms,
            Vec3 bodyPositionMeters
    ) {
        if (frameStack == null || frameStack.m_41619_()) {
            return;
        }

        double mass = sanitize(massKilograms);

        // Zero, negative or non-finite mass removes the payload sub-tag instead of writing it; the
        // rest of the frame tag is left in place, even if it is now empty.
        if (mass <= 0.0D) {
            CompoundTag root = frameStack.m_41783_();

            if (root != null) {
                root.m_128473_(TAG_PAYLOAD);
            }

            return;
        }

        // A null position is saved as the origin.
        Vec3 position = bodyPositionMeters == null
                ? Vec3.f_82478_
                : bodyPositionMeters;

        CompoundTag tag = frameStack.m_41698_(TAG_PAYLOAD);
        tag.m_128347_(TAG_MASS_KG, mass);
        tag.m_128347_(TAG_X, finite(position.f_82479_));
        tag.m_128347_(TAG_Y, finite(position.f_82480_));
        tag.m_128347_(TAG_Z, finite(position.f_82481_));
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    /**
     * The compact constructor applies the same scrubbing, so every record, including one built by
     * callers, has a finite non-negative mass and a non-null position.
     */
    public record PayloadMass(double massKilograms, Vec3 bodyPositionMeters) {

        public static final PayloadMass EMPTY = new PayloadMass(0.0D, Vec3.f_82478_);

        public PayloadMass {
            massKilograms = sanitize(massKilograms);
            bodyPositionMeters = bodyPositionMeters == null
                    ? Vec3.f_82478_
                    : bodyPositionMeters;
        }
    }
}
