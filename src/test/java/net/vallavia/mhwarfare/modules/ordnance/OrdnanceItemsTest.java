/*
 * Checks the ordnance items against the registries and creative tabs, and checks the ordnance tag
 * on item stacks. One test requires all 8 entries of OrdnanceItems.ALL to be registered, and
 * checks that a given TM-62B carries its definition id and a safe arming state. Another builds the
 * ordnance and weapons tabs and checks which items each one lists. The last checks that an old
 * boolean Armed flag is converted to the ArmingState string and that an unknown state string reads
 * as SAFE.
 */
package net.vallavia.mhwarfare.modules.ordnance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.ordnance.data.OrdnanceArmingState;
import net.vallavia.mhwarfare.modules.ordnance.data.OrdnanceStackData;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceCreativeTabs;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import org.junit.jupiter.api.Test;

class OrdnanceItemsTest {
    @Test
    void itemsAreRegisteredAndAStackInAnInventoryCarriesItsOrdnanceTag() {
        TestHost.get();
        for (RegistryObject<Item> item : OrdnanceItems.ALL) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(item.getId()), item.getId().toString());
        }
        // The count pins the size of ALL, so adding or removing an item needs this number changed
        // too.
        assertEquals(8, OrdnanceItems.ALL.size());

        // The tick after the give lets the item arrive in the inventory before find searches it.
        TestHost.run("give tm_62b", "tick");
        ItemStack stack = find(OrdnanceItems.TM_62B.get());
        CompoundTag tag = stack.m_41698_("MHWarfareOrdnance");
        assertEquals("mhwarfare:tm_62b", tag.m_128461_("DefinitionId"));
        assertEquals("safe", tag.m_128461_("ArmingState"));
        stack.m_41764_(0);
    }

    @Test
    void creativeTabsListTheAmmunitionAndTheLauncher() {
        TestHost.get();
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.m_246902_(), false);
        CreativeModeTab ordnance = OrdnanceCreativeTabs.ORDNANCE_TAB.get();
        // Each tab's contents are built with the same display parameters before its listed items
        // are read.
        ordnance.m_269498_(parameters);
        List<Item> listed = ordnance.m_260957_().stream().map(ItemStack::m_41720_).toList();
        for (RegistryObject<Item> item : OrdnanceItems.AMMUNITION) {
            assertTrue(listed.contains(item.get()), item.getId().toString());
        }
        // The launcher belongs in the weapons tab, not with the ammunition.
        assertFalse(listed.contains(OrdnanceItems.STINGER_LAUNCHER.get()));
        CreativeModeTab weapons = OrdnanceCreativeTabs.WEAPONS_TAB.get();
        weapons.m_269498_(parameters);
        // Only the first entry of the weapons tab is checked.
        assertEquals(OrdnanceItems.STINGER_LAUNCHER.get(), weapons.m_260957_().iterator().next().m_41720_());
    }

    @Test
    void legacyArmedFlagMigratesAndUnknownStatesReadAsSafe() {
        TestHost.get();
        ItemStack legacy = new ItemStack(OrdnanceItems.KZ_6_CHARGE.get());
        // This writes only the old boolean form, with no ArmingState key.
        legacy.m_41698_("MHWarfareOrdnance").m_128379_("Armed", true);
        assertEquals(OrdnanceArmingState.ARMED, OrdnanceStackData.read(legacy, "mhwarfare:kz_6_charge").armingState());
        CompoundTag root = legacy.m_41698_("MHWarfareOrdnance");
        // Reading converted the tag on the stack itself: the Armed key is gone and the string
        // state is stored in its place.
        assertFalse(root.m_128441_("Armed"));
        assertEquals("armed", root.m_128461_("ArmingState"));

        // An unknown string falls back to SAFE and does not fail.
        root.m_128359_("ArmingState", "bogus");
        assertEquals(OrdnanceArmingState.SAFE, OrdnanceStackData.read(legacy, "mhwarfare:kz_6_charge").armingState());
    }

    private static ItemStack find(Item item) {
        // Only the player's main inventory list is searched, and the first stack of the item is
        // returned.
        for (ItemStack stack : TestHost.get().player.m_150109_().f_35974_) {
            if (stack.m_41720_() == item) {
                return stack;
            }
        }
        throw new AssertionError("not in the inventory: " + item);
    }
}
