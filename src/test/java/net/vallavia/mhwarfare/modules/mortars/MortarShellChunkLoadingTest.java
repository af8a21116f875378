/*
 * Checks that a mortar shell in flight holds chunk tickets along its path and drops them once it
 * is removed. The shell starts at x 1040.5, y 300, z -400.5 and is launched at 20 blocks per tick
 * along +z. The test reads the tickets the shell's UUID owns from ForgeChunkManager before the
 * first tick, after the shell has moved and after it is killed. It also checks that
 * MortarShellChunkLoadingManager's active count falls by exactly one.
 */
package net.vallavia.mhwarfare.modules.mortars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.mortars.entity.MortarShell82mmO832duEntity;
import net.vallavia.mhwarfare.modules.mortars.registry.MortarEntities;
import net.vallavia.mhwarfare.modules.mortars.world.MortarShellChunkLoadingManager;
import org.junit.jupiter.api.Test;

class MortarShellChunkLoadingTest {
    @Test
    void aFlyingShellHoldsTicketsAlongItsPathAndReleasesThemWhenGone() {
        ExampleHost h = TestHost.get();
        MortarShell82mmO832duEntity shell = MortarEntities.MORTAR_SHELL_82MM_O832DU.get().m_20615_(h.overworld);
        shell.m_6034_(1040.5, 300, -400.5);
        shell.launch(new Vec3(0, 0, 20));
        h.overworld.m_7967_(shell);

        // Three ticks ahead plus one chunk of margin: z -401 .. -341 is chunk -26 .. -22, so x 64..66 by z -27..-21.
        Set<ChunkPos> held = held(h, shell.m_20148_());
        // x 1040.5 lies in chunk 65, and one chunk either side gives 64..66. That is 3 columns by
        // the 7 rows from -27 to -21, so 21 tickets.
        assertEquals(21, held.size());
        assertTrue(held.contains(new ChunkPos(65, -21)) && held.contains(new ChunkPos(64, -27)));

        // The shell may wait a tick for terrain; once it has flown on, the window has moved with it.
        for (int tick = 0; tick < 5 && shell.m_20189_() < -390; tick++) {
            h.tick();
        }
        // This is the chunk after the one that holds the point 60 blocks ahead, which is three
        // ticks at 20 blocks. At z -380.5, floor(-320.5) is -321, floorDiv(-321, 16) is -21, and
        // adding one gives -20.
        int frontZ = Math.floorDiv((int) Math.floor(shell.m_20189_() + 60), 16) + 1;
        assertTrue(shell.m_20189_() > -390 && held(h, shell.m_20148_()).contains(new ChunkPos(65, frontZ)), shell.m_20182_().toString());
        // Chunk -27 was the rear margin at launch, and once the shell has moved on it must no
        // longer be held.
        assertTrue(!held(h, shell.m_20148_()).contains(new ChunkPos(65, -27)));

        // The count is taken before the kill so that the check after one tick allows for other
        // shells that are already active.
        int before = MortarShellChunkLoadingManager.activeShellCount();
        shell.m_146870_();
        h.tick();
        assertTrue(held(h, shell.m_20148_()).isEmpty());
        assertEquals(before - 1, MortarShellChunkLoadingManager.activeShellCount());
    }

    /**
     * Gathers the chunk positions of every overworld ticket owned by the given UUID. The set
     * removes duplicates, and an unknown owner gives an empty set.
     */
    private static Set<ChunkPos> held(ExampleHost h, UUID owner) {
        return ForgeChunkManager.getTickets(h.overworld).stream().filter(t -> t.owner().equals(owner))
                .map(t -> new ChunkPos(t.chunkX(), t.chunkZ())).collect(Collectors.toSet());
    }
}
