/*
 * Stores a drone frame's components as item stacks saved under one compound tag on the frame, with
 * one entry per component type keyed by that type's NBT key. Reads rebuild the stack from its
 * entry and accept it only if its item is a DroneComponentItem of the same type, returning it with
 * a count of 1; missing or invalid entries read as an empty stack. installComponent writes only
 * into a free slot, setComponent overwrites, and removeComponent deletes the entry and tidies up
 * emptied tags. The counting and completeness checks all call hasComponent for each
 * DroneComponentType value.
 */
package net.vallavia.mhwarfare.modules.drones.data;

import net.vallavia.mhwarfare.modules.drones.item.DroneComponentItem;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class DroneData {

    /**
     * Sub-tag holding one saved stack per component type.
     */
    private static final String COMPONENTS_TAG = "DroneComponents";

    private DroneData() {}

    /**
     * Empty stacks and items that are not DroneComponentItem are rejected; a match needs the
     * item's own component type to equal the expected one.
     */
    public static boolean isValidComponentForType(ItemStack componentStack, DroneComponentType expectedType) {
        if (componentStack.m_41619_()) {
            return false;
        }

        if (componentStack.m_41720_() instanceof DroneComponentItem componentItem) {
            return componentItem.getComponentType() == expectedType;
        }

        return false;
    }

    public static boolean hasComponent(ItemStack frameStack, DroneComponentType type) {
        return !getComponent(frameStack, type).m_41619_();
    }

    /**
     * The frame battery setters in DroneBatteryData change the returned stack and then store it
     * again through setComponent.
     */
    public static ItemStack getComponent(ItemStack frameStack, DroneComponentType type) {
        CompoundTag componentsTag = frameStack.m_41737_(COMPONENTS_TAG);

        if (componentsTag == null) {
            return ItemStack.f_41583_;
        }

        if (!componentsTag.m_128441_(type.getNbtKey())) {
            return ItemStack.f_41583_;
        }

        CompoundTag componentTag = componentsTag.m_128469_(type.getNbtKey());
        ItemStack componentStack = ItemStack.m_41712_(componentTag);

        if (!isValidComponentForType(componentStack, type)) {
            return ItemStack.f_41583_;
        }

        // The count is forced to 1, so a slot never reports more than one item whatever count was
        // saved.
        componentStack.m_41764_(1);
        return componentStack;
    }

    /**
     * Returns false when the item is not a component or its slot is taken; unlike setComponent it
     * does not check the frame stack or type for null or emptiness first.
     */
    public static boolean installComponent(ItemStack frameStack, ItemStack componentStack) {
        if (!(componentStack.m_41720_() instanceof DroneComponentItem componentItem)) {
            return false;
        }

        DroneComponentType componentType = componentItem.getComponentType();

        // An existing but invalid entry does not block installation, because hasComponent treats
        // it as absent, so it is overwritten.
        if (hasComponent(frameStack, componentType)) {
            return false;
        }

        CompoundTag componentsTag = frameStack.m_41698_(COMPONENTS_TAG);

        ItemStack storedStack = componentStack.m_41777_();
        // The count of 1 is set on storedStack, not on the caller's componentStack.
        storedStack.m_41764_(1);

        CompoundTag storedTag = new CompoundTag();
        storedStack.m_41739_(storedTag);

        componentsTag.m_128365_(componentType.getNbtKey(), storedTag);

        return true;
    }

    /**
     * Overwrites any existing entry for the type; returns false for a null or empty frame, a null
     * type, or a component that does not match the type.
     */
    public static boolean setComponent(ItemStack frameStack, DroneComponentType type, ItemStack componentStack) {
        if (frameStack == null || frameStack.m_41619_() || type == null) {
            return false;
        }

        if (!isValidComponentForType(componentStack, type)) {
            return false;
        }

        CompoundTag componentsTag = frameStack.m_41698_(COMPONENTS_TAG);

        ItemStack storedStack = componentStack.m_41777_();
        storedStack.m_41764_(1);

        CompoundTag storedTag = new CompoundTag();
        storedStack.m_41739_(storedTag);

        componentsTag.m_128365_(type.getNbtKey(), storedTag);

        return true;
    }

    /**
     * The entry is deleted before validation, so an invalid saved entry is still cleared but
     * yields an empty stack.
     */
    public static ItemStack removeComponent(ItemStack frameStack, DroneComponentType type) {
        CompoundTag componentsTag = frameStack.m_41737_(COMPONENTS_TAG);

        if (componentsTag == null) {
            return ItemStack.f_41583_;
        }

        if (!componentsTag.m_128441_(type.getNbtKey())) {
            return ItemStack.f_41583_;
        }

        CompoundTag componentTag = componentsTag.m_128469_(type.getNbtKey());
        ItemStack removedStack = ItemStack.m_41712_(componentTag);

        componentsTag.m_128473_(type.getNbtKey());

        // When the last component goes, the container tag is dropped, and if nothing else was on
        // the frame, its whole tag is cleared, so an emptied frame ends up with no tag.
        if (componentsTag.m_128456_()) {
            CompoundTag frameTag = frameStack.m_41783_();

            if (frameTag != null) {
                frameTag.m_128473_(COMPONENTS_TAG);

                if (frameTag.m_128456_()) {
                    frameStack.m_41751_(null);
                }
            }
        }

        if (!isValidComponentForType(removedStack, type)) {
            return ItemStack.f_41583_;
        }

        removedStack.m_41764_(1);
        return removedStack;
    }

    public static void clearComponents(ItemStack frameStack) {
        CompoundTag frameTag = frameStack.m_41783_();

        if (frameTag == null) {
            return;
        }

        // Removes every component at once, with the same empty-tag tidy-up as removeComponent.
        frameTag.m_128473_(COMPONENTS_TAG);

        if (frameTag.m_128456_()) {
            frameStack.m_41751_(null);
        }
    }

    public static int getInstalledComponentCount(ItemStack frameStack) {
        int installedCount = 0;

        for (DroneComponentType type : DroneComponentType.values()) {
            if (hasComponent(frameStack, type)) {
                installedCount++;
            }
        }

        return installedCount;
    }

    /**
     * True when each type flagged isRequiredForSychFlight has a valid component; optional types
     * are ignored, and with no required types the result is true.
     */
    public static boolean isComplete(ItemStack frameStack) {
        for (DroneComponentType type : DroneComponentType.values()) {
            if (type.isRequiredForSychFlight() && !hasComponent(frameStack, type)) {
                return false;
            }
        }

        return true;
    }

    public static int getRequiredComponentCount() {
        int count = 0;

        for (DroneComponentType type : DroneComponentType.values()) {
            if (type.isRequiredForSychFlight()) {
                count++;
            }
        }

        return count;
    }

    public static int getInstalledRequiredComponentCount(ItemStack frameStack) {
        int count = 0;

        for (DroneComponentType type : DroneComponentType.values()) {
            if (type.isRequiredForSychFlight() && hasComponent(frameStack, type)) {
                count++;
            }
        }

        return count;
    }
}
