package quarivia;

public class AudioRecorder {
    void closeDevice(boolean flag) {
    }
}
