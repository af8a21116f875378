// Stand-in for the sound card: one mixer with a microphone (capture) line and a speaker (playback) line.
package examplehost.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public final class StandInAudioMixer implements Mixer {
    public static final String NAME = "mhwarfare stand-in audio device";
    public static final Mixer.Info INFO = new Mixer.Info(NAME, "examplehost",
            "Microphone reads the WAV file named by mhwarfare.mic; speaker writes PCM to mhwarfare.speaker", "1") {
    };
    static final StandInAudioMixer INSTANCE = new StandInAudioMixer();

    // Signed 16-bit little-endian PCM, mono or stereo, at any sample rate.
    static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
                    AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4,
                    AudioSystem.NOT_SPECIFIED, false)
    };
    static final DataLine.Info SPEAKER_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    static final DataLine.Info MICROPHONE_INFO = new DataLine.Info(TargetDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private StandInAudioMixer() {
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[]{SPEAKER_INFO};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[]{MICROPHONE_INFO};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return info.matches(SPEAKER_INFO) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return info.matches(MICROPHONE_INFO) ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(SPEAKER_INFO) || info.matches(MICROPHONE_INFO);
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (info.matches(SPEAKER_INFO)) {
            return new StandInSpeakerLine(SPEAKER_INFO);
        }
        if (info.matches(MICROPHONE_INFO)) {
            return new StandInMicrophoneLine(MICROPHONE_INFO);
        }
        throw new IllegalArgumentException("Line not supported by " + NAME + ": " + info);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        // Always empty, even while lines from getLine are open, and getTargetLines does the same,
        // whereas a Java Sound mixer lists the lines currently open on it.
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    /**
     * Opening and closing do nothing and isOpen is always true, whereas a Java Sound mixer reports
     * closed until it is opened and again after close.
     */
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return true;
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
     * Listeners are dropped, so no LineEvent is ever sent for this mixer, unlike Java Sound.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
