package quarivia;

/** Starts the media of a call on the SIP engine (its stand-in, MainLogic). */
public class MediaStarter {

    final Settings engine;

    public MediaStarter(Settings engine) {
        this.engine = engine;
    }

    /** The engine's result: the remote RTP port of the call's audio, -1 when it cannot start. */
    int startMedia(int line, String sdp) {
        return engine.mainLogic.startMedia(line, sdp);
    }
}
