/*
 * STAND-IN: a Java Sound sound device for machines that have none (containers, CI). It is not
 * part of the program. On the classpath (target/quarivia-stubmixer.jar, built by `mvn package`)
 * it adds one mixer, "Stand-in sound device", through the MixerProvider service. Its playback
 * lines take PCM at the real rate of their format (a write blocks while the line's buffer is
 * full) and count the frames played and the peak level; its capture lines deliver silence at
 * the real rate. Nothing is heard or recorded.
 */
package standin.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

    static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { StandInMixer.INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == StandInMixer.INFO) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}

/** The device: any number of playback and capture lines for linear PCM of any rate. */
class StandInMixer extends StandInLine implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "quarivia stubs", "Java Sound stand-in without sound hardware", "1.0") {};
    static final int NS = AudioSystem.NOT_SPECIFIED;
    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NS, 16, NS, NS, NS, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NS, 16, NS, NS, NS, true),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NS, 8, NS, NS, NS, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, NS, 8, NS, NS, NS, false) };
    static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS, NS, NS);
    static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS, NS, NS);

    final List<Line> openLines = new CopyOnWriteArrayList<>();

    StandInMixer() {
        super(new Line.Info(Mixer.class));
    }

    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE }; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[] { TARGET }; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0]; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return info.matches(SOURCE) || info.matches(TARGET); }
    public int getMaxLines(Line.Info info) { return isLineSupported(info) ? NS : 0; }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (info.matches(SOURCE)) return new PlaybackLine(this);
        if (info.matches(TARGET)) return new CaptureLine(this);
        throw new IllegalArgumentException("not supported: " + info);
    }

    public Line[] getSourceLines() { return openLines.stream().filter(l -> l instanceof SourceDataLine).toArray(Line[]::new); }
    public Line[] getTargetLines() { return openLines.stream().filter(l -> l instanceof TargetDataLine).toArray(Line[]::new); }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
    public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
}

/** Open state, listeners and (no) controls, shared by the mixer and its lines. */
abstract class StandInLine implements Line {

    final Line.Info info;
    final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    volatile boolean open = false;

    StandInLine(Line.Info info) {
        this.info = info;
    }

    public Line.Info getLineInfo() { return info; }
    public boolean isOpen() { return open; }
    public void open() throws LineUnavailableException { setOpen(true); }
    public void close() { setOpen(false); }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener listener) { listeners.add(listener); }
    public void removeLineListener(LineListener listener) { listeners.remove(listener); }

    void setOpen(boolean now) {
        if (open == now) return;
        open = now;
        fire(now ? LineEvent.Type.OPEN : LineEvent.Type.CLOSE, 0);
    }

    void fire(LineEvent.Type type, long position) {
        for (LineListener l : listeners) l.update(new LineEvent(this, type, position));
    }
}

/**
 * A data line whose device clock runs at the format's byte rate while the line is started. The
 * clock is the number of bytes the device has moved.
 */
abstract class StandInDataLine extends StandInLine implements DataLine {

    final StandInMixer mixer;
    AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    int bufferSize = 0;
    boolean running = false;
    long clockBase = 0;
    long startNanos = 0;

    StandInDataLine(StandInMixer mixer, Class<?> type) {
        super(new DataLine.Info(type, StandInMixer.FORMATS, StandInMixer.NS, StandInMixer.NS));
        this.mixer = mixer;
    }

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        synchronized (this) {
            if (open) return;
            if (!((DataLine.Info) info).isFormatSupported(format)) throw new IllegalArgumentException("format not supported: " + format);
            this.format = format;
            int frame = Math.max(1, format.getFrameSize());
            int size = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * frame;
            this.bufferSize = Math.max(frame, size / frame * frame);
            clockBase = 0;
            afterOpen();
        }
        mixer.openLines.add(this);
        setOpen(true);
    }

    public void open(AudioFormat format) throws LineUnavailableException { open(format, 0); }
    @Override public void open() throws LineUnavailableException { open(format, 0); }

    @Override
    public void close() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        mixer.openLines.remove(this);
        setOpen(false);
    }

    synchronized long clock() {
        if (!running) return clockBase;
        return clockBase + (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate()) * format.getFrameSize();
    }

    public void start() {
        synchronized (this) {
            if (running || !open) return;
            running = true;
            startNanos = System.nanoTime();
        }
        fire(LineEvent.Type.START, getLongFramePosition());
    }

    public void stop() {
        synchronized (this) {
            if (!running) return;
            clockBase = clock();
            running = false;
            notifyAll();
        }
        fire(LineEvent.Type.STOP, getLongFramePosition());
    }

    /** Waits a little for the clock; false once the line is closed. */
    synchronized boolean pause() {
        if (!open) return false;
        try {
            wait(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return open;
    }

    public boolean isRunning() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return bufferSize; }
    public int getFramePosition() { return (int) getLongFramePosition(); }
    public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }

    abstract void afterOpen();
}

/** Playback: the device takes what was written at the clock's pace; an underrun restarts the clock at what was written. */
class PlaybackLine extends StandInDataLine implements SourceDataLine {

    long written = 0;
    float level = 0f;

    PlaybackLine(StandInMixer mixer) {
        super(mixer, SourceDataLine.class);
    }

    void afterOpen() {
        written = 0;
        level = 0f;
    }

    synchronized long played() {
        long c = clock();
        if (running && c > written) {
            clockBase = written;
            startNanos = System.nanoTime();
            c = written;
        }
        return c;
    }

    public int write(byte[] b, int off, int len) {
        int frame = Math.max(1, format.getFrameSize());
        // A length that is not a whole number of frames is rounded down and written without
        // complaint here; SourceDataLine.write in Java Sound throws IllegalArgumentException for
        // such a length.
        int todo = len / frame * frame, done = 0;
        while (done < todo) {
            int n;
            synchronized (this) {
                if (!open) break;
                n = (int) Math.min(todo - done, (bufferSize - (written - played())) / frame * frame);
                if (n > 0) {
                    level = peak(b, off + done, n);
                    written += n;
                    done += n;
                }
            }
            if (n <= 0 && !pause()) break;
        }
        return done;
    }

    /** The peak of 16-bit samples from 0 to 1; other formats report no level. */
    float peak(byte[] b, int off, int len) {
        if (format.getSampleSizeInBits() != 16) return AudioSystem.NOT_SPECIFIED;
        int max = 0;
        for (int i = off; i + 1 < off + len; i += 2) {
            int s = format.isBigEndian() ? (b[i] << 8) | (b[i + 1] & 0xff) : (b[i + 1] << 8) | (b[i] & 0xff);
            max = Math.max(max, Math.abs(s));
        }
        return max / 32768f;
    }

    public void drain() {
        // On a stopped line this returns at once even when written data is still queued;
        // DataLine.drain in Java Sound blocks in that case until the line runs and its queue
        // empties.
        while (running && played() < written && pause()) {
        }
    }

    public synchronized void flush() { written = played(); notifyAll(); }
    public synchronized int available() { return (int) (bufferSize - (written - played())); }
    public synchronized boolean isActive() { return running && played() < written; }
    public long getLongFramePosition() { return played() / Math.max(1, format.getFrameSize()); }
    public float getLevel() { return level; }
}

/** Capture: silence arrives at the clock's pace; what is not read in time beyond the buffer is lost. */
class CaptureLine extends StandInDataLine implements TargetDataLine {

    long read = 0;

    CaptureLine(StandInMixer mixer) {
        super(mixer, TargetDataLine.class);
    }

    void afterOpen() {
        read = 0;
    }

    synchronized long captured() {
        long c = clock();
        if (c - read > bufferSize) read = c - bufferSize;
        return c;
    }

    public int read(byte[] b, int off, int len) {
        int frame = Math.max(1, format.getFrameSize());
        // A length that is not a whole number of frames is rounded down and read without complaint
        // here; TargetDataLine.read in Java Sound throws IllegalArgumentException for such a
        // length.
        int todo = len / frame * frame, done = 0;
        byte zero = (byte) (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED) ? 0x80 : 0);
        while (done < todo) {
            int n;
            synchronized (this) {
                if (!open || (!running && captured() <= read)) break;
                n = (int) Math.min(todo - done, captured() - read);
                if (n > 0) {
                    java.util.Arrays.fill(b, off + done, off + done + n, zero);
                    read += n;
                    done += n;
                }
            }
            if (n <= 0 && !pause()) break;
        }
        return done;
    }

    public void drain() {
    }

    public synchronized void flush() { read = captured(); }
    public synchronized int available() { return (int) (captured() - read); }
    public synchronized boolean isActive() { return running; }
    public long getLongFramePosition() { return clock() / Math.max(1, format.getFrameSize()); }
    public float getLevel() { return 0f; }
}
