/*
 * Stores the parts installed on a drone frame as item-stack NBT inside one compound in the frame's
 * tag, with one key per slot and a separate key for the camera upgrade. Reads parse a fresh stack,
 * migrate legacy warheads, check it against the slot and return a single item or the empty stack.
 * Writes check the stack and store a one-item copy. Removals delete the key and drop the compound,
 * and then the whole tag, once it is empty. The readiness checks build on these reads: flight
 * needs every required slot filled and fiber left on fiber frames, and a mission also needs a
 * warhead.
 */
package net.vallavia.mhwarfare.modules.drones.wildhornets;

import net.vallavia.mhwarfare.modules.drones.camera.FpvCameraUpgradeModule;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class WildHornetsData {

    private static final String COMPONENTS_TAG = "WildHornetsComponents";
    private static final String CAMERA_UPGRADE_TAG = "camera_upgrade";

    private WildHornetsData() {}

    /**
     * Null or empty stacks and a null slot are rejected; the warhead slot defers to the payload
     * rules, and every other slot needs a component item that accepts it.
     */
    public static boolean isValidForSlot(ItemStack stack, WildHornetsComponentSlot slot) {
        if (stack == null || stack.m_41619_() || slot == null) {
            return false;
        }

        if (slot == WildHornetsComponentSlot.WARHEAD) {
            return WildHornetsPayloads.isValidStoredPayload(stack);
        }

        return stack.m_41720_() instanceof WildHornetsComponentItem component && component.isValidForSlot(slot);
    }

    /**
     * Writes use this check while reads use isValidForSlot; the two differ only for the warhead
     * slot, which uses the payload installability rule.
     */
    public static boolean isInstallableForSlot(ItemStack stack, WildHornetsComponentSlot slot) {
        if (slot == WildHornetsComponentSlot.WARHEAD) {
            return WildHornetsPayloads.isInstallablePayload(stack);
        }

        return isValidForSlot(stack, slot);
    }

    /**
     * Each call parses a new stack from NBT, so changing the returned stack does not alter the
     * frame unless it is passed back to setComponent.
     */
    public static ItemStack getComponent(ItemStack frameStack, WildHornetsComponentSlot slot) {
        CompoundTag root = frameStack.m_41737_(COMPONENTS_TAG);

        if (root == null || !root.m_128441_(slot.nbtKey())) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = ItemStack.m_41712_(root.m_128469_(slot.nbtKey()));

        // Legacy warheads are migrated and written back in their new form
        if (slot == WildHornetsComponentSlot.WARHEAD && WildHornetsPayloads.isLegacyWarhead(stack)) {
            stack = WildHornetsPayloads.migrateLegacyPayload(stack);

            // Writing the migrated form back means a plain read can change the frame's tag, and
            // later reads skip migration.
            CompoundTag migrated = new CompoundTag();
            stack.m_41739_(migrated);
            root.m_128365_(slot.nbtKey(), migrated);
        }

        // Entries that fail validation read as empty but stay stored.
        if (!isValidForSlot(stack, slot)) {
            return ItemStack.f_41583_;
        }

        // The count is forced to 1 whatever count was stored.
        stack.m_41764_(1);
        return stack;
    }

    public static boolean setComponent(ItemStack frameStack, WildHornetsComponentSlot slot, ItemStack componentStack) {
        if (frameStack.m_41619_() || !(frameStack.m_41720_() instanceof WildHornetsFrameItem)) {
            return false;
        }

        if (!isInstallableForSlot(componentStack, slot)) {
            return false;
        }

        // The copy leaves the caller's stack and its count untouched.
        ItemStack copy = componentStack.m_41777_();
        copy.m_41764_(1);

        CompoundTag stored = new CompoundTag();
        copy.m_41739_(stored);

        // The compound is created if missing, and any part already in this slot is overwritten
        // without being returned.
        frameStack.m_41698_(COMPONENTS_TAG).m_128365_(slot.nbtKey(), stored);
        return true;
    }

    public static ItemStack removeComponent(ItemStack frameStack, WildHornetsComponentSlot slot) {
        CompoundTag root = frameStack.m_41737_(COMPONENTS_TAG);

        if (root == null || !root.m_128441_(slot.nbtKey())) {
            return ItemStack.f_41583_;
        }

        ItemStack removed = ItemStack.m_41712_(root.m_128469_(slot.nbtKey()));

        // Migration here is not written back because the entry is deleted next.
        if (slot == WildHornetsComponentSlot.WARHEAD && WildHornetsPayloads.isLegacyWarhead(removed)) {
            removed = WildHornetsPayloads.migrateLegacyPayload(removed);
        }

        // The key is deleted before validation, so an entry that fails validation is discarded and
        // the call returns empty.
        root.m_128473_(slot.nbtKey());
        cleanEmptyTag(frameStack, root);

        if (!isValidForSlot(removed, slot)) {
            return ItemStack.f_41583_;
        }

        removed.m_41764_(1);
        return removed;
    }
    
    public static ItemStack getCameraUpgrade(ItemStack frameStack) {
        if (frameStack == null || frameStack.m_41619_()) {
            return ItemStack.f_41583_;
        }

        CompoundTag root = frameStack.m_41737_(COMPONENTS_TAG);

        if (root == null || !root.m_128441_(CAMERA_UPGRADE_TAG)) {
            return ItemStack.f_41583_;
        }

        ItemStack stored = ItemStack.m_41712_(root.m_128469_(CAMERA_UPGRADE_TAG));
        return FpvCameraUpgradeModule.copyOne(stored);
    }

    public static boolean setCameraUpgrade(ItemStack frameStack, ItemStack upgradeStack) {
        if (frameStack == null || frameStack.m_41619_() || !(frameStack.m_41720_() instanceof WildHornetsFrameItem)) {
            return false;
        }

        // Only night-vision upgrades are accepted.
        if (!FpvCameraUpgradeModule.isNightVision(upgradeStack)) {
            return false;
        }

        ItemStack installed = FpvCameraUpgradeModule.copyOne(upgradeStack);
        CompoundTag stored = new CompoundTag();
        installed.m_41739_(stored);

        frameStack.m_41698_(COMPONENTS_TAG).m_128365_(CAMERA_UPGRADE_TAG, stored);
        return true;
    }

    public static ItemStack removeCameraUpgrade(ItemStack frameStack) {
        // A null frame reads as having no upgrade instead of throwing.
        CompoundTag root = frameStack == null ? null : frameStack.m_41737_(COMPONENTS_TAG);

        if (root == null || !root.m_128441_(CAMERA_UPGRADE_TAG)) {
            return ItemStack.f_41583_;
        }

        ItemStack removed = ItemStack.m_41712_(root.m_128469_(CAMERA_UPGRADE_TAG));
        root.m_128473_(CAMERA_UPGRADE_TAG);
        cleanEmptyTag(frameStack, root);
        return FpvCameraUpgradeModule.copyOne(removed);
    }

    public static boolean hasNightVisionUpgrade(ItemStack frameStack) {
        return FpvCameraUpgradeModule.isNightVision(getCameraUpgrade(frameStack));
    }

    /**
     * Removes every part and the camera upgrade at once, and clears the tag entirely when nothing
     * else was in it.
     */
    public static void clearComponents(ItemStack frameStack) {
        CompoundTag tag = frameStack.m_41783_();

        if (tag == null) {
            return;
        }

        tag.m_128473_(COMPONENTS_TAG);

        if (tag.m_128456_()) {
            frameStack.m_41751_(null);
        }
    }

    public static boolean hasComponent(ItemStack frameStack, WildHornetsComponentSlot slot) {
        return !getComponent(frameStack, slot).m_41619_();
    }

    /**
     * The result can reach the slot count plus one, because the night-vision upgrade is counted on
     * top of the filled slots.
     */
    public static int getInstalledCount(ItemStack frameStack) {
        int count = 0;

        for (WildHornetsComponentSlot slot : WildHornetsComponentSlot.values()) {
            if (hasComponent(frameStack, slot)) {
                count++;
            }
        }

        if (hasNightVisionUpgrade(frameStack)) {
            count++;
        }

        return count;
    }

    public static boolean isFlightReady(ItemStack frameStack) {
        // A fiber frame whose spool is at or below zero cannot fly, however many parts it has.
        if (FiberSpoolData.isFiberFrame(frameStack)
                && FiberSpoolData.remaining(frameStack) <= 0.0D) {
            return false;
        }

        for (WildHornetsComponentSlot slot : WildHornetsComponentSlot.values()) {
            if (slot.requiredForFlight() && !hasComponent(frameStack, slot)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isMissionReady(ItemStack frameStack) {
        return isFlightReady(frameStack)
                && hasComponent(frameStack, WildHornetsComponentSlot.WARHEAD);
    }

    /**
     * This acts only once the compound is empty, and removes the whole tag when that compound was
     * its only entry, so an emptied frame carries no leftover tag.
     */
    private static void cleanEmptyTag(ItemStack frameStack, CompoundTag root) {
        if (!root.m_128456_()) {
            return;
        }

        CompoundTag tag = frameStack.m_41783_();

        if (tag == null) {
            return;
        }

        tag.m_128473_(COMPONENTS_TAG);

        if (tag.m_128456_()) {
            frameStack.m_41751_(null);
        }
    }
}
