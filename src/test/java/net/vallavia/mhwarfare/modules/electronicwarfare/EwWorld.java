/*
 * Test helpers that build electronic-warfare scenery in the shared test host's overworld. console
 * places a console block on a stone block, assigns the host's player as owner, fits the
 * transmitter, antenna and power-unit slots and adds energy; it can also switch the console on and
 * tick once. drone spawns a Molniya-1 on its own stone block with an optional owner, remove takes
 * a console's block out again, and ticks advances the host. Every helper works through
 * TestHost.get(), so all of them share one world and one player.
 */
package net.vallavia.mhwarfare.modules.electronicwarfare;

import java.util.UUID;
import examplehost.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.entity.Molniya1Entity;
import net.vallavia.mhwarfare.modules.drones.registry.ModEntities;
import net.vallavia.mhwarfare.modules.electronicwarfare.blockentity.EwControlConsoleBlockEntity;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwBlocks;
import net.vallavia.mhwarfare.modules.electronicwarfare.registry.EwItems;

/** Builds the EW tests' scenery at x >= 4000, away from the other modules' test sites. */
final class EwWorld {
    private EwWorld() {
    }

    static ExampleHost host() {
        return TestHost.get();
    }

    /** A console owned by the host's player, fitted and charged; switched on and ticked once when asked. */
    static EwControlConsoleBlockEntity console(int x, int z, boolean switchOn) {
        ExampleHost h = host();
        BlockPos pos = new BlockPos(x, 64, z);
        // Stone goes in before the console block, and both are set with the same flag value 3 used
        // for the drone's stone below.
        h.overworld.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        h.overworld.m_7731_(pos, EwBlocks.EW_CONTROL_CONSOLE.get().m_49966_(), 3);
        // The cast expects the block entity at pos to be the console. Any other type throws
        // ClassCastException here, and a null result fails on the next line.
        EwControlConsoleBlockEntity console = (EwControlConsoleBlockEntity) h.overworld.m_7702_(pos);
        console.assignOwner(h.player);
        console.m_6836_(EwControlConsoleBlockEntity.SLOT_TRANSMITTER, new ItemStack(EwItems.EW_TRANSMITTER.get()));
        console.m_6836_(EwControlConsoleBlockEntity.SLOT_ANTENNA, new ItemStack(EwItems.EW_ANTENNA.get()));
        console.m_6836_(EwControlConsoleBlockEntity.SLOT_POWER_UNIT, new ItemStack(EwItems.EW_POWER_UNIT.get()));
        console.addEnergy(5_000_000);
        // After the toggle, a single host tick runs, so a console returned switched on has already
        // been through one tick in that state.
        if (switchOn) {
            console.toggleEnabled();
            h.tick();
        }
        return console;
    }

    static void remove(EwControlConsoleBlockEntity console) {
        // The position comes from the block entity itself, so the caller needs only the console
        // that console returned.
        host().overworld.m_7471_(console.m_58899_(), false);
    }

    /** A Molniya-1 (fixed radio range, analog video on 1.2 GHz) resting on a stone block. */
    static Molniya1Entity drone(double x, double z, UUID owner) {
        ExampleHost h = host();
        // The stone sits at y 63, one block under the spawn height of 64 set below.
        h.overworld.m_7731_(BlockPos.m_274561_(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        Molniya1Entity drone = ModEntities.MOLNIYA_1.get().m_20615_(h.overworld);
        // With a null owner the owner UUID is never set.
        if (owner != null) {
            drone.setOwnerUUID(owner);
        }
        drone.m_6034_(x, 64, z);
        h.overworld.m_7967_(drone);
        return drone;
    }

    static void ticks(int n) {
        // A count of zero or less runs no ticks.
        for (int i = 0; i < n; i++) {
            host().tick();
        }
    }
}
