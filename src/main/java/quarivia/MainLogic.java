package quarivia;

/**
 * Stand-in for the SIP signalling and media engine, which is not part of this program: it keeps
 * the call state of each line and reports it with sendEvent, and makes engine.videoEndpoint the
 * video endpoint of the latest call. It sends nothing on a network.
 */
public class MainLogic {

    final Settings engine;
    final String[] peers = new String[8];

    public MainLogic(Settings engine) {
        this.engine = engine;
    }

    /** Line -1 takes the first free line. Sends STATUS events for the call's progress. */
    synchronized int call(int line, String number) {
        if (line < 0) {
            line = 1;
            while (line < peers.length && peers[line] != null) line++;
        }
        if (line >= peers.length || number == null || number.length() < 1) {
            engine.sendEvent("ERROR,call failed," + number);
            return -1;
        }
        peers[line] = number;
        // the call's video endpoint; a new call has no remote SDP file yet (videoRequest writes it)
        engine.videoEndpoint = new VideoEndpoint(engine, line);
        engine.remoteSdpFile = "";
        engine.sendEvent("STATUS," + line + ",Calling," + number);
        engine.sendEvent("STATUS," + line + ",Speaking," + number);
        return line;
    }

    /** Line -2 (or any negative line) hangs up every call. */
    synchronized void hangup(int line) {
        for (int i = 0; i < peers.length; i++) {
            if ((line < 0 || line == i) && peers[i] != null) {
                engine.sendEvent("STATUS," + i + ",Finished," + peers[i]);
                peers[i] = null;
                if (engine.videoEndpoint != null && engine.videoEndpoint.line == i) engine.videoEndpoint = null;
            }
        }
    }

    synchronized boolean isCallActive() {
        for (String p : peers) if (p != null) return true;
        return false;
    }

    void stop(int mode) {
        hangup(-2);
        engine.registered = false;
        engine.sendEvent("STATUS,-1,Stopped," + mode);
    }

    /**
     * Starts the media of the call on the line toward the audio address of the SDP ("c=" and
     * "m=audio" lines): reports it and returns the remote RTP port; -1 without a call on the line
     * or an audio address in the SDP.
     */
    synchronized int startMedia(int line, String sdp) {
        String addr = engine.between(sdp, "c=IN IP", "\n", false).trim();
        addr = addr.length() > 2 ? addr.substring(2).trim() : "";
        int port = Settings.parseInt(engine.before(engine.between(sdp, "m=audio ", "\n", false), " ", false), -1);
        if (line < 0 || line >= peers.length || peers[line] == null || addr.length() < 1 || port < 1) {
            engine.sendEvent("ERROR,media start failed," + line);
            return -1;
        }
        engine.sendEvent("STATUS," + line + ",Media," + addr + ":" + port);
        return port;
    }

    void callback(int code, Object data, int line, String a, String b) {
        engine.log(4, "EVENT,main logic callback " + code);
    }

    /** The engine's first stage: with a server in the phone's server field it counts as registered. */
    void preInit() {
        engine.log(4, "EVENT,main logic pre-init");
        String server = engine.phone == null ? "" : engine.phone.GetFieldServer();
        engine.registered = server.length() > 0;
        if (engine.registered) engine.sendEvent("STATUS,-1,Registered," + server);
    }

    /** Restarts the engine: calls end and it registers again. */
    void restart(boolean force) {
        hangup(-2);
        engine.log(3, "EVENT,main logic restart " + force);
        engine.sendEvent("STATUS,-1,Restart," + force);
    }
}
