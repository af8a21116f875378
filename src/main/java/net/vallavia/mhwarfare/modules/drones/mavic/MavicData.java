/*
 * Stores the parts fitted to a drone frame item in its tag, each slot's part saved as its own item
 * compound under a slot key inside one components compound. Most reads and writes first run
 * migrateLegacySets, which spreads an older single motor or propeller entry into the four matching
 * slots, so even a read can change the frame's tag. Reads return a one-item copy and hide stored
 * items that no longer fit their slot. clean drops the components compound, and then the whole
 * tag, once they are empty.
 */
package net.vallavia.mhwarfare.modules.drones.mavic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class MavicData {
    private static final String COMPONENTS_TAG = "MavicComponents";
    private static final String LEGACY_MOTOR_SET = "motor_set";
    private static final String LEGACY_PROPELLER_SET = "propeller_set";
    /**
     * These are the slots a legacy motor or propeller entry is copied into.
     */
    private static final MavicComponentSlot[] MOTOR_SLOTS = {
            MavicComponentSlot.MOTOR_FRONT_LEFT,
            MavicComponentSlot.MOTOR_FRONT_RIGHT,
            MavicComponentSlot.MOTOR_REAR_LEFT,
            MavicComponentSlot.MOTOR_REAR_RIGHT
    };
    private static final MavicComponentSlot[] PROPELLER_SLOTS = {
            MavicComponentSlot.PROPELLER_FRONT_LEFT,
            MavicComponentSlot.PROPELLER_FRONT_RIGHT,
            MavicComponentSlot.PROPELLER_REAR_LEFT,
            MavicComponentSlot.PROPELLER_REAR_RIGHT
    };

    private MavicData() {
    }

    /**
     * Empty stacks and items that are not drone components are rejected before the item's own slot
     * check runs.
     */
    public static boolean isValidForSlot(ItemStack stack, MavicComponentSlot slot) {
        return !stack.m_41619_()
                && stack.m_41720_() instanceof MavicComponentItem item
                && item.isValidForSlot(slot);
    }

    /**
     * Both a missing key and a stored item that fails the slot check give the empty stack, so a
     * part that no longer fits is hidden but not deleted; the returned count is forced to 1.
     */
    public static ItemStack getComponent(ItemStack frame, MavicComponentSlot slot) {
        migrateLegacySets(frame);
        CompoundTag components = frame.m_41737_(COMPONENTS_TAG);
        if (components == null || !components.m_128441_(slot.nbtKey())) {
            return ItemStack.f_41583_;
        }
        ItemStack result = ItemStack.m_41712_(components.m_128469_(slot.nbtKey()));
        if (!isValidForSlot(result, slot)) {
            return ItemStack.f_41583_;
        }
        result.m_41764_(1);
        return result;
    }

    /**
     * Only a real frame item accepts parts, and the part must suit the slot. A one-item copy is
     * saved, so the caller's stack keeps its count, and a part already in the slot is overwritten
     * without being returned.
     */
    public static boolean setComponent(ItemStack frame, MavicComponentSlot slot, ItemStack component) {
        if (frame.m_41619_() || !(frame.m_41720_() instanceof MavicFrameItem)
                || !isValidForSlot(component, slot)) {
            return false;
        }
        migrateLegacySets(frame);
        ItemStack stored = component.m_41777_();
        stored.m_41764_(1);
        CompoundTag tag = new CompoundTag();
        stored.m_41739_(tag);
        frame.m_41698_(COMPONENTS_TAG).m_128365_(slot.nbtKey(), tag);
        return true;
    }

    /**
     * The slot entry is deleted even when the stored item is no longer valid for the slot; that
     * part is then lost and the empty stack is returned.
     */
    public static ItemStack removeComponent(ItemStack frame, MavicComponentSlot slot) {
        migrateLegacySets(frame);
        CompoundTag components = frame.m_41737_(COMPONENTS_TAG);
        if (components == null || !components.m_128441_(slot.nbtKey())) {
            return ItemStack.f_41583_;
        }
        ItemStack removed = ItemStack.m_41712_(components.m_128469_(slot.nbtKey()));
        components.m_128473_(slot.nbtKey());
        clean(frame, components);
        if (!isValidForSlot(removed, slot)) {
            return ItemStack.f_41583_;
        }
        removed.m_41764_(1);
        return removed;
    }

    /**
     * Unlike the other writes, this neither checks the item type nor migrates first; it removes
     * the whole components compound and clears the tag if nothing else was in it.
     */
    public static void clearComponents(ItemStack frame) {
        CompoundTag root = frame.m_41783_();
        if (root == null) {
            return;
        }
        root.m_128473_(COMPONENTS_TAG);
        if (root.m_128456_()) {
            frame.m_41751_(null);
        }
    }

    public static boolean hasComponent(ItemStack frame, MavicComponentSlot slot) {
        return !getComponent(frame, slot).m_41619_();
    }

    public static boolean hasDoubleRelease(ItemStack frame) {
        ItemStack release = getComponent(frame, MavicComponentSlot.PAYLOAD_RELEASE);
        return release.m_41720_() instanceof MavicComponentItem item && item.getSpecification().doublePayloadRelease();
    }

    /**
     * Only slots flagged as required for flight must be filled; the other slots do not affect the
     * result.
     */
    public static boolean isFlightReady(ItemStack frame) {
        migrateLegacySets(frame);
        for (MavicComponentSlot slot : MavicComponentSlot.values()) {
            if (slot.requiredForFlight() && !hasComponent(frame, slot)) {
                return false;
            }
        }
        return true;
    }

    public static int installedCount(ItemStack frame) {
        migrateLegacySets(frame);
        int count = 0;
        for (MavicComponentSlot slot : MavicComponentSlot.values()) {
            if (hasComponent(frame, slot)) count++;
        }
        return count;
    }

    /**
     * Runs on almost every access, but after the first pass the legacy keys are gone, so later
     * calls only look for them.
     */
    public static void migrateLegacySets(ItemStack frame) {
        if (frame.m_41619_() || !(frame.m_41720_() instanceof MavicFrameItem)) {
            return;
        }
        CompoundTag components = frame.m_41737_(COMPONENTS_TAG);
        if (components == null) {
            return;
        }
        migrateOneSet(components, LEGACY_MOTOR_SET, MOTOR_SLOTS);
        migrateOneSet(components, LEGACY_PROPELLER_SET, PROPELLER_SLOTS);
        clean(frame, components);
    }

    /**
     * The legacy compound is copied into each target slot that is still empty and accepts that
     * part, so one stored motor becomes four, while slots already set keep their own part. The
     * legacy key is removed even when nothing could be placed.
     */
    private static void migrateOneSet(CompoundTag components, String legacyKey, MavicComponentSlot[] targets) {
        if (!components.m_128441_(legacyKey)) {
            return;
        }
        CompoundTag legacy = components.m_128469_(legacyKey);
        ItemStack legacyStack = ItemStack.m_41712_(legacy);
        for (MavicComponentSlot slot : targets) {
            if (!components.m_128441_(slot.nbtKey()) && isValidForSlot(legacyStack, slot)) {
                components.m_128365_(slot.nbtKey(), legacy.m_6426_());
            }
        }
        components.m_128473_(legacyKey);
    }

    /**
     * Drops the components compound only when it holds no keys, and clears the item's tag if that
     * left the root empty, so a bare frame keeps no tag.
     */
    private static void clean(ItemStack frame, CompoundTag components) {
        if (!components.m_128456_()) {
            return;
        }
        CompoundTag root = frame.m_41783_();
        if (root == null) {
            return;
        }
        root.m_128473_(COMPONENTS_TAG);
        if (root.m_128456_()) {
            frame.m_41751_(null);
        }
    }
}
