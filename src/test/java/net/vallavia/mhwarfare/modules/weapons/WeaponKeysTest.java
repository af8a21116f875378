/*
 * Drives the weapon and magazine keys through TestHost.run and checks their chat replies, given as
 * translation keys, along with the stacks they change. Each key that changes a stack is given
 * ticks before the stack is read, and packets are drained before a check that looks for one.
 */
package net.vallavia.mhwarfare.modules.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineItem;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineState;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMState;
import net.vallavia.mhwarfare.modules.weapons.network.WeaponHandlingS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.presentation.WeaponHandling;
import org.junit.jupiter.api.Test;

/** Reload (R), eject (I), safety (Y) and inspect (B) on a weapon, and round by round on a magazine. */
class WeaponKeysTest {
    @Test
    void reloadEjectSafetyAndInspectKeysDriveThePistol() {
        ExampleHost host = WeaponRange.reset(600.5);
        ItemStack pistol = WeaponRange.holdPistol(-1);
        // A spare magazine with two PM rounds, put in slot 5 for the reload to find.
        ItemStack spare = new ItemStack(WeaponRange.item("makarov_pm_magazine"));
        MakarovMagazineState.push(spare, CartridgeProfile.PM);
        MakarovMagazineState.push(spare, CartridgeProfile.PM);
        host.player.m_150109_().m_6836_(5, spare);

        assertTrue(TestHost.run("key key.mhwarfare.weapon_reload", "tick 40").contains("message.mhwarfare.makarov.magazine_inserted"));
        // Both rounds of the spare are now in the pistol.
        assertEquals(2, MakarovPMState.rounds(pistol));
        // The reload took the spare out of its slot.
        assertTrue(host.player.m_150109_().m_8020_(5).m_41619_());

        assertTrue(TestHost.run("key key.mhwarfare.weapon_safety", "tick 5").contains("message.mhwarfare.makarov.safety_on"));
        assertTrue(MakarovPMState.isSafetyOn(pistol));

        // Drained so only the inspect's packets are checked.
        SimpleChannel.takeReceived(host.player);
        TestHost.run("key key.mhwarfare.weapon_inspect");
        assertTrue(SimpleChannel.takeReceived(host.player).stream().anyMatch(p ->
                p instanceof WeaponHandlingS2CPacket h && h.kind() == WeaponHandling.Kind.INSPECT));
        TestHost.run("tick 60");

        assertTrue(TestHost.run("key key.mhwarfare.weapon_unload", "tick 20").contains("message.mhwarfare.makarov.magazine_ejected"));
        assertFalse(MakarovPMState.hasMagazine(pistol));
        // Exactly one magazine is in the inventory: the ejected one, since the spare went into the
        // pistol.
        assertEquals(1, host.player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() instanceof MakarovMagazineItem).count());
        assertTrue(TestHost.run("key key.mhwarfare.weapon_reload", "tick 40").contains("message.mhwarfare.makarov.magazine_inserted"));
        // With that magazine back in the pistol none is left, so the reload is refused at once.
        assertTrue(TestHost.run("key key.mhwarfare.weapon_reload").contains("message.mhwarfare.makarov.no_spare_magazine"));
    }

    @Test
    void aMagazineInHandLoadsOneRoundWithRAndUnloadsOneCartridgeWithI() {
        ExampleHost host = WeaponRange.reset(700.5);
        ItemStack magazine = WeaponRange.hold(new ItemStack(WeaponRange.item("makarov_pm_magazine")));
        // An empty magazine in hand with no 9×18 cartridges in the inventory cannot load.
        assertTrue(TestHost.run("key key.mhwarfare.weapon_reload", "tick 5").contains("message.mhwarfare.makarov.no_9x18_ammo"));

        host.player.m_150109_().m_6836_(3, new ItemStack(WeaponRange.item("ammo_9x18"), 2));
        // Two presses, one round each, use both cartridges from slot 3.
        TestHost.run("key key.mhwarfare.weapon_reload", "tick 5", "key key.mhwarfare.weapon_reload", "tick 5");
        assertEquals(2, MakarovMagazineState.rounds(magazine));
        assertTrue(host.player.m_150109_().m_8020_(3).m_41619_());

        TestHost.run("key key.mhwarfare.weapon_unload", "tick 5");
        // One cartridge comes out per press: 2 down to 1.
        assertEquals(1, MakarovMagazineState.rounds(magazine));
        Inventory inventory = host.player.m_150109_();
        // Counted across all stacks, since the returned cartridge may land in any slot.
        assertEquals(1, inventory.f_35974_.stream().filter(s -> s.m_41720_() == WeaponRange.item("ammo_9x18")).mapToInt(ItemStack::m_41613_).sum());

        for (int i = 0; i < MakarovMagazineState.CAPACITY; i++) MakarovMagazineState.push(magazine, CartridgeProfile.PM);
        // With the magazine filled, R is refused as full.
        assertTrue(TestHost.run("key key.mhwarfare.weapon_reload", "tick 5").contains("message.mhwarfare.makarov.magazine_full"));
    }
}
