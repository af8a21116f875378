/*
 * Stores a Makarov magazine's contents on the item stack under its own compound tag, as an ordered
 * array of cartridge ids plus a mirrored round count. The last array entry is the top round, which
 * next reads, push appends to and pop removes. Every write goes through setRounds or push, which
 * update both keys together, and reads prefer the array while falling back to the scalar count for
 * stacks that lack one.
 */
package net.vallavia.mhwarfare.modules.weapons.makarov;

import java.util.Arrays;

import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class MakarovMagazineState {
    public static final int CAPACITY = 8;
    private static final String ROOT = "MHWarfareMakarovMagazine";
    private static final String ROUNDS = "Rounds";

    private MakarovMagazineState() {}

    /**
     * Returns 0 for a null or empty stack or one with no magazine tag, and never more than
     * CAPACITY.
     */
    public static int rounds(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null
                || !stack.m_41783_().m_128441_(ROOT)) return 0;
        CompoundTag root = stack.m_41783_().m_128469_(ROOT);
        // Older magazines stored only a scalar round count; newer ones store the cartridge
        // sequence as an int array (tag type 11).
        if (root.m_128425_("Cartridges", 11)) {
            return Math.min(CAPACITY,
                    root.m_128465_("Cartridges").length);
        }
        // A scalar-only tag is clamped, so a stored Rounds of 12 reads as 8 and a negative value
        // reads as 0.
        return Mth.m_14045_(root.m_128451_(ROUNDS), 0, CAPACITY);
    }

    /**
     * Shrinking keeps the bottom entries, and growing pads the top with PM: going from 3 to 5
     * rounds appends two PM ids.
     */
    public static void setRounds(ItemStack stack, int rounds) {
        if (stack == null || stack.m_41619_()) return;
        int safe = Mth.m_14045_(rounds, 0, CAPACITY);
        CompoundTag root = stack.m_41698_(ROOT);
        int[] old = cartridges(stack);
        int[] values = Arrays.copyOf(old, safe);
        for (int i = old.length; i < safe; i++) {
            values[i] = CartridgeProfile.PM.id;
        }
        root.m_128385_("Cartridges", values);
        root.m_128405_(ROUNDS, safe);
    }

    /**
     * Returns exactly rounds(stack) ids, each passed through CartridgeProfile.pistol. Missing
     * array entries, as on scalar-only tags, are taken from pistol(0).
     */
    private static int[] cartridges(ItemStack stack) {
        int count = rounds(stack);
        int[] values = new int[count];
        if (count == 0) return values;
        CompoundTag root = stack.m_41783_().m_128469_(ROOT);
        int[] raw = root.m_128425_("Cartridges", 11)
                ? root.m_128465_("Cartridges") : new int[0];
        for (int i = 0; i < count; i++) {
            values[i] = CartridgeProfile.pistol(i < raw.length ? raw[i] : 0).id;
        }
        return values;
    }

    public static CartridgeProfile next(ItemStack stack) {
        int[] values = cartridges(stack);
        // An empty magazine reports PM, so callers always get a profile even with nothing to fire.
        return values.length == 0
                ? CartridgeProfile.PM
                : CartridgeProfile.pistol(values[values.length - 1]);
    }

    public static boolean push(ItemStack stack, CartridgeProfile profile) {
        int count = rounds(stack);
        // Fails without changing anything when the magazine is full; a null stack is already
        // handled because rounds returns 0 for it.
        if (count >= CAPACITY || stack == null || stack.m_41619_()) return false;
        int[] values = Arrays.copyOf(cartridges(stack), count + 1);
        // The id goes through pistol before it is stored, so the array holds only values that
        // pistol produces.
        values[count] = CartridgeProfile.pistol(profile.id).id;
        CompoundTag root = stack.m_41698_(ROOT);
        root.m_128385_("Cartridges", values);
        root.m_128405_(ROUNDS, count + 1);
        return true;
    }

    public static boolean pop(ItemStack stack) {
        int count = rounds(stack);
        if (count <= 0) return false;
        // Removing through setRounds truncates the top entry and keeps the Cartridges array and
        // the Rounds count in step.
        setRounds(stack, count - 1);
        return true;
    }

    public static boolean isFull(ItemStack stack) {
        return rounds(stack) >= CAPACITY;
    }
}
