/*
 * Gives the voice tests helpers on top of the test host. On its first call host() points the mic
 * and speaker system properties at a generated tone WAV and a PCM output file, so it must run
 * before anything audio related. player() joins or moves a named player and empties its inbox, and
 * equipRadio() fills and syncs its kit. inbox() drains received packets, and hold() and ticksFor()
 * drive real-time ticking with a key held or released.
 */
package net.vallavia.mhwarfare.modules.voice;

import examplehost.ExampleHost;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.vallavia.mhwarfare.TestHost;
import net.vallavia.mhwarfare.modules.voice.radio.RadioItemData;
import net.vallavia.mhwarfare.modules.voice.radio.capability.IRadioEquipment;
import net.vallavia.mhwarfare.modules.voice.radio.capability.RadioEquipmentApi;
import net.vallavia.mhwarfare.modules.voice.registry.ModItems;

/** Shared setup of the voice tests: players near x=3000, the voice channel, a WAV microphone and real-time key holds. */
final class VoiceWorld {
    private VoiceWorld() {
    }

    static ExampleHost host() {
        ExampleHost h = TestHost.get();
        // Set only once per JVM: later calls see the property and skip, so the WAV is written a
        // single time.
        if (System.getProperty("mhwarfare.mic") == null) {
            System.setProperty("mhwarfare.mic", toneWav().getPath());
            // Speaker output goes to an i5-speaker.pcm file, which the client tests read back to
            // count sound.
            System.setProperty("mhwarfare.speaker", h.minecraft.f_91069_.toPath().resolve("i5-speaker.pcm").toString());
        }
        return h;
    }

    /** Joins the named player once per run, then moves it to the given spot and clears its inbox. */
    static ServerPlayer player(String name, double x, double y, double z) {
        ExampleHost h = host();
        if (!h.players.containsKey(name)) {
            TestHost.run("player " + name + " " + x + " " + y + " " + z);
        }
        ServerPlayer p = h.players.get(name);
        // Moved on every call, so a player reused from an earlier test ends up at the requested
        // spot.
        p.m_7678_(x, y, z, 0, 0);
        // Drains whatever was delivered earlier, so the caller's first inbox read shows only new
        // packets.
        SimpleChannel.takeReceived(p);
        return p;
    }

    static SimpleChannel channel() {
        // Looked up by the mhwarfare:voice id on every call.
        return NetworkRegistry.channels().get(new ResourceLocation("mhwarfare", "voice"));
    }

    static IRadioEquipment kit(ServerPlayer p) {
        // Throws when the player has no radio equipment, so a test fails at setup rather than
        // later on a missing kit.
        return RadioEquipmentApi.get(p).orElseThrow();
    }

    /** Puts a fresh powered radio on the channel into the kit (spares emptied) and syncs it. */
    static ItemStack equipRadio(ServerPlayer p, int channel) {
        IRadioEquipment kit = kit(p);
        ItemStack radio = new ItemStack(ModItems.PORTABLE_RADIO.get());
        RadioItemData.setChannel(radio, channel);
        kit.setStackInSlot(0, radio);
        kit.setStackInSlot(1, ItemStack.f_41583_);
        kit.setStackInSlot(2, ItemStack.f_41583_);
        RadioEquipmentApi.syncTo(p);
        // Returns what slot 0 holds after the set, which is the stack tests then change through
        // RadioItemData.
        return kit.getStackInSlot(0);
    }

    static List<Object> inbox(ServerPlayer p) {
        // Each call drains, so a second call right after returns only packets that arrived in
        // between.
        return SimpleChannel.takeReceived(p);
    }

    /** Holds the key for about the given real time, ticking every 20 ms; returns what the ticks printed. */
    static String hold(KeyMapping key, long millis) {
        KeyMapping.m_90837_(key.getKey(), true);
        try {
            return ticksFor(millis);
        } finally {
            // Released in finally, so an exception while ticking never leaves the key pressed.
            KeyMapping.m_90837_(key.getKey(), false);
        }
    }

    static String ticksFor(long millis) {
        StringBuilder out = new StringBuilder();
        long end = System.currentTimeMillis() + millis;
        // Each pass ticks once and then sleeps 20 ms, so 900 ms gives at most 45 ticks, fewer when
        // ticks are slow.
        while (System.currentTimeMillis() < end) {
            out.append(TestHost.run("tick"));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the output gathered so far.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return out.toString();
    }

    /** 20 ms of a 440 Hz tone, mu-law encoded, three frames. */
    static short[] tone(int samples) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // Amplitude 8000 at 24000 samples per second, so 480 samples span 20 ms, which is 8.8
            // cycles of 440 Hz.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 24000.0));
        }
        return pcm;
    }

    private static File toneWav() {
        try {
            File file = File.createTempFile("i5-mic", ".wav");
            // Twenty seconds at 24000 Hz is 480000 samples, packed as 16-bit signed little-endian
            // mono to match the AudioFormat below.
            short[] pcm = tone(24000 * 20);
            ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short s : pcm) {
                bytes.putShort(s);
            }
            AudioFormat format = new AudioFormat(24000, 16, 1, true, false);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, pcm.length),
                    AudioFileFormat.Type.WAVE, file);
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
