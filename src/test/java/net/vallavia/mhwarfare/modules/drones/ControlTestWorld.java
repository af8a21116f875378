package net.vallavia.mhwarfare.modules.drones;

import examplehost.ExampleHost;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.vallavia.mhwarfare.TestHost;

/** The drones-control tests' share of the one booted host: ground near x=5000, the newest entity, the open screen. */
final class ControlTestWorld {
    private ControlTestWorld() {
    }

    /** The host with the player at (x, 64, z) over a 9x9 stone floor, empty-handed, no screen open. */
    static ExampleHost at(int x, int z) {
        ExampleHost host = TestHost.get();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                host.overworld.m_7731_(new BlockPos(x + dx, 63, z + dz), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        TestHost.run("close", "sneak off", "tp " + (x + 0.5) + " 64 " + (z + 0.5) + " 0 0");
        host.player.m_150109_().m_6211_();
        host.player.m_150109_().f_35977_ = 0;
        return host;
    }

    static <T extends Entity> T newest(ExampleHost host, Class<T> type) {
        T found = null;
        for (Entity e : host.overworld.m_8583_()) {
            if (type.isInstance(e) && (found == null || e.m_19879_() > found.m_19879_())) found = type.cast(e);
        }
        return found;
    }

    static Screen screen(ExampleHost host) {
        return host.minecraft.f_91080_;
    }
}
