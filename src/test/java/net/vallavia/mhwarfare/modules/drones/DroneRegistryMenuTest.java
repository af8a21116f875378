/*
 * Checks the drone registry from the client menu, the network actions and the saved data behind
 * them. The first test opens the registry with its key, connects a listed drone to the held
 * controller, then forgets it. Forgetting is observed through the entry helper returning null and
 * through DroneRegistrySavedData.find. The second test round-trips DroneRegistrySavedData through
 * a CompoundTag without any player action.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.client.screen.DroneRegistryScreen;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.item.RemoteControllerItem;
import net.vallavia.mhwarfare.modules.drones.menu.DroneControlMenu;
import net.vallavia.mhwarfare.modules.drones.menu.DroneRegistryMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.DroneRegistryActionC2SPacket;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistrySavedData;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistrySnapshot;
import net.vallavia.mhwarfare.modules.drones.server.DroneRegistryStatus;
import org.junit.jupiter.api.Test;

class DroneRegistryMenuTest {
    /**
     * Casts localPlayer.f_36096_ to DroneRegistryMenu, so it throws ClassCastException unless the
     * registry menu is the one held there; it returns the first snapshot with a matching drone
     * UUID, or null when none is listed.
     */
    private static DroneRegistrySnapshot entry(ExampleHost host, UUID drone) {
        DroneRegistryMenu menu = (DroneRegistryMenu) host.localPlayer.f_36096_;
        return menu.getEntries().stream().filter(e -> e.droneUuid().equals(drone)).findFirst().orElse(null);
    }

    @Test
    void theRegistryKeyListsThePlayersDronesWhichConnectToAControllerAndCanBeForgotten() {
        ExampleHost host = ControlTestWorld.at(5000, 400);
        TestHost.run("give sych_1_frame", "useon 5000 63 400", "give remote_controller");
        Sych1Entity drone = ControlTestWorld.newest(host, Sych1Entity.class);
        // The key press opens the registry, and the tick lets the menu and its entries reach the
        // client before they are read.
        TestHost.run("key key.mhwarfare.open_drone_registry", "tick");
        assertInstanceOf(DroneRegistryScreen.class, ControlTestWorld.screen(host));
        DroneRegistrySnapshot listed = entry(host, drone.m_20148_());
        assertEquals(DroneRegistryStatus.ACTIVE, listed.status());
        assertEquals("sych_1", listed.typeId());
        // The listed z of 400 matches the block the frame was used on, 5000 63 400.
        assertEquals(400, listed.z());

        // CONNECT goes as a client-to-server packet; afterwards, the stack read back from the
        // player must hold this drone's UUID and the player's menu must be DroneControlMenu.
        ModNetworking.sendToServer(new DroneRegistryActionC2SPacket(drone.m_20148_(), DroneRegistryActionC2SPacket.Action.CONNECT));
        assertEquals(drone.m_20148_(), RemoteControllerItem.getBoundDroneUUID(host.player.m_21205_()));
        assertInstanceOf(DroneControlMenu.class, host.player.f_36096_);

        // The control menu is closed and the registry reopened, so the FORGET action has a
        // registry menu on the client to update.
        TestHost.run("close", "key key.mhwarfare.open_drone_registry", "tick");
        ModNetworking.sendToServer(new DroneRegistryActionC2SPacket(drone.m_20148_(), DroneRegistryActionC2SPacket.Action.FORGET));
        // Forgetting is checked on both sides: the client list no longer has the drone, and the
        // saved data for this owner returns null for it.
        assertNull(entry(host, drone.m_20148_()));
        assertNull(DroneRegistrySavedData.get(host.server).find(host.player.m_20148_(), drone.m_20148_()));
        // This close must report closed, which shows the registry screen was still open after the
        // forget.
        String out = TestHost.run("close");
        assertTrue(out.contains("closed"), out);
    }

    @Test
    void theRegistryIsSavedDataThatReadsBackWhatItWrote() {
        ExampleHost host = ControlTestWorld.at(5000, 500);
        TestHost.run("give sych_1_frame", "useon 5000 63 500");
        Sych1Entity drone = ControlTestWorld.newest(host, Sych1Entity.class);
        DroneRegistrySavedData data = DroneRegistrySavedData.get(host.server);
        // The tag filled by m_7176_ is fed to load to build a separate instance, and both must
        // give equal entry lists for this owner.
        DroneRegistrySavedData reloaded = DroneRegistrySavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals(data.entries(host.player.m_20148_()), reloaded.entries(host.player.m_20148_()));
        DroneRegistrySavedData.StoredDrone stored = reloaded.find(host.player.m_20148_(), drone.m_20148_());
        assertEquals("sych_1", stored.typeId());
        // The dimension is stored as a plain id string, here minecraft:overworld.
        assertEquals("minecraft:overworld", stored.dimension());
        assertEquals(500, stored.z());
        // An owner that never registered a drone gets an empty list, not null.
        assertTrue(reloaded.entries(UUID.randomUUID()).isEmpty());
    }
}
