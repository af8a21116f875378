/*
 * Mixes three sources into one stereo output: local monitor frames, queued radio effect frames,
 * and one remote voice stream per speaker and route. A daemon worker builds one 480-sample stereo
 * frame at a time, resamples it from 24 kHz to the rate the opened Java Sound line accepted, and
 * writes it to that line. start opens a line and then launches the worker, and stop interrupts the
 * worker, closes the line and clears every queue. Other threads push copies into bounded queues
 * that drop their oldest frame when full. Listener position and yaw from updateListener drive
 * distance attenuation and panning for the proximity and radio-speaker routes.
 */
package net.vallavia.mhwarfare.modules.voice.client.audio;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import net.vallavia.mhwarfare.client.ClientText;
import net.vallavia.mhwarfare.modules.voice.codec.Pcm16AudioMath;
import net.vallavia.mhwarfare.modules.voice.codec.Pcm16Resampler;
import net.vallavia.mhwarfare.modules.voice.codec.VoiceAudioFormat;
import net.vallavia.mhwarfare.modules.voice.voice.ProximityVoiceMode;
import net.vallavia.mhwarfare.modules.voice.voice.VoiceRoute;

public final class LocalAudioMonitor implements AutoCloseable {
    /**
     * Local queue capacity, 30 frames; a 480-sample frame at the 24 kHz mix rate lasts 20 ms, so
     * this holds about 600 ms.
     */
    private static final int MAX_LOCAL_FRAMES = 30;
    private static final int MAX_RADIO_EFFECT_FRAMES = 32;
    /**
     * Prebuffer depths are the number of frames that must be queued before a source starts, or
     * restarts after it runs dry; for example, 7 radio frames add about 140 ms of delay.
     */
    private static final int LOCAL_PREBUFFER_FRAMES = 4;
    private static final int PROXIMITY_PREBUFFER_FRAMES = 5;
    private static final int RADIO_PREBUFFER_FRAMES = 7;
    private static final int RADIO_SPEAKER_PREBUFFER_FRAMES = 5;
    /**
     * Per-stream remote capacity of 56 frames, about 1.12 s; offerFrame drops the oldest frame
     * beyond this.
     */
    private static final int MAX_REMOTE_FRAMES = 56;
    /**
     * Upper limit on consecutive underrun polls that pollFrame answers with a faded repeat before
     * it re-arms the prebuffer.
     */
    private static final int MAX_PLAYBACK_CONCEALMENT_FRAMES = 3;
    /**
     * 96 samples is 4 ms at 24 kHz, the length of the fade from the last played frame into the
     * first fresh frame after an underrun.
     */
    private static final int RESUME_CROSSFADE_SAMPLES = Math.max(1, 96);
    /**
     * The output line buffer holds 10 frames in the opened format, which bounds how far the worker
     * can run ahead of playback.
     */
    private static final int OUTPUT_LINE_BUFFER_FRAMES = 10;
    /**
     * A remote stream whose queue is empty and which has received no batch for longer than this is
     * removed.
     */
    private static final long REMOTE_STREAM_EXPIRY_NANOS = TimeUnit.SECONDS.toNanos(2);

    private final BlockingQueue<short[]> localFrames = new ArrayBlockingQueue<>(MAX_LOCAL_FRAMES);
    private final BlockingQueue<short[]> radioEffectFrames = new ArrayBlockingQueue<>(MAX_RADIO_EFFECT_FRAMES);
    /**
     * At most one stream per speaker and route; the mixer thread iterates this map while network
     * callers insert into it through compute.
     */
    private final Map<RemoteStreamKey, RemoteVoiceStream> remoteStreams = new ConcurrentHashMap<>();
    /**
     * Per-speaker preferences persist across streams and are only overwritten, never removed.
     */
    private final Map<UUID, Double> speakerVolumes = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> mutedSpeakers = new ConcurrentHashMap<>();
    /**
     * This flag is set by start and cleared by stop or by the worker's finally block; the worker
     * loop polls it to know when to exit.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * These diagnostic counters are reset by each start: underruns counts local queue dry-outs,
     * overruns counts local frames dropped because the queue was full, and remoteUnderruns counts
     * empty remote polls.
     */
    private final AtomicInteger underruns = new AtomicInteger();
    private final AtomicInteger overruns = new AtomicInteger();
    private final AtomicInteger remoteUnderruns = new AtomicInteger();

    private volatile SourceDataLine outputLine;
    private volatile AudioFormat outputFormat;
    private volatile Thread outputThread;
    /**
     * "__system_default__" is the same token that openBestOutputLine treats as "no specific
     * device".
     */
    private volatile String activeDeviceId = "__system_default__";
    private volatile String activeDeviceName = "";
    private volatile int activeSampleRate;
    private volatile int activeChannels;
    private volatile boolean usedFallbackDevice;
    private volatile double listenerX;
    private volatile double listenerY;
    private volatile double listenerZ;
    private volatile float listenerYawDegrees;
    /**
     * When false, local frames are held back until LOCAL_PREBUFFER_FRAMES have queued;
     * pollLocalFrame sets it on the worker thread and clearLocalFrames or stop clear it from
     * callers.
     */
    private volatile boolean localPrebufferReady;
    private volatile double proximityVolume = 1.0D;
    private volatile double radioVolume = 0.90D;

    /**
     * Does nothing if already running; the line is opened and started before any field changes, so
     * a LineUnavailableException leaves the previous state untouched.
     */
    public synchronized void start(String requestedDeviceId) throws LineUnavailableException {
        if (this.running.get()) return;

        OpenedOutputLine opened = openBestOutputLine(requestedDeviceId);
        opened.line().start();

        this.underruns.set(0);
        this.overruns.set(0);
        this.remoteUnderruns.set(0);
        this.localPrebufferReady = false;
        this.outputLine = opened.line();
        this.outputFormat = opened.format();
        this.activeDeviceId = opened.deviceId();
        this.activeDeviceName = opened.deviceName();
        this.activeSampleRate = Math.round(opened.format().getSampleRate());
        this.activeChannels = opened.format().getChannels();
        this.usedFallbackDevice = opened.usedFallback();
        // running must be true before the worker starts, otherwise outputLoop's while condition
        // would fail at once and its finally block would close the new line.
        this.running.set(true);

        Thread worker = new Thread(this::outputLoop, "MH Voice Audio Mixer");
        worker.setDaemon(true);
        // NORM_PRIORITY + 2 is 7, which stays below MAX_PRIORITY, so the min only guards the
        // bound.
        worker.setPriority(Math.min(Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + 2));
        this.outputThread = worker;
        worker.start();
    }

    /**
     * Frames arriving while stopped are discarded; anything other than 480 samples throws
     * IllegalArgumentException. The clone lets the caller reuse its buffer.
     */
    public void enqueue(short[] samples) {
        if (!this.running.get()) return;
        requireVoiceFrame(samples);
        short[] copy = samples.clone();
        // On a full queue the oldest frame is dropped so the monitor stays close to live, and the
        // drop is counted as an overrun.
        if (!this.localFrames.offer(copy)) {
            this.localFrames.poll();
            this.localFrames.offer(copy);
            this.overruns.incrementAndGet();
        }
    }

    public void clearLocalFrames() {
        this.localFrames.clear();
        // Re-arming the prebuffer makes the next local audio wait for four fresh frames instead of
        // playing the first one alone.
        this.localPrebufferReady = false;
    }

    public void setProximityVolume(double volume) {
        // Volume is clamped to 0 through 1.5; the mixer applies it to proximity and radio-speaker
        // gains.
        this.proximityVolume = Pcm16AudioMath.clamp(volume, 0.0D, 1.50D);
    }

    public void setRadioVolume(double volume) {
        this.radioVolume = Pcm16AudioMath.clamp(volume, 0.0D, 1.50D);
    }

    public void clearRemoteRoute(VoiceRoute route) {
        if (route == null) return;
        // Removes every speaker's stream on the given route at once; queued audio for them is
        // discarded immediately.
        this.remoteStreams.keySet().removeIf(key -> key.route() == route);
    }

    public void setSpeakerPreferences(UUID speakerId, double volume, boolean muted) {
        if (speakerId == null) return;
        // Per-speaker volume is clamped to 0 through 2; the mixer multiplies it into that
        // speaker's left and right gains.
        this.speakerVolumes.put(speakerId, Pcm16AudioMath.clamp(volume, 0.0D, 2.0D));
        this.mutedSpeakers.put(speakerId, muted);
        // Muting also discards that speaker's queued audio on every route, so nothing buffered
        // plays after an unmute.
        if (muted) {
            clearRemoteSpeaker(speakerId);
        }
    }

    public void clearRemoteSpeaker(UUID speakerId) {
        if (speakerId == null) return;
        this.remoteStreams.keySet().removeIf(key -> key.speakerId().equals(speakerId));
    }

    public void playRadioPttPress() {
        enqueueRadioEffect(RadioSoundEffects.pttPress());
    }

    public void playRadioPttRelease() {
        enqueueRadioEffect(RadioSoundEffects.pttRelease());
    }

    public void playRadioBusyTone() {
        enqueueRadioEffect(RadioSoundEffects.busyTone());
    }

    public void playRadioSquelchOpen(int signalPermille) {
        enqueueRadioEffect(RadioSoundEffects.squelchOpen(signalPermille));
    }

    public void playRadioSquelchClose(int signalPermille) {
        enqueueRadioEffect(RadioSoundEffects.squelchClose(signalPermille));
    }

    public void enqueueRemoteBatch(
            UUID speakerId,
            VoiceRoute route,
            double sourceX,
            double sourceY,
            double sourceZ,
            int signalPermille,
            ProximityVoiceMode proximityMode,
            int occlusionPermille,
            int firstSequence,
            boolean discontinuity,
            short[][] decodedFrames) {
        // A null speaker or route, or an empty batch, is ignored without creating a stream.
        if (speakerId == null || route == null || decodedFrames == null || decodedFrames.length == 0) return;
        RemoteStreamKey key = new RemoteStreamKey(speakerId, route);
        // compute runs atomically per key, so creating the stream and enqueueing into it cannot
        // interleave with the mixer's expiry removal, which also goes through the map.
        this.remoteStreams.compute(key, (ignoredKey, existing) -> {
            RemoteVoiceStream stream = existing != null ? existing : new RemoteVoiceStream(speakerId, route);
            stream.updateSource(sourceX, sourceY, sourceZ, signalPermille, proximityMode, occlusionPermille);
            stream.enqueue(firstSequence, decodedFrames, discontinuity);
            return stream;
        });
    }

    public void updateListener(double x, double y, double z, float yawDegrees) {
        this.listenerX = x;
        this.listenerY = y;
        this.listenerZ = z;
        this.listenerYawDegrees = yawDegrees;
    }

    /**
     * If not running, for example because the worker already exited and closed the line itself,
     * only the queues and the local prebuffer flag are reset.
     */
    public synchronized void stop() {
        if (!this.running.getAndSet(false)) {
            this.localFrames.clear();
            this.radioEffectFrames.clear();
            this.remoteStreams.clear();
            this.localPrebufferReady = false;
            return;
        }

        Thread worker = this.outputThread;
        this.outputThread = null;
        if (worker != null) {
            // The interrupt, together with closing the line below, ends a worker that is blocked
            // in line.write or looping on zero-length writes.
            worker.interrupt();
        }

        SourceDataLine line = this.outputLine;
        this.outputLine = null;
        this.outputFormat = null;
        if (line != null) {
            try {
                // Flushing first discards buffered audio so stop is immediate instead of draining;
                // stop errors are ignored so close still runs.
                line.flush();
                line.stop();
            } catch (RuntimeException ignored) {
            }
            line.close();
        }

        this.localFrames.clear();
        this.radioEffectFrames.clear();
        this.remoteStreams.clear();
        this.localPrebufferReady = false;
        // The join is skipped when stop is called from the worker itself, which would otherwise
        // wait on its own thread. It is bounded to 750 ms, and an interrupt during the wait is
        // restored on the caller.
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(750L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return this.running.get();
    }

    public int queuedFrameCount() {
        return this.localFrames.size();
    }

    public int underrunCount() {
        return this.underruns.get();
    }

    public int overrunCount() {
        return this.overruns.get();
    }

    public int remoteUnderrunCount() {
        return this.remoteUnderruns.get();
    }

    public int remoteSpeakerCount() {
        return this.remoteStreams.size();
    }

    /**
     * Expired streams are pruned before the check, so a speaker silent for over two seconds stops
     * counting as pending.
     */
    public boolean hasPendingPlayback() {
        long now = System.nanoTime();
        // The expiry is decided inside computeIfPresent, so a stream that received a batch in the
        // meantime is kept.
        this.remoteStreams.keySet().forEach(key -> this.remoteStreams.computeIfPresent(key, (ignored, current) -> current.isExpired(now) ? null : current));
        return !this.localFrames.isEmpty()
                || !this.radioEffectFrames.isEmpty()
                || !this.remoteStreams.isEmpty();
    }

    public String activeDeviceId() {
        return this.activeDeviceId;
    }

    public String activeDeviceName() {
        return this.activeDeviceName;
    }

    public int activeSampleRate() {
        return this.activeSampleRate;
    }

    public int activeChannels() {
        return this.activeChannels;
    }

    public boolean usedFallbackDevice() {
        return this.usedFallbackDevice;
    }

    /**
     * Delegates device discovery entirely; the returned list is whatever JavaSoundDeviceManager
     * reports.
     */
    public static List<AudioDeviceInfo> listCompatibleOutputDevices() {
        return JavaSoundDeviceManager.listOutputDevices();
    }

    @Override
    public void close() {
        this.stop();
    }

    /**
     * Runs on the worker thread. Each pass mixes one frame at 24 kHz and writes it to the line,
     * and a silent frame is still written when nothing is queued, which keeps the line fed. The
     * loop returns once running is false or the line is gone or closed.
     */
    private void outputLoop() {
        try {
            while (this.running.get()) {
                SourceDataLine line = this.outputLine;
                AudioFormat format = this.outputFormat;
                if (line == null || format == null || !line.isOpen()) return;

                StereoFrame mixed = mixNextFrame();
                int outputRate = Math.round(format.getSampleRate());
                // The resampler is given an explicit output length per frame, so every write
                // carries the same duration whatever the device rate.
                int outputSamplesPerFrame = VoiceAudioFormat.samplesPerFrame(outputRate);
                short[] outputLeft = Pcm16Resampler.resample(
                        mixed.left(),
                        24000,
                        outputRate,
                        outputSamplesPerFrame);
                short[] outputRight = Pcm16Resampler.resample(
                        mixed.right(),
                        24000,
                        outputRate,
                        outputSamplesPerFrame);
                // The two channels are packed for the line's channel count, so a mono line
                // receives a single channel of bytes.
                byte[] bytes = Pcm16AudioMath.toLittleEndianStereoBytes(outputLeft, outputRight, format.getChannels());
                int offset = 0;
                // SourceDataLine.write may accept only part of the array, so the loop advances by
                // what was written. When nothing is accepted it spins and retries until stop
                // clears running.
                while (this.running.get() && offset < bytes.length) {
                    int written = line.write(bytes, offset, bytes.length - offset);
                    if (written <= 0) {
                        Thread.onSpinWait();
                        continue;
                    }
                    offset += written;
                }
            }
        } finally {
            this.running.set(false);
            SourceDataLine line = this.outputLine;
            this.outputLine = null;
            this.outputFormat = null;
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
     * Sources are summed in double precision so several loud sources add without wrapping. Each
     * sample is soft-limited only once, at the end.
     */
    private StereoFrame mixNextFrame() {
        double[] leftMix = new double[480];
        double[] rightMix = new double[480];

        short[] local = pollLocalFrame();
        if (local != null) {
            // Local monitor audio plays at unity gain with no panning.
            mixInto(leftMix, rightMix, local, 1.0D, 1.0D);
        }

        short[] radioEffect = this.radioEffectFrames.poll();
        if (radioEffect != null) {
            double effectGain = Pcm16AudioMath.clamp(this.radioVolume, 0.0D, 1.50D);
            mixInto(leftMix, rightMix, radioEffect, effectGain, effectGain);
        }

        long now = System.nanoTime();
        for (Map.Entry<RemoteStreamKey, RemoteVoiceStream> entry : this.remoteStreams.entrySet()) {
            RemoteVoiceStream stream = entry.getValue();
            // Expired streams are skipped for this frame and removed; live ones are polled even
            // when they will be muted.
            if (stream.isExpired(now)) {
                // Rechecked under the map lock so a stream that replaced this key or just received a
                // batch is not removed.
                this.remoteStreams.computeIfPresent(entry.getKey(), (ignored, current) -> current == stream && current.isExpired(now) ? null : current);
                continue;
            }

            // Polling happens before the mute and audibility checks, so muted or out-of-range
            // streams keep draining their queues in real time instead of backing up.
            short[] remote = stream.pollFrame(this.remoteUnderruns);
            if (remote == null) continue;

            SpatialGains spatial = switch (stream.route) {
                case RADIO -> calculateRadioGains(stream.signalPermille);
                case RADIO_SPEAKER -> calculateRadioSpeakerGains(
                        stream.sourceX,
                        stream.sourceY,
                        stream.sourceZ,
                        stream.signalPermille,
                        stream.occlusionPermille);
                case PROXIMITY -> calculateSpatialGains(
                        stream.sourceX,
                        stream.sourceY,
                        stream.sourceZ,
                        stream.proximityMode,
                        stream.occlusionPermille);
            };
            // A speaker with no stored preference plays at volume 1.0 and unmuted.
            double playerVolume = this.speakerVolumes.getOrDefault(stream.speakerId, 1.0D);
            boolean muted = this.mutedSpeakers.getOrDefault(stream.speakerId, false);
            // A volume of zero, a mute, or SILENT gains skip mixing, but the frame has already
            // been consumed.
            if (muted || !spatial.audible() || playerVolume <= 0.0D) continue;
            mixInto(leftMix, rightMix, remote, spatial.left() * playerVolume, spatial.right() * playerVolume);
        }

        short[] left = new short[480];
        short[] right = new short[480];
        for (int i = 0; i < left.length; i++) {
            left[i] = Pcm16AudioMath.softLimit(leftMix[i]);
            right[i] = Pcm16AudioMath.softLimit(rightMix[i]);
        }
        return new StereoFrame(left, right);
    }

    /**
     * Returns null while the prebuffer is filling, which is not counted. Only a dry queue after
     * playback began counts as an underrun and re-arms the four-frame prebuffer.
     */
    private short[] pollLocalFrame() {
        if (!this.localPrebufferReady) {
            if (this.localFrames.size() < LOCAL_PREBUFFER_FRAMES) return null;
            this.localPrebufferReady = true;
        }

        short[] frame = this.localFrames.poll();
        if (frame == null) {
            this.localPrebufferReady = false;
            this.underruns.incrementAndGet();
        }
        return frame;
    }

    /**
     * Proximity gain is full within 1.5 blocks and falls along a 1.35-power curve to zero at the
     * mode's range; at the midpoint of that span it is 0.5^1.35 ≈ 0.39. That value is then scaled
     * by mode gain, occlusion and proximity volume, and panned by bearing.
     */
    private SpatialGains calculateSpatialGains(
            double sourceX,
            double sourceY,
            double sourceZ,
            ProximityVoiceMode proximityMode,
            int occlusionPermille) {
        ProximityVoiceMode mode = proximityMode == null ? ProximityVoiceMode.NORMAL : proximityMode;
        double dx = sourceX - this.listenerX;
        double dy = sourceY - this.listenerY;
        double dz = sourceZ - this.listenerZ;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        // At or beyond the mode's range the source is silent, and the square root is avoided.
        if (distanceSquared >= mode.rangeSquared()) return SpatialGains.SILENT;

        double distance = Math.sqrt(distanceSquared);
        double gain;
        if (distance <= 1.5D) {
            gain = 1.0D;
        } else {
            double normalized = 1.0D - ((distance - 1.5D) / (mode.rangeBlocks() - 1.5D));
            gain = Math.pow(Pcm16AudioMath.clamp(normalized, 0.0D, 1.0D), 1.35D);
        }

        double obstruction = Pcm16AudioMath.clamp(occlusionPermille / 1000.0D, 0.0D, 1.0D);
        // An occlusionPermille of 1000 leaves the gain unchanged, and 0 cuts it to 0.30; for
        // example, 500 gives 0.65.
        double obstructionGain = 0.30D + (obstruction * 0.70D);
        gain *= mode.outputGain() * obstructionGain * Pcm16AudioMath.clamp(this.proximityVolume, 0.0D, 1.50D);
        double horizontalLength = Math.sqrt(dx * dx + dz * dz);
        double pan = 0.0D;
        // A source directly above or below the listener has no horizontal bearing and stays
        // centred.
        if (horizontalLength > 0.00001D) {
            double yawRadians = Math.toRadians(this.listenerYawDegrees);
            // (-cos yaw, -sin yaw) is the listener's right-hand direction, and pan is the dot
            // product of the unit bearing with it. With yaw 0 the right vector is (-1, 0), so a
            // source at dx = -5, dz = 0 gets pan = 1, fully right.
            double rightX = -Math.cos(yawRadians);
            double rightZ = -Math.sin(yawRadians);
            pan = Pcm16AudioMath.clamp((dx / horizontalLength) * rightX + (dz / horizontalLength) * rightZ, -1.0D, 1.0D);
        }

        // This is an equal-power pan scaled by √2, so at pan 0 both sides equal gain. At pan 1 the
        // right side is about 1.414 × gain and the left side is 0.
        double left = Math.sqrt(0.5D * (1.0D - pan)) * gain * Math.sqrt(2.0D);
        double right = Math.sqrt(0.5D * (1.0D + pan)) * gain * Math.sqrt(2.0D);
        return new SpatialGains(left, right);
    }

    /**
     * Radio voice is not panned: its gain runs from 0.72 at zero signal to 1.0 at full signal,
     * times the radio volume. Signal 500 at the default 0.90 volume gives 0.86 × 0.90 = 0.774.
     */
    private SpatialGains calculateRadioGains(int signalPermille) {
        double signal = Pcm16AudioMath.clamp(signalPermille / 1000.0D, 0.0D, 1.0D);
        double gain = (0.72D + signal * 0.28D) * Pcm16AudioMath.clamp(this.radioVolume, 0.0D, 1.50D);
        return new SpatialGains(gain, gain);
    }

    /**
     * The speaker is audible only within a fixed 3.25 blocks. Distance gain is full inside 0.35
     * blocks, and signal scales it between 0.50 and 0.68. Occlusion scales it between 0.35 and
     * 1.0, and proximityVolume applies rather than radioVolume.
     */
    private SpatialGains calculateRadioSpeakerGains(double sourceX, double sourceY, double sourceZ, int signalPermille, int occlusionPermille) {
        double range = 3.25D;
        double dx = sourceX - this.listenerX;
        double dy = sourceY - this.listenerY;
        double dz = sourceZ - this.listenerZ;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        if (distanceSquared >= range * range) return SpatialGains.SILENT;

        double distance = Math.sqrt(distanceSquared);
        // At 1.8 blocks, normalized = 1 - 1.45 / 2.9 = 0.5, and 0.5^1.15 ≈ 0.45.
        double normalized = 1.0D - Math.max(0.0D, distance - 0.35D) / (range - 0.35D);
        double signal = Pcm16AudioMath.clamp(signalPermille / 1000.0D, 0.0D, 1.0D);
        double obstruction = Pcm16AudioMath.clamp(occlusionPermille / 1000.0D, 0.0D, 1.0D);
        double gain = Math.pow(Pcm16AudioMath.clamp(normalized, 0.0D, 1.0D), 1.15D)
                * (0.50D + signal * 0.18D)
                * (0.35D + obstruction * 0.65D)
                * Pcm16AudioMath.clamp(this.proximityVolume, 0.0D, 1.50D);
        double horizontalLength = Math.sqrt(dx * dx + dz * dz);
        double pan = 0.0D;
        if (horizontalLength > 0.00001D) {
            double yawRadians = Math.toRadians(this.listenerYawDegrees);
            double rightX = -Math.cos(yawRadians);
            double rightZ = -Math.sin(yawRadians);
            pan = Pcm16AudioMath.clamp((dx / horizontalLength) * rightX + (dz / horizontalLength) * rightZ, -1.0D, 1.0D);
        }

        double left = Math.sqrt(0.5D * (1.0D - pan)) * gain * Math.sqrt(2.0D);
        double right = Math.sqrt(0.5D * (1.0D + pan)) * gain * Math.sqrt(2.0D);
        return new SpatialGains(left, right);
    }

    /**
     * Frames that are null or not 480 samples are skipped. When full, the oldest effect frame is
     * dropped without counting an overrun. They queue while the line is stopped too: pending
     * effects are what makes the controller open it.
     */
    private void enqueueRadioEffect(short[][] frames) {
        if (frames == null) return;
        for (short[] frame : frames) {
            if (frame == null || frame.length != 480) continue;
            short[] copy = frame.clone();
            if (!this.radioEffectFrames.offer(copy)) {
                this.radioEffectFrames.poll();
                this.radioEffectFrames.offer(copy);
            }
        }
    }

    /**
     * Every caller passes 480-sample frames, which match the 480-element accumulators in
     * mixNextFrame.
     */
    private static void mixInto(double[] leftMix, double[] rightMix, short[] samples, double leftGain, double rightGain) {
        for (int i = 0; i < samples.length; i++) {
            leftMix[i] += samples[i] * leftGain;
            rightMix[i] += samples[i] * rightGain;
        }
    }

    /**
     * Shared by the local enqueue and by each decoded remote frame, so a malformed frame fails
     * with IllegalArgumentException instead of being mixed.
     */
    private static void requireVoiceFrame(short[] samples) {
        if (samples == null || samples.length != 480) {
            throw new IllegalArgumentException("Expected 480 PCM samples");
        }
    }

    /**
     * The search tries three places in order: the requested mixer, then the system default, then
     * every mixer the platform reports. A null, blank or "__system_default__" request starts at
     * the default. The first exception met is attached as the cause of the final failure.
     */
    private static OpenedOutputLine openBestOutputLine(String requestedDeviceId) throws LineUnavailableException {
        Throwable firstFailure = null;
        boolean selectedSpecificDevice = requestedDeviceId != null
                && !requestedDeviceId.isBlank()
                && !"__system_default__".equals(requestedDeviceId);

        if (selectedSpecificDevice) {
            Mixer selectedMixer = JavaSoundDeviceManager.findMixer(requestedDeviceId).orElse(null);
            // A requested device that can no longer be found falls through to the system default
            // without recording a failure.
            if (selectedMixer != null) {
                try {
                    OpenedOutputLine opened = tryOpenFromMixer(selectedMixer, requestedDeviceId, false);
                    if (opened != null) return opened;
                } catch (IllegalArgumentException | LineUnavailableException exception) {
                    firstFailure = exception;
                }
            }
        }

        try {
            // The default line is flagged as a fallback only when a specific device had been
            // requested.
            OpenedOutputLine opened = tryOpenSystemDefault(selectedSpecificDevice);
            if (opened != null) return opened;
        } catch (IllegalArgumentException | LineUnavailableException exception) {
            if (firstFailure == null) {
                firstFailure = exception;
            }
        }

        // Last resort: any mixer that accepts one of the supported formats
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            try {
                OpenedOutputLine opened = tryOpenFromMixer(mixer, JavaSoundDeviceManager.toDeviceInfo(mixerInfo).id(), true);
                if (opened != null) return opened;
            } catch (IllegalArgumentException | LineUnavailableException exception) {
                if (firstFailure == null) {
                    firstFailure = exception;
                }
            }
        }

        LineUnavailableException failure = new LineUnavailableException(
                "No compatible PCM16 playback device was found at 16, 24, 32, 44.1 or 48 kHz");
        if (firstFailure != null) {
            failure.initCause(firstFailure);
        }
        throw failure;
    }

    /**
     * Tries each sample rate and channel count in VoiceAudioFormat's order, and the first
     * combination that opens wins. If every attempt throws, the first exception is rethrown, so
     * null means no combination was attempted.
     */
    private static OpenedOutputLine tryOpenSystemDefault(boolean fallback) throws LineUnavailableException {
        Exception failure = null;
        for (int sampleRate : VoiceAudioFormat.OUTPUT_SAMPLE_RATES) {
            for (int channels : VoiceAudioFormat.OUTPUT_CHANNEL_COUNTS) {
                AudioFormat format = JavaSoundDeviceManager.createPcm16Format(sampleRate, channels);
                DataLine.Info requestedLine = new DataLine.Info(SourceDataLine.class, format);
                try {
                    SourceDataLine line = (SourceDataLine) AudioSystem.getLine(requestedLine);
                    // The line buffer is ten output frames in bytes, which keeps output latency
                    // and the worker's lead over playback small.
                    line.open(format, VoiceAudioFormat.bytesPerFrame(sampleRate, channels) * OUTPUT_LINE_BUFFER_FRAMES);
                    return new OpenedOutputLine(line, format, "__system_default__",
                            ClientText.get("screen.mhwarfare.audio.system_default_output"), fallback);
                } catch (IllegalArgumentException | LineUnavailableException exception) {
                    if (failure == null) {
                        failure = exception;
                    }
                }
            }
        }
        if (failure instanceof LineUnavailableException lineFailure) throw lineFailure;
        if (failure instanceof IllegalArgumentException argumentFailure) throw argumentFailure;
        return null;
    }

    /**
     * Unsupported formats are skipped without recording a failure, so a mixer with no matching
     * playback line returns null instead of throwing.
     */
    private static OpenedOutputLine tryOpenFromMixer(Mixer mixer, String deviceId, boolean fallback) throws LineUnavailableException {
        Exception failure = null;
        for (int sampleRate : VoiceAudioFormat.OUTPUT_SAMPLE_RATES) {
            for (int channels : VoiceAudioFormat.OUTPUT_CHANNEL_COUNTS) {
                AudioFormat format = JavaSoundDeviceManager.createPcm16Format(sampleRate, channels);
                DataLine.Info requestedLine = new DataLine.Info(SourceDataLine.class, format);
                if (!mixer.isLineSupported(requestedLine)) continue;
                SourceDataLine line = null;
                try {
                    line = (SourceDataLine) mixer.getLine(requestedLine);
                    line.open(format, VoiceAudioFormat.bytesPerFrame(sampleRate, channels) * OUTPUT_LINE_BUFFER_FRAMES);
                    return new OpenedOutputLine(line, format, deviceId, JavaSoundDeviceManager.friendlyName(mixer), fallback);
                } catch (IllegalArgumentException | LineUnavailableException exception) {
                    if (failure == null) {
                        failure = exception;
                    }
                    // A line that was obtained but failed to open is closed before the next format
                    // is tried.
                    if (line != null) {
                        line.close();
                    }
                }
            }
        }
        if (failure instanceof LineUnavailableException lineFailure) throw lineFailure;
        if (failure instanceof IllegalArgumentException argumentFailure) throw argumentFailure;
        return null;
    }

    /**
     * This is a jitter buffer for one speaker on one route. enqueue runs on the network side and
     * pollFrame on the mixer thread, and both are synchronized on the stream. Source fields are
     * volatile so the mixer can read them without the lock.
     */
    private static final class RemoteVoiceStream {
        private final UUID speakerId;
        private final VoiceRoute route;
        private final int prebufferFrames;
        private final RadioAudioFilter radioFilter;
        private final ProximityOcclusionFilter proximityOcclusionFilter;
        private final BlockingQueue<short[]> frames = new ArrayBlockingQueue<>(MAX_REMOTE_FRAMES);
        private volatile double sourceX;
        private volatile double sourceY;
        private volatile double sourceZ;
        private volatile int signalPermille = 1000;
        private volatile ProximityVoiceMode proximityMode = ProximityVoiceMode.NORMAL;
        private volatile int occlusionPermille = 1000;
        private volatile long lastReceivedNanos = System.nanoTime();
        private boolean prebufferReady;
        /**
         * Integer.MIN_VALUE means no batch has been seen since creation or the last discontinuity,
         * and sequence checks are skipped.
         */
        private int expectedEnqueueSequence = Integer.MIN_VALUE;
        private short[] lastReceivedFrame;
        private short[] lastPlayedFrame;
        private int consecutivePlaybackUnderruns;

        private RemoteVoiceStream(UUID speakerId, VoiceRoute route) {
            this.speakerId = speakerId;
            this.route = route;
            // Prebuffer depth depends on the route: 7 frames for RADIO, 5 for RADIO_SPEAKER and 5
            // for PROXIMITY.
            this.prebufferFrames = switch (route) {
                case RADIO -> RADIO_PREBUFFER_FRAMES;
                case RADIO_SPEAKER -> RADIO_SPEAKER_PREBUFFER_FRAMES;
                case PROXIMITY -> PROXIMITY_PREBUFFER_FRAMES;
            };
            // The filter is picked by route: a RadioAudioFilter when usesRadioProcessing is true,
            // an occlusion filter for PROXIMITY, and null otherwise.
            this.radioFilter = route.usesRadioProcessing() ? new RadioAudioFilter(speakerId) : null;
            this.proximityOcclusionFilter = route == VoiceRoute.PROXIMITY ? new ProximityOcclusionFilter() : null;
        }

        private synchronized void updateSource(
                double x,
                double y,
                double z,
                int signalPermille,
                ProximityVoiceMode proximityMode,
                int occlusionPermille) {
            this.sourceX = x;
            this.sourceY = y;
            this.sourceZ = z;
            // Signal and occlusion are clamped to 0 through 1000, and a null mode becomes NORMAL.
            this.signalPermille = Math.max(0, Math.min(1000, signalPermille));
            this.proximityMode = proximityMode == null ? ProximityVoiceMode.NORMAL : proximityMode;
            this.occlusionPermille = Math.max(0, Math.min(1000, occlusionPermille));
        }

        private synchronized void enqueue(int firstSequence, short[][] decodedFrames, boolean discontinuity) {
            // A discontinuity discards queued audio, filter state and the sequence baseline. The
            // new batch then starts clean, with no skip or gap fill measured against the old
            // sequence.
            if (discontinuity) {
                this.frames.clear();
                this.prebufferReady = false;
                this.expectedEnqueueSequence = firstSequence;
                this.lastReceivedFrame = null;
                this.lastPlayedFrame = null;
                this.consecutivePlaybackUnderruns = 0;
                if (this.radioFilter != null) {
                    this.radioFilter.reset();
                }
                if (this.proximityOcclusionFilter != null) {
                    this.proximityOcclusionFilter.reset();
                }
            }

            // Drop frames already enqueued; fill a sequence gap with faded copies of the last frame
            int skipFrames = 0;
            // With expected 10, a batch at 8 holding 4 frames skips 2 and enqueues sequences 10
            // and 11. With expected 12, a batch at 15 first inserts 3 concealment frames faded by
            // about 0.85, 0.73 and 0.62. Gaps longer than 6 frames are filled with only 6.
            if (this.expectedEnqueueSequence != Integer.MIN_VALUE) {
                if (firstSequence < this.expectedEnqueueSequence) {
                    skipFrames = Math.min(
                            decodedFrames.length,
                            this.expectedEnqueueSequence - firstSequence);
                } else if (firstSequence > this.expectedEnqueueSequence) {
                    int missingFrames = Math.min(
                            6,
                            firstSequence - this.expectedEnqueueSequence);
                    for (int i = 0; i < missingFrames; i++) {
                        offerFrame(createConcealmentFrame(i + 1, missingFrames));
                    }
                }
            }

            for (int i = skipFrames; i < decodedFrames.length; i++) {
                short[] frame = decodedFrames[i];
                requireVoiceFrame(frame);
                // Each frame is filtered before queueing, and lastReceivedFrame keeps the filtered
                // copy used for later gap concealment.
                short[] playable = this.route.usesRadioProcessing()
                        ? this.radioFilter.process(frame, this.signalPermille, firstSequence + i)
                        : this.proximityOcclusionFilter.process(frame, this.occlusionPermille);
                this.lastReceivedFrame = playable.clone();
                offerFrame(playable);
            }
            // max keeps a late batch from moving the expectation backwards; refreshing
            // lastReceivedNanos keeps the stream from expiring.
            this.expectedEnqueueSequence = Math.max(this.expectedEnqueueSequence, firstSequence + decodedFrames.length);
            this.lastReceivedNanos = System.nanoTime();
        }

        /**
         * Returns null until the route's prebuffer is full. After that it returns queued frames,
         * or a faded repeat of the last played frame for up to three empty polls. Every empty poll
         * after playback began is counted.
         */
        private synchronized short[] pollFrame(AtomicInteger underrunCounter) {
            if (!this.prebufferReady) {
                if (this.frames.size() < this.prebufferFrames) return null;
                this.prebufferReady = true;
            }

            short[] frame = this.frames.poll();
            if (frame != null) {
                // The first fresh frame after concealment is blended with the faded repeat so the
                // resume does not click.
                if (this.consecutivePlaybackUnderruns > 0 && this.lastPlayedFrame != null) {
                    frame = crossfadeAfterUnderrun(this.lastPlayedFrame, frame);
                }
                this.consecutivePlaybackUnderruns = 0;
                this.lastPlayedFrame = frame.clone();
                return frame;
            }

            // On underrun, repeat the last played frame with decaying gain for a few frames
            underrunCounter.incrementAndGet();
            if (this.lastPlayedFrame != null
                    && this.consecutivePlaybackUnderruns < MAX_PLAYBACK_CONCEALMENT_FRAMES) {
                this.consecutivePlaybackUnderruns++;
                // Each repeat multiplies the previous repeat, so the gain compounds: 0.55, then
                // 0.55 × 0.3025 ≈ 0.166, then 0.166 × 0.166 ≈ 0.028 of the original frame.
                short[] concealed = Pcm16AudioMath.applyGain(
                        this.lastPlayedFrame,
                        Math.pow(0.55D, this.consecutivePlaybackUnderruns));
                this.lastPlayedFrame = concealed.clone();
                return concealed;
            }

            // After three repeats the stream returns to prebuffering and needs a full prebuffer
            // again before it plays.
            this.prebufferReady = false;
            this.consecutivePlaybackUnderruns = 0;
            return null;
        }

        /**
         * The last 96 samples of the previous frame fade linearly into the first 96 of the new
         * one, with weights running from 1/96 up to 1. The final blended sample is entirely the
         * new frame.
         */
        private short[] crossfadeAfterUnderrun(short[] previous, short[] current) {
            short[] blended = current.clone();
            int count = Math.min(RESUME_CROSSFADE_SAMPLES, blended.length);
            int previousStart = Math.max(0, previous.length - count);
            for (int i = 0; i < count; i++) {
                double mix = (i + 1.0D) / count;
                double fromPrevious = previous[previousStart + i];
                double fromCurrent = blended[i];
                blended[i] = Pcm16AudioMath.softLimit((fromPrevious * (1.0D - mix)) + (fromCurrent * mix));
            }
            return blended;
        }

        /**
         * Only an empty queue plus more than two seconds without a batch counts as expired, so a
         * stream holding queued frames is never removed.
         */
        private synchronized boolean isExpired(long nowNanos) {
            return this.frames.isEmpty()
                    && nowNanos - this.lastReceivedNanos > REMOTE_STREAM_EXPIRY_NANOS;
        }

        /**
         * The oldest frame is dropped when the queue is full; unlike the local queue, this is not
         * counted.
         */
        private void offerFrame(short[] frame) {
            if (!this.frames.offer(frame)) {
                this.frames.poll();
                this.frames.offer(frame);
            }
        }

        /**
         * Gain falls with position in the gap, 0.62^(index/total), so the last filler frame is at
         * 0.62. Before any frame has been received it is 480 samples of silence.
         */
        private short[] createConcealmentFrame(int index, int total) {
            short[] source = this.lastReceivedFrame;
            if (source == null) return new short[480];
            double fade = Math.pow(0.62D, (double) index / Math.max(1, total));
            return Pcm16AudioMath.applyGain(source, fade);
        }
    }

    private record StereoFrame(short[] left, short[] right) {
    }

    private record SpatialGains(double left, double right) {
        private static final SpatialGains SILENT = new SpatialGains(0.0D, 0.0D);

        /**
         * SILENT and zero-volume results fail this check, and the mixer skips them.
         */
        private boolean audible() {
            return this.left > 0.0D || this.right > 0.0D;
        }
    }

    /**
     * Because the route is part of the key, one speaker heard on radio and in proximity plays as
     * two independent streams.
     */
    private record RemoteStreamKey(UUID speakerId, VoiceRoute route) {
    }

    /**
     * usedFallback is true when the line did not come from the requested device, including the
     * default chosen in place of a specific request.
     */
    private record OpenedOutputLine(
            SourceDataLine line,
            AudioFormat format,
            String deviceId,
            String deviceName,
            boolean usedFallback) {
    }
}
