/*
 * Drives a radar from placement to service through an ExampleHost. Each test places the held radar
 * item on a prepared floor at its own x, finds the new radar entity with DroneTestWorld.newest,
 * and works its menu through the button helper. The first test fuels the radar and switches it on,
 * waits one sweep for a second player's drone, then checks the ground station's client-side copy
 * of the snapshot. The second test damages the radar, repairs it and packs it back into its item.
 * The @AfterEach hook resets the shared test world after each test.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.vallavia.mhwarfare.modules.drones.entity.Sych1Entity;
import net.vallavia.mhwarfare.modules.drones.menu.GroundStationMenu;
import net.vallavia.mhwarfare.modules.drones.radar.LysRadarEntity;
import net.vallavia.mhwarfare.modules.drones.radar.LysRadarItem;
import net.vallavia.mhwarfare.modules.drones.radar.LysRadarMenu;
import net.vallavia.mhwarfare.modules.drones.radar.RadarMath;
import net.vallavia.mhwarfare.modules.drones.radar.RadarService;
import net.vallavia.mhwarfare.modules.drones.radar.RadarSnapshot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LysRadarTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    /**
     * Presses button id on whatever menu the host player has open, then runs one tick so the press
     * has been handled before the caller checks radar or menu state; MavicPayloadTest's copy of
     * this helper skips the tick.
     */
    private static void button(ExampleHost host, int id) {
        host.minecraft.f_91072_.m_105208_(host.player.f_36096_.f_38840_, id);
        host.tick();
    }

    @Test
    void placedFuelledAndSwitchedOnItSweepsUpAFlyingDroneAndTheGroundStationShowsIt() {
        ExampleHost host = DroneTestWorld.host();
        // Each test builds on its own stretch of x (6460 here, 6480 in the other) and lays a floor
        // 6 blocks each way around it.
        int x = 6460;
        DroneTestWorld.floor(host, x - 6, -6, x + 6, 6);
        host.exec("tp " + (x + 0.5) + " 64 -3.5 0 0");
        DroneTestWorld.hold(host, "radar_lys_m");
        // Using the held radar on the block at y 63 under the player's x must spawn a radar entity
        // that starts inactive.
        host.exec("useon " + x + " 63 0");
        LysRadarEntity radar = DroneTestWorld.newest(host, LysRadarEntity.class);
        assertNotNull(radar);
        assertFalse(radar.active());

        // Two of the fuel item go into the inventory before the menu opens. Button 1 must load
        // them so fuel reads RadarMath.FUEL_TICKS within a delta of 1. Only then does button 0
        // switch the radar on.
        host.player.m_150109_().m_36054_(new ItemStack(Items.f_42153_, 2));
        host.exec("interact " + radar.m_19879_());
        assertTrue(host.player.f_36096_ instanceof LysRadarMenu);
        button(host, 1);
        assertEquals(RadarMath.FUEL_TICKS, radar.power().fuel(), 1);
        button(host, 0);
        assertTrue(radar.active());

        // A Sych-1 hand-launched by a second pilot on a tower 60 blocks away.
        host.exec("place minecraft:stone " + x + " 99 60");
        // The stone placed at y 99 gives the spotter something to stand on at y 100, 60 blocks
        // along z from the radar.
        host.exec("player Spotter " + (x + 0.5) + " 100 60.5");
        host.exec("as Spotter tp " + (x + 0.5) + " 100 60.5 0 -10");
        host.exec("as Spotter give sych_1_frame");
        host.exec("as Spotter use");
        Sych1Entity sych = DroneTestWorld.newest(host, Sych1Entity.class);
        boolean seen = false;
        // Polls for one full revolution plus 40 spare ticks and stops as soon as the host player's
        // snapshot lists a contact with the Sych's id. The sweep may pass the drone's bearing at
        // any point of its turn.
        for (int i = 0; i < RadarMath.REVOLUTION_TICKS + 40 && !seen; i++) {
            host.tick();
            seen = RadarService.snapshot(host.player).contacts().stream().anyMatch(c -> c.id() == sych.m_19879_());
        }
        assertTrue(seen, "the sweep never saw the Sych at " + sych.m_20182_());
        // The radar menu is closed before the ground station's menu is opened.
        host.exec("close");

        host.exec("place ground_station " + (x + 3) + " 64 -3");
        host.exec("useon " + (x + 3) + " 64 -3");
        // The station sits 3 blocks east of the radar. After BUTTON_RADAR_OPEN, 12 ticks run
        // before the client-side menu's snapshot is read.
        button(host, GroundStationMenu.BUTTON_RADAR_OPEN);
        DroneTestWorld.ticks(host, 12);
        // Reads the snapshot from host.localPlayer's menu, so it is what the client holds. The
        // active radar must be among its stations and the Sych among its contacts.
        RadarSnapshot shown = ((GroundStationMenu) host.localPlayer.f_36096_).radarSnapshot();
        assertNotNull(shown);
        assertTrue(shown.stations().stream().anyMatch(s -> s.id() == radar.m_19879_() && s.active()));
        assertTrue(shown.contacts().stream().anyMatch(c -> c.id() == sych.m_19879_()));
        host.exec("close");
        sych.m_146870_();
        radar.m_146870_();
    }

    @Test
    void aDamagedRadarIsRepairedWithIngotsAndPacksBackIntoItsItem() {
        ExampleHost host = DroneTestWorld.host();
        int x = 6480;
        DroneTestWorld.floor(host, x - 4, -4, x + 4, 4);
        host.exec("tp " + (x + 0.5) + " 64 -2.5 0 0");
        DroneTestWorld.hold(host, "radar_lys_m");
        host.exec("useon " + x + " 63 0");
        LysRadarEntity radar = DroneTestWorld.newest(host, LysRadarEntity.class);
        // The call with 8.0F must leave health below RadarMath.MAX_HEALTH. Later checks need only
        // that, not an exact amount.
        radar.m_6469_(host.overworld.m_269111_().m_269036_(null, null), 8.0F);
        assertTrue(radar.health() < RadarMath.MAX_HEALTH);

        // FULL_REPAIR_INGOTS of the repair item are given before the menu opens. While the radar
        // is damaged repairCost must be positive, and button 2 must bring health back to
        // MAX_HEALTH within 0.001.
        host.player.m_150109_().m_36054_(new ItemStack(Items.f_42416_, RadarMath.FULL_REPAIR_INGOTS));
        host.exec("interact " + radar.m_19879_());
        int cost = radar.power().repairCost();
        assertTrue(cost > 0);
        button(host, 2);
        assertEquals(RadarMath.MAX_HEALTH, radar.health(), 1.0E-3);

        // Button 3 packs the radar. The entity check and the LysRadar tag's Health value on the
        // item must both reflect the repaired radar being packed.
        button(host, 3);
        assertTrue(radar.m_213877_());
        // orElse supplies a fallback stack when no LysRadarItem is in the inventory, and the next
        // assertion must reject it.
        ItemStack packed = host.player.m_150109_().f_35974_.stream()
                .filter(s -> s.m_41720_() instanceof LysRadarItem).findFirst().orElse(ItemStack.f_41583_);
        assertFalse(packed.m_41619_());
        assertEquals(RadarMath.MAX_HEALTH, packed.m_41783_().m_128469_("LysRadar").m_128457_("Health"), 1.0E-3);
        packed.m_41774_(1);
    }
}
