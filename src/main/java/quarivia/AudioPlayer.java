package quarivia;

import java.io.ByteArrayInputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.SourceDataLine;

/** Plays a sound on a Java Sound line of a sound device, once or again and again, until closeDevice. */
public class AudioPlayer {

    final Settings engine;
    SourceDataLine line = null;
    Thread thread = null;
    volatile boolean playing = false;

    public AudioPlayer(Settings engine) {
        this.engine = engine;
    }

    /**
     * A tone of the frequencies f1 and f2 (0: none) in the phone's sound format: on for onMs,
     * then silent for offMs.
     */
    static AudioInputStream tone(double f1, double f2, int onMs, int offMs) {
        AudioFormat f = Settings.phoneAudio;
        int rate = (int) f.getSampleRate(), on = rate * onMs / 1000, frames = on + rate * offMs / 1000;
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < on; i++) {
            double t = (double) i / rate;
            int v = (int) (6000 * (Math.sin(2 * Math.PI * f1 * t) + Math.sin(2 * Math.PI * f2 * t)));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return new AudioInputStream(new ByteArrayInputStream(pcm), f, frames);
    }

    /**
     * Opens a line of the device (a sound device name; "" is the default device) in the sound's
     * format and plays the sound on a thread of its own: again and again while loop is set.
     */
    void play(String device, AudioInputStream sound, boolean loop) throws Exception {
        byte[] data = sound.readAllBytes();
        AudioFormat format = sound.getFormat();
        SourceDataLine l = (SourceDataLine) engine.getAudioLine(device, SourceDataLine.class, format);
        l.open(format);
        l.start();
        line = l;
        playing = true;
        // writes of about 100 ms, so that a stop is seen soon
        int chunk = Math.max(1, (int) format.getFrameRate() / 10) * format.getFrameSize();
        thread = new Thread(() -> {
            do {
                for (int off = 0; off < data.length && playing; off += chunk) l.write(data, off, Math.min(chunk, data.length - off));
            } while (loop && playing);
        }, "AudioPlayer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the sound and closes the line; drain first plays out what the line still holds. */
    void closeDevice(boolean drain) {
        playing = false;
        SourceDataLine l = line;
        if (l == null) return;
        try {
            if (!drain) {
                l.stop();
                l.flush();
            }
            if (thread != null) thread.join(2000);
            if (drain) l.drain();
        } catch (InterruptedException e) {
            engine.logError(4, "closeDevice", e);
        }
        l.close();
        line = null;
        engine.log(5, "EVENT,audio player closed");
    }
}
