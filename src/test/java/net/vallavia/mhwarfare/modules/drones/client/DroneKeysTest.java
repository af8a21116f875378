/*
 * Checks what the drone key mappings do as the client tick reads them. The assembly key opens the
 * assembly matching the held frame, FPV flight keys stream control packets, a focused UUID field
 * keeps the inventory key from closing the control screen, and the P1-Sun detonate key reaches the
 * server. sent records every SimpleChannel message while verbs run, and readyWildHornets spawns a
 * drone owned by the host player for the control tests. Each test resets its spot through at and
 * cleans up in finally, because all tests share one host.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.assembly.SimplifiedDroneAssemblyDefaults;
import net.vallavia.mhwarfare.modules.drones.client.screen.P1SunControlScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.WildHornetsAssemblyScreen;
import net.vallavia.mhwarfare.modules.drones.client.screen.WildHornetsControlScreen;
import net.vallavia.mhwarfare.modules.drones.entity.P1SunEntity;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenFP1AssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.OpenWildHornetsAssemblyC2SPacket;
import net.vallavia.mhwarfare.modules.drones.network.packet.WildHornetsControlInputC2SPacket;
import net.vallavia.mhwarfare.modules.drones.p1sun.P1SunData;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import net.vallavia.mhwarfare.modules.drones.server.DroneControlAccess;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsComponentSlot;
import net.vallavia.mhwarfare.modules.drones.wildhornets.WildHornetsData;
import org.junit.jupiter.api.Test;

/** The drone key mappings as the client tick reads them. */
class DroneKeysTest {
    /**
     * Shared buffer for observed messages. sent clears it first and returns a copy, so one call's
     * packets never leak into the next.
     */
    private static final List<Object> SENT = new ArrayList<>();

    /**
     * Prepares a clean spot on the shared host: a block at (x, 63, z), no open screen, the player
     * moved on top of it and the inventory reset, so items and screens from earlier tests don't
     * change what the keys do.
     */
    private static ExampleHost at(int x, int z) {
        ExampleHost h = TestHost.get();
        h.overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
        TestHost.run("close", "tp " + (x + 0.5) + " 64 " + (z + 0.5));
        h.player.m_150109_().m_6211_();
        h.player.m_150109_().f_35977_ = 0;
        return h;
    }

    /** Runs the verbs and returns the packets they sent, on any channel. */
    private static List<Object> sent(String... verbs) {
        SENT.clear();
        // The observer sees each message on any channel, and only the message itself is kept.
        // finally removes the observer even if a verb throws, so later tests aren't recorded.
        SimpleChannel.setObserver((c, d, p, m) -> SENT.add(m));
        try {
            TestHost.run(verbs);
        } finally {
            SimpleChannel.setObserver(null);
        }
        return new ArrayList<>(SENT);
    }

    private static long count(List<Object> packets, Class<?> type) {
        return packets.stream().filter(type::isInstance).count();
    }

    /** A flight-ready Wild Hornets of the player's, spawned at the position. */
    static WildHornetsEntity readyWildHornets(ExampleHost h, double x, double y, double z) {
        // Builds the drone from a carbon frame. After the assembly defaults, each slot required
        // for flight is tried with every registered item in registry order until hasComponent
        // reports it filled. Slots not required, or already filled, break at once; if no item
        // fits, the slot stays empty.
        WildHornetsEntity drone = ModEntities.WILD_HORNETS.get().m_20615_(h.overworld);
        ItemStack frame = new ItemStack(ModItems.WILD_HORNETS_CARBON_FRAME.get());
        SimplifiedDroneAssemblyDefaults.ensureForFrame(frame);
        for (WildHornetsComponentSlot slot : WildHornetsComponentSlot.values()) {
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                if (!slot.requiredForFlight() || WildHornetsData.hasComponent(frame, slot)) break;
                WildHornetsData.setComponent(frame, slot, new ItemStack(item));
            }
        }
        drone.setFrameStack(frame);
        // Gives the drone 1000 Wh and makes the host player its owner before it is added to the
        // world.
        drone.setBatteryWattHours(1000);
        drone.setOwnerUUID(h.player.m_20148_());
        drone.m_7678_(x, y, z, 0, 0);
        h.overworld.m_7967_(drone);
        return drone;
    }

    @Test
    void assemblyKeyOpensTheAssemblyOfTheFrameInHandOnlyWithNoScreenOpen() {
        ExampleHost h = at(8030, 30);
        TestHost.run("give wild_hornets_carbon_frame");
        // With the carbon frame in hand, one key press must send exactly one
        // OpenWildHornetsAssemblyC2SPacket and open the assembly screen.
        List<Object> packets = sent("key key.mhwarfare.open_drone_assembly");
        assertEquals(1, count(packets, OpenWildHornetsAssemblyC2SPacket.class), packets.toString());
        assertInstanceOf(WildHornetsAssemblyScreen.class, h.minecraft.f_91080_);
        // With a screen open the key does nothing.
        assertEquals(0, count(sent("key key.mhwarfare.open_drone_assembly"), OpenWildHornetsAssemblyC2SPacket.class));
        TestHost.run("close");
        // Geran-2 frames share the FP-1 assembly; an empty hand sends nothing.
        h.player.m_150109_().m_6211_();
        TestHost.run("give geran_2_frame");
        // close runs inside the same sent call, so whatever the key opened is shut before the
        // empty-hand press below, which must leave no screen.
        assertEquals(1, count(sent("key key.mhwarfare.open_drone_assembly", "close"), OpenFP1AssemblyC2SPacket.class));
        h.player.m_150109_().m_6211_();
        // Matches any message whose class name ends in AssemblyC2SPacket, which covers both
        // assembly packets in a single check.
        assertTrue(sent("key key.mhwarfare.open_drone_assembly").stream()
                .noneMatch(m -> m.getClass().getSimpleName().endsWith("AssemblyC2SPacket")));
        assertNull(h.minecraft.f_91080_);
    }

    @Test
    void flightKeysInFpvStreamTheDronesControlInput() {
        ExampleHost h = at(8010, 10);
        WildHornetsEntity drone = readyWildHornets(h, 8010.5, 64, 9.5);
        TestHost.run("tick");
        assertTrue(DroneControlAccess.open(h.player, drone));
        assertInstanceOf(WildHornetsControlScreen.class, h.minecraft.f_91080_);
        // widget finds the FPV button by its label, and clicking it switches the control screen to
        // FPV before any key is sent.
        TestHost.run("tick", "click " + GroundStationScreenTest.widget(h, "screen.mhwarfare.wild_hornets.control.fpv"));
        try {
            List<WildHornetsControlInputC2SPacket> inputs = sent("key 87 3").stream()
                    .filter(WildHornetsControlInputC2SPacket.class::isInstance)
                    .map(WildHornetsControlInputC2SPacket.class::cast).toList();
            // The raw key 87 must yield exactly three input packets, each addressed to this drone.
            assertEquals(3, inputs.size(), inputs.toString());
            assertEquals(drone.m_20148_(), inputs.get(0).droneUuid());
            // Pitch must be negative and lower by the third packet than the first, so holding the
            // key builds it up. Consecutive packets must also carry different sequence values.
            assertTrue(inputs.get(2).pitch() < inputs.get(0).pitch() && inputs.get(0).pitch() < 0, inputs.toString());
            assertNotEquals(inputs.get(0).sequence(), inputs.get(1).sequence());
        } finally {
            // Leaves FPV through the terminal widget, closes the screen, removes the drone and
            // ticks, so the shared host is clean even when an assertion fails.
            TestHost.run("click " + GroundStationScreenTest.widget(h, "screen.mhwarfare.fpv.terminal"), "close");
            drone.m_146870_();
            TestHost.run("tick");
        }
    }

    @Test
    void theInventoryKeyTypedIntoTheWildHornetsUuidFieldKeepsTheScreenOpen() {
        ExampleHost h = at(8050, 10);
        WildHornetsEntity drone = readyWildHornets(h, 8050.5, 64, 9.5);
        TestHost.run("tick");
        assertTrue(DroneControlAccess.open(h.player, drone));
        // Clicking the UUID field before the inventory key sends the key into the field, and the
        // control screen must still be open afterwards.
        TestHost.run("tick", "click " + GroundStationScreenTest.widget(h, "screen.mhwarfare.uuid_field"), "key key.inventory");
        assertInstanceOf(WildHornetsControlScreen.class, h.minecraft.f_91080_);
        TestHost.run("close");
        drone.m_146870_();
        TestHost.run("tick");
    }

    @Test
    void p1SunDetonateKeyInFpvSendsTheDetonateButton() {
        ExampleHost h = at(8030, 50);
        // The P1-Sun is set up by hand with a tier-1 warhead, 520 Wh, the host player as owner and
        // detonation unlocked, so the key can actually fire it.
        P1SunEntity drone = ModEntities.P1_SUN.get().m_20615_(h.overworld);
        ItemStack frame = new ItemStack(ModItems.P1_SUN_FRAME.get());
        P1SunData.setWarhead(frame, new ItemStack(ModItems.P1_SUN_WARHEAD_TIER_1.get()));
        drone.setFrameStack(frame);
        drone.setBatteryWattHours(520);
        drone.setOwnerUUID(h.player.m_20148_());
        drone.setDetonationLocked(false);
        drone.m_7678_(8030.5, 64, 38.5, 0, 0);
        h.overworld.m_7967_(drone);
        TestHost.run("tick");
        assertTrue(DroneControlAccess.open(h.player, drone));
        assertInstanceOf(P1SunControlScreen.class, h.minecraft.f_91080_);
        TestHost.run("tick", "click " + GroundStationScreenTest.widget(h, "screen.mhwarfare.p1_sun.control.fpv"), "tick");
        try {
            // The screen takes the key (no screen-less mapping path) and sends the detonate button (3).
            TestHost.run("key key.mhwarfare.p1_sun_detonate", "tick 3");
            assertTrue(drone.m_213877_(), "the P1-Sun detonated at the server");
        } finally {
            TestHost.run("close");
            drone.m_146870_();
            // The blast can reach the host player, who is restored before later tests on the
            // shared host.
            h.player.m_21153_(h.player.m_21233_());
            TestHost.run("tick");
        }
    }
}
