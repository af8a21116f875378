// Stand-in for a microphone: a capture line that plays back the WAV file named by mhwarfare.mic (env MHWARFARE_MIC) in real time, silence when none or after its end.
package examplehost.audio;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

final class StandInMicrophoneLine extends StandInDataLine implements TargetDataLine {
    private AudioInputStream source;
    private long consumedBytes;

    StandInMicrophoneLine(DataLine.Info info) {
        super(info);
    }

    /**
     * An unreadable file, or one that cannot be converted to the requested format, makes open fail
     * with LineUnavailableException.
     */
    @Override
    protected void openDevice(AudioFormat format) throws LineUnavailableException {
        consumedBytes = 0;
        source = null;
        String path = setting("mhwarfare.mic", "MHWARFARE_MIC");
        if (path == null) {
            return;
        }
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
            source = in.getFormat().matches(format) ? in : AudioSystem.getAudioInputStream(format, in);
        } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e) {
            LineUnavailableException failure =
                    new LineUnavailableException("Cannot use microphone file " + path + " as " + format);
            failure.initCause(e);
            throw failure;
        }
    }

    @Override
    protected void closeDevice() {
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
            source = null;
        }
    }

    @Override
    protected long positionBytes() {
        return consumedBytes;
    }

    // Bytes captured and not yet read; what overflowed the buffer is lost, as on a real device.
    private long pendingBytes() {
        long pending = clockFrames() * frameSize - consumedBytes;
        if (pending > bufferSize) {
            long lost = pending - bufferSize;
            pull(null, 0, lost);
            consumedBytes += lost;
            pending = bufferSize;
        }
        return pending;
    }

    // Copies the next bytes of the file (zeros once it has ended) into target, or skips them when target is null.
    private void pull(byte[] target, int offset, long length) {
        byte[] into = target != null ? target : new byte[(int) Math.min(length, 1 << 16)];
        long done = 0;
        while (done < length) {
            int at = target != null ? offset + (int) done : 0;
            int want = (int) (target != null ? length - done : Math.min(length - done, into.length));
            int got = -1;
            if (source != null) {
                try {
                    got = source.read(into, at, want);
                } catch (IOException e) {
                    got = -1;
                }
            }
            // An IOException from the file is swallowed and treated like its end, so silence
            // follows and read never reports an error.
            if (got < 0) {
                closeDevice();
                Arrays.fill(into, at, at + want, (byte) 0);
                got = want;
            }
            done += got;
        }
    }

    @Override
    public synchronized int available() {
        return open ? (int) pendingBytes() : 0;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (len % Math.max(1, frameSize) != 0) {
            throw new IllegalArgumentException("Length is not a whole number of frames: " + len);
        }
        long epoch = wakeups;
        int got = 0;
        while (got < len && open) {
            long ready = pendingBytes();
            if (ready > 0) {
                int n = (int) Math.min(ready, len - got);
                pull(b, off + got, n);
                consumedBytes += n;
                got += n;
            } else if (!running || epoch != wakeups
                    || !waitForBytes(Math.min(len - got, bufferSize))) {
                break;
            }
        }
        return got;
    }

    @Override
    public void drain() {
    }

    @Override
    public synchronized void flush() {
        if (open) {
            long pending = pendingBytes();
            pull(null, 0, pending);
            consumedBytes += pending;
        }
        wakeups++;
        notifyAll();
    }
}
