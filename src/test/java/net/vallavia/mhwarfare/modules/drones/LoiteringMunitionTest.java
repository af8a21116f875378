/*
 * Flies three loitering munitions, Molniya-1, Hornet and Lancet, off a launch rail or by hand,
 * building the control and detonate packets for each from its type string. railLaunch places the
 * rail, loads and arms the frame and opens its controller. Each test then sends one input packet
 * per tick, using the loop index as the sequence number. It checks how the munition ended: ground
 * contact, the owner's detonate command, or a burst above the ground for a Molniya with a radio
 * round.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.vallavia.mhwarfare.modules.drones.entity.HornetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.LancetEntity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.molniya.Molniya1Data;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.HornetControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.HornetDetonateC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.LancetControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.LancetDetonateC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Molniya1ControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.Molniya1DetonateC2SPacket;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoiteringMunitionTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    /**
     * Any type other than hornet or lancet gets the Molniya-1 packet; only throttle and pitch
     * vary, the other two axes stay at zero.
     */
    private static Object input(String type, UUID id, float throttle, float pitch, int sequence) {
        return switch (type) {
            case "hornet" -> new HornetControlInputC2SPacket(id, throttle, pitch, 0.0F, 0.0F, sequence);
            case "lancet" -> new LancetControlInputC2SPacket(id, throttle, pitch, 0.0F, 0.0F, sequence);
            default -> new Molniya1ControlInputC2SPacket(id, throttle, pitch, 0.0F, 0.0F, sequence);
        };
    }

    /**
     * Same fallback as input: any unmatched type gets the Molniya-1 detonate packet.
     */
    private static Object detonate(String type, UUID id) {
        return switch (type) {
            case "hornet" -> new HornetDetonateC2SPacket(id);
            case "lancet" -> new LancetDetonateC2SPacket(id);
            default -> new Molniya1DetonateC2SPacket(id);
        };
    }

    /** Loads the frame on a rail facing north, arms it, opens its controller and fires the rail. */
    private static Entity railLaunch(ExampleHost host, String type, int x) {
        // The floor runs from z 4 down to z -120, so the northward flight stays over ground.
        DroneTestWorld.floor(host, x - 3, -120, x + 3, 4);
        host.exec("place drone_launch_rail " + x + " 64 0");
        host.exec("tp " + (x + 0.5) + " 64 2.5 180 0");
        DroneTestWorld.hold(host, type + "_frame");
        // Only the Molniya-1 takes a payload, set on the held frame before it is loaded.
        if (type.equals("molniya_1")) {
            Molniya1Data.setPayload(host.player.m_21205_(), OrdnanceItems.O_832DU_MORTAR_ROUND.get().m_7968_());
        }
        host.exec("useon " + x + " 64 0");
        Class<? extends Entity> cls = type.equals("hornet") ? HornetEntity.class
                : type.equals("lancet") ? LancetEntity.class : Molniya1Entity.class;
        Entity drone = DroneTestWorld.newest(host, cls);
        assertTrue(DroneControlAccess.open(host.player, drone));
        // Interacting with the drone by entity ID while its controller is open arms it; the
        // controller is closed before the rail is used again to fire, then reopened so input
        // packets are accepted.
        host.exec("interact " + drone.m_19879_());
        host.exec("close");
        host.exec("useon " + x + " 64 0");
        assertTrue(DroneControlAccess.open(host.player, drone));
        return drone;
    }

    @ParameterizedTest
    @ValueSource(strings = {"molniya_1", "hornet", "lancet"})
    void railLaunchedItFliesUnderInputThenGoesOffOnContactWithTheGround(String type) {
        ExampleHost host = DroneTestWorld.host();
        // The column comes from the name length: molniya_1 (9 letters) gives 6220, while hornet
        // and lancet (6) give 6190.
        int x = 6130 + type.length() * 10;
        Entity drone = railLaunch(host, type, x);
        // The zombie stands 40 blocks north on the rail's line; the assert checks only the drone's
        // path, not the mob's health.
        host.exec("summon minecraft:zombie " + (x + 0.5) + " 64 -40");
        Mob mob = DroneTestWorld.newest(host, Mob.class);
        double peak = 0;
        for (int i = 0; i < 200 && !drone.m_213877_(); i++) {
            // Climb out, then push the nose down into the ground near the mob.
            float pitch = i > 20 ? 0.5F : 0.0F;
            ModNetworking.sendToServer(input(type, drone.m_20148_(), 0.9F, pitch, i));
            host.tick();
            // The highest point of the flight is kept to prove the climb happened before the dive.
            peak = Math.max(peak, drone.m_20186_());
        }
        assertTrue(drone.m_213877_());
        // Passes only if the munition climbed above 69, ended below 65 and got past z -40.
        assertTrue(peak > 69 && drone.m_20186_() < 65 && drone.m_20189_() < -40, "peak " + peak + " end " + drone.m_20182_());
        host.exec("close");
        mob.m_146870_();
    }

    @ParameterizedTest
    @ValueSource(strings = {"molniya_1", "hornet", "lancet"})
    void theOwnerDetonatesItInFlightOnCommand(String type) {
        ExampleHost host = DroneTestWorld.host();
        Entity drone = railLaunch(host, type, 6200 + type.length() * 10);
        // 25 ticks of level flight at 0.9 throttle, and the drone must still be in the world
        // before the detonate packet.
        for (int i = 0; i < 25; i++) {
            ModNetworking.sendToServer(input(type, drone.m_20148_(), 0.9F, 0.0F, i));
            host.tick();
        }
        assertFalse(drone.m_213877_());
        ModNetworking.sendToServer(detonate(type, drone.m_20148_()));
        host.tick();
        // One tick after the detonate packet it must be gone, still above y 66.
        assertTrue(drone.m_213877_());
        assertTrue(drone.m_20186_() > 66, "airburst at " + drone.m_20182_());
        host.exec("close");
    }

    @Test
    void aHandLaunchedMolniyaWithARadioRoundBurstsAboveTheGround() {
        ExampleHost host = DroneTestWorld.host();
        // Floor from x 6297 to 6303 and z 4 to -120 under the hand launch at x 6300.
        DroneTestWorld.floor(host, 6297, -120, 6303, 4);
        host.exec("tp 6300.5 64 2.5 180 0");
        DroneTestWorld.hold(host, "molniya_1_frame");
        Molniya1Data.setPayload(host.player.m_21205_(), OrdnanceItems.THREE_O_12_RADIO_MORTAR_ROUND.get().m_7968_());
        host.exec("use");
        Molniya1Entity drone = DroneTestWorld.newest(host, Molniya1Entity.class);
        // Used in the air, the frame is thrown by hand and already armed.
        assertTrue(drone.isArmed());
        assertTrue(DroneControlAccess.open(host.player, drone));
        double peak = 0;
        for (int i = 0; i < 200 && !drone.m_213877_(); i++) {
            // Pitch -0.4 for the first 30 ticks, level until tick 60, then 0.5 nose down; the peak
            // must pass 71 and the burst come above 67.
            ModNetworking.sendToServer(new Molniya1ControlInputC2SPacket(drone.m_20148_(), 1.0F, i < 30 ? -0.4F : i > 60 ? 0.5F : 0.0F, 0.0F, 0.0F, i));
            host.tick();
            peak = Math.max(peak, drone.m_20186_());
        }
        assertTrue(drone.m_213877_());
        assertTrue(peak > 71 && drone.m_20186_() > 67, "peak " + peak + " burst at " + drone.m_20182_());
        host.exec("close");
    }
}
