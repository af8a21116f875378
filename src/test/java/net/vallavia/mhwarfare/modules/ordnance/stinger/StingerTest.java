/*
 * Exercises the Stinger launcher against an FP1 drone placed 20 blocks south of the player.
 * Holding use for 40 ticks must lock onto a drone whose engine state is hot, and the attack key
 * then launches a missile. Launching empties the tube and creates one missile that holds chunk
 * tickets, and the missile must reach and destroy the drone within 60 ticks. A drone summoned
 * without that tag must never be locked, and the tube stays READY. The reload key needs a missile
 * in the inventory: it reports no_ammo without one and refills the tube from the stack when one is
 * there.
 */
package net.vallavia.mhwarfare.modules.ordnance.stinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.ordnance.stinger.client.StingerTargetClientState;
import net.vallavia.mhwarfare.modules.ordnance.stinger.entity.StingerMissileEntity;
import net.vallavia.mhwarfare.modules.ordnance.stinger.targeting.StingerTargetState;
import org.junit.jupiter.api.Test;

class StingerTest {
    /** An FP1 with its engine running at full power, as a drone in flight has it. */
    private static final String HOT = " {EngineState:3,EngineSpool:1.0f,PowerCommand:1.0f}";

    @Test
    void holdingUseLocksOnAHotDroneAndTheLaunchedMissileGuidesToItAndDetonates() {
        ExampleHost h = fresh(1020, -100);
        FP1Entity drone = drone(h, 1020, -80, HOT);
        try {
            TestHost.run("give stinger_launcher", "select 0", "use", "tick 40");
            // The lock is read from the client-side targeting state after 40 ticks of holding use.
            assertEquals(StingerTargetState.LOCKED, StingerTargetClientState.state());
            assertEquals(drone.m_19879_(), StingerTargetClientState.targetEntityId());

            TestHost.run("key key.attack");
            ItemStack launcher = h.player.m_150109_().m_8020_(0);
            assertEquals(StingerTubeState.SPENT, StingerTubeState.read(launcher));
            // The box around the player's spot must hold exactly one new missile.
            List<Entity> missiles = h.overworld.m_6249_(null, new AABB(1018, 62, -102, 1023, 68, -97), e -> e instanceof StingerMissileEntity);
            assertEquals(1, missiles.size());
            Entity missile = missiles.get(0);
            // The missile must own at least one chunk ticket while it is in flight.
            assertTrue(ForgeChunkManager.getTickets(h.overworld).stream().anyMatch(t -> t.owner().equals(missile.m_20148_())));
            for (int tick = 0; tick < 60 && !drone.m_213877_(); tick++) {
                h.tick();
            }
            assertTrue(drone.m_213877_(), "the drone survived");
            // -79.5 is the drone's z centre, so the missile must have been removed within 6 blocks
            // of it along z.
            assertTrue(missile.m_213877_() && Math.abs(missile.m_20189_() - -79.5) < 6, missile.m_20182_().toString());
        } finally {
            // This cleanup also runs when an assertion fails, and the tick after it settles the
            // shared player before the next test.
            h.player.m_5810_();
            TestHost.run("tick");
        }
    }

    @Test
    void aColdDroneIsNeverLockedSoNothingLaunches() {
        ExampleHost h = fresh(1020, -200);
        FP1Entity drone = drone(h, 1020, -180, "");
        try {
            TestHost.run("give stinger_launcher", "select 0", "use", "tick 40");
            assertNotEquals(StingerTargetState.LOCKED, StingerTargetClientState.state());
            TestHost.run("key key.attack", "tick");
            assertEquals(StingerTubeState.READY, StingerTubeState.read(h.player.m_150109_().m_8020_(0)));
            assertFalse(drone.m_213877_());
        } finally {
            h.player.m_5810_();
            // The cold drone survives this test, so it is removed here to stop it lingering in the
            // shared world.
            drone.m_146870_();
            TestHost.run("tick");
        }
    }

    @Test
    void reloadKeyNeedsAMissileInTheInventory() {
        ExampleHost h = fresh(1020, -300);
        TestHost.run("give stinger_launcher", "select 0");
        StingerTubeState.write(h.player.m_150109_().m_8020_(0), StingerTubeState.SPENT);
        TestHost.run("tick");

        // The run returns the host's output text, which is searched for the message's translation
        // key.
        String out = TestHost.run("key key.mhwarfare.stinger_reload");
        assertTrue(out.contains("message.mhwarfare.stinger.no_ammo"), out);
        assertEquals(StingerTubeState.SPENT, StingerTubeState.read(h.player.m_150109_().m_8020_(0)));

        // Two missiles are given, and the 20 ticks pass before the reload key is pressed.
        out = TestHost.run("give stinger_missile 2", "tick 20", "key key.mhwarfare.stinger_reload");
        assertTrue(out.contains("message.mhwarfare.stinger.reloaded"), out);
        assertEquals(StingerTubeState.READY, StingerTubeState.read(h.player.m_150109_().m_8020_(0)));
        // The reload took one of the two missiles from slot 1.
        assertEquals(1, h.player.m_150109_().m_8020_(1).m_41613_());
    }

    /**
     * Unlike the mortar tests, the player stands on the block centre facing yaw 0, that is toward
     * +z, where drone places the target.
     */
    private static ExampleHost fresh(int x, int z) {
        ExampleHost h = TestHost.get();
        TestHost.run("close", "sneak off");
        h.player.m_150109_().m_6211_();
        h.overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        TestHost.run("tp " + (x + 0.5) + " 64 " + (z + 0.5) + " 0 0");
        return h;
    }

    private static FP1Entity drone(ExampleHost h, int x, int z, String tag) {
        h.overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        TestHost.run("summon fp_1 " + (x + 0.5) + " 64 " + (z + 0.5) + tag);
        // The first FP1 found near the summon point is returned. If there is none, get(0) throws.
        return (FP1Entity) h.overworld.m_6249_(null, new AABB(x - 1, 62, z - 1, x + 2, 67, z + 2), e -> e instanceof FP1Entity).get(0);
    }
}
