/*
 * Stores and reads the parts installed in a frame stack as NBT, with one sub-tag per slot under a
 * components tag, plus a stored energy value and a prototype flag. Every read rebuilds the stack
 * from its tag and rechecks it with isValidForSlot. An entry that no longer fits its slot is
 * therefore treated as absent by getComponent, hasComponent, installedCount and isFlightReady.
 * Writes go through setComponent, which validates the frame, the part and the payload rules before
 * storing, then calls BabaYagaDamageSystem.repairFrameSlot for that slot. ensureStageOnePrototype
 * uses these methods to fill a frame that is not flight-ready with a default set of parts.
 */
package net.vallavia.mhwarfare.modules.drones.babayaga;

import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class BabaYagaData {
    private static final String COMPONENTS_TAG = "BabaYagaComponents";
    private static final String ENERGY_TAG = "BabaYagaEnergyWh";
    private static final String PROTOTYPE_TAG = "StageOnePrototype";

    private BabaYagaData() {
    }

    /**
     * Payload slots accept any stack that BabaYagaPayloadRules.isTm62b recognises, and this is
     * checked before the item type, so such stacks need not be a BabaYagaComponentItem. Every
     * other case requires a BabaYagaComponentItem whose isValidFor accepts the slot.
     */
    public static boolean isValidForSlot(
            ItemStack stack,
            BabaYagaComponentSlot slot
    ) {
        if (stack == null || stack.m_41619_() || slot == null) {
            return false;
        }

        if (slot.isPayload() && BabaYagaPayloadRules.isTm62b(stack)
        ) {
            return true;
        }

        return stack.m_41720_() instanceof BabaYagaComponentItem item &&
                item.isValidFor(slot);
    }

    /**
     * The frame must not be null here, unlike in setComponent. A missing components tag or slot
     * key, or a stored entry that fails isValidForSlot, yields ItemStack.f_41583_. Otherwise the
     * rebuilt stack gets m_41764_(1), as the stored and removed stacks do elsewhere in this class.
     */
    public static ItemStack getComponent(
            ItemStack frame,
            BabaYagaComponentSlot slot
    ) {
        CompoundTag components = frame.m_41737_(COMPONENTS_TAG);

        if (components != null && components.m_128441_(slot.nbtKey())
        ) {
            ItemStack result = ItemStack.m_41712_(
                    components.m_128469_(slot.nbtKey()));

            if (!isValidForSlot(result, slot)) {
                return ItemStack.f_41583_;
            }

            result.m_41764_(1);
            return result;
        }

        return ItemStack.f_41583_;
    }

    public static boolean setComponent(
            ItemStack frame,
            BabaYagaComponentSlot slot,
            ItemStack component
    ) {
        // The guards run in order, so a null frame is rejected before any method is called on it.
        // A false return means nothing was written.
        if (frame == null ||
                frame.m_41619_() ||
                !(frame.m_41720_() instanceof BabaYagaFrameItem) ||
                !isValidForSlot(component, slot) ||
                !BabaYagaPayloadRules.canInstallInFrame(frame, slot, component)
        ) {
            return false;
        }

        ItemStack stored = component.m_41777_();
        stored.m_41764_(1);

        CompoundTag componentTag = new CompoundTag();
        stored.m_41739_(componentTag);
        // Reading uses m_41737_, whose null result is handled, while writing goes through m_41698_
        // and puts the entry straight into its result.
        frame.m_41698_(COMPONENTS_TAG).m_128365_(
                slot.nbtKey(),
                componentTag
        );

        // Runs only after the entry is stored, so each successful install is followed by
        // repairFrameSlot for the same slot.
        BabaYagaDamageSystem.repairFrameSlot(frame, slot);
        return true;
    }

    public static ItemStack removeComponent(
            ItemStack frame,
            BabaYagaComponentSlot slot
    ) {
        CompoundTag components = frame.m_41737_(COMPONENTS_TAG);

        if (components == null || !components.m_128441_(slot.nbtKey())) {
            return ItemStack.f_41583_;
        }

        ItemStack removed = ItemStack.m_41712_(
                components.m_128469_(slot.nbtKey()));

        // The entry is deleted before it is validated. A stored part that fails isValidForSlot is
        // therefore still taken off the frame, even though f_41583_ is returned for it.
        components.m_128473_(slot.nbtKey());
        clean(frame, components);

        if (!isValidForSlot(removed, slot)) {
            return ItemStack.f_41583_;
        }

        removed.m_41764_(1);
        return removed;
    }

    public static boolean hasComponent(
            ItemStack frame,
            BabaYagaComponentSlot slot
    ) {
        return !getComponent(frame, slot).m_41619_();
    }

    public static int installedCount(ItemStack frame) {
        int count = 0;

        // Goes through hasComponent, so entries that fail validation are not counted.
        for (BabaYagaComponentSlot slot : BabaYagaComponentSlot.values()) {
            if (hasComponent(frame, slot)) {
                count++;
            }
        }

        return count;
    }

    public static boolean isFlightReady(ItemStack frame) {
        // Only slots marked requiredForFlight are checked; if no slot is marked, every frame is
        // flight-ready.
        for (BabaYagaComponentSlot slot : BabaYagaComponentSlot.values()) {
            if (slot.requiredForFlight() && !hasComponent(frame, slot)) {
                return false;
            }
        }

        return true;
    }

    public static double storedEnergyWh(
            ItemStack frame,
            double fallback
    ) {
        // Both the stored value and the fallback are floored at 0, so a stored -5 reads as 0. The
        // fallback is used only when there is no m_41783_ tag or no energy key.
        CompoundTag root = frame.m_41783_();
        if (root != null && root.m_128441_(ENERGY_TAG)) {
            return Math.max(0.0, root.m_128459_(ENERGY_TAG));
        }

        return Math.max(0.0, fallback);
    }

    public static void setStoredEnergyWh(
            ItemStack frame,
            double energyWh
    ) {
        // Negative input is stored as 0, matching the floor applied on read.
        frame.m_41784_().m_128347_(ENERGY_TAG, Math.max(0.0, energyWh));
    }

    /**
     * Does nothing for a null stack, a stack failing m_41619_, a non-frame item, or a frame that
     * is already flight-ready.
     */
    public static void ensureStageOnePrototype(ItemStack frame) {
        if (frame == null || frame.m_41619_() || !(frame.m_41720_() instanceof BabaYagaFrameItem)) {
            return;
        }

        if (isFlightReady(frame)) {
            return;
        }

        ItemStack motor = ModItems.BABA_YAGA_HEAVY_MOTOR.get().m_7968_();
        ItemStack propellerCw = ModItems.BABA_YAGA_PROPELLER_CW.get().m_7968_();
        ItemStack propellerCcw = ModItems.BABA_YAGA_PROPELLER_CCW.get().m_7968_();
        ItemStack battery = ModItems.BABA_YAGA_BATTERY.get().m_7968_();

        // The result of setComponent is ignored. A part that is rejected, for example by the
        // payload rules, is skipped without notice, and the remaining parts are still installed.
        setComponent(frame, BabaYagaComponentSlot.MOTOR_FRONT_LEFT, motor);
        setComponent(frame, BabaYagaComponentSlot.MOTOR_MIDDLE_LEFT, motor);
        setComponent(frame, BabaYagaComponentSlot.MOTOR_REAR_LEFT, motor);
        setComponent(frame, BabaYagaComponentSlot.MOTOR_FRONT_RIGHT, motor);
        setComponent(frame, BabaYagaComponentSlot.MOTOR_MIDDLE_RIGHT, motor);
        setComponent(frame, BabaYagaComponentSlot.MOTOR_REAR_RIGHT, motor);

        // Spin directions alternate along each side and differ across each left/right pair: front
        // left is CCW and front right CW, middle left CW and middle right CCW, rear left CCW and
        // rear right CW.
        setComponent(frame, BabaYagaComponentSlot.PROPELLER_FRONT_LEFT, propellerCcw);
        setComponent(frame, BabaYagaComponentSlot.PROPELLER_MIDDLE_LEFT, propellerCw);
        setComponent(frame, BabaYagaComponentSlot.PROPELLER_REAR_LEFT, propellerCcw);
        setComponent(frame, BabaYagaComponentSlot.PROPELLER_FRONT_RIGHT, propellerCw);
        setComponent(frame, BabaYagaComponentSlot.PROPELLER_MIDDLE_RIGHT, propellerCcw);
        setComponent(frame, BabaYagaComponentSlot.PROPELLER_REAR_RIGHT, propellerCw);

        setComponent(frame, BabaYagaComponentSlot.BATTERY_LEFT, battery);
        setComponent(frame, BabaYagaComponentSlot.BATTERY_RIGHT, battery);

        setComponent(frame, BabaYagaComponentSlot.CAMERA, ModItems.BABA_YAGA_MULTISENSOR_CAMERA.get().m_7968_());
        setComponent(frame, BabaYagaComponentSlot.FLIGHT_CONTROLLER, ModItems.BABA_YAGA_FLIGHT_CONTROLLER.get().m_7968_());
        setComponent(frame, BabaYagaComponentSlot.CONTROL_LINK, ModItems.BABA_YAGA_CONTROL_LINK.get().m_7968_());
        setComponent(frame, BabaYagaComponentSlot.ANTENNA, ModItems.BABA_YAGA_ANTENNA.get().m_7968_());
        setComponent(frame, BabaYagaComponentSlot.LANDING_GEAR, ModItems.BABA_YAGA_LANDING_GEAR.get().m_7968_());
        setComponent(frame, BabaYagaComponentSlot.PAYLOAD_RACK, ModItems.BABA_YAGA_PAYLOAD_RACK.get().m_7968_());

        // The prototype flag is set even if some installs failed. Stored energy is then set to the
        // capacity of whatever batteries ended up installed, which is 0 if neither battery slot
        // holds a part.
        frame.m_41784_().m_128379_(PROTOTYPE_TAG, true);

        setStoredEnergyWh(frame, BabaYagaLoadout.batteryCapacityWh(frame));
    }

    /**
     * Returns false when the frame has no m_41783_ tag; the frame itself must not be null.
     */
    public static boolean isStageOnePrototype(ItemStack frame) {
        CompoundTag root = frame.m_41783_();
        return root != null && root.m_128471_(PROTOTYPE_TAG);
    }

    /**
     * Acts only when m_128456_ holds for the components tag. It then removes that tag from the
     * root, and if m_128456_ also holds for the root, it passes null to the frame's m_41751_.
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
