// Stand-in for a speaker: a playback line that plays at real-time pace and appends the PCM written to it to the file named by mhwarfare.speaker (env MHWARFARE_SPEAKER, default run/speaker.pcm).
package examplehost.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class StandInSpeakerLine extends StandInDataLine implements SourceDataLine {
    private static final AtomicLong BYTES_WRITTEN = new AtomicLong();
    private static volatile AudioFormat lastFormat;
    private static volatile Path lastFile;

    private OutputStream out;
    private long writtenBytes;

    StandInSpeakerLine(DataLine.Info info) {
        super(info);
    }

    // Bytes written to any speaker line since the process started.
    public static long bytesWritten() {
        return BYTES_WRITTEN.get();
    }

    // Format of the most recently opened speaker line (the raw PCM file has no header), or null.
    public static AudioFormat lastFormat() {
        return lastFormat;
    }

    public static Path outputFile() {
        String path = setting("mhwarfare.speaker", "MHWARFARE_SPEAKER");
        return Path.of(path != null ? path : "run/speaker.pcm");
    }

    @Override
    protected void openDevice(AudioFormat format) throws LineUnavailableException {
        Path file = outputFile().toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
            out = new FileOutputStream(file.toFile(), true);
        } catch (IOException e) {
            LineUnavailableException failure = new LineUnavailableException("Cannot write speaker file " + file);
            failure.initCause(e);
            throw failure;
        }
        writtenBytes = 0;
        lastFormat = format;
        lastFile = file;
    }

    @Override
    protected void closeDevice() {
        try {
            out.close();
        } catch (IOException ignored) {
        }
        out = null;
    }

    // Bytes played so far; the clock does not run ahead while the buffer is empty.
    @Override
    protected long positionBytes() {
        long played = clockFrames() * frameSize;
        if (played > writtenBytes) {
            rewindClock((played - writtenBytes) / frameSize);
            played = writtenBytes;
        }
        return played;
    }

    @Override
    public synchronized int available() {
        return open ? (int) (bufferSize - (writtenBytes - positionBytes())) : 0;
    }

    @Override
    public synchronized int write(byte[] b, int off, int len) {
        if (len % Math.max(1, frameSize) != 0) {
            throw new IllegalArgumentException("Length is not a whole number of frames: " + len);
        }
        long epoch = wakeups;
        int done = 0;
        while (done < len && open) {
            int space = available();
            if (space >= frameSize) {
                int n = Math.min(space, len - done);
                n -= n % frameSize;
                try {
                    out.write(b, off + done, n);
                } catch (IOException e) {
                    // A failed file write comes out as UncheckedIOException, which is not among
                    // the exceptions Java Sound documents for SourceDataLine.write.
                    throw new UncheckedIOException("Cannot write speaker file " + lastFile, e);
                }
                writtenBytes += n;
                BYTES_WRITTEN.addAndGet(n);
                done += n;
            } else if (epoch != wakeups || !waitForBytes(Math.min(len - done, bufferSize) - space)) {
                break;
            }
        }
        return done;
    }

    @Override
    public synchronized void drain() {
        while (open && running && writtenBytes > positionBytes()) {
            if (!waitForBytes(writtenBytes - positionBytes())) {
                break;
            }
        }
    }

    /**
     * Only the play position moves, so bytes already written stay in the output file, where on a
     * Java Sound line flushed audio is never heard.
     */
    @Override
    public synchronized void flush() {
        if (open) {
            writtenBytes = positionBytes();
        }
        wakeups++;
        notifyAll();
    }
}
