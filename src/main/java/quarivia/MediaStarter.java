package quarivia;

public class MediaStarter {
    int startMedia(int line, String sdp) {
        return 0;
    }
}
