/*
 * Keeps a frame's payload and camera upgrade as two entries under one compound in the stack tag,
 * and adds their masses to the airframe's. The setters check the item first and send a rejected
 * one to the matching clear, so an entry they write is always an allowed payload or a night vision
 * upgrade. Readers never return null, and removing the last entry tidies the tag away.
 */
package net.vallavia.mhwarfare.modules.drones.molniya;

import net.vallavia.mhwarfare.modules.drones.camera.FpvCameraUpgradeModule;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * NBT-backed payload and camera upgrade on a Molniya-1 frame stack. Both are stored as one-item
 * copies.
 */
public final class Molniya1Data {
    /** Bare airframe with battery and motor. */
    public static final double FRAME_MASS_KILOGRAMS = 3.4D;

    /**
     * Both entries sit under this compound, so remove can tell when no Molniya data is left.
     */
    private static final String ROOT = "Molniya1";
    private static final String PAYLOAD = "Payload";
    private static final String CAMERA_UPGRADE = "CameraUpgrade";

    private Molniya1Data() {
    }

    public static ItemStack getPayload(ItemStack frame) {
        return read(frame, PAYLOAD);
    }

    /** Anything that is not an allowed payload clears the entry instead. */
    public static void setPayload(ItemStack frame, ItemStack payload) {
        // The empty stack also fails this check, so passing it clears the entry.
        if (!Molniya1Payloads.isAllowed(payload)) {
            clearPayload(frame);
            return;
        }
        write(frame, PAYLOAD, payload);
    }

    public static void clearPayload(ItemStack frame) {
        remove(frame, PAYLOAD);
    }

    public static ItemStack getCameraUpgrade(ItemStack frame) {
        return read(frame, CAMERA_UPGRADE);
    }

    public static void setCameraUpgrade(ItemStack frame, ItemStack upgrade) {
        if (!FpvCameraUpgradeModule.isNightVision(upgrade)) {
            clearCameraUpgrade(frame);
            return;
        }
        write(frame, CAMERA_UPGRADE, upgrade);
    }

    public static void clearCameraUpgrade(ItemStack frame) {
        remove(frame, CAMERA_UPGRADE);
    }

    public static boolean hasNightVisionUpgrade(ItemStack frame) {
        return frame != null && FpvCameraUpgradeModule.isNightVision(getCameraUpgrade(frame));
    }

    public static double totalMassKilograms(ItemStack frame) {
        if (frame == null) {
            return FRAME_MASS_KILOGRAMS;
        }
        // Example: a stored 1.2 kg warhead and a 50 g upgrade give 3.4 + 1.2 + 0.05 = 4.65 kg.
        // With no payload entry the empty stack is read back and the payload helper adds 0 for it.
        return FRAME_MASS_KILOGRAMS
                + Molniya1Payloads.massKilograms(getPayload(frame))
                + FpvCameraUpgradeModule.massGrams(getCameraUpgrade(frame)) / 1000.0D;
    }

    /** Never null: a missing frame, root or entry gives the empty stack. */
    private static ItemStack read(ItemStack frame, String key) {
        CompoundTag tag = frame == null ? null : frame.m_41783_();
        if (tag == null || !tag.m_128441_(ROOT)) return ItemStack.f_41583_;
        CompoundTag root = tag.m_128469_(ROOT);
        return root.m_128441_(key) ? ItemStack.m_41712_(root.m_128469_(key)) : ItemStack.f_41583_;
    }

    private static void write(ItemStack frame, String key, ItemStack stack) {
        // Copying before setting the count to one leaves the caller's stack alone and saves a
        // single item whatever count came in.
        ItemStack stored = stack.m_41777_();
        stored.m_41764_(1);
        CompoundTag itemTag = new CompoundTag();
        stored.m_41739_(itemTag);
        // Creates the root compound when absent; a second write under the same key replaces the
        // first.
        frame.m_41698_(ROOT).m_128365_(key, itemTag);
    }

    /** Drops the root once empty, and the whole tag if nothing else is left. */
    private static void remove(ItemStack frame, String key) {
        CompoundTag tag = frame == null ? null : frame.m_41783_();
        if (tag == null || !tag.m_128441_(ROOT)) return;
        CompoundTag root = tag.m_128469_(ROOT);
        root.m_128473_(key);
        if (root.m_128456_()) {
            tag.m_128473_(ROOT);
            if (tag.m_128456_()) frame.m_41751_(null);
        }
    }
}
