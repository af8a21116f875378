/*
 * Checks two client sound paths against the host's sound manager: a loop for an armed drone near
 * the player, and long-range engine audio started by an FP1LongRangeAudioS2CPacket. Both are
 * checked first with a sound playing, then after reloadResources, which must leave no instance of
 * either class counted.
 */
package net.vallavia.mhwarfare.modules.drones.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.UUID;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.drones.client.sound.DroneLoopSoundInstance;
import net.vallavia.mhwarfare.modules.drones.client.sound.FP1LongRangeSoundInstance;
import net.vallavia.mhwarfare.modules.drones.entity.WildHornetsEntity;
import net.vallavia.mhwarfare.modules.drones.network.ModNetworking;
import net.vallavia.mhwarfare.modules.drones.network.packet.FP1LongRangeAudioS2CPacket;
import org.junit.jupiter.api.Test;

/** Drone loops and long-range engine audio start from the client tick and stop on a resource reload. */
class DroneAudioTest {
    private static long playing(ExampleHost h, Class<?> type) {
        // Counts the playing sounds of the given class but skips tickable ones whose m_7801_ is
        // true, so a sound already flagged, but not yet taken out of the playing set, doesn't
        // count.
        return h.minecraft.m_91106_().playing().stream().filter(type::isInstance)
                .filter(s -> !(s instanceof TickableSoundInstance t) || !t.m_7801_()).count();
    }

    private static void reloadResources() {
        for (ResourceManagerReloadListener listener : RegisterClientReloadListenersEvent.registered()) {
            // Runs each listener registered through RegisterClientReloadListenersEvent at once,
            // against a classpath manager for client resources, the same path a resource reload
            // takes.
            PreparableReloadListener.reloadNow(listener, ResourceManager.classpath(PackType.CLIENT_RESOURCES));
        }
    }

    @Test
    void armedDroneLoopsPlayFromTheClientTickAndReloadStopsThem() {
        ExampleHost h = TestHost.get();
        TestHost.run("close", "tp 8050.5 64 100.5", "tick");
        WildHornetsEntity drone = DroneKeysTest.readyWildHornets(h, 8052.5, 70, 100.5);
        drone.m_20242_(true);
        try {
            // Arming is set directly rather than through interact; three ticks let the client tick
            // start the loop.
            drone.setArmed(true);
            TestHost.run("tick 3");
            assertTrue(playing(h, DroneLoopSoundInstance.class) > 0, h.minecraft.m_91106_().playing().toString());
            reloadResources();
            assertEquals(0, playing(h, DroneLoopSoundInstance.class));
        } finally {
            // finally removes the drone and ticks once, so its loop and entity don't carry into
            // other tests on the shared host.
            drone.m_146870_();
            TestHost.run("tick");
        }
    }

    @Test
    void longRangeEngineAudioPlaysForAFreshPacketAndReloadStopsIt() {
        ExampleHost h = TestHost.get();
        TestHost.run("close", "tp 8050.5 64 110.5", "tick");
        // The packet is stamped with the overworld's current m_46467_ value, which is what makes
        // it fresh; it carries a random UUID.
        ModNetworking.sendToPlayer(h.player, new FP1LongRangeAudioS2CPacket(UUID.randomUUID(),
                new ResourceLocation("minecraft", "overworld"), h.overworld.m_46467_(), 8050, 150, 400, 1F, 0F, 0F, 1F, 1F));
        TestHost.run("tick");
        // Exactly one long-range instance must play after a single tick.
        assertEquals(1, playing(h, FP1LongRangeSoundInstance.class));
        reloadResources();
        assertEquals(0, playing(h, FP1LongRangeSoundInstance.class));
    }
}
