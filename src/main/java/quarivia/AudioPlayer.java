package quarivia;

public class AudioPlayer {
    void closeDevice(boolean flag) {
    }
}
