/*
 * Stores a magazine's contents under a ROOT subtag as an int array of cartridge ids, first loaded
 * to last, with a Rounds count beside it. Reads prefer the array, and the Rounds int is only the
 * fallback when no array exists. push appends at the end, while next and pop use the last entry,
 * so the last round loaded is the first one out. Ids pass through CartridgeProfile.rifle both when
 * written and when read.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74;

import java.util.Arrays;

import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class AK74MagazineState {
    public static final int CAPACITY = 30;

    private static final String ROOT = "MHWarfareAK74Magazine";
    private static final String ROUNDS = "Rounds";

    private AK74MagazineState() {
    }

    public static int rounds(ItemStack stack) {
        // A null stack, a stack failing the first check, a missing tag or a missing ROOT all count
        // as zero rounds.
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null || !stack.m_41783_().m_128441_(ROOT)) {
            return 0;
        }
        CompoundTag tag = stack.m_41783_().m_128469_(ROOT);
        // With an array present its length is used, capped at 30, and Rounds is ignored; otherwise
        // Rounds is clamped, so 45 reads as 30 and -3 as 0.
        return tag.m_128425_("Cartridges", 11) ? Math.min(CAPACITY, tag.m_128465_("Cartridges").length) : Mth.m_14045_(tag.m_128451_(ROUNDS), 0, CAPACITY);
    }

    public static void setRounds(ItemStack stack, int rounds) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        int safeRounds = Mth.m_14045_(rounds, 0, CAPACITY);
        CompoundTag tag = stack.m_41698_(ROOT);
        int[] old = cartridges(stack);
        // Truncating keeps the earliest-loaded entries. Growing keeps every old entry and fills
        // the new slots with N6, so 3 rounds set to 5 gives the old three plus two N6.
        int[] values = Arrays.copyOf(old, safeRounds);
        for (int index = old.length; index < safeRounds; index++) values[index] = CartridgeProfile.N6.id;
        tag.m_128385_("Cartridges", values);
        // The array and Rounds are written together, so both keys agree after this call.
        tag.m_128405_(ROUNDS, safeRounds);
    }

    private static int[] cartridges(ItemStack stack) {
        int count = rounds(stack);
        int[] values = new int[count];
        if (count == 0) return values;
        CompoundTag tag = stack.m_41783_().m_128469_(ROOT);
        int[] stored = tag.m_128425_("Cartridges", 11) ? tag.m_128465_("Cartridges") : new int[0];
        // This returns exactly rounds(stack) entries. When the array is shorter, for example
        // Rounds 4 with no array, each missing slot becomes rifle(1).
        for (int index = 0; index < count; index++) values[index] = CartridgeProfile.rifle(index < stored.length ? stored[index] : 1).id;
        return values;
    }

    public static CartridgeProfile atLoadedIndex(ItemStack stack, int index) {
        int[] values = cartridges(stack);
        // An index outside the loaded range gives N6 instead of failing.
        return index >= 0 && index < values.length ? CartridgeProfile.rifle(values[index]) : CartridgeProfile.N6;
    }

    public static CartridgeProfile next(ItemStack stack) {
        int[] values = cartridges(stack);
        return values.length == 0 ? CartridgeProfile.N6 : CartridgeProfile.rifle(values[values.length - 1]);
    }

    public static boolean push(ItemStack stack, CartridgeProfile profile) {
        int count = rounds(stack);
        // The null and empty checks come after rounds(), which already returns 0 for such stacks.
        if (count >= CAPACITY || stack == null || stack.m_41619_()) return false;
        int[] values = Arrays.copyOf(cartridges(stack), count + 1);
        values[count] = CartridgeProfile.rifle(profile.id).id;
        CompoundTag tag = stack.m_41698_(ROOT);
        tag.m_128385_("Cartridges", values);
        tag.m_128405_(ROUNDS, count + 1);
        return true;
    }

    public static boolean pop(ItemStack stack) {
        int count = rounds(stack);
        if (count <= 0) return false;
        // setRounds keeps the first count-1 entries, which removes the most recently pushed
        // cartridge.
        setRounds(stack, count - 1);
        return true;
    }

    public static boolean isFull(ItemStack stack) {
        return rounds(stack) >= CAPACITY;
    }
}
