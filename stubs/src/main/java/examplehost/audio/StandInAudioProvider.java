// Stand-in for the sound card's driver: a MixerProvider offering the microphone and speaker device.
package examplehost.audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInAudioProvider extends MixerProvider {
    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{StandInAudioMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(StandInAudioMixer.INFO)) {
            return StandInAudioMixer.INSTANCE;
        }
        throw new IllegalArgumentException("Not a mixer of this provider: " + info);
    }
}
