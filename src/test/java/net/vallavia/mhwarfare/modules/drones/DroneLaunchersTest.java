/*
 * Drives three launchers through command strings run by TestHost.run, checks the returned text for
 * message keys, then checks the launched entity's coordinates. Each test gets a host from
 * ControlTestWorld.at at its own x and z, so the sites stay apart. The launcher is placed with a
 * useon at y 63. Later uses target the block above, at y 64, to load, launch or unload it. The
 * entity is fetched with ControlTestWorld.newest after loading, so the flight checks watch that
 * same object as the ticks run.
 */
package net.vallavia.mhwarfare.modules.drones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.entity.AlexaSpatiumEntity;
import net.vallavia.mhwarfare.modules.drones.entity.FP1Entity;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.fp1.FP1Data;
import net.vallavia.mhwarfare.modules.drones.registry.ModItems;
import org.junit.jupiter.api.Test;

class DroneLaunchersTest {
    @Test
    void aMolniyaFrameLoadedOnTheRailIsLaunchedByARightClickAndFlies() {
        ExampleHost host = ControlTestWorld.at(5000, 900);
        // The rail goes down at y 63 and the frame is loaded by using the block above it; the
        // output must carry the loaded key before any launch is tried.
        String out = TestHost.run("give drone_launch_rail", "useon 5000 63 902", "give molniya_1_frame", "useon 5000 64 902");
        assertTrue(out.contains("drone_launch_rail.loaded"), out);
        Molniya1Entity drone = ControlTestWorld.newest(host, Molniya1Entity.class);
        // Both readings are taken while the drone still sits on the loaded rail, giving the
        // baseline the flight check compares against.
        double startY = drone.m_20186_(), startZ = drone.m_20189_();
        // A second use on the loaded rail launches it, and 20 ticks give the drone time to move
        // before its readings are compared.
        out = TestHost.run("useon 5000 64 902", "tick 20");
        assertTrue(out.contains("drone_launch_rail.launched"), out);
        // The first reading must rise by more than 3 and the second must change by more than 10;
        // Math.abs lets travel in either direction along the second pass.
        assertTrue(drone.m_20186_() > startY + 3 && Math.abs(drone.m_20189_() - startZ) > 10,
                "flew to " + drone.m_20182_());
        // After the launch the rail holds nothing, so another use reports the empty key instead of
        // launching again.
        out = TestHost.run("useon 5000 64 902");
        assertTrue(out.contains("drone_launch_rail.empty"), out);

        // Hornet and Lancet frames load the same way; a sneaking right-click unloads whatever is on the rail.
        for (String type : new String[] {"hornet", "lancet"}) {
            // Each pass gives the frame, loads it with a plain use, then sneaks and uses again to
            // take it back, and turns sneaking off so the next pass starts standing.
            out = TestHost.run("give " + type + "_frame", "useon 5000 64 902", "sneak", "useon 5000 64 902", "sneak off");
            // The loaded and unloaded keys carry the type as a suffix, which shows the rail tells
            // each frame apart rather than reporting one shared key.
            assertTrue(out.contains("drone_launch_rail.loaded_" + type), out);
            assertTrue(out.contains("drone_launch_rail.unloaded_" + type), out);
            host.player.m_150109_().m_6211_();
        }
    }

    @Test
    void theHeavyLauncherTakesAnFp1OnlyWithItsBoosterAndLaunchesItStepByStep() {
        ExampleHost host = ControlTestWorld.at(5000, 1000);
        TestHost.run("give heavy_strike_launcher", "useon 5000 63 1002", "give fp_1_frame");
        // The first use loads the bare airframe; using the launcher again from slot 1 must report
        // booster_required_on_drone, because this frame has no launch booster yet.
        String out = TestHost.run("useon 5000 64 1002", "select 1", "useon 5000 64 1002");
        assertTrue(out.contains("heavy_strike_launcher.booster_required_on_drone"), out);
        // A sneaking use takes the bare airframe back off, so the same stack can get a booster and
        // be loaded again.
        out = TestHost.run("sneak", "useon 5000 64 1002", "sneak off");
        assertTrue(out.contains("heavy_strike_launcher.unloaded_airframe"), out);

        ItemStack frame = host.player.m_150109_().m_8020_(0);
        // The booster is written onto the frame stack itself through FP1Data, so the launcher
        // finds it when this stack is loaded next.
        FP1Data.setLaunchBooster(frame, new ItemStack(ModItems.FP_1_LAUNCH_BOOSTER.get()));
        // The script loads the boosted frame from slot 0, then steps the launcher with repeated
        // uses from slot 1, with 5 and then 40 ticks between the later uses so each stage can
        // finish.
        out = TestHost.run("select 0", "useon 5000 64 1002", "select 1", "useon 5000 64 1002", "tick 5",
                "useon 5000 64 1002", "tick 40", "useon 5000 64 1002");
        // indexOf compares positions in the output, so this checks order and not just presence:
        // loaded, then engine_prepare, then engine_wait, then launched.
        assertTrue(out.indexOf("heavy_strike_launcher.loaded") < out.indexOf("engine_prepare")
                && out.indexOf("engine_prepare") < out.indexOf("engine_wait")
                && out.indexOf("engine_wait") < out.indexOf("heavy_strike_launcher.launched"), out);
        // Fetched once the launched key has appeared; the next 40 ticks are what move it.
        FP1Entity drone = ControlTestWorld.newest(host, FP1Entity.class);
        TestHost.run("tick 40");
        // Both thresholds are absolute values, read against the launcher site at 5000 63 1002.
        assertTrue(drone.m_20186_() > 70 && drone.m_20189_() > 1040, "flew to " + drone.m_20182_());

        // The freed launcher takes the other heavy frames, each told apart, and gives them back on a sneaking right-click.
        for (String type : new String[] {"geran_2", "geran_3", "uj_25"}) {
            host.player.m_150109_().m_6211_();
            // select 0 picks the newly given frame; it loads with a plain use and comes back with
            // a sneaking use.
            out = TestHost.run("give " + type + "_frame", "select 0", "useon 5000 64 1002", "sneak", "useon 5000 64 1002", "sneak off");
            assertTrue(out.contains("heavy_strike_launcher." + type + "_loaded"), out);
            assertTrue(out.contains("heavy_strike_launcher." + type + "_unloaded"), out);
            // The item read back from the player must have the registry path of the frame just
            // loaded, so the launcher hands back the same type it took.
            assertEquals(type + "_frame", ForgeRegistries.ITEMS.getKey(host.player.m_21205_().m_41720_()).m_135815_());
        }
    }

    @Test
    void theCatapultMountsAnAlexaFrameThatTheGroundStationSpoolsUpAndReleasesAndSneakUseUnloads() {
        ExampleHost host = ControlTestWorld.at(5000, 1100);
        host.overworld.m_7731_(new BlockPos(5000, 63, 1103), Blocks.f_50069_.m_49966_(), 2);
        // The catapult sits at 5000 63 1098, and the frame is mounted by using the block above it;
        // mounting must leave an AlexaSpatiumEntity in the world.
        String out = TestHost.run("give jet_interceptor_catapult", "useon 5000 63 1098", "give alexa_spatium_frame", "useon 5000 64 1098");
        assertTrue(out.contains("jet_interceptor_catapult.mounted"), out);
        assertNotNull(ControlTestWorld.newest(host, AlexaSpatiumEntity.class));
        out = TestHost.run("sneak", "useon 5000 64 1098", "sneak off");
        assertTrue(out.contains("jet_interceptor_catapult.unloaded"), out);
        // Unloading hands back the frame, compared here with the registered ALEXA_SPATIUM_FRAME
        // item.
        assertEquals(ModItems.ALEXA_SPATIUM_FRAME.get(), host.player.m_21205_().m_41720_());

        // The frame is remounted, and a ground station is placed at 5003 63 1100 and opened. click
        // 6 starts the spool-up, and after 300 ticks and a move to 5004.5 64 1095.5, click 7
        // releases the jet.
        out = TestHost.run("useon 5000 64 1098", "give ground_station", "useon 5003 63 1100", "useon 5003 64 1100",
                "tick", "click 6", "tick 300", "tp 5004.5 64 1095.5", "click 7");
        assertTrue(out.contains("jet_interceptor_catapult.engine_starting"), out);
        assertTrue(out.contains("jet_interceptor_catapult.released"), out);
        // Looked up again after release, so the flight check reads whichever Alexa entity is
        // newest at this point.
        AlexaSpatiumEntity alexa = ControlTestWorld.newest(host, AlexaSpatiumEntity.class);
        double startZ = alexa.m_20189_();
        TestHost.run("tick 5");
        // Within 5 ticks of release, both the m_6084_ check and a change of more than 5 on the
        // second reading must hold.
        assertTrue(alexa.m_6084_() && Math.abs(alexa.m_20189_() - startZ) > 5, "flew to " + alexa.m_20182_());
        // The station screen opened above is closed here, so it does not carry over into the next
        // test on the shared host.
        TestHost.run("close");
    }
}
