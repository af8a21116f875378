/*
 * Tests the client half of voice. Remote frames on either route are decoded and written to the
 * speaker line. Radio push-to-talk makes exactly two clicks when nothing else is playing. The
 * mode-cycle key saves the properties file and updates the mode the server holds. The voice
 * screens and both HUD overlays are wired up. Audio checks wait in real time by ticking until the
 * speaker line or its output file changes, with a deadline so a stuck output fails the assert
 * instead of hanging.
 */
package net.vallavia.mhwarfare.modules.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import examplehost.audio.StandInSpeakerLine;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.loading.FMLPaths;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.voice.client.VoiceClientController;
import net.vallavia.mhwarfare.modules.voice.codec.MuLawCodec;
import net.vallavia.mhwarfare.modules.voice.input.VoiceKeyMappings;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.server.ProximityVoiceStateManager;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;
import org.junit.jupiter.api.Test;

class VoiceClientTest {
    @Test
    void receivedVoiceIsDecodedFilteredAndPlayedOnTheSpeaker() {
        VoiceWorld.host();
        TestHost.run("close");
        VoiceClientController controller = VoiceClientController.getInstance();
        // A fixed name-based UUID gives a stable speaker id that belongs to no joined player.
        UUID speaker = UUID.nameUUIDFromBytes("i5-remote-speaker".getBytes());
        long before = StandInSpeakerLine.bytesWritten();
        // Three copies of one encoded 480-sample tone frame laid end to end, 1440 bytes; mu-law
        // uses one byte per sample, so frame i starts at byte i*480.
        byte[] frames = new byte[480 * 3];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(MuLawCodec.encode(VoiceWorld.tone(480)), 0, frames, i * 480, 480);
        }
        // The same speaker is fed once on the proximity route and once on the radio route, and
        // must then be listed among the active speakers.
        controller.receiveRemoteVoice(new ClientboundVoicePacket(speaker, VoiceRoute.PROXIMITY, ProximityVoiceMode.NORMAL,
                3000, 65, 0, 0, 1000, false, 430, 0, 3, 400, false, frames));
        controller.receiveRemoteVoice(new ClientboundVoicePacket(speaker, VoiceRoute.RADIO, ProximityVoiceMode.NORMAL,
                3000, 65, 0, 3, 900, false, 1000, 3, 3, 400, false, frames));
        assertTrue(controller.activeSpeakers().stream().anyMatch(s -> s.playerId().equals(speaker)));
        // Ticks in 40 ms steps until the line has taken more bytes or 3 seconds pass; the assert
        // after the loop tells a timeout apart from success.
        long end = System.currentTimeMillis() + 3000;
        while (StandInSpeakerLine.bytesWritten() <= before && System.currentTimeMillis() < end) {
            VoiceWorld.ticksFor(40);
        }
        assertTrue(StandInSpeakerLine.bytesWritten() > before);
    }

    @Test
    void radioPushToTalkClicksOnPressAndOnReleaseWithNothingElsePlaying() throws IOException {
        ExampleHost h = VoiceWorld.host();
        TestHost.run("close", "tp 3000 64 -1300");
        VoiceWorld.equipRadio(h.player, 6);
        VoiceClientController controller = VoiceClientController.getInstance();
        // Waits up to 5 seconds for output left running by earlier tests to stop, so new bytes in
        // the file come only from this key hold.
        long end = System.currentTimeMillis() + 5000;
        while (controller.isOutputRunning() && System.currentTimeMillis() < end) VoiceWorld.ticksFor(100);
        assertFalse(controller.isMonitorEnabled() || controller.isOutputRunning());
        Path file = StandInSpeakerLine.outputFile();
        // Remembers the file's size before the hold, so only bytes written afterward are scanned.
        long before = Files.exists(file) ? Files.size(file) : 0;
        VoiceWorld.hold(VoiceKeyMappings.RADIO_PUSH_TO_TALK, 600);
        VoiceWorld.ticksFor(600);
        // Sounding stretches of the written PCM, apart by at least 100 ms of silence.
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN).position((int) before);
        // Samples in 100 ms: rate times channels divided by 10, for example 9600 samples at 48000
        // Hz stereo.
        int gap = (int) (StandInSpeakerLine.lastFormat().getSampleRate() * StandInSpeakerLine.lastFormat().getChannels() / 10);
        int clicks = 0;
        // Starting the silence count at gap lets the first sound count as a click. After that, a
        // nonzero sample starts a new click only after at least gap zero samples in a row, so the
        // samples within one click add nothing. Two clicks means one sound on press and one on
        // release, with nothing audible in between.
        for (int silent = gap; pcm.remaining() >= 2; ) {
            if (pcm.getShort() == 0) silent++;
            else if (silent >= gap) { clicks++; silent = 0; } else silent = 0;
        }
        assertEquals(2, clicks);
    }

    @Test
    void settingsFileIsLoadedAtStartAndSavedWhenGCyclesTheMode() throws IOException {
        ExampleHost h = VoiceWorld.host();
        TestHost.run("close");
        Path file = FMLPaths.CONFIGDIR.get().resolve("mhwarfare-client.properties");
        assertTrue(Files.exists(file));
        VoiceClientController controller = VoiceClientController.getInstance();
        // The expected mode is the one after the current one, read before the key is pressed.
        ProximityVoiceMode next = controller.settings().proximityVoiceMode().next();
        TestHost.run("key key.mhwarfare.cycle_proximity_mode");
        try {
            // Both the saved file and the server's mode for the host player must show the new
            // mode.
            assertEquals(next.configValue(), read(file).getProperty("proximityVoiceMode"));
            assertEquals(next, ProximityVoiceStateManager.modeFor(h.player));
        } finally {
            // Restores NORMAL through the same hook, so later tests that assume normal mode are
            // unaffected.
            controller.settings().setProximityVoiceMode(ProximityVoiceMode.NORMAL);
            controller.onProximityVoiceModeChanged();
        }
    }

    @Test
    void voiceScreensOpenAndBothHudsAreRegistered() {
        ExampleHost h = VoiceWorld.host();
        VoiceClientController controller = VoiceClientController.getInstance();
        try {
            // Only the settings screen is opened by key; the other two are opened directly through
            // the controller.
            assertTrue(TestHost.run("key key.mhwarfare.open_settings", "screen").contains("screen VoiceSettingsScreen"));
            controller.openPlayerVoiceControlsScreen(h.minecraft.f_91080_);
            assertTrue(TestHost.run("screen").contains("screen PlayerVoiceControlsScreen"));
            controller.openHudScaleScreen(null);
            assertTrue(TestHost.run("screen").contains("screen VoiceHudScaleScreen"));
        } finally {
            h.minecraft.m_91152_(null);
        }
        // Collects the description of every listener registered for the post-render GUI event, and
        // each HUD overlay is found by its class name appearing in one of them.
        List<String> huds = ((EventBus) MinecraftForge.EVENT_BUS).getListeners().stream()
                .filter(l -> l.getEventType() == RenderGuiEvent.Post.class)
                .map(EventBus.Listener::getDescription).collect(Collectors.toList());
        assertTrue(huds.stream().anyMatch(d -> d.contains("RadioHudOverlay")), huds.toString());
        assertTrue(huds.stream().anyMatch(d -> d.contains("ActiveSpeakersHudOverlay")), huds.toString());
    }

    private static Properties read(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }
}
