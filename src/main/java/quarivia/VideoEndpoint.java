package quarivia;

/**
 * Stand-in for the video endpoint of a call held by the SIP engine stand-in (MainLogic), which is
 * not part of this program: it holds the call's video SDP as the remote party (on this machine)
 * would have answered it, with the call's ports. It receives and sends no media, so it has no
 * video receiver to stop.
 */
public class VideoEndpoint {
    String callId = "", remoteVideoAddr = "", videoDetails = "";
    int line = 0, remoteVideoPort = 0, rtpPort = 0, videoRtpPort = 0;
    VideoEndpoint mediaInfo = this;
    VideoEndpoint videoReceiver = null;
    final Settings engine;
    /** The call's video SDP: where the remote party takes our video, its codec and parameters. */
    String sdp;

    /** The endpoint of a call on the line: even random ports, the playVideoCodec of the engine. */
    VideoEndpoint(Settings engine, int line) {
        this.engine = engine;
        this.line = line;
        callId = Integer.toHexString(engine.randomInt(0x1000000, 0x7fffffff)) + "@127.0.0.1";
        rtpPort = engine.randomInt(10000, 14000) & ~1;
        videoRtpPort = rtpPort + 2;
        remoteVideoAddr = "127.0.0.1";
        remoteVideoPort = rtpPort + 4;
        int pt = engine.getVideoPayloadType(engine.playVideoCodec);
        String codec = engine.getVideoCodecName(engine.getVideoCodecId(engine.playVideoCodec));
        videoDetails = "video " + remoteVideoPort + " RTP/AVP " + pt;
        sdp = "v=0\r\no=- " + rtpPort + " 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 " + remoteVideoAddr + "\r\nt=0 0\r\nm=" + videoDetails
                + "\r\na=rtpmap:" + pt + " " + codec + "/90000\r\n" + (codec.equals("H264") ? "a=fmtp:" + pt + " packetization-mode=1\r\n" : "");
    }

    /** The SDP for the call's incoming video: the call's SDP with this side's video port. */
    String getPlaySdp() { return engine.replaceValue(sdp, "\nm=video ", " RTP", Settings.intStr(videoRtpPort)); }
    String getVideoSdp() { return sdp; }
    /** The rtpmap of the payload type in the call's SDP, for example "H264/90000". */
    String getVideoInfo(int payload) { return engine.sdpLine(engine.sdpVideoSection(sdp), "a=rtpmap:" + payload + " "); }
    void stopVideoReceive() {}
    void stop() {}
}
