/*
 * Tests armed Wild Hornets drones: contact detonation against a mob, remote detonation on the
 * owner's command, a radio fuse bursting on the way down, and refusal to detonate once unarmed.
 * armed builds the frame in the player's hand, deploys it, opens the control link and arms it. fly
 * then streams per-tick stick input until the drone is gone or the ticks run out. Each test uses
 * its own x coordinate, and tidy resets the shared world afterwards.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.function.IntFunction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsFlightState;
import net.vallavia.mhwarfare.modules.drones.fiber.FiberSpoolData;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.WildHornetsControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.WildHornetsDetonateC2SPacket;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import net.vallavia.mhwarfare.modules.ordnance.registry.OrdnanceItems;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WildHornetsStrikeTest {
    @AfterEach
    void tidy() {
        DroneTestWorld.tidy();
    }

    /** Builds the frame as the assembly screen would (motors, propellers, warhead), places it and arms it. */
    static WildHornetsEntity armed(ExampleHost host, String frameItem, int x, RegistryObject<? extends Item> warhead) {
        DroneTestWorld.floor(host, x - 3, -4, x + 3, 12);
        host.exec("tp " + (x + 0.5) + " 64 -2.5 0 0");
        DroneTestWorld.hold(host, frameItem);
        ItemStack frame = host.player.m_21205_();
        // Fills components by slot name: every MOTOR slot gets the tier-3 motor and every
        // PROPELLER slot a tier-3 propeller. Any other slot is left for the warhead line below or
        // stays empty.
        for (WildHornetsComponentSlot slot : WildHornetsComponentSlot.values()) {
            String name = slot.name();
            if (name.startsWith("MOTOR")) {
                WildHornetsData.setComponent(frame, slot, ModItems.WILD_HORNETS_MOTOR_TIER_3.get().m_7968_());
            } else if (name.startsWith("PROPELLER")) {
                // Slots ending FRONT_RIGHT or REAR_LEFT get CW propellers and the other propeller
                // slots get CCW, so each diagonal pair spins the same way.
                boolean cw = name.endsWith("FRONT_RIGHT") || name.endsWith("REAR_LEFT");
                WildHornetsData.setComponent(frame, slot, (cw ? ModItems.WILD_HORNETS_PROPELLER_CW_TIER_3
                        : ModItems.WILD_HORNETS_PROPELLER_CCW_TIER_3).get().m_7968_());
            }
        }
        WildHornetsData.setComponent(frame, WildHornetsComponentSlot.WARHEAD, warhead.get().m_7968_());
        // The spool, like every component, is written onto the held stack before useon deploys the
        // drone from it.
        FiberSpoolData.set(frame, ModItems.FIBER_SPOOL_5KM.get().m_7968_());
        host.exec("useon " + x + " 63 0");
        WildHornetsEntity drone = DroneTestWorld.newest(host, WildHornetsEntity.class);
        // The control link opens first: a Khizhak-13 lays its fiber to the operator there, and arms only when linked.
        assertTrue(DroneControlAccess.open(host.player, drone));
        host.exec("interact " + drone.m_19879_());
        assertTrue(drone.isArmed());
        return drone;
    }

    /** Sends the owner's stick input each tick: throttle and pitch as functions of the tick. */
    static void fly(ExampleHost host, WildHornetsEntity drone, int ticks, IntFunction<float[]> stick) {
        // The loop stops early once m_213877_ is true, so a detonation mid-flight ends it. The
        // tick index i doubles as the packet's last argument, giving each packet a different
        // sequence value.
        for (int i = 0; i < ticks && !drone.m_213877_(); i++) {
            float[] s = stick.apply(i);
            ModNetworking.sendToServer(new WildHornetsControlInputC2SPacket(drone.m_20148_(), s[0], s[1], 0.0F, 0.0F, i));
            host.tick();
        }
    }

    private static Mob mob(ExampleHost host, double x, double z) {
        host.exec("summon minecraft:zombie " + x + " 64 " + z);
        return DroneTestWorld.newest(host, Mob.class);
    }

    @Test
    void armedAndFlownIntoAMobItsWarheadGoesOffOnContact() {
        ExampleHost host = DroneTestWorld.host();
        WildHornetsEntity drone = armed(host, "wild_hornets_aluminum_frame", 6060, OrdnanceItems.O_832DU_MORTAR_ROUND);
        Mob mob = mob(host, 6060.5, 4.5);
        // Throttle is 1.0 for the first 40 ticks and 0.9 afterwards; pitch is -0.3 from tick 31
        // on. The zombie waits at 6060.5, 4.5, and the drone must be gone with readings above 64.2
        // and below 4.5.
        fly(host, drone, 120, i -> new float[] {i < 40 ? 1.0F : 0.9F, i > 30 ? -0.3F : 0.0F});
        assertTrue(drone.m_213877_());
        assertTrue(drone.m_20186_() > 64.2 && drone.m_20189_() < 4.5, "burst at " + drone.m_20182_());
        assertTrue(mob.m_21223_() < mob.m_21233_());
        host.exec("close");
        mob.m_146870_();
    }

    @Test
    void theOwnerDetonatesItInFlightOnCommand() {
        ExampleHost host = DroneTestWorld.host();
        WildHornetsEntity drone = armed(host, "wild_hornets_carbon_frame", 6070, OrdnanceItems.O_832DU_MORTAR_ROUND);
        // 25 ticks at full throttle and level stick are enough to reach FLYING, and the drone is
        // saved and reloaded mid-flight before the detonate packet.
        fly(host, drone, 25, i -> new float[] {1.0F, 0.0F});
        assertEquals(WildHornetsFlightState.FLYING, drone.getFlightState());
        DroneTestWorld.assertSavesAndLoadsBack(host, drone);
        ModNetworking.sendToServer(new WildHornetsDetonateC2SPacket(drone.m_20148_()));
        host.tick();
        assertTrue(drone.m_213877_());
        host.exec("close");
    }

    @Test
    void theRadioFuseBurstsItAboveTheGroundOnTheWayDown() {
        ExampleHost host = DroneTestWorld.host();
        WildHornetsEntity drone = armed(host, "wild_hornets_aluminum_frame", 6080, OrdnanceItems.THREE_O_12_RADIO_MORTAR_ROUND);
        // Throttle stays at 1.0 only while the reading is below 73 and fewer than 300 ticks have
        // passed, so the drone climbs to about 73 and then falls with throttle 0. The 400-tick cap
        // leaves time for the descent.
        fly(host, drone, 400, i -> new float[] {drone.m_20186_() < 73 && i < 300 ? 1.0F : 0.0F, 0.0F});
        assertTrue(drone.m_213877_());
        // A reading above 66 at removal means the burst happened while the drone was still well
        // clear of the floor.
        assertTrue(drone.m_20186_() > 66, "burst at " + drone.m_20182_());
        host.exec("close");
    }

    @Test
    void anUnarmedHornetCannotBeDetonated() {
        ExampleHost host = DroneTestWorld.host();
        WildHornetsEntity drone = armed(host, "wild_hornets_aluminum_frame", 6090, OrdnanceItems.O_832DU_MORTAR_ROUND);
        // After close, a second interact on the armed drone leaves it unarmed.
        // requestRemoteDetonation by the owner must then return false and leave the drone in the
        // world, so it is removed by hand afterwards.
        host.exec("close");
        host.exec("interact " + drone.m_19879_());
        assertFalse(drone.isArmed());
        assertFalse(drone.requestRemoteDetonation(host.player));
        assertFalse(drone.m_213877_());
        drone.m_146870_();
    }
}
