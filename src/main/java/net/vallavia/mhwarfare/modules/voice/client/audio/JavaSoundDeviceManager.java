/*
 * Lists, identifies and looks up Java Sound mixers for voice capture and playback. Each device
 * list starts with a system-default entry. After it come the mixers that accept at least one PCM16
 * line format from VoiceAudioFormat's rate and channel lists. Device ids come from a hash of the
 * mixer's name, vendor, description and version, not from its position. A saved id can therefore
 * be matched again with findMixer or the find*Device methods after mixers are listed in a
 * different order.
 */
package net.vallavia.mhwarfare.modules.voice.client.audio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import net.vallavia.mhwarfare.client.ClientText;
import net.vallavia.mhwarfare.modules.voice.codec.VoiceAudioFormat;

public final class JavaSoundDeviceManager {
    private JavaSoundDeviceManager() {
    }

    /**
     * Probes every mixer for capture support on each call, so the result follows devices that are
     * plugged in or removed. The returned list is unmodifiable.
     */
    public static List<AudioDeviceInfo> listInputDevices() {
        List<AudioDeviceInfo> devices = new ArrayList<>();
        devices.add(AudioDeviceInfo.systemDefaultDevice());
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            if (supportsInput(mixer)) {
                devices.add(toDeviceInfo(mixerInfo));
            }
        }
        // The default entry was added first, so sorting leaves it at index 0.
        sortRealDevices(devices);
        return List.copyOf(devices);
    }

    public static List<AudioDeviceInfo> listOutputDevices() {
        List<AudioDeviceInfo> devices = new ArrayList<>();
        devices.add(AudioDeviceInfo.systemDefaultDevice());
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            if (supportsOutput(mixer)) {
                devices.add(toDeviceInfo(mixerInfo));
            }
        }
        sortRealDevices(devices);
        return List.copyOf(devices);
    }

    /**
     * Returns empty for the default id so that callers open a line through AudioSystem directly.
     * Any mixer whose hashed id matches is returned, even one that cannot capture.
     */
    public static Optional<Mixer> findMixer(String deviceId) {
        if (deviceId == null || deviceId.isBlank() || AudioDeviceInfo.SYSTEM_DEFAULT_ID.equals(deviceId)) {
            return Optional.empty();
        }
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            // The id is recomputed for each mixer because ids are never stored.
            if (createStableId(mixerInfo).equals(deviceId)) {
                return Optional.of(AudioSystem.getMixer(mixerInfo));
            }
        }
        return Optional.empty();
    }

    /**
     * A null or blank id yields the system-default entry, because findById then takes the first
     * element.
     */
    public static Optional<AudioDeviceInfo> findInputDevice(String deviceId) {
        return findById(listInputDevices(), deviceId);
    }

    public static Optional<AudioDeviceInfo> findOutputDevice(String deviceId) {
        return findById(listOutputDevices(), deviceId);
    }

    /**
     * Builds signed little-endian 16-bit PCM, so each frame is 2 bytes per channel. For example,
     * 48000 Hz stereo gives 4-byte frames at 48000 frames per second.
     */
    public static AudioFormat createPcm16Format(int sampleRate, int channels) {
        return new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                sampleRate,
                16,
                channels,
                channels * 2,
                sampleRate,
                false
        );
    }

    /**
     * Returns true at the first rate and channel combination the mixer accepts as a
     * TargetDataLine, so list order matters only for speed here.
     */
    public static boolean supportsInput(Mixer mixer) {
        for (int sampleRate : VoiceAudioFormat.CAPTURE_SAMPLE_RATES) {
            for (int channels : VoiceAudioFormat.CAPTURE_CHANNEL_COUNTS) {
                AudioFormat format = createPcm16Format(sampleRate, channels);
                if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, format))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same probe as supportsInput, but uses the output rate and channel lists and asks for a
     * SourceDataLine.
     */
    public static boolean supportsOutput(Mixer mixer) {
        for (int sampleRate : VoiceAudioFormat.OUTPUT_SAMPLE_RATES) {
            for (int channels : VoiceAudioFormat.OUTPUT_CHANNEL_COUNTS) {
                AudioFormat format = createPcm16Format(sampleRate, channels);
                if (mixer.isLineSupported(new DataLine.Info(SourceDataLine.class, format))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String friendlyName(Mixer mixer) {
        return mixer.getMixerInfo().getName();
    }

    /**
     * With a blank id this returns the first device, which in the lists built above is always the
     * default entry. An unknown id returns empty.
     */
    private static Optional<AudioDeviceInfo> findById(List<AudioDeviceInfo> devices, String id) {
        if (id == null || id.isBlank()) {
            return devices.stream().findFirst();
        }
        return devices.stream().filter(device -> device.id().equals(id)).findFirst();
    }

    /**
     * A null or blank name falls back to a localized placeholder. The description is added only
     * when it says something beyond the name. For example, name "Mic" with description "USB Mic"
     * shows "Mic — USB Mic", while description "mic" shows just "Mic".
     */
    public static AudioDeviceInfo toDeviceInfo(Mixer.Info info) {
        String name = info.getName() == null || info.getName().isBlank()
                ? ClientText.get(("screen.mhwarfare.audio.unnamed_device"))
                : info.getName();
        String description = info.getDescription() == null ? "" : info.getDescription().trim();
        String displayName = description.isBlank() || description.equalsIgnoreCase(name)
                ? name
                : name + " — " + description;
        return new AudioDeviceInfo(createStableId(info), displayName, false);
    }

    private static String createStableId(Mixer.Info info) {
        // Null fields become empty strings, and a unit-separator character joins the fields, so
        // ("ab","c") and ("a","bc") hash differently.
        String source = String.join("\u001F",
                nullToEmpty(info.getName()),
                nullToEmpty(info.getVendor()),
                nullToEmpty(info.getDescription()),
                nullToEmpty(info.getVersion()));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 12 bytes of the SHA-256 digest as 24 hex characters, so every id is
            // "mixer_" plus 24 characters, 30 in all.
            return "mixer_" + HexFormat.of().formatHex(digest, 0, 12);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    // Keeps the system default entry first and sorts the remaining devices by name.
    private static void sortRealDevices(List<AudioDeviceInfo> devices) {
        // A list of the default entry plus at most one real device is already ordered.
        if (devices.size() <= 2) {
            return;
        }
        List<AudioDeviceInfo> realDevices = new ArrayList<>(devices.subList(1, devices.size()));
        realDevices.sort(Comparator.comparing(AudioDeviceInfo::displayName, String.CASE_INSENSITIVE_ORDER));
        devices.subList(1, devices.size()).clear();
        devices.addAll(realDevices);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
