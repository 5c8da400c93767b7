package quarivia;

public class VideoEndpoint {
    String callId = "", remoteVideoAddr = "", videoDetails = "";
    int line = 0, remoteVideoPort = 0, rtpPort = 0, videoRtpPort = 0;
    VideoEndpoint mediaInfo = this;
    VideoEndpoint videoReceiver = null;

    String getPlaySdp() { return ""; }
    String getVideoSdp() { return ""; }
    String getVideoInfo(int what) { return ""; }
    void stopVideoReceive() {}
    void stop() {}
}
