/*
 * Two tube states stored as a string under one key in an item stack's tag. read falls back to
 * READY for anything missing or unrecognised, and write stores READY when given null.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public enum StingerTubeState {
    READY("ready"),
    SPENT("spent");

    static final String TAG_NAME = "MhStingerTubeState";

    private final String serializedName;

    StingerTubeState(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public static StingerTubeState read(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return READY;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_NAME)) {
            return READY;
        }
        String serialized = tag.m_128461_(TAG_NAME);
        // Matching uses the stored string rather than the constant name, so renaming a constant
        // keeps old stacks readable as long as its serializedName stays the same.
        for (StingerTubeState state : values()) {
            if (state.serializedName.equals(serialized)) {
                return state;
            }
        }
        // Unknown stored values fall back to a ready tube.
        return READY;
    }

    public static void write(ItemStack stack, StingerTubeState state) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        StingerTubeState safeState = state == null ? READY : state;
        stack.m_41784_().m_128359_(TAG_NAME, safeState.serializedName);
    }
}
