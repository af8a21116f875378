/*
 * Checks the assembly key for two frame types. Holding an FP-1 frame opens FP1AssemblyMenu, where
 * a launch booster can be moved into the frame and taken back out. Holding a Sych-1 frame opens
 * DroneAssemblyMenu, where fitting a relay module completes the drone. Each check reads the frame
 * stack taken from inventory slot 0. This works only because the menu writes the parts into that
 * same stack.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.world.item.ItemStack;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.FP1AssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.data.DroneData;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1Data;
import net.vallavia.mhwarfare.modules.drones.item.DroneComponentType;
import net.vallavia.mhwarfare.modules.drones.menu.DroneAssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.menu.FP1AssemblyMenu;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import org.junit.jupiter.api.Test;

class DroneAssemblyTest {
    @Test
    void theAssemblyKeyOpensTheHeldFramesMenuWhosePartsAreWrittenIntoTheFrameAndTakenOut() {
        // Starts from a cleared, empty-handed player on the floor at (5000, 1200).
        ExampleHost host = ControlTestWorld.at(5000, 1200);
        // The given frame goes to inventory slot 0 and the booster to slot 1. The tick processes
        // the key press so the menu and screen open.
        TestHost.run("give fp_1_frame", "give fp_1_launch_booster", "key key.mhwarfare.open_drone_assembly", "tick");
        assertInstanceOf(FP1AssemblyMenu.class, host.player.f_36096_);
        assertInstanceOf(FP1AssemblyScreen.class, ControlTestWorld.screen(host));
        ItemStack frame = host.player.m_150109_().m_8020_(0);
        // Clicking menu slot 29 moves the booster into the frame. The next two asserts check both
        // ends: the frame holds the booster and inventory slot 1 is empty.
        TestHost.run("slot 29");
        assertEquals(ModItems.FP_1_LAUNCH_BOOSTER.get(), FP1Data.getLaunchBooster(frame).m_41720_());
        assertTrue(host.player.m_150109_().m_8020_(1).m_41619_(), "the booster left the inventory");
        // Clicking slot 0 takes the booster back out of the frame.
        TestHost.run("slot 0");
        assertFalse(FP1Data.hasLaunchBooster(frame));
        TestHost.run("close");

        // Clearing the inventory puts the Sych-1 frame back in slot 0 and its part in slot 1, the
        // same layout used for the FP-1.
        host.player.m_150109_().m_6211_();
        TestHost.run("give sych_1_frame", "give sych_relay_module", "key key.mhwarfare.open_drone_assembly", "tick");
        assertInstanceOf(DroneAssemblyMenu.class, host.player.f_36096_);
        assertInstanceOf(DroneAssemblyScreen.class, ControlTestWorld.screen(host));
        ItemStack sych = host.player.m_150109_().m_8020_(0);
        // The frame starts without a relay module, so the later asserts prove the click fitted it.
        assertFalse(DroneData.hasComponent(sych, DroneComponentType.RELAY_MODULE));
        TestHost.run("slot 29");
        assertEquals(ModItems.SYCH_RELAY_MODULE.get(), DroneData.getComponent(sych, DroneComponentType.RELAY_MODULE).m_41720_());
        // The frame counts as complete once the relay module is fitted.
        assertTrue(DroneData.isComplete(sych));
        TestHost.run("close");
    }
}
