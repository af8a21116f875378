/*
 * Flies a Mavic drone fitted with a double payload release and two mini payloads, then checks a
 * single drop and a return flight. launch writes those components onto the held frame before
 * placing it, opens control, and arms the drone. It then sends 60 ticks of full climb input, so
 * the drone is above y 68 before either test starts. Both tests share launch, each at its own x.
 * Buttons go straight to the open MavicControlMenu by id with no tick after them, so every state
 * check right after a press sees its immediate effect.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.vallavia.mhwarfare.modules.drones.entity.MavicEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicMiniPayloadEntity;
import net.vallavia.mhwarfare.modules.drones.entity.MavicReturnMode;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicComponentSlot;
import net.vallavia.mhwarfare.modules.drones.mavic.MavicData;
import net.vallavia.mhwarfare.modules.drones.menu.MavicControlMenu;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.MavicControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MavicPayloadTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    private static MavicEntity launch(ExampleHost host, int x) {
        // The floor spans 8 blocks each way around x.
        DroneTestWorld.floor(host, x - 8, -8, x + 8, 8);
        host.exec("tp " + (x + 0.5) + " 64 -2.5 0 0");
        DroneTestWorld.hold(host, "mavic_frame");
        ItemStack frame = host.player.m_21205_();
        // Components are written onto the held frame stack before useon, so the placed drone
        // starts out carrying them.
        MavicData.setComponent(frame, MavicComponentSlot.PAYLOAD_RELEASE, ModItems.MAVIC_DOUBLE_PAYLOAD_RELEASE.get().m_7968_());
        MavicData.setComponent(frame, MavicComponentSlot.PAYLOAD_1, ModItems.MAVIC_MINI_PAYLOAD.get().m_7968_());
        MavicData.setComponent(frame, MavicComponentSlot.PAYLOAD_2, ModItems.MAVIC_MINI_PAYLOAD.get().m_7968_());
        host.exec("useon " + x + " 63 0");
        MavicEntity drone = DroneTestWorld.newest(host, MavicEntity.class);
        assertNotNull(drone);
        // Control must open for the placing player. Arming must take effect at once, since no tick
        // runs between the button and isArmed.
        assertTrue(DroneControlAccess.open(host.player, drone));
        button(host, MavicControlMenu.BUTTON_TOGGLE_ARMED);
        assertTrue(drone.isArmed());
        // Climb under the owner's stick.
        for (int i = 0; i < 60; i++) {
            // The last argument is the loop counter, so each of the 60 packets carries a rising
            // number.
            ModNetworking.sendToServer(new MavicControlInputC2SPacket(drone.m_20148_(), 1.0F, 0.0F, 0.0F, 0.0F, i));
            host.tick();
        }
        // The drone must be more than 4 blocks above the y 64 standing level, giving a dropped
        // payload room to fall.
        assertTrue(drone.m_20186_() > 68, "at " + drone.m_20182_());
        return drone;
    }

    private static void button(ExampleHost host, int id) {
        host.minecraft.f_91072_.m_105208_(host.player.f_36096_.f_38840_, id);
    }

    @Test
    void aReleasedPayloadFallsAndGoesOffOnTheGround() {
        ExampleHost host = DroneTestWorld.host();
        MavicEntity drone = launch(host, 6360);
        // A zombie is summoned on the floor at the drone's x and z, below where the payload is let
        // go.
        host.exec("summon minecraft:zombie " + drone.m_20185_() + " 64 " + drone.m_20189_());
        Mob mob = DroneTestWorld.newest(host, Mob.class);
        // Releasing slot 1 empties payload index 0 only, while index 1 keeps the second mini
        // payload. The drop must exist as a new MavicMiniPayloadEntity without any tick.
        button(host, MavicControlMenu.BUTTON_RELEASE_PAYLOAD_1);
        assertFalse(drone.hasPayload(0));
        assertTrue(drone.hasPayload(1));
        MavicMiniPayloadEntity drop = DroneTestWorld.newest(host, MavicMiniPayloadEntity.class);
        assertNotNull(drop);
        // After 80 ticks for the fall, the dropped entity's check must pass and the zombie's
        // health must be below its maximum.
        DroneTestWorld.ticks(host, 80);
        assertTrue(drop.m_213877_());
        assertTrue(mob.m_21223_() < mob.m_21233_(), "mob health " + mob.m_21223_());
        host.exec("close");
        mob.m_146870_();
        drone.m_146870_();
    }

    @Test
    void returnToControllerFliesItBackToTheOperator() {
        ExampleHost host = DroneTestWorld.host();
        MavicEntity drone = launch(host, 6380);
        // Full input on the second axis for 60 ticks must carry the drone more than 10 blocks from
        // the operator.
        for (int i = 0; i < 60; i++) {
            ModNetworking.sendToServer(new MavicControlInputC2SPacket(drone.m_20148_(), 0.0F, 1.0F, 0.0F, 0.0F, i));
            host.tick();
        }
        double away = drone.m_20182_().m_82554_(host.player.m_20182_());
        assertTrue(away > 10, "only " + away + " away");
        // The return mode is checked with no tick after the press. After 200 ticks the drone must
        // have closed over half its distance: from 20 blocks away it must be under 10.
        button(host, MavicControlMenu.BUTTON_RETURN_CONTROLLER);
        assertEquals(MavicReturnMode.CONTROLLER, drone.getReturnMode());
        DroneTestWorld.ticks(host, 200);
        double back = drone.m_20182_().m_82554_(host.player.m_20182_());
        assertTrue(back < away / 2, away + " -> " + back);
        // Cancelling must clear isReturning immediately, again without a tick.
        button(host, MavicControlMenu.BUTTON_CANCEL_RETURN);
        assertFalse(drone.isReturning());
        host.exec("close");
        drone.m_146870_();
    }
}
