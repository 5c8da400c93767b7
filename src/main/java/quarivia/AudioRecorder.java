package quarivia;

import javax.sound.sampled.TargetDataLine;

/** Records the phone's sound from a Java Sound line of a sound device until closeDevice. */
public class AudioRecorder {

    final Settings engine;
    TargetDataLine line = null;

    /** Opens and starts a recording line of the device (a sound device name; "" is the default device). */
    public AudioRecorder(Settings engine, String device) throws Exception {
        this.engine = engine;
        TargetDataLine l = (TargetDataLine) engine.getAudioLine(device, TargetDataLine.class, Settings.phoneAudio);
        l.open(Settings.phoneAudio);
        l.start();
        line = l;
    }

    /** Stops and closes the line; flush first drops what was recorded and not yet read. */
    void closeDevice(boolean flush) {
        TargetDataLine l = line;
        if (l == null) return;
        l.stop();
        if (flush) l.flush();
        l.close();
        line = null;
        engine.log(5, "EVENT,audio recorder closed");
    }
}
