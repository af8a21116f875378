/*
 * Reads and migrates the ordnance data kept in a compound named MHWarfareOrdnance on an item
 * stack. ensureCurrent works out the version, definition id and arming state, using the given
 * fallback id and the legacy Armed flag where needed. When anything differs from what is stored,
 * it rewrites the compound in the current format. read and setArmingState both go through it, so
 * reading a stack can modify it. For null stacks and stacks where m_41619_ is true, it returns a
 * SAFE state with the fallback id and writes nothing.
 */
package net.vallavia.mhwarfare.modules.ordnance.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class OrdnanceStackData {
    private static final String ROOT_TAG = "MHWarfareOrdnance";
    private static final String VERSION_TAG = "DataVersion";
    private static final String DEFINITION_TAG = "DefinitionId";
    private static final String ARMING_STATE_TAG = "ArmingState";
    private static final String LEGACY_ARMED_TAG = "Armed";

    private OrdnanceStackData() {
    }

    public static State ensureCurrent(ItemStack stack, String fallbackDefinitionId) {
        if (stack == null || stack.m_41619_()) {
            return new State(OrdnanceDataVersion.CURRENT, fallbackDefinitionId, OrdnanceArmingState.SAFE);
        }

        CompoundTag root = stack.m_41698_(ROOT_TAG);
        // A stack without a DataVersion entry counts as version 0. That is below CURRENT and
        // forces the rewrite further down.
        int version = root.m_128441_(VERSION_TAG) ? root.m_128451_(VERSION_TAG) : 0;
        String definitionId = root.m_128461_(DEFINITION_TAG);
        // A blank stored id is replaced by the caller's fallback. The comparison against the
        // stored id then fails, which triggers the rewrite.
        if (definitionId.isBlank()) {
            definitionId = fallbackDefinitionId;
        }

        // Older stacks stored only a boolean "Armed" flag
        OrdnanceArmingState armingState;
        if (root.m_128441_(ARMING_STATE_TAG)) {
            armingState = OrdnanceArmingState.fromSerializedName(root.m_128461_(ARMING_STATE_TAG));
        } else if (root.m_128441_(LEGACY_ARMED_TAG)) {
            armingState = root.m_128471_(LEGACY_ARMED_TAG) ? OrdnanceArmingState.ARMED : OrdnanceArmingState.SAFE;
        } else {
            armingState = OrdnanceArmingState.SAFE;
        }

        // Rewrites when any resolved value differs from what is stored. For example, a stack
        // holding only Armed=true and no version gives version 0 and ARMED. DataVersion then
        // becomes 1, DefinitionId becomes the fallback, ArmingState becomes ARMED's serialized
        // name, and Armed is removed. A stack already in the current format is left untouched.
        if (version < OrdnanceDataVersion.CURRENT
                || !definitionId.equals(root.m_128461_(DEFINITION_TAG))
                || !armingState.serializedName().equals(root.m_128461_(ARMING_STATE_TAG))) {
            root.m_128405_(VERSION_TAG, OrdnanceDataVersion.CURRENT);
            root.m_128359_(DEFINITION_TAG, definitionId);
            root.m_128359_(ARMING_STATE_TAG, armingState.serializedName());
            root.m_128473_(LEGACY_ARMED_TAG);
        }

        return new State(OrdnanceDataVersion.CURRENT, definitionId, armingState);
    }

    public static State read(ItemStack stack, String fallbackDefinitionId) {
        return ensureCurrent(stack, fallbackDefinitionId);
    }

    public static void setArmingState(ItemStack stack, String fallbackDefinitionId, OrdnanceArmingState state) {
        if (stack == null || stack.m_41619_() || state == null) {
            return;
        }
        // Migrating first makes sure the legacy Armed key is gone and the version and id are
        // written. After that, only the arming state needs to be overwritten.
        ensureCurrent(stack, fallbackDefinitionId);
        stack.m_41698_(ROOT_TAG).m_128359_(ARMING_STATE_TAG, state.serializedName());
    }

    /**
     * The snapshot returned to callers. dataVersion is always CURRENT, even for a stack that was
     * only just migrated.
     */
    public record State(int dataVersion, String definitionId, OrdnanceArmingState armingState) {
    }
}
