/*
 * Runs a Baba Yaga drone end to end on the shared host. The test fits a payload rack and a TM-62B
 * into the frame item, then deploys it. It cycles the camera sensor, opens the control menu, arms
 * the drone and flies it upward with input packets. After checking that the drone saves and loads
 * back, it releases the mine beside a zombie. The mine must land, stay in the world until its fuse
 * runs out, and then leave the zombie hurt.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaComponentSlot;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaData;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaSensorMode;
import net.vallavia.mhwarfare.modules.drones.babayaga.BabaYagaTm62bFuse;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaEntity;
import net.vallavia.mhwarfare.modules.drones.entity.BabaYagaPayloadEntity;
import net.vallavia.mhwarfare.modules.drones.menu.BabaYagaControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.BabaYagaControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BabaYagaPayloadTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    @Test
    void itCyclesItsSensorFliesAndDropsATm62bThatSettlesAndGoesOffOnItsTimedFuse() {
        ExampleHost host = DroneTestWorld.host();
        // x = 6420 keeps this test's floor apart from the ground used by other drone tests on the
        // same host.
        int x = 6420;
        DroneTestWorld.floor(host, x - 10, -10, x + 10, 10);
        host.exec("tp " + (x + 0.5) + " 64 -3.5 0 0");
        DroneTestWorld.hold(host, "baba_yaga_frame");
        ItemStack frame = host.player.m_21205_();
        // The components are written into the held frame stack before it is used, because the
        // drone is built from the parts stored on that stack.
        BabaYagaData.setComponent(frame, BabaYagaComponentSlot.PAYLOAD_RACK, ModItems.BABA_YAGA_PAYLOAD_RACK.get().m_7968_());
        BabaYagaData.setComponent(frame, BabaYagaComponentSlot.PAYLOAD_1, OrdnanceItems.TM_62B.get().m_7968_());
        // The target is the floor block at y 63, so the drone is placed on top of it at y 64.
        host.exec("useon " + x + " 63 0");
        BabaYagaEntity drone = DroneTestWorld.newest(host, BabaYagaEntity.class);
        assertNotNull(drone);

        // Sprinting with an empty hand on the drone cycles its camera sensor.
        host.exec("select 8");
        BabaYagaSensorMode before = drone.getSensorMode();
        // The flag is cleared in finally so that a failed interaction does not leave the shared
        // player in this state for later tests.
        host.player.m_6858_(true);
        try {
            host.exec("interact " + drone.m_19879_());
        } finally {
            host.player.m_6858_(false);
        }
        assertNotEquals(before, drone.getSensorMode());

        // The same interaction without the flag opens the control menu instead of cycling the
        // sensor.
        host.exec("interact " + drone.m_19879_());
        assertTrue(host.player.f_36096_ instanceof BabaYagaControlMenu);
        // The button id is sent with the open container's id, which is the same path a client
        // click takes.
        host.minecraft.f_91072_.m_105208_(host.player.f_36096_.f_38840_, BabaYagaControlMenu.BUTTON_TOGGLE_ARMED);
        assertTrue(drone.isArmed());
        // Sends one control packet each tick for 80 ticks, with the first axis at 1.0. The last
        // argument is the loop index, so every packet carries a newer sequence number than the one
        // before and none is discarded as stale.
        for (int i = 0; i < 80; i++) {
            ModNetworking.sendToServer(new BabaYagaControlInputC2SPacket(drone.m_20148_(), 1.0F, 0.0F, 0.0F, 0.0F, i));
            host.tick();
        }
        // The drone started on the floor at y 64, so passing y 68 means it climbed more than four
        // blocks.
        assertTrue(drone.m_20186_() > 68, "at " + drone.m_20182_());
        DroneTestWorld.assertSavesAndLoadsBack(host, drone);
        // The zombie is placed one block from the drone's x at floor height, so the mine dropped
        // from the drone lands beside it.
        host.exec("summon minecraft:zombie " + (drone.m_20185_() + 1) + " 64 " + drone.m_20189_());
        Mob mob = DroneTestWorld.newest(host, Mob.class);
        host.minecraft.f_91072_.m_105208_(host.player.f_36096_.f_38840_, BabaYagaControlMenu.BUTTON_RELEASE_PAYLOAD_1);
        BabaYagaPayloadEntity mine = DroneTestWorld.newest(host, BabaYagaPayloadEntity.class);
        assertNotNull(mine);
        // 60 ticks gives the mine time to fall from above y 68 and settle, before the fuse check.
        DroneTestWorld.ticks(host, 60);
        assertTrue(mine.isLanded());
        assertFalse(mine.m_213877_());
        // Waiting the fuse's maximum delay lets the mine go off whatever delay it chose within
        // that range.
        DroneTestWorld.ticks(host, BabaYagaTm62bFuse.MAX_DELAY_TICKS);
        assertTrue(mine.m_213877_());
        // Only a drop below maximum health is required, so the damage amount can change without
        // breaking the test.
        assertTrue(mob.m_21223_() < mob.m_21233_(), "mob health " + mob.m_21223_());
        // Closes the menu and removes the zombie and the drone, so leftovers do not affect other
        // tests on the shared world.
        host.exec("close");
        mob.m_146870_();
        drone.m_146870_();
    }
}
