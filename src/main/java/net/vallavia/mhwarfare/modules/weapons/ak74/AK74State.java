/*
 * Keeps rifle state under a ROOT subtag: a FireMode int from 0 to 2, where 0 is safety, and the
 * inserted magazine serialized as a compound. insertedMagazine rebuilds a magazine stack from that
 * compound on every call. A change to the returned stack stays off the rifle until setMagazine
 * stores it again, which is why consumeRound calls it.
 */
package net.vallavia.mhwarfare.modules.weapons.ak74;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class AK74State {
    private static final String ROOT = "MHWarfareAK74";
    private static final String INSERTED_MAGAZINE = "InsertedMagazine";

    private AK74State() {
    }

    public static int mode(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null) {
            return 0;
        }
        int mode = stack.m_41783_().m_128469_(ROOT).m_128451_("FireMode");
        // Stored values outside 0..2 read as 0, so a damaged tag puts the rifle on safety.
        return mode >= 0 && mode <= 2 ? mode : 0;
    }

    public static boolean isSafetyOn(ItemStack stack) {
        return mode(stack) == 0;
    }

    public static void cycleMode(ItemStack stack) {
        // Cycles 0 to 1 to 2 to 0; an invalid stored value reads as 0 and so moves to 1.
        stack.m_41698_(ROOT).m_128405_("FireMode", (mode(stack) + 1) % 3);
    }

    public static boolean hasMagazine(ItemStack rifle) {
        return !insertedMagazine(rifle).m_41619_();
    }

    public static ItemStack insertedMagazine(ItemStack rifle) {
        // Each failed check gives ItemStack.f_41583_, so callers get a non-null stack and
        // hasMagazine reports false.
        if (rifle == null || rifle.m_41619_() || rifle.m_41783_() == null || !rifle.m_41783_().m_128425_(ROOT, 10)) {
            return ItemStack.f_41583_;
        }
        CompoundTag tag = rifle.m_41783_().m_128469_(ROOT);
        if (!tag.m_128425_(INSERTED_MAGAZINE, 10)) {
            return ItemStack.f_41583_;
        }
        ItemStack magazine = ItemStack.m_41712_(tag.m_128469_(INSERTED_MAGAZINE));
        // Stored data for any other item is treated as no magazine.
        if (!(magazine.m_41720_() instanceof AK74MagazineItem)) {
            return ItemStack.f_41583_;
        }
        // The count is forced to 1 whatever the stored data says.
        magazine.m_41764_(1);
        return magazine;
    }

    public static int rounds(ItemStack rifle) {
        return AK74MagazineState.rounds(insertedMagazine(rifle));
    }

    public static void setMagazine(ItemStack rifle, ItemStack magazine) {
        if (rifle == null || rifle.m_41619_()) {
            return;
        }
        // A null, failing or non-magazine argument removes the inserted magazine instead of
        // storing it.
        if (magazine == null || magazine.m_41619_() || !(magazine.m_41720_() instanceof AK74MagazineItem)) {
            removeMagazine(rifle);
            return;
        }
        ItemStack stored = magazine.m_41777_();
        // Only a single magazine is stored, even if the caller passes a larger stack.
        stored.m_41764_(1);
        CompoundTag serialized = new CompoundTag();
        stored.m_41739_(serialized);
        rifle.m_41698_(ROOT).m_128365_(INSERTED_MAGAZINE, serialized);
    }

    public static ItemStack removeMagazine(ItemStack rifle) {
        // The magazine is read before its key is deleted so it can be returned; with nothing
        // inserted this returns ItemStack.f_41583_.
        ItemStack stored = insertedMagazine(rifle);
        if (rifle == null || rifle.m_41619_() || rifle.m_41783_() == null || !rifle.m_41783_().m_128425_(ROOT, 10)) {
            return stored;
        }
        CompoundTag tag = rifle.m_41783_().m_128469_(ROOT);
        tag.m_128473_(INSERTED_MAGAZINE);
        // ROOT is dropped when the check on it holds, and the rifle's tag is then set to null when
        // the same check holds for that tag.
        if (tag.m_128456_()) {
            rifle.m_41783_().m_128473_(ROOT);
            if (rifle.m_41783_().m_128456_()) {
                rifle.m_41751_(null);
            }
        }
        return stored;
    }

    public static boolean consumeRound(ItemStack rifle) {
        ItemStack magazine = insertedMagazine(rifle);
        int rounds = AK74MagazineState.rounds(magazine);
        // No magazine counts as zero rounds, so this also covers an empty rifle.
        if (rounds <= 0) {
            return false;
        }
        AK74MagazineState.setRounds(magazine, rounds - 1);
        // The decremented magazine is written back here; without this the rifle would keep its old
        // count.
        setMagazine(rifle, magazine);
        return true;
    }
}
