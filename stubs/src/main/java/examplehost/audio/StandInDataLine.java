// Stand-in for a sound card's data line: open/start/stop/close state and a real-time clock shared by microphone and speaker.
package examplehost.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class StandInDataLine implements DataLine {
    private static final AudioFormat DEFAULT_FORMAT =
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48_000, 16, 2, 4, 48_000, false);

    private final DataLine.Info info;
    protected AudioFormat format;
    protected int frameSize;
    protected int bufferSize;
    protected boolean open;
    protected boolean running;
    // Bumped by stop, flush and close so that a blocked read or write returns.
    protected long wakeups;
    private long clockFramesBefore;
    private long runningSinceNanos;

    StandInDataLine(DataLine.Info info) {
        this.info = info;
    }

    static String setting(String property, String env) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            value = System.getenv(env);
        }
        return value == null || value.isBlank() ? null : value.trim();
    }

    protected abstract void openDevice(AudioFormat format) throws LineUnavailableException;

    protected abstract void closeDevice();

    // Bytes the device has taken in (microphone: read by the caller; speaker: played).
    protected abstract long positionBytes();

    /**
     * Calling this on a line that is already open returns silently and keeps the old format and
     * buffer, where the Java Sound contract calls it illegal and allows an IllegalStateException.
     */
    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (open) {
            return;
        }
        boolean supported = false;
        for (AudioFormat candidate : info.getFormats()) {
            supported |= format.matches(candidate);
        }
        if (!supported || format.getFrameRate() <= 0) {
            throw new IllegalArgumentException("Unsupported format for " + StandInAudioMixer.NAME + ": " + format);
        }
        int frame = format.getFrameSize();
        int bytes = bufferSize > 0 ? bufferSize : Math.round(format.getFrameRate() / 2) * frame;
        openDevice(format);
        this.format = format;
        this.frameSize = frame;
        this.bufferSize = Math.max(frame, bytes - bytes % frame);
        this.clockFramesBefore = 0;
        this.open = true;
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(DEFAULT_FORMAT);
    }

    @Override
    public synchronized void close() {
        if (!open) {
            return;
        }
        stop();
        open = false;
        wakeups++;
        closeDevice();
        notifyAll();
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized void start() {
        if (open && !running) {
            running = true;
            runningSinceNanos = System.nanoTime();
            notifyAll();
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            clockFramesBefore = clockFrames();
            running = false;
            wakeups++;
            notifyAll();
        }
    }

    // Frames of real time that passed while the line was started.
    protected synchronized long clockFrames() {
        long frames = clockFramesBefore;
        if (running) {
            frames += (long) ((System.nanoTime() - runningSinceNanos) * (double) format.getFrameRate() / 1e9);
        }
        return frames;
    }

    protected synchronized void rewindClock(long frames) {
        clockFramesBefore -= frames;
    }

    // Waits about as long as the given number of bytes takes at the line's rate; false when interrupted.
    protected synchronized boolean waitForBytes(long bytes) {
        long nanos = running
                ? Math.max(500_000L, (long) (bytes / frameSize * 1e9 / format.getFrameRate()))
                : 0L;
        try {
            wait(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Same as isRunning here, so it stays true while started even when no data moves, whereas Java
     * Sound reports a line active only while it is actually doing I/O.
     */
    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format != null ? format : DEFAULT_FORMAT;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferSize;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        return open ? positionBytes() / frameSize : 0L;
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        return open ? (long) (getLongFramePosition() * 1e6 / format.getFrameRate()) : 0L;
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return info;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    /**
     * Listeners are ignored, so no OPEN, CLOSE, START or STOP LineEvent is ever delivered, unlike
     * Java Sound lines.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
