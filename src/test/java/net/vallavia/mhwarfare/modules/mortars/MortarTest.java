/*
 * Drives the 82 mm mortar through the test host's text commands: placing it, opening its screen,
 * setting the fire mode and elevation, loading, firing, following the shell to its impact and
 * packing the mortar up. The second test checks auto drop-fire, where loading fires at once, then
 * a cooldown, then refusal. It also checks that elevation and unload packets change nothing unless
 * the mortar's menu is open, and that elevation is clamped to 85. fresh resets the shared player
 * first, because both tests use the same host and inventory.
 */
package net.vallavia.mhwarfare.modules.mortars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.mortars.client.screen.Mortar82mmScreen;
import net.vallavia.mhwarfare.modules.mortars.definition.MortarFireMode;
import net.vallavia.mhwarfare.modules.mortars.entity.Mortar82mmEntity;
import net.vallavia.mhwarfare.modules.mortars.entity.MortarShell82mmO832duEntity;
import net.vallavia.mhwarfare.modules.mortars.network.MortarNetwork;
import net.vallavia.mhwarfare.modules.mortars.network.packet.MortarControlC2SPacket;
import net.vallavia.mhwarfare.modules.mortars.network.packet.MortarSetElevationC2SPacket;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarItems;
import org.junit.jupiter.api.Test;

class MortarTest {
    @Test
    void mortarIsPlacedLoadedAimedFiredFromItsScreenAndPackedAndItsShellHitsTheStandWhereItLands() {
        ExampleHost h = fresh(1000, 0);
        // This strip of stone at y 63 gives a floor under the landing zone around z 85.5, where
        // the armor stand is summoned.
        stone(h, 992, 1009, 76, 96);
        // After the inventory is cleared, the mortar lands in slot 0 and the two rounds in slot 1.
        // The mortar item is then used on the stone at y 63, so the mortar stands at y 64.
        TestHost.run("give mortar_kba_48m", "give o_832du_mortar_round 2", "select 0", "useon 1000 63 0");
        Mortar82mmEntity mortar = only(h, Mortar82mmEntity.class, 1000.5, 64, 0.5);

        // Slot 2 is empty, and interacting with an empty hand opens the mortar's screen. The later
        // interaction with slot 1 selected loads a round instead.
        TestHost.run("select 2", "interact " + mortar.m_19879_());
        assertInstanceOf(Mortar82mmScreen.class, h.minecraft.f_91080_);
        // The following asserts show the effect of these two clicks: manual command mode and 85
        // degrees, the same top value the second test's clamp produces.
        TestHost.run("click 3", "click 2 1.0", "tick");
        assertEquals(MortarFireMode.MANUAL_COMMAND, mortar.getFireMode());
        assertEquals(85.0F, mortar.getElevationDegrees());

        TestHost.run("close", "select 1", "interact " + mortar.m_19879_());
        assertTrue(mortar.isLoaded());
        // Loading took one of the two rounds.
        assertEquals(1, h.player.m_150109_().m_8020_(1).m_41613_());

        // The stand is summoned only after the shot, 85 blocks south of the mortar, where the
        // shell is expected to come down.
        TestHost.run("select 2", "interact " + mortar.m_19879_(), "click 4", "tick", "close",
                "summon armor_stand 1000.5 64 85.5");
        assertFalse(mortar.isLoaded());
        // The new shell is looked for just above the mortar, at y 66.
        MortarShell82mmO832duEntity shell = only(h, MortarShell82mmO832duEntity.class, 1000.5, 66, 0.5);
        ArmorStand stand = only(h, ArmorStand.class, 1000.5, 64, 85.5);
        double apex = 0;
        // The loop stops when the shell is removed, or after 400 ticks, and records the highest y
        // the shell reached.
        for (int tick = 0; tick < 400 && !shell.m_213877_(); tick++) {
            h.tick();
            apex = Math.max(apex, shell.m_20186_());
        }
        // An apex above 150 means the shell flew a high arc, not a flat shot.
        assertTrue(shell.m_213877_() && apex > 150, "apex " + apex);
        // The impact must be within 12 blocks of the stand's z and below y 67, that is, near the
        // ground.
        assertTrue(Math.abs(shell.m_20189_() - 85.5) < 12 && shell.m_20186_() < 67, shell.m_20182_().toString());
        assertTrue(stand.m_213877_(), "the stand at the impact point was not hit");

        // Sneaking while interacting with an empty hand packs the mortar. Sneak is switched off
        // again so the shared player is not left sneaking.
        TestHost.run("sneak", "select 2", "interact " + mortar.m_19879_(), "sneak off");
        assertTrue(mortar.m_213877_());
        assertTrue(h.player.m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(MortarItems.MORTAR_KBA_48M.get())));
    }

    @Test
    void autoModeFiresOnLoadAndControlsNeedTheOpenMenuAndStayInRange() {
        ExampleHost h = fresh(1000, 200);
        TestHost.run("give mortar_82mm", "give o_832du_mortar_round 3", "select 0");
        // Using the item on the block at y 62 must place no mortar anywhere in the box. Only the
        // use on the stone at y 63 succeeds.
        TestHost.run("useon 1000 62 200");
        assertTrue(h.overworld.m_6249_(null, new AABB(999, 60, 199, 1002, 66, 202), e -> e instanceof Mortar82mmEntity).isEmpty());
        TestHost.run("useon 1000 63 200");
        Mortar82mmEntity mortar = only(h, Mortar82mmEntity.class, 1000.5, 64, 200.5);

        // Auto drop-fire: the first round leaves at once, the second waits out the cooldown, a third is refused.
        TestHost.run("select 1", "interact " + mortar.m_19879_());
        // Exactly one shell is in the air above the mortar right after the first load.
        assertEquals(1, h.overworld.m_6249_(null, new AABB(999, 63, 199, 1002, 68, 203), e -> e instanceof MortarShell82mmO832duEntity).size());
        TestHost.run("interact " + mortar.m_19879_(), "interact " + mortar.m_19879_());
        // The second round stays loaded because the cooldown from the first shot is still running.
        assertTrue(mortar.isLoaded() && mortar.getCooldownTicks() > 0);
        // Three rounds were given and two were taken, so one is left.
        assertEquals(1, h.player.m_150109_().m_8020_(1).m_41613_());

        // Without the mortar's menu open the packets change nothing; with it, elevation is clamped to 85.
        MortarNetwork.sendToServer(new MortarSetElevationC2SPacket(mortar.m_19879_(), 700));
        MortarNetwork.sendToServer(new MortarControlC2SPacket(mortar.m_19879_(), MortarControlC2SPacket.Action.UNLOAD));
        TestHost.run("tick");
        // The elevation is still 59.5 and the mortar is still loaded, so both packets were ignored
        // while no menu was open.
        assertEquals(59.5F, mortar.getElevationDegrees());
        assertTrue(mortar.isLoaded());
        TestHost.run("select 2", "interact " + mortar.m_19879_());
        // 1200 is above the limit, and the assertion below expects it clamped to 85.
        MortarNetwork.sendToServer(new MortarSetElevationC2SPacket(mortar.m_19879_(), 1200));
        MortarNetwork.sendToServer(new MortarControlC2SPacket(mortar.m_19879_(), MortarControlC2SPacket.Action.TOGGLE_FIRE_MODE));
        MortarNetwork.sendToServer(new MortarControlC2SPacket(mortar.m_19879_(), MortarControlC2SPacket.Action.UNLOAD));
        TestHost.run("tick");
        assertEquals(85.0F, mortar.getElevationDegrees());
        assertEquals(MortarFireMode.AUTO_DROP_FIRE, mortar.getFireMode());
        assertFalse(mortar.isLoaded());
        // Unloading put the round back, so slot 1 goes from one round to two.
        assertEquals(2, h.player.m_150109_().m_8020_(1).m_41613_());
        TestHost.run("close");
    }

    /**
     * Closes any screen, stops sneaking, empties the player's inventory and puts stone at (x, 63,
     * z). It then teleports the player to x + 0.5, 64, z + 2.5 with yaw 180, two blocks south of
     * the spot and facing it.
     */
    private static ExampleHost fresh(int x, int z) {
        ExampleHost h = TestHost.get();
        TestHost.run("close", "sneak off");
        h.player.m_150109_().m_6211_();
        stone(h, x, x, z, z);
        TestHost.run("tp " + (x + 0.5) + " 64 " + (z + 2.5) + " 180 0");
        return h;
    }

    private static void stone(ExampleHost h, int x0, int x1, int z0, int z1) {
        // Both ranges are inclusive, so stone(h, x, x, z, z) sets exactly one block.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                h.overworld.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    private static <T extends Entity> T only(ExampleHost h, Class<T> type, double x, double y, double z) {
        // The search box reaches 1.5 blocks around the point and from 1.5 below to 6 above it, so
        // an entity that has risen a little is still found. The assertion fails unless exactly one
        // entity of the type is inside.
        List<Entity> found = h.overworld.m_6249_(null, new AABB(x - 1.5, y - 1.5, z - 1.5, x + 1.5, y + 6, z + 1.5), type::isInstance);
        assertEquals(1, found.size(), type.getSimpleName() + " at " + x + " " + y + " " + z);
        return type.cast(found.get(0));
    }
}
