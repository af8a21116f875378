/*
 * Captures microphone audio on a background daemon thread and hands the listener fixed voice
 * frames resampled to 24 kHz. start picks a line in this order: the requested mixer, then the
 * system default, then any mixer, trying each rate and channel count in VoiceAudioFormat's order.
 * It records which device and format won and whether a fallback was used. The worker reads one
 * capture frame of bytes at a time, decodes and resamples it, and calls onFrame. stop, close or a
 * failure clears the running flag; only a failure reaches onFailure. start and stop are
 * synchronized. The worker keeps its own copy of the line, so a stop followed by a quick start
 * does not mix up the two lines.
 */
package net.vallavia.mhwarfare.modules.voice.client.audio;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.vallavia.mhwarfare.client.ClientText;
import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;
import net.vallavia.mhwarfare.modules.voice.codec.Pcm16Resampler;
import net.vallavia.mhwarfare.modules.voice.codec.VoiceAudioFormat;

public final class MicrophoneCaptureEngine implements AutoCloseable {
    /**
     * The line's internal buffer holds ten capture frames' worth of bytes, as computed by
     * VoiceAudioFormat.bytesPerFrame for the opened format.
     */
    private static final int CAPTURE_LINE_BUFFER_FRAMES = 10;

    /**
     * Both callbacks run on the capture thread. onFailure is called at most once per start, and
     * only when capture ends while still marked running.
     */
    public interface FrameListener {
        void onFrame(short[] pcmFrame, long capturedAtNanos);

        void onFailure(String message, Throwable throwable);
    }

    private final FrameListener listener;
    /**
     * Gates the worker loop and decides which of stop and a failure gets to shut capture down.
     * getAndSet(false) lets only one side act.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile TargetDataLine captureLine;
    private volatile AudioFormat captureFormat;
    private volatile Thread captureThread;
    /**
     * The active* fields and usedFallbackDevice describe the last successful start. stop leaves
     * them unchanged.
     */
    private volatile String activeDeviceId = AudioDeviceInfo.SYSTEM_DEFAULT_ID;
    private volatile String activeDeviceName = "";
    private volatile int activeSampleRate;
    private volatile int activeChannels;
    private volatile boolean usedFallbackDevice;

    public MicrophoneCaptureEngine(FrameListener listener) {
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    /**
     * Does nothing if capture is already running. Throws LineUnavailableException when no line
     * could be opened, and then leaves no state changed.
     */
    public synchronized void start(String requestedDeviceId) throws LineUnavailableException {
        if (running.get()) {
            return;
        }
        // The line is already open here, and starting it next lets the worker read from its first
        // iteration.
        OpenedCaptureLine opened = openBestCaptureLine(requestedDeviceId);
        opened.line().start();
        captureLine = opened.line();
        captureFormat = opened.format();
        activeDeviceId = opened.deviceId();
        activeDeviceName = opened.deviceName();
        activeSampleRate = Math.round(opened.format().getSampleRate());
        activeChannels = opened.format().getChannels();
        usedFallbackDevice = opened.usedFallback();
        // The flag must be true, and the line and format fields set, before the worker starts.
        // captureLoop reads them once at entry and exits at once if running is false.
        running.set(true);

        Thread worker = new Thread(this::captureLoop, "MH Voice Microphone Capture");
        worker.setDaemon(true);
        // NORM_PRIORITY + 2 gives 7, which is below MAX_PRIORITY (10), so the min does not change
        // it.
        worker.setPriority(Math.min(Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + 2));
        captureThread = worker;
        worker.start();
    }

    public synchronized void stop() {
        // Returns early when a failure already cleared the flag. In that case the worker's finally
        // block closes the line.
        if (!running.getAndSet(false)) {
            return;
        }
        TargetDataLine line = captureLine;
        captureLine = null;
        captureFormat = null;
        // stop and flush errors are ignored so that close still runs. Closing the line ends a read
        // that is blocking the worker.
        if (line != null) {
            try {
                line.stop();
            } catch (RuntimeException ignored) {
            }
            try {
                line.flush();
            } catch (RuntimeException ignored) {
            }
            line.close();
        }
        Thread worker = captureThread;
        captureThread = null;
        // Skips the join when stop is called from the worker itself, for example from a listener
        // callback, since a thread joining itself would only wait out the timeout. The 750 ms
        // limit bounds how long stop can block.
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(750L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public String activeDeviceId() {
        return activeDeviceId;
    }

    public String activeDeviceName() {
        return activeDeviceName;
    }

    public int activeSampleRate() {
        return activeSampleRate;
    }

    public int activeChannels() {
        return activeChannels;
    }

    public boolean usedFallbackDevice() {
        return usedFallbackDevice;
    }

    /**
     * Returns the same list as JavaSoundDeviceManager.listInputDevices, default entry first.
     */
    public static List<AudioDeviceInfo> listCompatibleInputDevices() {
        return JavaSoundDeviceManager.listInputDevices();
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Runs on the worker thread until running is cleared, the line closes or an error is thrown.
     */
    private void captureLoop() {
        // Takes a one-time snapshot of the fields, so that a later start replacing them does not
        // redirect this worker.
        AudioFormat format = captureFormat;
        TargetDataLine ownLine = captureLine;
        if (format == null) {
            onUnexpectedCaptureShutdown(new IllegalStateException("Capture format is unavailable"));
            return;
        }
        int captureRate = Math.round(format.getSampleRate());
        int channels = format.getChannels();
        int captureBytesPerFrame = VoiceAudioFormat.bytesPerFrame(captureRate, channels);
        byte[] frameBytes = new byte[captureBytesPerFrame];
        try {
            while (running.get()) {
                TargetDataLine line = ownLine;
                if (line == null || !line.isOpen()) {
                    break;
                }
                int offset = 0;
                // Reads until one whole capture frame has been filled. A short read only advances
                // the offset, so one frame may take several reads.
                while (running.get() && line.isOpen() && offset < frameBytes.length) {
                    int read = line.read(frameBytes, offset, frameBytes.length - offset);
                    if (read < 0) {
                        throw new IllegalStateException("Microphone input line reached end of stream");
                    }
                    // Spins instead of sleeping when no bytes are available yet, which keeps the
                    // delay low.
                    if (read == 0) {
                        Thread.onSpinWait();
                        continue;
                    }
                    offset += read;
                }
                // A partly filled frame left over at stop or close is thrown away rather than
                // passed on.
                if (!running.get() || offset < frameBytes.length) {
                    break;
                }
                // Decodes little-endian PCM16 using the captured channel count, then resamples to
                // 480 samples at 24000 Hz. That is 480 / 24000 = 20 ms of audio per frame,
                // whatever rate was opened.
                short[] capturedMono = Pcm16AudioMath.fromLittleEndianBytes(frameBytes, channels);
                short[] voiceSamples = Pcm16Resampler.resample(
                        capturedMono,
                        captureRate,
                        24000,
                        480);
                // The timestamp is taken after resampling, just before delivery.
                listener.onFrame(voiceSamples, System.nanoTime());
            }
        } catch (Throwable throwable) {
            onUnexpectedCaptureShutdown(throwable);
        } finally {
            // Runs after both stop and failure. Only this worker's own line is closed, and the
            // fields are cleared only if a later start has not replaced them.
            TargetDataLine line = ownLine;
            if (captureLine == line) {
                captureLine = null;
                captureFormat = null;
            }
            if (line != null) {
                try {
                    line.stop();
                } catch (RuntimeException ignored) {
                }
                line.close();
            }
        }
    }

    /**
     * The getAndSet makes sure a failure is reported at most once, and never after a deliberate
     * stop.
     */
    private void onUnexpectedCaptureShutdown(Throwable throwable) {
        if (running.getAndSet(false)) {
            listener.onFailure("Microphone capture failed", throwable);
        }
    }

    /**
     * A fallback is marked usedFallback=true. The system default counts as a fallback only when a
     * specific device was requested. The first exception seen becomes the cause of the final
     * LineUnavailableException.
     */
    private static OpenedCaptureLine openBestCaptureLine(String requestedDeviceId) throws LineUnavailableException {
        Throwable firstFailure = null;
        boolean selectedSpecificDevice = requestedDeviceId != null
                && !requestedDeviceId.isBlank()
                && !AudioDeviceInfo.SYSTEM_DEFAULT_ID.equals(requestedDeviceId);
        // A null, blank or default id goes straight to the system default, and the requested-mixer
        // step is skipped.
        if (selectedSpecificDevice) {
            Mixer selectedMixer = JavaSoundDeviceManager.findMixer(requestedDeviceId).orElse(null);
            if (selectedMixer != null) {
                try {
                    OpenedCaptureLine opened = tryOpenFromMixer(selectedMixer, requestedDeviceId, false);
                    if (opened != null) {
                        return opened;
                    }
                } catch (IllegalArgumentException | LineUnavailableException exception) {
                    firstFailure = exception;
                }
            }
        }
        try {
            OpenedCaptureLine opened = tryOpenSystemDefault(selectedSpecificDevice);
            if (opened != null) {
                return opened;
            }
        } catch (IllegalArgumentException | LineUnavailableException exception) {
            if (firstFailure == null) {
                firstFailure = exception;
            }
        }
        // Last resort: every mixer is tried in enumeration order, and each is labelled with its
        // hashed id. The first one that opens wins, even if it is the requested mixer tried again.
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            try {
                OpenedCaptureLine opened = tryOpenFromMixer(
                        mixer,
                        JavaSoundDeviceManager.toDeviceInfo(mixerInfo).id(),
                        true);
                if (opened != null) {
                    return opened;
                }
            } catch (IllegalArgumentException | LineUnavailableException exception) {
                if (firstFailure == null) {
                    firstFailure = exception;
                }
            }
        }
        // Reached only when no mixer and no format opened.
        LineUnavailableException failure = new LineUnavailableException(
                "No compatible PCM16 microphone was found at 16, 24, 32, 44.1 or 48 kHz");
        if (firstFailure != null) {
            failure.initCause(firstFailure);
        }
        throw failure;
    }

    /**
     * Each rate and channel pair is tried in list order, and the first line that opens decides the
     * format. Failures are skipped silently, and null means that nothing opened.
     */
    private static OpenedCaptureLine tryOpenSystemDefault(boolean fallback) throws LineUnavailableException {
        for (int sampleRate : VoiceAudioFormat.CAPTURE_SAMPLE_RATES) {
            for (int channels : VoiceAudioFormat.CAPTURE_CHANNEL_COUNTS) {
                AudioFormat format = JavaSoundDeviceManager.createPcm16Format(sampleRate, channels);
                DataLine.Info requestedLine = new DataLine.Info(TargetDataLine.class, format);
                try {
                    TargetDataLine line = (TargetDataLine) AudioSystem.getLine(requestedLine);
                    line.open(format,
                            VoiceAudioFormat.bytesPerFrame(sampleRate, channels) * CAPTURE_LINE_BUFFER_FRAMES);
                    return new OpenedCaptureLine(
                            line,
                            format,
                            AudioDeviceInfo.SYSTEM_DEFAULT_ID,
                            ClientText.get(("screen.mhwarfare.audio.system_default_input")),
                            fallback);
                } catch (IllegalArgumentException | LineUnavailableException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Formats the mixer reports as unsupported are skipped before asking it for a line. Returns
     * null when none opens.
     */
    private static OpenedCaptureLine tryOpenFromMixer(Mixer mixer, String deviceId, boolean fallback)
            throws LineUnavailableException {
        for (int sampleRate : VoiceAudioFormat.CAPTURE_SAMPLE_RATES) {
            for (int channels : VoiceAudioFormat.CAPTURE_CHANNEL_COUNTS) {
                AudioFormat format = JavaSoundDeviceManager.createPcm16Format(sampleRate, channels);
                DataLine.Info requestedLine = new DataLine.Info(TargetDataLine.class, format);
                if (!mixer.isLineSupported(requestedLine)) {
                    continue;
                }
                TargetDataLine line = null;
                try {
                    line = (TargetDataLine) mixer.getLine(requestedLine);
                    line.open(format,
                            VoiceAudioFormat.bytesPerFrame(sampleRate, channels) * CAPTURE_LINE_BUFFER_FRAMES);
                    return new OpenedCaptureLine(
                            line,
                            format,
                            deviceId,
                            JavaSoundDeviceManager.friendlyName(mixer),
                            fallback);
                } catch (IllegalArgumentException | LineUnavailableException exception) {
                    // A line that was obtained but failed to open is closed, so no unopened line
                    // is left behind before the next format is tried.
                    if (line != null) {
                        line.close();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holds the opened line together with the format and device details that start copies into its
     * fields.
     */
    private record OpenedCaptureLine(
            TargetDataLine line,
            AudioFormat format,
            String deviceId,
            String deviceName,
            boolean usedFallback) {
    }
}
