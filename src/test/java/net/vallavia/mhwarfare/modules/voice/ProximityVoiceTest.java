/*
 * Checks how the server routes voice frames. Proximity frames reach only listeners within the
 * range set by the speaker's whisper, normal or shout mode. A stone column between two players
 * changes the occlusion value in the delivered packet. Radio frames sent without a granted
 * push-to-talk lease reach nobody. Each test places players through VoiceWorld near x=3000 on its
 * own z row, injects packets straight into the voice channel, and reads back what each listener
 * got by draining its inbox.
 */
package net.vallavia.mhwarfare.modules.voice;

import static net.vallavia.mhwarfare.modules.voice.VoiceWorld.channel;
import static net.vallavia.mhwarfare.modules.voice.VoiceWorld.inbox;
import static net.vallavia.mhwarfare.modules.voice.VoiceWorld.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examplehost.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.level.ServerPlayer;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.voice.client.VoiceClientController;
import net.vallavia.mhwarfare.modules.voice.codec.MuLawCodec;
import net.vallavia.mhwarfare.modules.voice.input.VoiceKeyMappings;
import net.vallavia.mhwarfare.modules.voice.network.packet.ClientboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundProximityModePacket;
import net.vallavia.mhwarfare.modules.voice.network.packet.ServerboundVoicePacket;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;
import org.junit.jupiter.api.Test;

class ProximityVoiceTest {
    /**
     * Shared by every frame this class builds and incremented after each use, so no two injected
     * frames in a run carry the same sequence number.
     */
    private static int sequence;

    @Test
    void holdingVSendsMicrophoneFramesToPlayersInRangeOnly() {
        ExampleHost h = VoiceWorld.host();
        // Puts the host player at x=3000, so the near listener stands 20 blocks away and the far
        // one 200.
        TestHost.run("close", "tp 3000 64 -300");
        VoiceClientController controller = VoiceClientController.getInstance();
        controller.settings().setProximityVoiceMode(ProximityVoiceMode.NORMAL);
        // Pins NORMAL both in the settings and through the change hook, so the expected text
        // below, which names proximityMode=NORMAL, does not depend on what an earlier test left
        // behind.
        controller.onProximityVoiceModeChanged();
        player("NearListener", 3020, 64, -300);
        player("FarListener", 3200, 64, -300);

        // Holds local push-to-talk for about 900 ms of real time, then ticks another 300 ms so
        // late frames are still delivered and printed; both tick logs end up in one string.
        String out = VoiceWorld.hold(VoiceKeyMappings.LOCAL_PUSH_TO_TALK, 900) + VoiceWorld.ticksFor(300);

        // The exact prefix a delivered proximity frame from the host player prints, while the far
        // listener must print no voice packet at all.
        String heard = "NearListener received ClientboundVoicePacket[speakerId=" + h.player.m_20148_() + ", route=PROXIMITY, proximityMode=NORMAL";
        assertTrue(out.contains(heard), out);
        assertFalse(out.contains("FarListener received ClientboundVoicePacket"), out);
        // The WAV microphone is heard: the frames carry a level above silence.
        Matcher level = Pattern.compile("NearListener received .*?audioLevelPermille=(\\d+)").matcher(out);
        int loudest = 0;
        while (level.find()) {
            loudest = Math.max(loudest, Integer.parseInt(level.group(1)));
        }
        assertTrue(loudest > 50, out);
    }

    @Test
    void modeSetsTheRangeAndWallsOccludeTheVoice() throws InterruptedException {
        VoiceWorld.host();
        // Listeners stand 10, 30 and 60 blocks east on the same row, so each mode's reach shows in
        // which of the three hear it.
        ServerPlayer speaker = player("ModeSpeaker", 3000, 64, 200);
        List<ServerPlayer> listeners = List.of(player("ListenerAt10", 3010, 64, 200), player("ListenerAt30", 3030, 64, 200),
                player("ListenerAt60", 3060, 64, 200));
        // Whisper reaches 10 blocks but not 30, normal reaches 30 but not 60, and shout reaches
        // 60, which places each mode's range between these distances.
        assertEquals(List.of(true, false, false), heardIn(ProximityVoiceMode.WHISPER, speaker, listeners));
        assertEquals(List.of(true, true, false), heardIn(ProximityVoiceMode.NORMAL, speaker, listeners));
        assertEquals(List.of(true, true, true), heardIn(ProximityVoiceMode.SHOUT, speaker, listeners));

        ServerPlayer behindWall = listeners.get(0);
        // A three-block-high stone column at x=3005, halfway between the speaker and the listener
        // 10 blocks away.
        TestHost.run("place minecraft:stone 3005 64 200", "place minecraft:stone 3005 65 200", "place minecraft:stone 3005 66 200");
        try {
            Thread.sleep(250); // past the occlusion cache of the pair
            channel().sendFromPlayer(speaker, frame(VoiceRoute.PROXIMITY));
            ClientboundVoicePacket packet = (ClientboundVoicePacket) inbox(behindWall).get(0);
            // The first packet the blocked listener receives must carry an occlusion of exactly
            // 430 permille for this column.
            assertEquals(430, packet.occlusionPermille());
        } finally {
            // Puts air back in finally, so the column is gone for later tests on this row even if
            // the assert fails.
            TestHost.run("place minecraft:air 3005 64 200", "place minecraft:air 3005 65 200", "place minecraft:air 3005 66 200");
        }
    }

    @Test
    void radioFramesWithoutAGrantedLeaseReachNobody() {
        VoiceWorld.host();
        ServerPlayer speaker = player("NoLeaseSpeaker", 3000, 64, 260);
        ServerPlayer listener = player("NoLeaseListener", 3005, 64, 260);
        VoiceWorld.equipRadio(speaker, 9);
        VoiceWorld.equipRadio(listener, 9);
        // Drains anything already queued, so the check below sees only what the radio frame
        // produced.
        inbox(listener);
        // No push-to-talk START is sent first, so the speaker holds no lease on channel 9.
        channel().sendFromPlayer(speaker, frame(VoiceRoute.RADIO));
        assertTrue(inbox(listener).isEmpty());
    }

    private static List<Boolean> heardIn(ProximityVoiceMode mode, ServerPlayer speaker, List<ServerPlayer> listeners) {
        // The mode packet goes first so the server ranges the following frame by the new mode;
        // reading each inbox below also drains it, so each mode's check starts empty.
        channel().sendFromPlayer(speaker, new ServerboundProximityModePacket(mode));
        channel().sendFromPlayer(speaker, frame(VoiceRoute.PROXIMITY));
        List<Boolean> heard = new ArrayList<>();
        for (ServerPlayer listener : listeners) {
            // A listener counts as hearing only if it got a proximity-route packet tagged with
            // this very mode, so leftover packets of another route or mode do not count.
            heard.add(inbox(listener).stream().anyMatch(p -> p instanceof ClientboundVoicePacket v
                    && v.route() == VoiceRoute.PROXIMITY && v.proximityMode() == mode));
        }
        return heard;
    }

    static ServerboundVoicePacket frame(VoiceRoute route) {
        // The payload is one 480-sample frame of the test tone, mu-law encoded at one byte per
        // sample, and the sequence number comes from the shared counter.
        return new ServerboundVoicePacket(route, sequence++, 1, 300, false, MuLawCodec.encode(VoiceWorld.tone(480)));
    }
}
