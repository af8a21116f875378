/*
 * Checks the client half of a shot: the host holds both the server player and the client's
 * Minecraft and local player, so tests read client state such as the HUD stack, handling, tracers
 * and field of view directly, and read what the server sent the player through
 * SimpleChannel.takeReceived.
 */
package net.vallavia.mhwarfare.modules.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.network.simple.SimpleChannel;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.weapons.ballistics.CartridgeProfile;
import net.vallavia.mhwarfare.modules.weapons.client.ClientTracers;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHandling;
import net.vallavia.mhwarfare.modules.weapons.client.ClientWeaponHud;
import net.vallavia.mhwarfare.modules.weapons.client.WeaponKeyMappings;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovMagazineState;
import net.vallavia.mhwarfare.modules.weapons.makarov.MakarovPMState;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryImpactS2CPacket;
import net.vallavia.mhwarfare.modules.weapons.network.InfantryWeaponSoundS2CPacket;
import org.junit.jupiter.api.Test;

/** The client side of a shot: keys, HUD, handling state, item renderer, tracer, impact mark and shot sound. */
class WeaponClientTest {
    @Test
    void aTracerShotReachesTheClientAsHandlingSoundTracerAndImpact() {
        ExampleHost host = WeaponRange.reset(1200.5);
        assertTrue(RegisterKeyMappingsEvent.registered().containsAll(List.of(WeaponKeyMappings.RELOAD,
                WeaponKeyMappings.EJECT_MAGAZINE, WeaponKeyMappings.SAFETY, WeaponKeyMappings.INSPECT)));
        ItemStack pistol = WeaponRange.holdPistol(-1);
        ItemStack magazine = new ItemStack(WeaponRange.item("makarov_pm_magazine"));
        // A single PMT round, the one this tracer test fires.
        MakarovMagazineState.push(magazine, CartridgeProfile.PMT);
        MakarovPMState.setMagazine(pistol, magazine);
        // A stone block at eye height 30 blocks ahead (z 1230 against 1200.5) gives the bullet
        // something to strike, so an impact packet follows.
        host.overworld.m_7731_(new BlockPos(WeaponRange.X, 65, 1230), Blocks.f_50069_.m_49966_(), 3);

        // Drains earlier packets so the checks below see only this shot's.
        SimpleChannel.takeReceived(host.player);
        TestHost.run("key key.attack");
        // HUD and handling state are read right after the key, before any tick.
        assertSame(WeaponRange.item("makarov_pm"), ClientWeaponHud.displayedStack(host.minecraft).m_41720_());
        assertNotNull(ClientWeaponHandling.get(host.localPlayer, InteractionHand.MAIN_HAND));
        TestHost.run("tick");
        assertTrue(ClientTracers.hasVisibleTracers());
        // Five more ticks let the bullet reach the block.
        TestHost.run("tick 5");
        List<Object> received = SimpleChannel.takeReceived(host.player);
        // A near sound, with distant() false, must be among them.
        assertTrue(received.stream().anyMatch(p -> p instanceof InfantryWeaponSoundS2CPacket s && !s.distant()), received.toString());
        assertTrue(received.stream().anyMatch(p -> p instanceof InfantryImpactS2CPacket), received.toString());

        assertNotNull(IClientItemExtensions.of(pistol).getCustomRenderer());
    }

    @Test
    void theFrameDrawsTheWeaponHud() {
        WeaponRange.reset(1300.5);
        WeaponRange.holdPistol(8);
        String hud = TestHost.run("tick", "hud");
        // The HUD text must carry the pistol's 9×18 calibre label.
        assertTrue(hud.contains("9×18 · "), hud);
    }

    @Test
    void aimingThePistolNarrowsTheFieldOfViewFrameByFrame() {
        ExampleHost host = WeaponRange.reset(1400.5);
        WeaponRange.holdPistol(-1);
        TestHost.run("key key.use 20");
        // Aiming settles the field of view at 54.6, 78% of the unaimed 70 it returns to below.
        assertEquals(54.6, host.minecraft.f_91063_.lastFov, 0.01);
        TestHost.run("select 1", "tick");
        // Changing the selected slot drops the aim, and one tick restores 70.
        assertEquals(70.0, host.minecraft.f_91063_.lastFov, 0.01);
    }
}
